/*
 * Opens CalendarFragment from the home menu grid and checks its month grid against JewishCalendar
 * and JewishDate. The tests cover the first day of the shown month, today's cell and day text, the
 * next and previous months, and jumps from both date pickers. They also cover notes and learned
 * checks, which are read back from the calendarNotes and calendarChecks tables of the masechtotDB
 * database. Gregorian months are compared from 0, as both JewishDate and the Day fields give them.
 * Dialogs are looked up by fragment tag after the main looper is idled, because showing them
 * completes on that looper.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.kosherjava.zmanim.hebrewcalendar.Daf;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.MonthAdapter;
import com.quatatra.dafyomi.data.Day;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The Hebrew calendar opened from the Calendar item of the home menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    /**
     * Set by open(), which each test calls first; a second call replaces it with a new activity.
     */
    private CalendarFragment screen;

    @Test
    public void showsTheCurrentHebrewMonthWithEachDaysDafAndTodayMarked() {
        open();
        JewishCalendar today = new JewishCalendar();
        MonthAdapter month = shownMonth();
        // The grid shows whole weeks, so its cell count is a multiple of 7.
        assertEquals(0, month.getCount() % 7);
        assertFirstDayOfMonth(month, today.getJewishYear(), today.getJewishMonth());
        assertTrue(text(R.id.calendar_month_title).endsWith(" " + today.getJewishYear()));

        // Today is found by its Gregorian year, month from 0, and day, the same form in which the
        // Day fields hold it.
        int pos = position(month, today.getGregorianYear(), today.getGregorianMonth(), today.getGregorianDayOfMonth());
        Day day = (Day) month.getItem(pos);
        assertTrue(day.isToday);
        View cell = cell(pos);
        assertEquals(String.valueOf(today.getGregorianDayOfMonth()), ((TextView) cell.findViewById(R.id.engDay)).getText().toString());
        assertEquals(day.hebDay, ((TextView) cell.findViewById(R.id.hebDay)).getText().toString());
        Daf daf = today.getDafYomiBavli();
        // A cell shows only "Daf n", while the day info line also names the masechta.
        assertEquals("Daf " + daf.getDaf(), ((TextView) cell.findViewById(R.id.dafText)).getText().toString());
        assertDayInfo(today);
    }

    @Test
    public void goesToTheNextAndPreviousMonths() {
        open();
        JewishDate shown = new JewishDate();
        // Day 1 moved forward by the month's length lands on day 1 of the next month; for a 29-day
        // month, 1 plus 29 days gives day 1 of the following month.
        JewishDate next = new JewishDate(shown.getJewishYear(), shown.getJewishMonth(), 1);
        next.forward(Calendar.DATE, next.getDaysInJewishMonth());
        JewishDate prev = new JewishDate(shown.getJewishYear(), shown.getJewishMonth(), 1);
        // Going back one day from day 1 lands on the last day of the previous month, which is
        // enough to give that month and year.
        prev.back();

        screen.findViewById(R.id.calendar_next_month_btn).performClick();
        assertFirstDayOfMonth(shownMonth(), next.getJewishYear(), next.getJewishMonth());
        // The first previous click returns to the current month and the second reaches the month
        // before it.
        screen.findViewById(R.id.calendar_prev_month_btn).performClick();
        screen.findViewById(R.id.calendar_prev_month_btn).performClick();
        assertFirstDayOfMonth(shownMonth(), prev.getJewishYear(), prev.getJewishMonth());
    }

    @Test
    public void jumpsToADatePickedOnTheHebrewPicker() {
        open();
        screen.findViewById(R.id.calendar_heb_date_btn).performClick();
        // Idling lets the dialog fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CalendarFragment.heb_date_dtag");
        View dialog = picker.getDialog().getWindow().getDecorView();
        // month list starts at Tishrei in every year; then day 10
        shadowOf((ListView) dialog.findViewById(R.id.dialog_pageList)).performItemClick(0);
        // Position 9 is day 10, since the day list starts at day 1.
        shadowOf((ListView) dialog.findViewById(R.id.dialog_pageSideList)).performItemClick(9);
        dialog.findViewById(R.id.button1).performClick();

        // The picker keeps the current Hebrew year, so the expected date is 10 Tishrei of this
        // year.
        JewishCalendar chosen = new JewishCalendar(new JewishDate().getJewishYear(), JewishDate.TISHREI, 10);
        assertFirstDayOfMonth(shownMonth(), chosen.getJewishYear(), JewishDate.TISHREI);
        assertDayInfo(chosen);
    }

    @Test
    public void jumpsToADatePickedOnTheGregorianPicker() {
        open();
        pickGregorian(2025, Calendar.JANUARY, 5);
        // 5 January 2025 falls in Teves 5785, so the grid moves to that month.
        assertFirstDayOfMonth(shownMonth(), 5785, JewishDate.TEVES);
        assertDayInfo(new JewishCalendar(new GregorianCalendar(2025, Calendar.JANUARY, 5)));
    }

    /** The grid of Teves 5785 starts on Sunday 29 December 2024, so the day is found past a new year. */
    @Test
    public void writesChangesAndDeletesANoteOnTheChosenDay() {
        open();
        pickGregorian(2025, Calendar.JANUARY, 5);
        // The note is stored with the Gregorian date, month from 0, giving the row
        // "text|2025|0|5".
        writeNote("Review the first chapter");
        assertEquals(Arrays.asList("Review the first chapter|2025|0|5"), rows("calendarNotes", "noteText"));
        assertTrue(marker(2025, 0, 5, R.id.noteMarker));
        // With a note, the day info line gets a newline and the note text after the daf.
        assertTrue(text(R.id.calendar_day_info).endsWith("\nReview the first chapter"));

        screen.findViewById(R.id.calendar_note_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the dialog again fills it with the saved note, and OK replaces the row rather
        // than adding a second one.
        assertEquals("Review the first chapter", noteField().getText().toString());
        noteField().setText("Review again");
        noteDialog().findViewById(R.id.button1).performClick();
        assertEquals(Arrays.asList("Review again|2025|0|5"), rows("calendarNotes", "noteText"));

        // A note of only spaces deletes the row and hides the cell's note marker.
        writeNote("  ");
        assertEquals(0, rows("calendarNotes", "noteText").size());
        assertFalse(marker(2025, 0, 5, R.id.noteMarker));
    }

    @Test
    public void checksADayAsLearnedAndUnchecksIt() {
        open();
        pickGregorian(2025, Calendar.JANUARY, 5);
        // Each click toggles the day: the first adds a row with no text column, the second removes
        // it.
        screen.findViewById(R.id.calendar_learned_cb).performClick();
        assertEquals(Arrays.asList("2025|0|5"), rows("calendarChecks", null));
        assertTrue(marker(2025, 0, 5, R.id.checkBox));

        screen.findViewById(R.id.calendar_learned_cb).performClick();
        assertEquals(0, rows("calendarChecks", null).size());
        assertFalse(marker(2025, 0, 5, R.id.checkBox));
    }

    @Test
    public void notesAndChecksStayWhenTheScreenIsOpenedAgain() {
        open();
        // a later day of the grid than the shown one; the grid shows 42 days at most
        MonthAdapter month = shownMonth();
        // The last cell of the grid can belong to the next month, since the grid runs to the end
        // of its week.
        Day last = (Day) month.getItem(month.getCount() - 1);
        cell(month.getCount() - 1).performClick();
        writeNote("Siyum");
        screen.findViewById(R.id.calendar_learned_cb).performClick();
        // Finishing and opening again builds a new activity, so the marks must come back from the
        // database.
        screen.finish();

        open();
        // The Day fields are strings, so they are parsed back to numbers for the lookups.
        int y = Integer.parseInt(last.yearId), m = Integer.parseInt(last.monthId), d = Integer.parseInt(last.engDay);
        assertTrue(marker(y, m, d, R.id.noteMarker));
        assertTrue(marker(y, m, d, R.id.checkBox));
        cell(position(shownMonth(), y, m, d)).performClick();
        assertTrue(text(R.id.calendar_day_info).endsWith("\nSiyum"));
        assertTrue(((CheckBox) screen.findViewById(R.id.calendar_learned_cb)).isChecked());
    }

    // ---- helpers

    /** Home screen, then the Calendar item of its menu grid, as the user does. */
    private void open() {
        HomeFragment homeScreen = Robolectric.buildActivity(HomeFragment.class).setup().get();
        GridView menu = homeScreen.findViewById(R.id.homeButtonsGrid);
        // The Calendar item's position is its index in FragType.homeButtonsByLocale(), so the grid
        // must follow that array's order.
        shadowOf(menu).performItemClick(Arrays.asList(FragType.homeButtonsByLocale()).indexOf(FragType.Calendar));
        Intent started = shadowOf(homeScreen).getNextStartedActivity();
        assertEquals(CalendarFragment.class.getName(), started.getComponent().getClassName());
        // visible() attaches the window so the grid and its views are laid out.
        screen = Robolectric.buildActivity(CalendarFragment.class, started).setup().visible().get();
    }

    private MonthAdapter shownMonth() {
        MonthAdapter month = (MonthAdapter) ((GridView) screen.findViewById(R.id.calendar_grid)).getAdapter();
        // Waits until the adapter has cells, since the month is filled after the screen is set up
        // or changed.
        Loopers.idleUntil(() -> month.getCount() > 0);
        return month;
    }

    private View cell(int position) {
        GridView grid = screen.findViewById(R.id.calendar_grid);
        // A fresh cell is built through the adapter for any position, so it reflects the adapter's
        // current data even for cells that are not on screen.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static int position(MonthAdapter month, int y, int m, int d) {
        for (int i = 0; i < month.getCount(); i++) {
            Day day = (Day) month.getItem(i);
            // Matches by comparing the Day's string fields with the numbers turned into text.
            if (day.yearId.equals("" + y) && day.monthId.equals("" + m) && day.engDay.equals("" + d)) {
                return i;
            }
        }
        // The message adds 1 to the month so that it reads as a calendar month.
        throw new AssertionError("day not shown: " + y + "-" + (m + 1) + "-" + d);
    }

    /** Whether the cell of the Gregorian date (month from 0) shows the marker. */
    private boolean marker(int y, int m, int d, int markerId) {
        return cell(position(shownMonth(), y, m, d)).findViewById(markerId).getVisibility() == View.VISIBLE;
    }

    /** The first day of the shown month is day 1 of the given Hebrew month. */
    private static void assertFirstDayOfMonth(MonthAdapter month, int jewishYear, int jewishMonth) {
        JewishDate first = new JewishDate(jewishYear, jewishMonth, 1);
        for (int i = 0; i < month.getCount(); i++) {
            Day day = (Day) month.getItem(i);
            // The leading cells belong to the previous month, so the first cell marked as part of
            // the current month is the one compared.
            if (day.isCurrMonth) {
                assertEquals(first.getGregorianYear() + "-" + first.getGregorianMonth() + "-" + first.getGregorianDayOfMonth(),
                        day.yearId + "-" + day.monthId + "-" + day.engDay);
                return;
            }
        }
        throw new AssertionError("no day of the month shown");
    }

    private void assertDayInfo(JewishCalendar date) {
        Daf daf = date.getDafYomiBavli();
        // Without a note the day info line is exactly the masechta, " Daf " and the daf number.
        assertEquals(daf.getMasechtaTransliterated() + " Daf " + daf.getDaf(), text(R.id.calendar_day_info));
    }

    private void pickGregorian(int y, int m, int d) {
        screen.findViewById(R.id.calendar_greg_date_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the date picker; setting the date and pressing the positive button
        // does what a user's pick does.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(y, m, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the grid to refill with the picked month.
        shownMonth();
    }

    private void writeNote(String note) {
        screen.findViewById(R.id.calendar_note_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        noteField().setText(note);
        noteDialog().findViewById(R.id.button1).performClick();
        // Idling lets the save and the redraw of the markers run before the database or cells are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View noteDialog() {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CalendarFragment.note_dtag");
        return dialog.getDialog().getWindow().getDecorView();
    }

    private EditText noteField() {
        return noteDialog().findViewById(R.id.textField);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Rows of a table of the app's local DB as "[text|]year|month|day". */
    private static List<String> rows(String table, String textColumn) {
        // Opens the app's database read-only by its path and selects the optional text column plus
        // the date columns; the columns of each row are joined with "|", giving "Review
        // again|2025|0|5" for a note or "2025|0|5" for a check. Try-with-resources closes the
        // cursor and the database.
        List<String> rows = new ArrayList<>();
        String path = RuntimeEnvironment.getApplication().getDatabasePath("masechtotDB").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT " + (textColumn == null ? "" : textColumn + ", ")
                     + "yearId, monthId, dayId FROM " + table, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
