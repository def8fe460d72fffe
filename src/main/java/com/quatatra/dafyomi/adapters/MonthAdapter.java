/*
 * Builds and draws one Jewish month as a grid of Day cells, padded with days of the neighbouring
 * months so the grid starts on a Sunday and ends on a Saturday. The constructor shows the
 * activity's loader and starts a thread that runs populateMonth. That method computes each day's
 * Gregorian date, Jewish day letter and daf yomi, then posts the finished list to the UI thread,
 * where it sets dayItemsWeek, refreshes the grid, hides the loader and informs the listener.
 * getView marks notes and checks on each cell and keeps one selected cell highlighted, restoring
 * the previous cell's colour on each click.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Day;
import com.quatatra.dafyomi.data.Note;
import com.quatatra.dafyomi.listeners.CellClickListener;
import com.quatatra.dafyomi.utils.DateUtils;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.kosherjava.zmanim.hebrewcalendar.Daf;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

public class MonthAdapter extends BaseAdapter {

    private static final String TAG = MonthAdapter.class.getSimpleName();

    /**
     * May be null. Every call on it in this class is guarded by a null check.
     */
    private final CellClickListener listener;

    private int daysShown;
    private Day currentSelectedDay;
    /**
     * The view last highlighted as selected. The Day in its tag decides which colour it gets back
     * when another cell is clicked.
     */
    private View currSelectedDayView;
    private ArrayList<Note> notesForMonth;
    private ArrayList<Note> checksForMonth;
    private JewishDate currentShownJewDate;
    private JewishDate todayJewDate;
    /**
     * Null until populateMonth's result is posted, which is why getCount reports 0 before then.
     */
    private List<Day> dayItemsWeek;
    private BaseActivity activityContext;

    public MonthAdapter(final BaseActivity activityContext, final JewishDate currDate, final JewishDate todayJewDate, final CellClickListener listener, final ArrayList<Note> notes,
                        ArrayList<Note> checks, final boolean dayWasSelected) {

        this.activityContext = activityContext;
        this.listener = listener;
        notesForMonth = notes;
        checksForMonth = checks;
        currentShownJewDate = currDate;
        this.todayJewDate = todayJewDate;
        // The loader is hidden by the Runnable that populateMonth posts when it finishes building
        // the list.
        activityContext.showFragmentLoader();

        new Thread(new Runnable() {
            @Override
            public void run() {
                populateMonth(dayWasSelected);
            }
        }).start();

    }

    /**
     * Runs off the UI thread. It fills a local list that is handed to dayItemsWeek on the UI
     * thread just before notifyDataSetChanged is called. daysShown is only added to and never reset.
     */
    private void populateMonth(boolean dayWasSelected) {
        final List<Day> dayItemsWeek = new ArrayList<>();
        ArrayList<Day> dayItems = new ArrayList<>();

        // Day 1 and the month's last day bound the current month. getDaysInJewishMonth gives 29 or
        // 30, so a 30-day month ends on day 30.
        JewishDate startOfMonthHebDate = new JewishDate(currentShownJewDate.getJewishYear(), currentShownJewDate.getJewishMonth(), 1);
        JewishDate endOfMonthHebDate = new JewishDate(currentShownJewDate.getJewishYear(), currentShownJewDate.getJewishMonth(), currentShownJewDate.getDaysInJewishMonth());

        // the first sunday is given if the week does
        // not begin with sunday
        JewishDate firstSundayDate = DateUtils.sundayDateForWeekOfMonthFirstDay(startOfMonthHebDate);

        JewishDate prevDayJewDate;
        // When the month does not start on a Sunday, the days before it back to that Sunday fill
        // the first row. For example, if day 1 is a Tuesday, the Sunday and Monday before it add
        // two cells. They are built on copies because forward() changes a date in place. They are
        // not flagged isCurrMonth, so they get the out-of-month colour.
        if (firstSundayDate.compareTo(startOfMonthHebDate) < 0) {
            prevDayJewDate = new JewishDate(firstSundayDate.getJewishYear(), firstSundayDate.getJewishMonth(), firstSundayDate.getJewishDayOfMonth());
            JewishDate startOfMonthHebDateClone = new JewishDate(startOfMonthHebDate.getJewishYear(), startOfMonthHebDate.getJewishMonth(), startOfMonthHebDate.getJewishDayOfMonth());
            while (prevDayJewDate.compareTo(startOfMonthHebDateClone) < 0) {

                JewishCalendar jewishCalendar = new JewishCalendar(prevDayJewDate.getJewishYear(), prevDayJewDate.getJewishMonth(), prevDayJewDate.getJewishDayOfMonth());
                Daf dafYomi = jewishCalendar.getDafYomiBavli();

                Day day;
                day = new Day(
                        String.valueOf(prevDayJewDate.getGregorianDayOfMonth()),
                        GmaraUtils.getLetterFromNumber(prevDayJewDate.getJewishDayOfMonth()),
                        dafYomi.getDaf(),
                        dafYomi.getMasechta(),
                        dafYomi.getMasechtaTransliterated(),
                        String.valueOf(prevDayJewDate.getGregorianMonth()),
                        String.valueOf(prevDayJewDate.getGregorianYear())
                );

                dayItems.add(day);
                daysShown++;
                prevDayJewDate.forward(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            Log.d(TAG, "No days of previous Heb month shown");
        }
        JewishDate hebDate = new JewishDate(startOfMonthHebDate.getJewishYear(), startOfMonthHebDate.getJewishMonth(), startOfMonthHebDate.getJewishDayOfMonth());
        // The strict < 0 stops before the last day, leaving hebDate on it. That last day is then
        // added after the loop with the same rules.
        while (hebDate.compareTo(endOfMonthHebDate) < 0) {

            if (hebDate.getJewishMonth() == 7 && hebDate.getJewishDayOfMonth() == 11) {
                Log.d(TAG, "We here!");
            }
            JewishCalendar jewishCalendar = new JewishCalendar(hebDate.getJewishYear(), hebDate.getJewishMonth(), hebDate.getJewishDayOfMonth());
            Daf dafYomi = jewishCalendar.getDafYomiBavli();

            Day day = new Day(
                    String.valueOf(hebDate.getGregorianDayOfMonth()),
                    GmaraUtils.getLetterFromNumber(hebDate.getJewishDayOfMonth()),
                    dafYomi.getDaf(),
                    dafYomi.getMasechta(),
                    dafYomi.getMasechtaTransliterated(),
                    String.valueOf(hebDate.getGregorianMonth()),
                    String.valueOf(hebDate.getGregorianYear())
            );
            day.isCurrMonth = true;

            // The selection is recorded only when the caller asked for one and the date equals the
            // shown date. It is passed to the listener once loading ends.
            if (dayWasSelected && hebDate.compareTo(currentShownJewDate) == 0) {
                currentSelectedDay = day;
            }
            if (hebDate.compareTo(todayJewDate) == 0) {
                day.isToday = true;
            }
            dayItems.add(day);
            daysShown++;
            hebDate.forward(Calendar.DAY_OF_MONTH, 1);
        }
        JewishCalendar jewishCalendar = new JewishCalendar(hebDate.getJewishYear(), hebDate.getJewishMonth(), hebDate.getJewishDayOfMonth());
        Daf dafYomi = jewishCalendar.getDafYomiBavli();

        Day day;
        day = new Day(
                String.valueOf(hebDate.getGregorianDayOfMonth()),
                GmaraUtils.getLetterFromNumber(hebDate.getJewishDayOfMonth()),
                dafYomi.getDaf(),
                dafYomi.getMasechta(),
                dafYomi.getMasechtaTransliterated(),
                String.valueOf(hebDate.getGregorianMonth()),
                String.valueOf(hebDate.getGregorianYear())
        );
        day.isCurrMonth = true;
        if (dayWasSelected && hebDate.compareTo(currentShownJewDate) == 0) {
            currentSelectedDay = day;
        }
        if (hebDate.compareTo(todayJewDate) == 0) {
            day.isToday = true;
        }
        dayItems.add(day);
        daysShown++;

        JewishDate lastSaturdayDate = DateUtils.saturdayDateForWeekOfMonthLastDay(hebDate);
        // Trailing days run from the day after the last one up to and including that week's
        // Saturday. If the month ends on a Thursday, Friday and Saturday are added. hebDate is
        // advanced first so the last day is not added twice.
        boolean showAdditionalHebDaysOfWeekAfter = lastSaturdayDate.compareTo(hebDate) > 0;
        if (showAdditionalHebDaysOfWeekAfter) {
            hebDate.forward(Calendar.DAY_OF_MONTH, 1);

            JewishDate hebDate1 = new JewishDate(hebDate.getJewishYear(), hebDate.getJewishMonth(), hebDate.getJewishDayOfMonth());
            while (hebDate1.compareTo(lastSaturdayDate) <= 0) {

                JewishCalendar jewishCalendar1 = new JewishCalendar(hebDate1.getJewishYear(), hebDate1.getJewishMonth(), hebDate1.getJewishDayOfMonth());
                Daf dafYomi1 = jewishCalendar1.getDafYomiBavli();

                Day day1;
                day1 = new Day(
                        String.valueOf(hebDate1.getGregorianDayOfMonth()),
                        GmaraUtils.getLetterFromNumber(hebDate1.getJewishDayOfMonth()),
                        dafYomi1.getDaf(),
                        dafYomi1.getMasechta(),
                        dafYomi1.getMasechtaTransliterated(),
                        String.valueOf(hebDate1.getGregorianMonth()),
                        String.valueOf(hebDate1.getGregorianYear())
                );

                dayItems.add(day1);
                daysShown++;
                hebDate1.forward(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // Hebrew or Yiddish as the default language switches the grid to right-to-left order.
        boolean itemPortrait = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        if (itemPortrait) {
            // Reverse the day order inside each week for right-to-left display
            Day item;
            // Integer division counts whole weeks, so items past the last full group of seven are
            // not copied. In week 0, indexes 6 down to 0 are copied, so Saturday comes first and
            // Sunday last.
            for (int currWeek = 0; currWeek < dayItems.size() / 7; currWeek++) {
                for (int indexOnWeek = 6; indexOnWeek >= 0; indexOnWeek--) {
                    item = dayItems.get(currWeek * 7 + indexOnWeek);
                    dayItemsWeek.add(item);
                }
            }

        } else {
            dayItemsWeek.addAll(dayItems);
        }

        // The list field is set here on the UI thread only after the whole list is built, so the
        // grid never reads a partly filled list. A day selected during population is sent to
        // onCellClicked after onCalendarDoneLoading, and only when a listener exists.
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MonthAdapter.this.dayItemsWeek = dayItemsWeek;
                MonthAdapter.this.notifyDataSetChanged();
                activityContext.hideFragmentLoader();
                if (listener != null) {
                    listener.onCalendarDoneLoading();
                    if (currentSelectedDay != null) {
                        MonthAdapter.this.listener.onCellClicked(currentSelectedDay);
                    }
                }
            }
        });
    }


    @Override
    public int getCount() {
        return dayItemsWeek == null ? 0 : dayItemsWeek.size();
    }

    @Override
    public Object getItem(int position) {
        return dayItemsWeek.get(position);
    }

    /**
     * Neither setter refreshes the grid. The new list is matched against days only when getView
     * next runs, for instance after notifyDataSetChanged.
     */
    public void setNotes(ArrayList<Note> notes) {
        notesForMonth = notes;
    }

    public void setChecks(ArrayList<Note> checks) {
        checksForMonth = checks;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A cell is inflated only when no recycled view is given. No holder is cached, so the
        // views are looked up by id on every call.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater)activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.calendar_cell, parent, false);
        }

        final RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.cell);
        TextView engDayText = (TextView) convertView.findViewById(R.id.engDay);
        TextView hebDayText = (TextView) convertView.findViewById(R.id.hebDay);
        TextView masechText = (TextView) convertView.findViewById(R.id.masechText);
        TextView dafText = (TextView) convertView.findViewById(R.id.dafText);
        ImageView noteMarker = (ImageView) convertView.findViewById(R.id.noteMarker);
        ImageView checkBox = (ImageView) convertView.findViewById(R.id.checkBox);

        final Day day = dayItemsWeek.get(position);

        // Add day text
        engDayText.setText(day.engDay);
        hebDayText.setText(day.hebDay);

        boolean nameInHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        // In Hebrew or Yiddish the daf number goes through GmaraUtils.getLetterFromNumber after
        // the page label. Otherwise it is printed as a decimal integer with %d.
        if (nameInHebrew) {
            masechText.setText(day.masechtName);
            dafText.setText(String.format(Locale.getDefault(), "%s %s", parent.getContext().getString(R.string.page), GmaraUtils.getLetterFromNumber(day.dafLetter)));
        } else {
            masechText.setText(day.masechtNameEn);
            dafText.setText(String.format(Locale.getDefault(), "%s %d", parent.getContext().getString(R.string.page), day.dafLetter));
        }

        // Sets the day as the layout's tag
        // This is used to restore cell colors on selection changes
        layout.setTag(day);

        // The note and check mark are cleared first so stale ones are not kept when the lists
        // have lost this day.
        day.note = null;
        day.isChecked = false;
        // A note belongs to this day when its dayId, monthId and yearId equal the day's engDay,
        // monthId and yearId, and only the first match is kept. Both lists must be non-null here,
        // or the loops throw.
        for (Note currNote : notesForMonth)
        {
            if (currNote.dayId.equals(day.engDay) &&
                    currNote.monthId.equals(day.monthId) &&
                    currNote.yearId.equals(day.yearId)) {
                day.note = currNote;
                break;
            }
        }

        for (Note checkNote : checksForMonth) {
            if (checkNote.dayId.equals(day.engDay) &&
                    checkNote.monthId.equals(day.monthId) &&
                    checkNote.yearId.equals(day.yearId)) {
                day.isChecked = true;
                break;
            }
        }

        // A note with empty text counts as no note, so only a note with text shows the marker.
        // INVISIBLE rather than GONE keeps the cell's layout the same either way.
        if (day.note != null && !TextUtils.isEmpty(day.note.text)) {
            noteMarker.setVisibility(View.VISIBLE);
        } else {
            noteMarker.setVisibility(View.INVISIBLE);
        }
        if (day.isChecked) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }

        // A new listener is set on every call because recycled layouts move between days, and the
        // listener must capture the day the cell shows now.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentSelectedDay = day;
                // The previous cell gets back the colour its tag Day calls for: gold for today,
                // the month colour for current-month days, and the out-of-month colour otherwise.
                // The tag is reset in each getView, so a recycled view is restored to the colour
                // of the day it shows now.
                if (currSelectedDayView != null) {
                    if (currSelectedDayView.getTag() != null && ((Day) currSelectedDayView.getTag()).isToday) {
                        currSelectedDayView.setBackgroundColor(activityContext.getResources().getColor(R.color.appGold));
                    } else if (currSelectedDayView.getTag() != null && ((Day) currSelectedDayView.getTag()).isCurrMonth) {
                        currSelectedDayView.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.calendar_day));
                    } else {
                        currSelectedDayView.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.calendar_day_out_of_month));
                    }
                }

                view.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.selected_day));
                currSelectedDayView = view;

                if (listener != null) {
                    listener.onCellClicked(currentSelectedDay);
                }
            }
        });

        // Selection takes precedence over today's gold. currSelectedDayView is filled only when
        // empty, so a day chosen in populateMonth has a view to un-highlight on the first click.
        if (day.equals(currentSelectedDay)) {
            layout.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.selected_day));
            if (currSelectedDayView == null) {
                currSelectedDayView = layout;
            }
        } else if (day.isToday){
            layout.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.appGold));
        } else if (day.isCurrMonth) {
            layout.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.calendar_day));
        } else {
            layout.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.calendar_day_out_of_month));
        }

        return layout;
    }

}
