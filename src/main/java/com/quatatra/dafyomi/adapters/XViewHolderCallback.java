/*
 * Adds a long-click callback, also by position, to the click callback.
 */
package com.quatatra.dafyomi.adapters;

public interface XViewHolderCallback extends ViewHolderCallback {

    void onItemLongClicked(int position);
}
