/*
 * Callback that receives the position of a clicked item.
 */
package com.quatatra.dafyomi.adapters;

public interface ViewHolderCallback {

    void onItemClicked(int position);
}
