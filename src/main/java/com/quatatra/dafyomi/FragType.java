/*
 * Defines each navigation entry of the app as a constant that pairs a title string resource, an
 * icon drawable resource (or -1) and the class of the screen it opens. It also groups these
 * constants into the ordered static arrays that each menu draws from. The lookups scan those
 * arrays: isHomeSlideMenuItem matches by screen class, and homeOptionByName matches by localised
 * title within the home buttons that homeButtonsByLocale picks. The arrays are static and shared,
 * so reordering one changes what every caller of it sees.
 */
package com.quatatra.dafyomi;

import android.content.Context;

import com.quatatra.dafyomi.fragments.AboutFragment;
import com.quatatra.dafyomi.fragments.ArticlesFragment;
import com.quatatra.dafyomi.fragments.AskQuestionActivity;
import com.quatatra.dafyomi.fragments.AssitantsActivity;
import com.quatatra.dafyomi.fragments.BriefDafFragment;
import com.quatatra.dafyomi.fragments.CalendarFragment;
import com.quatatra.dafyomi.fragments.DafYomiArticlesFragment;
import com.quatatra.dafyomi.fragments.DailyMishnaFragment;
import com.quatatra.dafyomi.fragments.DictionaryFragment;
import com.quatatra.dafyomi.fragments.FindHavrutahActivity;
import com.quatatra.dafyomi.fragments.ForumLoginActivity;
import com.quatatra.dafyomi.fragments.HadranWordingActivity;
import com.quatatra.dafyomi.fragments.HomeFragment;
import com.quatatra.dafyomi.fragments.KadishForSiyumActivity;
import com.quatatra.dafyomi.fragments.LessonMapFragment;
import com.quatatra.dafyomi.fragments.LessonsFragment;
import com.quatatra.dafyomi.fragments.LiveLessonFragment;
import com.quatatra.dafyomi.fragments.MeasurementsActivity;
import com.quatatra.dafyomi.fragments.MidotCalcActivity;
import com.quatatra.dafyomi.fragments.MifalDafYomiFragment;
import com.quatatra.dafyomi.fragments.MifalSiyumeyShasFragment;
import com.quatatra.dafyomi.fragments.NehunyaBeitMidrashPrayerActivity;
import com.quatatra.dafyomi.fragments.PersonalSettingsActivity;
import com.quatatra.dafyomi.fragments.PersonalStoriesFragment;
import com.quatatra.dafyomi.fragments.PollActivity;
import com.quatatra.dafyomi.fragments.QAFragment;
import com.quatatra.dafyomi.fragments.QAGeneralActivity;
import com.quatatra.dafyomi.fragments.QAGuidanceStudyActivity;
import com.quatatra.dafyomi.fragments.QARoutineStudyActivity;
import com.quatatra.dafyomi.fragments.QASiyumActivity;
import com.quatatra.dafyomi.fragments.SearchShasActivity;
import com.quatatra.dafyomi.fragments.ShasFragment;
import com.quatatra.dafyomi.fragments.SiyumActivity;
import com.quatatra.dafyomi.fragments.SiyumBooksActivity;
import com.quatatra.dafyomi.fragments.SiyumLawsActivity;
import com.quatatra.dafyomi.fragments.SiyumPerMasechetActivity;
import com.quatatra.dafyomi.fragments.StudyingImportanceFragment;
import com.quatatra.dafyomi.fragments.ToldotDafYomiFragment;
import com.quatatra.dafyomi.fragments.ToldotMaaramFragment;

import java.util.Locale;

/**
 * A menu item of the app: its title, its icon and the screen it opens.
 * 
 * @see {@link HomeFragment}
 */
