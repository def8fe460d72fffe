/*
 * Shows one Hebrew month as a grid of days with each day's daf, and lets the user move between
 * months, jump to a Hebrew or Gregorian date, mark a day as learned and attach a note.
 * currShownJewDate decides the month. showMonth finds the Sunday that starts the grid, loads notes
 * and checks for MAX_DAYS_SHOWN days from there and builds a new MonthAdapter. A cell tap sets
 * selectedDay through showDayInfo, and the note button, the learned box and the Gregorian picker
 * all use it. Each change is written through DYApp, after which refreshMarks reloads the marks
 * into the existing adapter.
 */
package com.quatatra.dafyomi.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.MonthAdapter;
import com.quatatra.dafyomi.data.Day;
import com.quatatra.dafyomi.data.Note;
import com.quatatra.dafyomi.dialogs.EnterNoteDialog;
import com.quatatra.dafyomi.dialogs.NoteListener;
import com.quatatra.dafyomi.dialogs.PickHebDateDialog;
import com.quatatra.dafyomi.listeners.CellClickListener;
import com.quatatra.dafyomi.listeners.DateListener;
import com.quatatra.dafyomi.utils.DateUtils;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

/**
 * Hebrew month calendar with the daf yomi of every day. A day can get a note and a "learned"
 * check; both are kept in the local DB under the day's Gregorian date (month counted from 0).
 */
public class CalendarFragment extends BaseActivity implements CellClickListener, DateListener, NoteListener {

    private static final String TAG = CalendarFragment.class.getSimpleName();
    private static final String NOTE_DIALOG_TAG = "CalendarFragment.note_dtag";
    private static final String HEB_DATE_DIALOG_TAG = "CalendarFragment.heb_date_dtag";
    private static final String DATE_DIALOG_TAG = "CalendarFragment.date_dtag";
    /**
     * A month grid holds at most six weeks.
     */
    private static final int MAX_DAYS_SHOWN = 42;

