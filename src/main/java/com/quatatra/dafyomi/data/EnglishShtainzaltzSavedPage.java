package com.quatatra.dafyomi.data;

/**
 * A SavedPage whose type tag is TYPE and whose saved file is treated as HTML; both constructors
 * pass straight to SavedPage.
 */
public class EnglishShtainzaltzSavedPage extends SavedPage {

    public static final String TYPE = "ShtainzaltzEnglish";

    public EnglishShtainzaltzSavedPage() {
        super();
    }

    public EnglishShtainzaltzSavedPage(int contentId) {
        super(contentId);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getFileMimeType() {
        return "text/html";
    }
}
