/*
 * Single callback receiving a set date as year, month and day integers.
 */
package com.quatatra.dafyomi.listeners;

public interface DateListener {
    void onDateSet(int y, int m, int d);
}
