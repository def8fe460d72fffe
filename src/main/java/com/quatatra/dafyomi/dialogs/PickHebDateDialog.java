/*
 * Shows a three-column Hebrew date picker for day, month and year, starting at today's date, and
 * returns the chosen day as a Gregorian date. A single JewishCalendar holds the selection. Each
 * list's click handler writes into it. Changing the year rebuilds the month list, and changing the
 * month rebuilds the day list, so list lengths follow leap years and month sizes. On OK the
 * calendar's Gregorian year, month and day go to the DateListener; cancel only dismisses.
 */
package com.quatatra.dafyomi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.listeners.DateListener;
import com.quatatra.dafyomi.utils.DateUtils;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

public class PickHebDateDialog extends DialogFragment {

	/**
	 * Set only by newInstance or, after recreation, from a host activity that implements
	 * DateListener. If it stays null, OK just dismisses.
	 */
	private DateListener mListener;
	/**
	 * Twelve names for a common year and thirteen for a leap year with both Adars. Both lists
	 * start at Tishrei, so a list position maps to a calendar month through the offsets in
	 * initMonthsList.
	 */
	private static final List<String> HEBREW_MONTHS = Arrays.asList("תשרי", "חשון", "כסלו", "טבת",
			"שבט", "אדר", "ניסן", "אייר", "סיון", "תמוז", "אב", "אלול");
	private static final List<String> LEAP_YEAR_HEB_MONTHS = Arrays.asList("תשרי", "חשון", "כסלו",
			"טבת", "שבט", "אדר א", "אדר ב", "ניסן", "אייר", "סיון", "תמוז", "אב", "אלול");
	private ListView leftList, centerList, rightList;
	protected int currSelectedJewishDay;
	protected int currSelectedJJewishMonth;
	protected int currSelectedJewishYear;
	/**
	 * Holds the live selection: every list handler writes into it and the OK button reads from it.
	 */
	private JewishCalendar cal;
	private HebrewDateFormatter formatter;

