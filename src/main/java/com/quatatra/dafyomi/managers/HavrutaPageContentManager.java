/*
 * Binds the base PDF manager to the Havruta page type and builds each page's URL by putting the
 * page id into a fixed pattern, formatted with an English locale.
 */
package com.quatatra.dafyomi.managers;

import com.quatatra.dafyomi.data.ShasPageTypes;

import java.util.Locale;

public class HavrutaPageContentManager extends BasePDFPageContentManager {
    private static final String SHAS_HAVRUTA_URL_FORMAT = "http://files.pages-host.example/files/app/chavruta/%d.pdf";

    @Override
    protected int shasPageType() {
        return ShasPageTypes.TYPE_HAVRUTA;
    }

    @Override
    protected String pageSourceUrl(int pageId) {
        return String.format(Locale.ENGLISH, SHAS_HAVRUTA_URL_FORMAT, pageId);
    }
}