    /**
     * Read once in onCreate; it drives the month title, the day info and the daf format.
     */
    private boolean isHebrew;
    private GridView monthGrid;
    private TextView monthTitleTV;
    private TextView dayInfoTV;
    private CheckBox learnedCB;
    private View noteBtn;
    private MonthAdapter monthAdapter;
    /**
     * Set once in onCreate and passed to every MonthAdapter. currShownJewDate starts equal to
     * today and changes with navigation.
     */
    private JewishDate todayJewDate;
    private JewishDate currShownJewDate;
    /**
     * The first cell of the grid: the Sunday of the week that holds the month's first day. Marks
     * are read starting from its Gregorian date.
     */
    private JewishDate firstShownJewDate;
    private ArrayList<Note> notes;
    private ArrayList<Note> checks;
    /**
     * Null when no day is selected, and the note button and learned box are disabled then.
     */
    private Day selectedDay;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.calendar_screen;
    }

    @Override
    protected int getPageTitle() {
        return R.string.calendar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());

        monthGrid = (GridView) findViewById(R.id.calendar_grid);
        monthTitleTV = (TextView) findViewById(R.id.calendar_month_title);
        dayInfoTV = (TextView) findViewById(R.id.calendar_day_info);
        learnedCB = (CheckBox) findViewById(R.id.calendar_learned_cb);
        noteBtn = findViewById(R.id.calendar_note_btn);

        findViewById(R.id.calendar_prev_month_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the shown month changes. showMonth(false) clears the selection, since
                // showDayInfo(null) runs before the new adapter is built.
                currShownJewDate = DateUtils.getDateOfPrevMonthFrom(currShownJewDate);
                showMonth(false);
            }
        });
        findViewById(R.id.calendar_next_month_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currShownJewDate = DateUtils.getDateOfNextMonthFrom(currShownJewDate);
                showMonth(false);
            }
        });
        findViewById(R.id.calendar_heb_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickHebDateDialog.newInstance(CalendarFragment.this)
                        .show(getSupportFragmentManager(), HEB_DATE_DIALOG_TAG);
            }
        });
        findViewById(R.id.calendar_greg_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.setListener(CalendarFragment.this);
                // selectedDay is passed as it is and may be null when no day is selected.
                datePicker.setInitialDate(selectedDay);
                datePicker.show(getSupportFragmentManager(), DATE_DIALOG_TAG);
            }
        });
        noteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDay != null) {
                    // findMark yields null for a day with no note, so the dialog receives null for
                    // a new note and the existing Note otherwise.
                    EnterNoteDialog.newInstance(CalendarFragment.this, findMark(notes, selectedDay))
                            .show(getSupportFragmentManager(), NOTE_DIALOG_TAG);
                }
            }
        });
        learnedCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLearnedClicked();
            }
        });

        // Both dates start at today, so the grid opens on the current month with dayWasSelected
        // true.
        todayJewDate = new JewishDate();
        currShownJewDate = new JewishDate();
        showMonth(true);
    }

    /**
     * Builds the grid of currShownJewDate's month. When dayWasSelected, that date is selected once
     * the grid is loaded.
     */
    private void showMonth(boolean dayWasSelected) {
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        formatter.setHebrewFormat(isHebrew);
        int year = currShownJewDate.getJewishYear();
        monthTitleTV.setText(String.format(Locale.getDefault(), "%s %s", formatter.formatMonth(currShownJewDate),
                isHebrew ? DateUtils.fixHebrewYear(formatter.formatHebrewNumber(year)) : String.valueOf(year)));

        // Must be set before loadMarks, which reads its Gregorian fields. In the other order the
        // marks would be read for the previous grid's range.
        firstShownJewDate = DateUtils.sundayDateForWeekOfMonthFirstDay(currShownJewDate);
        loadMarks();
        showDayInfo(null);
        monthAdapter = new MonthAdapter(this, currShownJewDate, todayJewDate, this, notes, checks, dayWasSelected);
        monthGrid.setAdapter(monthAdapter);
    }

    /**
     * Reads the notes and checks of every day the grid can show.
     */
    private void loadMarks() {
        DYApp app = (DYApp) getApplication();
        int year = firstShownJewDate.getGregorianYear();
        int month = firstShownJewDate.getGregorianMonth();
        int day = firstShownJewDate.getGregorianDayOfMonth();
        // KosherJava's getGregorianMonth is counted from 0, which matches the 0-based months the
        // marks are stored under.
        notes = app.getNotesSinceDay(day, month, year, MAX_DAYS_SHOWN);
        checks = app.getChecksSinceDay(day, month, year, MAX_DAYS_SHOWN);
    }

    private void refreshMarks() {
        loadMarks();
        // The existing adapter gets the fresh lists and is redrawn in place. Unlike showMonth,
        // this keeps the selected day, and showDayInfo shows it again with its new note and check.
        monthAdapter.setNotes(notes);
        monthAdapter.setChecks(checks);
        monthAdapter.notifyDataSetChanged();
        showDayInfo(selectedDay);
    }

    /**
     * Notes and checks are equal by date alone, so a bare note for the day finds its mark.
     */
    private Note findMark(ArrayList<Note> marks, Day day) {
        // The probe Note takes month, day, year in that order, unlike the DYApp insert and delete
        // calls, which take month, year, day.
        int index = marks.indexOf(new Note(null, day.monthId, day.engDay, day.yearId));
        return index < 0 ? null : marks.get(index);
    }

    private void showDayInfo(Day day) {
        selectedDay = day;
        noteBtn.setEnabled(day != null);
        learnedCB.setEnabled(day != null);
        if (day == null) {
            dayInfoTV.setText("");
            learnedCB.setChecked(false);
            return;
        }
        // In Hebrew the daf number becomes letters through GmaraUtils; otherwise it is the decimal
        // number.
        String info = String.format(Locale.getDefault(), "%s %s %s", isHebrew ? day.masechtName : day.masechtNameEn,
                getString(R.string.page), isHebrew ? GmaraUtils.getLetterFromNumber(day.dafLetter) : String.valueOf(day.dafLetter));
        Note note = findMark(notes, day);
        // A note with null text adds nothing to the info. The check box state comes from the
        // separate checks list.
        if (note != null && note.text != null) {
            info += "\n" + note.text;
        }
        dayInfoTV.setText(info);
        learnedCB.setChecked(findMark(checks, day) != null);
    }

    private void onLearnedClicked() {
        if (selectedDay == null) {
            return;
        }
        DYApp app = (DYApp) getApplication();
        // The box has already toggled by the time this click handler runs, so isChecked is the new
        // state: checked inserts a check, unchecked deletes it.
        if (learnedCB.isChecked()) {
            app.insertCheck(selectedDay.monthId, selectedDay.yearId, selectedDay.engDay);
        } else {
            app.deleteCheck(selectedDay.monthId, selectedDay.yearId, selectedDay.engDay);
        }
        refreshMarks();
    }

    @Override
    public void onNoteChanged(String txt) {
        if (selectedDay == null) {
            return;
        }
        // An empty note removes the day's note
        DYApp app = (DYApp) getApplication();
        // trim() makes a whitespace-only note count as empty too. txt must not be null, since
        // trim() is called on it.
        if (txt.trim().isEmpty()) {
            app.deleteNote(selectedDay.monthId, selectedDay.yearId, selectedDay.engDay);
        } else {
            app.insertNote(txt, selectedDay.monthId, selectedDay.yearId, selectedDay.engDay);
        }
        refreshMarks();
    }

    @Override
    public void onCellClicked(Day day) {
        showDayInfo(day);
    }

    @Override
    public void onCalendarDoneLoading() {
        Log.d(TAG, "Month grid loaded");
    }

    /**
     * Both date pickers give the Gregorian date with the month counted from 0.
     */
    @Override
    public void onDateSet(int y, int m, int d) {
        // GregorianCalendar takes the month counted from 0, the same form the pickers give, so m
        // passes through unchanged (m = 0 is January).
        currShownJewDate = new JewishDate(new GregorianCalendar(y, m, d));
        showMonth(true);
    }
}
