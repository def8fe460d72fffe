/*
 * Holds note text for a date given as month, day and year strings. Equality and hash use only the
 * three date parts, so two notes on the same date are equal whatever their text, and a set keeps
 * one per date.
 */
package com.quatatra.dafyomi.data;

import java.util.Objects;

public class Note {
    public String text, monthId, dayId, yearId;

    public Note(String text, String monthId, String dayId, String yearId) {
        this.text = text;
        this.monthId = monthId;
        this.dayId = dayId;
        this.yearId = yearId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Note note = (Note) o;
        return Objects.equals(monthId, note.monthId) &&
                Objects.equals(dayId, note.dayId) &&
                Objects.equals(yearId, note.yearId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(monthId, dayId, yearId);
    }
}
