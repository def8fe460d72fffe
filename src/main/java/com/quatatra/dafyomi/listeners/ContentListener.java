/*
 * Callbacks that deliver content items with a position and report each item's selection change.
 */
package com.quatatra.dafyomi.listeners;

import com.quatatra.dafyomi.data.ContentItem;

public interface ContentListener {
    void onContentReceived(ContentItem[] contents, int position);
    void onContentChosen(String category, String contentID, boolean selected);
}
