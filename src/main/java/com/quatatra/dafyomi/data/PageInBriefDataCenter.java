/*
 * A process-wide singleton that groups PageInBriefModel items into one list per tractate, at slot
 * tractate id minus one across 40 slots; insert fills it and getFor searches it.
 */
package com.quatatra.dafyomi.data;

import java.util.ArrayList;

public class PageInBriefDataCenter {
    private static final PageInBriefDataCenter PAGE_IN_BRIEF_MAP_INST = new PageInBriefDataCenter();
    private ArrayOfPageInBrief[] pageInBriefDataPerMasehet = new ArrayOfPageInBrief[40];

    private PageInBriefDataCenter() {
    }

    public static PageInBriefDataCenter getInstance() {
        return PAGE_IN_BRIEF_MAP_INST;
    }

    private static class ArrayOfPageInBrief extends ArrayList<PageInBriefModel> {
    }

    public boolean resetNeeded() {
        // Returns true and allocates a fresh 40-slot array only when the current one is shorter
        // than 40.
        if (PAGE_IN_BRIEF_MAP_INST.pageInBriefDataPerMasehet.length < 40) {
            PAGE_IN_BRIEF_MAP_INST.pageInBriefDataPerMasehet = new ArrayOfPageInBrief[40];
            return true;
        }

        return false;
    }

    public void insert(PageInBriefModel model) {
        // Tractate ids must be 1 to 40; the list for a tractate is created on its first insert.
        int masehetInd = model.getMasehetValOneBased() - 1;
        if (PAGE_IN_BRIEF_MAP_INST.pageInBriefDataPerMasehet[masehetInd] == null)
            PAGE_IN_BRIEF_MAP_INST.pageInBriefDataPerMasehet[masehetInd] = new ArrayOfPageInBrief();

        PAGE_IN_BRIEF_MAP_INST.pageInBriefDataPerMasehet[masehetInd].add(model);
    }

    public PageInBriefModel getFor(int masehetId, int page) {
        // Linear search returning the first item with the page, or null for an id below 1, a
        // tractate with no items or no match.
        if (masehetId - 1 < 0 || pageInBriefDataPerMasehet[masehetId - 1] == null) return null;

        for (PageInBriefModel item : pageInBriefDataPerMasehet[masehetId - 1]) {
            if (item.getPageVal() == page)
                return item;
        }

        return null;
    }
}
