/*
 * An ORMLite row for a downloaded lesson, keyed by a generated id but matched in equals by
 * magidId, tractate and page. setDefaultFileName builds a file name from the tractate's English
 * name, the magid's name and the page, then stores the full path as a file URI. fullFilePath needs
 * filePath set first.
 */
package com.quatatra.dafyomi.data;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quatatra.dafyomi.DYApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

@DatabaseTable
public class SavedLesson extends SavedDafYomiData {
    public static final String DOWNLOADS_LESSONS_DIR = "/Lessons/";
    public static final int ID_UNKNOWN = -1;

    @DatabaseField(generatedId = true)
    private
    int id;

    @DatabaseField
    public int magidId, masechtId, currPage;

    @DatabaseField
    public String type, filePath, contentUriStr;

    @DatabaseField
    public boolean isPending;

    public SavedLesson() {
        //required by ORMLite lib
    }

    public SavedLesson(int magidId, int masechtId, int page, String type) {
        this.magidId = magidId;
        this.masechtId = masechtId;
        // The page argument is zero-based and stored two-based, so page 0 becomes currPage 2.
        this.currPage = page + 2;
        this.type = type;
        this.filePath = null;
        this.contentUriStr = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SavedLesson))
            return false;

        SavedLesson other = (SavedLesson) obj;
        // A downloadId of ID_UNKNOWN on either side matches any id; hashCode leaves downloadId out
        // so equal lessons still hash alike.
        return magidId == other.magidId && masechtId == other.masechtId &&
                currPage == other.currPage &&
                ((downloadId == ID_UNKNOWN || other.downloadId == ID_UNKNOWN) || downloadId == other.downloadId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(magidId, masechtId, currPage);
    }

    public boolean isVideo() {
        return "video".equals(this.type);
    }

    public void setDefaultFileName(Context context) {
        filePath = suggestedFileName();
        contentUriStr =
                fullFilePath(context).toURI().toString();
    }

    private String suggestedFileName() {
        final String unknownMasehet = "masehet_unknown";
        //get masehet name
        MashechtotRow matchingRow = DYApp.get(masechtId - 1);
        String masehetName = matchingRow != null ? matchingRow.EnglishName : unknownMasehet;

        //get magid name
        final int FIRST_VAL = 0;
        String magidForFileName = "magid_unknown";
        ArrayList<Lesson> lessons = DYApp.getFullLessonForMagid(magidId, masechtId);
        if (lessons.size() > FIRST_VAL) {
            String magidName = lessons.get(FIRST_VAL).magidShior;

            final String wordsDelimiterInShior = "-";
            // Keeps only the text before the first hyphen or en dash, trimmed, then swaps spaces
            // for underscores: "First Last - topic" becomes "First_Last".
            if (magidName.contains(wordsDelimiterInShior) || magidName.contains("–"))
                magidName = magidName.split("[-–]")[0].trim();

            magidName = magidName.replace(' ', '_');
            magidForFileName = magidName;
        }

        // Example: EnglishName "Name", magid "First_Last", currPage 12, audio lesson gives
        // "Name_First_Last_12.mp3".
        return String.format(Locale.ENGLISH, "%s_%s_%s.%s", masehetName, magidForFileName,
                currPage, (isVideo() ? "mp4" : "mp3"));
    }

    public File fullFilePath(Context context) {
        // The Lessons folder under the app's internal files dir is created if absent; a null
        // filePath makes new File throw NullPointerException.
        File dir = new File(context.getFilesDir(), DOWNLOADS_LESSONS_DIR);
        if (!dir.exists())
            dir.mkdirs();

        return new File(dir, filePath);
    }
}
