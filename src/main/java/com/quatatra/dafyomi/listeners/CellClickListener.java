/*
 * Callbacks for a clicked calendar day and for the calendar finishing loading.
 */
package com.quatatra.dafyomi.listeners;

import com.quatatra.dafyomi.data.Day;

public interface CellClickListener {
    void onCellClicked(Day day);
    void onCalendarDoneLoading();
}
