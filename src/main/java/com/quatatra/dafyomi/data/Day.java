/*
 * A calendar day cell: English and Hebrew day labels, the daf and masechet studied, month and year
 * ids, a note and UI flags. Equality and hash use only the two day labels and the month and year
 * ids, so two cells for the same date match regardless of daf, note or flags.
 */
package com.quatatra.dafyomi.data;

public class Day {
    public String engDay;
    public String hebDay;
    public int dafLetter;
    public String masechtName;
    public String masechtNameEn;
    public String monthId;
    public String yearId;
    public Note note;
    public boolean isChecked;
    public boolean isToday;
    public boolean isCurrMonth;

    /**
     * The strings start empty so equals and hashCode work on a default instance; note stays null
     * and the flags false.
     */
    public Day() {
        engDay = "";
        hebDay = "";
        dafLetter = 0;
        masechtName = "";
        masechtNameEn = "";
        monthId = "";
        yearId = "";
    }

    public Day(String engD, String hebDDay, int dLetter, String masechtN, String masStrEngId, String mondId, String yearS) {
        engDay = engD;
        hebDay = hebDDay;
        dafLetter = dLetter;
        masechtName = masechtN;
        // Normalises one spelling of the masechet name to another, so later comparisons see a
        // single form.
        if (masechtName.equals("נדה")) {
            masechtName = "נידה";
        }

        masechtNameEn = masStrEngId;
        monthId = mondId;
        yearId = yearS;
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof Day) && (engDay.equals(((Day) obj).engDay) && hebDay.equals(((Day) obj).hebDay)
                && monthId.equals(((Day) obj).monthId) && yearId.equals(((Day) obj).yearId)));
    }

    @Override
    public int hashCode() {
        // A sum of the same four fields' hashes that equals compares, so equal days hash alike.
        return engDay.hashCode() + hebDay.hashCode() + monthId.hashCode() + yearId.hashCode();
    }
}