public enum FragType {
	/**
	 * The menus here take their order from the static arrays below, not from the order of these
	 * constants.
	 */
	Forum(R.string.forum, R.drawable.ic_forum, ForumLoginActivity.class),
	Content(R.string.content, R.drawable.ic_tchanim, ArticlesFragment.class),
	Lessons(R.string.lessons, R.drawable.ic_shema_lesson, LessonsFragment.class),
	Shas(R.string.shas, R.drawable.ic_talmud, ShasFragment.class),
	Assistant(R.string.assistant, R.drawable.ic_azarim, AssitantsActivity.class),
	QAndA(R.string.qa_shut, R.drawable.ic_shut, QAFragment.class),
	Dictionary(R.string.dictionary, R.drawable.ic_milon, DictionaryFragment.class),
	PageInShort(R.string.pageInShort, R.drawable.ic_hadaf_in_short, BriefDafFragment
			.class),
	Calendar(R.string.calendar, R.drawable.ic_calender, CalendarFragment.class),
	About(R.string.about, R.drawable.ic_about, AboutFragment.class),
	Poll(R.string.poll, R.drawable.ic_seker, PollActivity.class),
	Siyum(R.string.siyum, R.drawable.ic_syum, SiyumActivity.class),
	Map(R.string.lessons_map, R.drawable.ic_map, LessonMapFragment.class),
	/* Items without an icon (-1) */
	Home(R.string.homePage, -1, HomeFragment.class),
	Settings(R.string.settings, -1, PersonalSettingsActivity.class),
	LiveLesson(R.string.live_lesson, R.drawable.ic_live, LiveLessonFragment.class),
	Mifal(R.string.mifal, R.drawable.ic_mifal, MifalDafYomiFragment.class),
	Havruta(R.string.havruta, R.drawable.ic_havruta, FindHavrutahActivity.class),
	SearchShas(R.string.search_shas, R.drawable.ic_search_shas, SearchShasActivity.class),
	/**
	 * Null screen class. This entry and the other null-class entries appear only in
	 * ASSISTANTS_MENU_ITEMS, so neither home lookup can ever reach them.
	 */
	SagesHistory(R.string.sages, R.drawable.ic_toldot, null),
	HalachicConcepts(R.string.halachic, R.drawable.ic_musagim, null),
	TalmudicTerms(R.string.talmudic, R.drawable.ic_munachim, null),
	Measurements(R.string.measurements, R.drawable.ic_midot, MeasurementsActivity.class),
	MeadurCalc(R.string.meadur_calc, R.drawable.ic_calc_midot, MidotCalcActivity.class),
	RashiDictionary(R.string.rashi_dictionary, R.drawable.ic_rashi, null),
	SeferAruch(R.string.sefer_aruch, R.drawable.ic_sefer_aruch, null),
	RasheyTevot(R.string.rashey_tevot, R.drawable.ic_rashei_tevot, null),
	QAAskQuestion(R.string.qa_ask_question, R.drawable.ic_ask_question,
			AskQuestionActivity.class),
	QAGeneralQuestions(R.string.qa_general_quesions, R.drawable.ic_general_questions,
			QAGeneralActivity.class),
	QAGuideWithStudy(R.string.qa_hadracha_limud, R.drawable.ic_hadracha_limud,
			QAGuidanceStudyActivity.class),
	QAConsistentWithStudy(R.string.qa_kviut_limud, R.drawable.ic_kviut_limud,
			QARoutineStudyActivity.class),
	QASiyumMasechet(R.string.qa_siyum_masechet, R.drawable.ic_siyum_masechet,
			QASiyumActivity.class),
	/**
	 * Shares SiyumBooksActivity with SiyumBooks, so a lookup by screen class cannot tell these two
	 * entries apart.
	 */
	QABookSiyum(R.string.qa_book_of_siyum_masechet, R.drawable.ic_book_siyum_masechet,
			SiyumBooksActivity.class),
	MifalToldotDafYomi(R.string.mifal_toldot_daf_yomi, R.drawable.ic_toldot_dafyomi,
			ToldotDafYomiFragment.class),
	MifalToldotMaaram(R.string.mifal_toldot_maaram_shapirah,
			R.drawable.ic_toldot_maaram_shapira, ToldotMaaramFragment.class),
	MifalImportanceStudy(R.string.mifal_importance_of_studying,
			R.drawable.ic_importance_of_study, StudyingImportanceFragment.class),
	MifalArticles(R.string.mifal_articles_daf_yomi,
			R.drawable.ic_articles_about_dafyomi, DafYomiArticlesFragment.class),
	MifalPersonalStories(R.string.mifal_personal_stories, R.drawable.ic_personal_stories,
			PersonalStoriesFragment.class),
	MifalSiyumeyShas(R.string.mifal_siyumey_shas, R.drawable.ic_siyumey_shas,
			MifalSiyumeyShasFragment.class),
	MifalMishnaYomit(R.string.mifal_daily_mishna, R.drawable.ic_daily_mishna,
			DailyMishnaFragment.class),
	SiyumPerMasechet(R.string.siyum_per_masechet, R.drawable.ic_siyum_per_masechet,
			SiyumPerMasechetActivity.class),
	SiyumLaws(R.string.siyum_laws, R.drawable.ic_siyum_laws, SiyumLawsActivity.class),
	SiyumBooks(R.string.books, R.drawable.ic_siyum_books, SiyumBooksActivity.class),
	SiyumHadran(R.string.siyum_hadran_wording, R.drawable.ic_siyum_hadran,
			HadranWordingActivity.class),
	SiyumKadishGadol(R.string.siyum_kadish, R.drawable.ic_siyum_kadish,
			KadishForSiyumActivity.class),
	SiyumNechuniaPrayer(R.string.siyum_prayer_of_r_nechunia, R.drawable.ic_siyum_prayer,
			NehunyaBeitMidrashPrayerActivity.class);

