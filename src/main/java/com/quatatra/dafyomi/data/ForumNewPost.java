package com.quatatra.dafyomi.data;

/**
 * The body of a new forum post; the server's ids are offset from the app's ids.
 */
public class ForumNewPost {

    private static final int NO_PAGE = 0;
    private static final int MASEHET_ID_SHIFT = 282;
    private static final int PAGE_ID_SHIFT = 3;

    public String token;
    private int forumId = 1;
    public String title;
    private int massechetId = 0;
    private int pageId = 0;
    public int parentId;
    public String content;

    /**
     * A masehet of 0, which maps to exactly the shift, means no masehet, and a negative page means
     * no page, so pageId stays NO_PAGE. For example, masehet 2 and page 5 give ids 284 and 8.
     */
    public void setPageRelatedInfo(int massechet, int pageNumber) {
        massechetId = massechet + MASEHET_ID_SHIFT;
        if (massechetId != MASEHET_ID_SHIFT && pageNumber >= 0) {
            pageId = pageNumber + PAGE_ID_SHIFT;
        }
    }
}
