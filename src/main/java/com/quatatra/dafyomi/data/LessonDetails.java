/*
 * Identifies a lesson by speaker id, tractate id and zero-based page number, and carries the
 * speaker and tractate names alongside.
 */
package com.quatatra.dafyomi.data;

import java.util.Objects;

public class LessonDetails {
    private static final String TAG = LessonDetails.class.getSimpleName();
    protected static final int INVALID_ID = -1;

    public String magid;
    public int magidId;
    public String masechet;
    public int masechetId;
    public int zeroBasedPageNum;

    public LessonDetails() {
        magid = "";
        magidId = INVALID_ID;
        masechet = "";
        masechetId = INVALID_ID;
        zeroBasedPageNum = 0;
    }

    /**
     * The names are not set here, so they stay null.
     */
    public LessonDetails(int magidId, int masechetId, int pageNumZeroBased) {
        this.magidId = magidId;
        this.masechetId = masechetId;
        zeroBasedPageNum = pageNumZeroBased;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof LessonDetails))
            return false;

        LessonDetails oLD = (LessonDetails)obj;
        // Equality uses only the three numeric fields, so two equal objects may have different
        // names; hashCode hashes the same three fields to stay consistent with this.
        return ((zeroBasedPageNum == oLD.zeroBasedPageNum)
        && ((magidId == oLD.magidId))
        && ((masechetId == oLD.masechetId)));
    }

    @Override
    public int hashCode() {
        return Objects.hash(zeroBasedPageNum, magidId, masechetId);
    }

    /**
     * Always reports audio.
     */
    public String getType() { return Lesson.TYPE_AUDIO;}
}
