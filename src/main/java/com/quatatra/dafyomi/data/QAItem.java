/*
 * Stores a question title and answer as HTML strings and renders them with Html.fromHtml: the
 * title as plain text, the content as styled Spanned text.
 */
package com.quatatra.dafyomi.data;

import android.text.Html;
import android.text.Spanned;

public class QAItem {
    private String title, contentToShow;

    public QAItem(String title, String contentToShow) {
        this.title = title;
        this.contentToShow = contentToShow;
    }

    public String getTitle() {
        return Html.fromHtml(title).toString();
    }

    public Spanned getContentToShow() {
        return Html.fromHtml(contentToShow);
    }
}
