/*
 * A saved page with its own TYPE whose file is reported as HTML through getFileMimeType, with both
 * constructors deferring to SavedPage.
 */
package com.quatatra.dafyomi.data;

public class HebrewShtainzaltzSavedPage extends SavedPage {
    public static final String TYPE = "ShtainzaltzHebrew";

    public HebrewShtainzaltzSavedPage() {
        super();
    }

    public HebrewShtainzaltzSavedPage(int id) {
        super(id);
    }

    @Override
    public String getFileMimeType() {
        return "text/html";
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
