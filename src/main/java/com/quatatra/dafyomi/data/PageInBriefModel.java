/*
 * A tractate and page pair with an optional summary item. Gson fills PageInBriefItem from the JSON
 * keys "text" and "rich", and the item stays null until setDataItem attaches it, so callers of
 * getPageInBriefItem must handle null.
 */
package com.quatatra.dafyomi.data;

import com.google.gson.annotations.SerializedName;

public class PageInBriefModel {
    private int masehetOneBased, page;

    public static class PageInBriefItem {
        @SerializedName("text")
        private String simpleText;

        public String getSimpleText() {
            return simpleText;
        }

        public String getRichText() {
            return richText;
        }

        @SerializedName("rich")
        private String richText;
    }

    private PageInBriefItem pageInBriefItem;

    /**
     * The tractate is one-based, as PageInBriefDataCenter.insert subtracts one from it.
     */
    public PageInBriefModel(int masehetOneBased, int pageNum) {
        this.masehetOneBased = masehetOneBased;
        this.page = pageNum;
        this.pageInBriefItem = null;
    }

    public void setDataItem(PageInBriefItem pageInBriefItem) {
        this.pageInBriefItem = pageInBriefItem;
    }

    public int getMasehetValOneBased() {
        return masehetOneBased;
    }

    public int getPageVal() {
        return page;
    }

    public PageInBriefItem getPageInBriefItem() {
        return pageInBriefItem;
    }
}
