/*
 * Callbacks reporting a chosen order, tractate and daf, or a cancellation.
 */
package com.quatatra.dafyomi.listeners;

public interface ShasPageSelectionListener {
    void pageSelected(int order, int tractate, int daf, boolean isAmud);
    void cancel();
}