	/**
	 * The listener is kept only in a field, not in the arguments, so it is lost if the system
	 * recreates the fragment.
	 */
	public static PickHebDateDialog newInstance(DateListener listener) {
		PickHebDateDialog dialog = new PickHebDateDialog();
		dialog.mListener = listener;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog recreated by the system did not go through newInstance, so its host is the listener.
		if (mListener == null && getActivity() instanceof DateListener) {
			mListener = (DateListener) getActivity();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getContentView();

		builder.setView(view);

		return builder.create();
	}

	private View getContentView() {
		LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflaterAndroid.inflate(R.layout.dialog_pick_page, null);
		initViews(view);

		initDateLists();
		return view;
	}

	private void initViews(View view) {
		TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
		alertTitle.setText(R.string.choose_date);
		leftList = (ListView) view.findViewById(R.id.dialog_pageSideList);
		leftList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		centerList = (ListView) view.findViewById(R.id.dialog_pageList);
		centerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		rightList = (ListView) view.findViewById(R.id.dialog_masechtList);
		rightList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Button cancelBtn = (Button) view.findViewById(R.id.button2);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PickHebDateDialog.this.dismissAllowingStateLoss();
			}
		});
		Button okBtn = (Button) view.findViewById(R.id.button1);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the Gregorian fields are reported, taken from cal as last changed by the
				// list handlers.
				if (mListener != null)
					mListener.onDateSet(cal.getGregorianYear(), cal.getGregorianMonth(),
							cal.getGregorianDayOfMonth());
				PickHebDateDialog.this.dismissAllowingStateLoss();

			}
		});

	}

	private void initDateLists() {
		// Every list starts from today's Hebrew date.
		cal = new JewishCalendar(java.util.Calendar.getInstance());
		formatter = new HebrewDateFormatter();
		formatter.setHebrewFormat(true);

		initDaysList();
		initMonthsList();
		initYearList();
	}

	private void initDaysList() {
		int daysInMonth = cal.getDaysInJewishMonth();
		String[] days = new String[daysInMonth];
		// Labels run from 1 to the month's length, so position p is day p + 1; a 29-day month
		// gives 29 entries.
		for (int i = 1; i < daysInMonth + 1; i++) {
			days[i - 1] = GmaraUtils.getLetterFromNumber(i);
		}

		leftList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_h_dialog,
				android.R.id.text1, days));
		currSelectedJewishDay = cal.getJewishDayOfMonth();
		View currSelectedView = leftList.getAdapter().getView(currSelectedJewishDay - 1, null,
				null);
		// Marks the entry as checked under single-choice mode. On a rebuild the click listener set
		// below is already attached, so it also runs and writes the day back into cal.
		leftList.performItemClick(currSelectedView, currSelectedJewishDay - 1,
				currSelectedJewishDay - 1);
		// Posted rather than run now, so the scroll happens after the current work on the UI
		// thread.
		leftList.postDelayed(new Runnable() {
			@Override
			public void run() {
				leftList.smoothScrollToPosition(currSelectedJewishDay - 1);
			}
		}, 50L);
		leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				currSelectedJewishDay = position + 1;
				cal.setJewishDayOfMonth(currSelectedJewishDay);
			}
		});

	}

	private void initMonthsList() {
		currSelectedJJewishMonth = cal.getJewishMonth();
		List<String> months;
		int monthFix;
		// the lists start at Tishrei, the calendar's month numbering starts at Nissan
		if (cal.isJewishLeapYear()) {
			months = LEAP_YEAR_HEB_MONTHS;
			// Tishrei is month 7 in the calendar, so (7 + 6) % 13 = 0 in a leap year and (7 + 5) %
			// 12 = 0 otherwise. Nissan (1) lands at position 7 or 6, and Adar II (13) at 6.
			monthFix = (currSelectedJJewishMonth + 6) % 13;
		} else {
			months = HEBREW_MONTHS;
			monthFix = (currSelectedJJewishMonth + 5) % 12;
		}

		centerList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_h_dialog,
				android.R.id.text1, months));
		View currSelectedView = centerList.getAdapter().getView(monthFix, null, null);
		centerList.performItemClick(currSelectedView, monthFix, monthFix);
		final int posByMonthWithShift = monthFix;
		centerList.postDelayed(new Runnable() {
			@Override
			public void run() {
				centerList.smoothScrollToPosition(posByMonthWithShift);
			}
		}, 50L);
		centerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Inverse of the mapping above. In a leap year position 0 gives (0 + 6) % 13 + 1 =
				// 7 (Tishrei) and position 7 gives 1 (Nissan); in a common year position 6 gives
				// 1.
				if (cal.isJewishLeapYear()) {
					currSelectedJJewishMonth = (position + 6) % 13 + 1;
				} else {
					currSelectedJJewishMonth = (position + 6) % 12 + 1;
				}

				cal.setJewishMonth(currSelectedJJewishMonth);
				// The month length can change, so the day list is rebuilt from cal.
				initDaysList();
			}
		});

	}

	private void initYearList() {
		int currYear = cal.getJewishYear();

		// 81 years centred on the current one: position 40 is this year, and position p is minYear
		// + p.
		int minYear = currYear - 40;

		String[] hebyears = new String[81];

		for (int i = 0; i < 80 + 1; i++) {
			hebyears[i] = DateUtils.fixHebrewYear(formatter.formatHebrewNumber(minYear + i));
		}

		rightList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_h_dialog,
				android.R.id.text1, hebyears));
		currSelectedJewishYear = currYear;
		View currSelectedView = rightList.getAdapter().getView(40, null, null);
		rightList.performItemClick(currSelectedView, 40, 40L);
		rightList.postDelayed(new Runnable() {
			@Override
			public void run() {
				rightList.smoothScrollToPosition(40);
			}
		}, 50L);
		rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				currSelectedJewishYear = minYear + position;
				try {
					cal.setJewishYear(currSelectedJewishYear);
				} catch (IllegalArgumentException ex) {
					// happens when year changes from leap to non leap and
					// selected month is 13
					cal.setJewishMonth(cal.getJewishMonth() - 1);
					cal.setJewishYear(currSelectedJewishYear);
				}
				// Leap status may have changed, so the month list is rebuilt with the right set of
				// names. Its performItemClick then reruns the month handler, which also rebuilds
				// the days.
				initMonthsList();
			}
		});

	}
}
