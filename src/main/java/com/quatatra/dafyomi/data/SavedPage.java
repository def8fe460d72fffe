/*
 * An ORMLite row for a downloaded PDF page, holding tractate, page number and side copied from
 * ShasPageData, plus the stored file path and content URI. getType drives both the file name and
 * the folder, and savedPageTypeByShasType picks which subclass stores a given page type.
 * setDefaultFileName must run before fullFilePath, which resolves filePath.
 */
package com.quatatra.dafyomi.data;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quatatra.dafyomi.DYApp;

import java.io.File;
import java.util.Locale;

@DatabaseTable
public class
SavedPage extends SavedDafYomiData {
    public static final String TYPE = "vagshal";
    public static final String DOWNLOAD_PAGES_DIR = "/Pages";

    @DatabaseField
    public String contentUriStr, filePath;

    @DatabaseField
    public boolean isPending;

    @DatabaseField
    public int pageId;

    @DatabaseField
    public int masechtId, pageNum, pagePart;

    public SavedPage() {
        //required by ORM lib
    }

    public SavedPage(int pageId) {
        this.pageId = pageId;
    }

    public void setContentUri(Uri contentDownloadedUri) {
        // A null URI leaves contentUriStr unchanged.
        if (contentDownloadedUri == null) return;

        contentUriStr = contentDownloadedUri.toString();
    }

    public void copyFrom(ShasPageData pageData) {
        masechtId = pageData.masechetId;
        pageNum = pageData.innerPageNum;
        pagePart = pageData.pageAmudAorB;
    }

    public void setDefaultFileName(Context context) {
        filePath = suggestedFileName();
        contentUriStr = fullFilePath(context).toURI().toString();
    }

    private String suggestedFileName() {
        final String unknownMasehet = "masehet_unknown";
        //get masehet name
        MashechtotRow matchingRow = DYApp.get(masechtId - 1);
        String masehetName = matchingRow != null ? matchingRow.EnglishName : unknownMasehet;

        // Example: page 12 with pagePart 2 gives "vagshal_<EnglishName>_12B"; any other pagePart
        // gives A, and no extension is added.
        return String.format(Locale.ENGLISH, "%s_%s_%d%s",
                getType(), masehetName, pageNum, (pagePart == 2 ? "B" : "A"));
    }

    public File fullFilePath(Context context) {
        // The folder is created under the app's internal files dir when missing.
        File dir = new File(context.getFilesDir(), constructDownloadPagesDir());
        if (!dir.exists())
            dir.mkdirs();

        return new File(dir, filePath);
    }

    private String constructDownloadPagesDir() {
        // Capitalizes the type's first letter, so "vagshal" gives "/PagesVagshal/".
        return DOWNLOAD_PAGES_DIR + getType().substring(0, 1).toUpperCase() +
                getType().substring(1) + "/";
    }

    public String getType() {
        return TYPE;
    }

    public String getFileMimeType() {
        return "application/pdf";
    }

    public static Class<? extends SavedPage> savedPageTypeByShasType(int shasPageType) {
        // Unmatched types fall back to SavedPage itself.
        if (ShasPageTypes.TYPE_HAVRUTA == shasPageType)
            return HavrutaSavedPage.class;
        if (ShasPageTypes.TYPE_SHTAINZALTZ == shasPageType)
            return HebrewShtainzaltzSavedPage.class;
        if (ShasPageTypes.TYPE_ENGLISH_TEXT == shasPageType)
            return EnglishShtainzaltzSavedPage.class;

        return SavedPage.class;
    }
}
