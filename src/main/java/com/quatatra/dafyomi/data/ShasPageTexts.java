/*
 * Keeps three styled texts for a page and bolds chosen parts of each as it is set. Each setter
 * takes raw text, wraps it in a SpannableString and adds bold StyleSpans by its own rule: given
 * phrases for the Talmud text, period-ended heads for Rashi, and leading words for Tosfot. The
 * getters return whatever the last accepted setter call built, or the error placeholder if none
 * was accepted.
 */
package com.quatatra.dafyomi.data;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShasPageTexts {
    /**
     * Placeholder held by all three fields until the matching setter receives non-empty text.
     */
    private static final String ERROR_TEXT = "שגיאה";
    /**
     * Tosfot text starting with either prefix is stored but gets no bolding.
     */
    private static final String NO_TOSFOT_TEXT_PREFIX_1 = "אין תוס'";
    private static final String NO_TOSFOT_TEXT_PREFIX_2 = "אין פירוש";

    private SpannableString decoratedTalmudText = new SpannableString(ERROR_TEXT);
    private SpannableString decoratedRashiText = new SpannableString(ERROR_TEXT);
    private SpannableString decoratedTosfotText = new SpannableString(ERROR_TEXT);

    /**
     * Phrases are searched in list order, each search starting one character before the end of the
     * previous match, so the list should follow the order of the phrases in the text. Example:
     * text "abc def" with ["abc","def"] finds "abc" at 0 (end 3, next search from 2), then "def"
     * at 4, and bolds 0..3 and 4..7.
     */
    public void setTalmudText(String text, ArrayList<String> specialPhrases) {
        // Null or empty text leaves the previous value, or the placeholder, in place and ignores
        // the phrases.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        decoratedTalmudText = new SpannableString(text);
        int fromRegionIdx = 0;
        int indexOfFoundPhrase;
        int endOfFoundPhrase;
        for (String phrase : specialPhrases) {
            indexOfFoundPhrase = text.indexOf(phrase, fromRegionIdx);
            endOfFoundPhrase = indexOfFoundPhrase + phrase.length();
            fromRegionIdx = endOfFoundPhrase - 1;
            // A phrase that is not found, or whose end would run past the text, is left unbolded.
            if (indexOfFoundPhrase < 0 || endOfFoundPhrase > text.length())
                continue;
            decoratedTalmudText.setSpan(new StyleSpan(Typeface.BOLD), indexOfFoundPhrase, indexOfFoundPhrase + phrase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Bolds from the start through the first period, then each stretch that follows a colon and
     * one whitespace character, up to and including the next period.
     */
    public void setRashiText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        decoratedRashiText = new SpannableString(text);
        //TODO stronger design needed in case of bolding done for no good
        int firstPeriodIdx = text.indexOf(".");
        if (firstPeriodIdx != -1) {
            // The end index is firstPeriodIdx + 1 so the period itself is bold: for "A. b: C. d"
            // this bolds "A." (0..2).
            decoratedRashiText.setSpan(new StyleSpan(Typeface.BOLD), 0, firstPeriodIdx+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        Matcher m = Pattern.compile("(:\\s)(.*?)\\.").matcher(text);
        int start, end;
        while (m.find()) {
            start = m.start();
            end = m.end();
            // Adding 2 skips the colon and the single whitespace character; in "A. b: C. d" the
            // match starts at 4 and ends at 8, so "C." (6..8) becomes bold.
            decoratedRashiText.setSpan(new StyleSpan(Typeface.BOLD), start+2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Works like setRashiText but ends each bold part at whitespace instead of at a period: the
     * first word plus its trailing space, then each word that follows a colon and one whitespace
     * character.
     */
    public void setTosfotText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        decoratedTosfotText = new SpannableString(text);
        if (text.startsWith(NO_TOSFOT_TEXT_PREFIX_1) || text.startsWith(NO_TOSFOT_TEXT_PREFIX_2)) {
            return;
        }
        //TODO stronger design needed in case of bolding done for no good
        int firstSpaceIdx = text.indexOf(" ");
        if (firstSpaceIdx != -1) {
            decoratedTosfotText.setSpan(new StyleSpan(Typeface.BOLD), 0, firstSpaceIdx+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // For "x: ab cd" the match ": ab " runs from 1 to 6, so bolding covers "ab " (3..6),
        // including its trailing space.
        Matcher m = Pattern.compile("(:\\s)(.*?)\\s").matcher(text);
        int start, end;
        while (m.find()) {
            start = m.start();
            end = m.end();
            decoratedTosfotText.setSpan(new StyleSpan(Typeface.BOLD), start+2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public SpannableString getTalmudText() {
        return decoratedTalmudText;
    }

    public SpannableString getRashiText() {
        return decoratedRashiText;
    }

    public SpannableString getTosfotText() {
        return decoratedTosfotText;
    }
}
