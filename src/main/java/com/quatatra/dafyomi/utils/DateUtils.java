/*
 * Hebrew-calendar helpers built on kosherjava's JewishDate, where months run from Nissan as 1
 * through Adar II as 13 and the year number changes at Tishrei (7). They find the Sunday that
 * starts the week holding a month's first day and the Saturday that ends the week holding its last
 * day. They also step one month forward or back, test for leap years and rewrite final-form
 * letters in Hebrew year strings. The month-stepping rules are repeated in each method rather than
 * shared.
 */
package com.quatatra.dafyomi.utils;

import android.util.Log;

import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

public class DateUtils {
    private static final String TAG = DateUtils.class.getSimpleName();

    /**
     * Day of week runs 1 (Sunday) to 7 (Saturday). When the 1st is not a Sunday, the answer falls
     * in the previous month on day daysInPrev − dow + 2. For example, with a 30-day previous month
     * and a Tuesday 1st (3), the result is day 29, because the 30th is a Monday.
     */
    public static JewishDate sundayDateForWeekOfMonthFirstDay(JewishDate jewishDate) {
        JewishDate corrected = jewishDate;

        // avoid corrections on rest of days
        if (jewishDate.getJewishDayOfMonth() != 1) {
            // take the first day of the month
            corrected = new JewishDate(jewishDate.getJewishYear(), jewishDate.getJewishMonth(),1);
        }

        int adjDayWeekNumber = corrected.getDayOfWeek();
        if (adjDayWeekNumber == 1) {
            // no adjustment needed
            return corrected;
        }

        int monthNumber = corrected.getJewishMonth() - 1;
        int yearNumber = corrected.getJewishYear();

        // Going back from Tishrei crosses into the previous Jewish year.
        if (monthNumber == 6) {
            // from Tishrei back to Elul of the previous year
            yearNumber -= 1;
        } else {
            if (monthNumber < 1) {
                // from Nissan back to the last Adar
                monthNumber = isJewishLeapYear(yearNumber) ? 13 : 12;
            }
        }

        int gapToNowrap = new JewishDate(yearNumber, monthNumber,1).getDaysInJewishMonth() - adjDayWeekNumber + 2;

        return new JewishDate(yearNumber, monthNumber, gapToNowrap);
    }

    /**
     * When the last day is not a Saturday, the answer is day 7 − dow of the next month. For
     * example, a last day on Wednesday (4) gives the 3rd, since the 1st is a Thursday.
     */
    public static JewishDate saturdayDateForWeekOfMonthLastDay(JewishDate jewishDate) {
        JewishDate corrected = jewishDate;

        if (jewishDate.getJewishDayOfMonth() != jewishDate.getDaysInJewishMonth()) {
            corrected = new JewishDate(jewishDate.getJewishYear(), jewishDate.getJewishMonth(), jewishDate.getDaysInJewishMonth());
        }

        int adjDayWeekNumber = corrected.getDayOfWeek();

        if (adjDayWeekNumber == 7) {
            // no adjustment needed
            return corrected;
        }

        int monthNumber = corrected.getJewishMonth() + 1;
        // Month 13 exists only in leap years, so in a common year Adar (12) is followed directly
        // by Nissan.
        if (monthNumber > 13 || (monthNumber == 13 && ! isJewishLeapYear(corrected.getJewishYear()))) {
            // after the last Adar comes Nissan
            monthNumber = 1;
        }

        int yearNumber = corrected.getJewishYear();
        // Stepping into Tishrei begins the next Jewish year.
        if (monthNumber == 7) {
            yearNumber += 1;
        }

        int gapToAdd = 7 - adjDayWeekNumber;

        return new JewishDate(yearNumber, monthNumber, gapToAdd);
    }

    public static JewishDate getDateOfNextMonthFrom(JewishDate jewishDate) {
        int dayNumber = jewishDate.getJewishDayOfMonth();

        // Move month number forward
        int monthNumber = jewishDate.getJewishMonth() + 1;
        if (monthNumber > 13 || (monthNumber == 13 && ! isJewishLeapYear(jewishDate.getJewishYear()))) {
            // after the last Adar - move to Nissan
            monthNumber = 1;
        }

        int yearNumber = jewishDate.getJewishYear();

        if (monthNumber == 7) {
            // move year forward
            yearNumber += 1;
        }

        // Day 30 is clamped to 29 when the target month has only 29 days, because JewishDate needs
        // a valid day. Any other day is kept as is.
        if (dayNumber == 30) {
            // take care of month falls short of the month before it
            JewishDate monthStartDate = new JewishDate(yearNumber, monthNumber,1);

            if (monthStartDate.getDaysInJewishMonth() < 30) {
                dayNumber = 29;
            }
        }

        return new JewishDate(yearNumber, monthNumber, dayNumber);
    }

    public static JewishDate getDateOfPrevMonthFrom(JewishDate jewishDate) {

        int dayNumber = jewishDate.getJewishDayOfMonth();

        // Move month number backward
        int monthNumber = jewishDate.getJewishMonth() - 1;

        int yearNumber = jewishDate.getJewishYear();
        if (monthNumber == 6) {
            // move year backward
            yearNumber -= 1;
        } else  {
            if (monthNumber < 1) {
                monthNumber = isJewishLeapYear(yearNumber) ? 13 : 12;
            }
        }

        if (dayNumber == 30) {
            // take care of month falls short of the month before it
            JewishDate monthStartDate = new JewishDate(yearNumber, monthNumber,1);

            if (monthStartDate.getDaysInJewishMonth() < 30) {
                dayNumber = 29;
            }
        }

        return  new JewishDate(yearNumber, monthNumber, dayNumber);
    }

    /**
     * True for 7 of every 19 years. For example, year 3 gives (21 + 1) % 19 = 3, which is a leap
     * year, while year 4 gives 29 % 19 = 10, which is not.
     */
    public static boolean isJewishLeapYear(int jewishYearNum) {
        return ((jewishYearNum * 7 + 1) % 19) < 7;
    }

    /**
     * When the last character is one of the five Hebrew final forms (final kaf, mem, nun, pe,
     * tsadi), it is replaced by the regular form of the same letter; for example, a trailing
     * U+05DD becomes U+05DE. An empty string is returned unchanged.
     */
    public static String fixHebrewYear(String year) {
        if (year.length() > 0) {
            char lastChar = year.charAt(year.length() - 1);

            if (lastChar == '\u05da') {
                year = year.substring(0, year.length() - 1) + "\u05db";
            } else {
                if (lastChar == '\u05dd') {
                    year = year.substring(0, year.length() - 1) + "\u05de";
                } else {
                    if (lastChar == '\u05df') {
                        year = year.substring(0, year.length() - 1) + "\u05e0";
                    } else {
                        if (lastChar == '\u05e3') {
                            year = year.substring(0, year.length() - 1) + "\u05e4";
                        } else {
                            if (lastChar == '\u05e5') {
                                year = year.substring(0, year.length() - 1) + "\u05e6";
                            } else {
                                Log.d(TAG, "The year has no special MANZABAH end letter");
                            }
                        }
                    }
                }
            }
        }

        return year;
    }
}