	/**
	 * String resource id; homeOptionByName resolves it with a Context and compares the text with
	 * the requested name.
	 */
	public int title;
	/**
	 * Drawable resource id, or -1 when the item has no icon.
	 */
	public int img;
	/**
	 * Screen class opened for the item; it is null for six of the Assistants entries, and
	 * isHomeSlideMenuItem compares it with equals.
	 */
	public Class<?> activityClass;

	/**
	 * Side menu order: the LTR home button order with Home added first and Settings last, and
	 * every entry here has a non-null screen class.
	 */
	public static final FragType[] HOME_SLIDE_MENU_ITEMS = {
			Home,
			Shas,
			Lessons,
			Content,
			Forum,
			Calendar,
			PageInShort,
			Dictionary,
			Assistant,
			Map,
			Havruta,
			SearchShas,
			Siyum,
			Poll,
			QAndA,
			Mifal,
			About,
			Settings };
	/**
	 * Holds the same sixteen items as the LTR array with each consecutive group of four reversed;
	 * for example, Shas, Lessons, Content, Forum becomes Forum, Content, Lessons, Shas.
	 */
	public static final FragType[] HOME_BUTTONS_MENU_ITEMS_RTL = { Forum, Content,
			Lessons, Shas, Assistant, Dictionary, PageInShort, Calendar, Siyum,
			SearchShas, Havruta, Map, About, Mifal, QAndA, Poll };
	/**
	 * Read through homeButtonsByLocale, which returns it for every default language other than
	 * Hebrew and Yiddish.
	 */
	public static final FragType[] HOME_BUTTONS_MENU_ITEMS_LTR = { Shas, Lessons,
			Content, Forum, Calendar, PageInShort, Dictionary, Assistant, Map, Havruta,
			SearchShas, Siyum, Poll, QAndA, Mifal, About

	};
	public static final FragType[] ASSISTANTS_MENU_ITEMS = { SagesHistory,
			HalachicConcepts, TalmudicTerms, Measurements, MeadurCalc, RashiDictionary,
			SeferAruch, RasheyTevot };
	public static final FragType[] QA_MENU_ITEMS = { QAGuideWithStudy,
			QAConsistentWithStudy, QASiyumMasechet, QAGeneralQuestions, QAAskQuestion,
			QABookSiyum };
	public static final FragType[] MIFAL_MENU_ITEMS = { MifalToldotDafYomi,
			MifalToldotMaaram, MifalImportanceStudy, MifalArticles,
			MifalPersonalStories, MifalSiyumeyShas, MifalMishnaYomit };
	public static final FragType[] SIYUM_MENU_ITEMS = { SiyumPerMasechet, SiyumLaws,
			SiyumBooks, SiyumHadran, SiyumKadishGadol, SiyumNechuniaPrayer };

	FragType(int titleResId, int imageResId, Class<?> fragClass) {
		title = titleResId;
		img = imageResId;
		activityClass = fragClass;
	}

	/**
	 * Linear scan of the side menu by screen class. fragClass must not be null because equals is
	 * called on it, while entries with a null class just fail to match. For example,
	 * PersonalSettingsActivity.class gives true and SiyumBooksActivity.class gives false.
	 */
	public static boolean isHomeSlideMenuItem(Class<?> fragClass) {
		for (FragType guiItemType : HOME_SLIDE_MENU_ITEMS) {
			if (fragClass.equals(guiItemType.activityClass)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves each home button title with the given Context and returns the screen class of the
	 * first one whose text equals homeNavigation exactly (case-sensitive), otherwise null; a null
	 * homeNavigation also gives null. Both button arrays hold the same items, so the locale only
	 * changes scan order. For example, the text of R.string.shas gives ShasFragment.class, while
	 * the text of R.string.homePage gives null because Home is not a button.
	 */
	public static Class<?> homeOptionByName(Context c, String homeNavigation) {
		for (FragType aType : homeButtonsByLocale()) {
			if (c.getString(aType.title).equals(homeNavigation)) {
				return aType.activityClass;
			}
		}
		return null;
	}

	/* Hebrew and Yiddish get the right-to-left button order */
	public static FragType[] homeButtonsByLocale() {
		// Both sides go through Locale.getLanguage(), so the match holds whichever form of the
		// Hebrew or Yiddish code the runtime normalises to. The default locale is read on every
		// call, so a locale change shows up on the next call.
		if (Locale.getDefault().getLanguage()
				.equals(new Locale("iw").getLanguage())
				|| Locale.getDefault().getLanguage()
						.equals(new Locale("ji").getLanguage())) {
			return HOME_BUTTONS_MENU_ITEMS_RTL;
		} else {
			return HOME_BUTTONS_MENU_ITEMS_LTR;
		}
	}
}
