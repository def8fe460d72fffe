/*
 * Wraps one compact JSON list entry and turns its raw, partly HTML fields into display text and a
 * link. Title and publisher may hold an anchor tag, which Jsoup parses to extract the text.
 * getItemLink takes that anchor's href and makes it absolute.
 */
package com.quatatra.dafyomi.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.quatatra.dafyomi.utils.CompatUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ContentListItem {
    /**
     * Allowed characters: Hebrew letters including final forms, the two quote marks, space and
     * hyphen.
     */
    private static final String HEB_LETTERS_APOSTROPHE_AND_SPACE = "\"'אבגדהוזחטיכךלמםנןסעפףצץקרשת -";
    private static final String MASEHET_PREFIX = "מסכת";
    private static final String PAGE_PREFIX = "דף";
    private static final String DAF_YOMI_URL_PREFIX = "https://app.study-portal.example/";

    @SerializedName("ct")
    private int categoryType;
    @SerializedName("c")
    private String category;
    @SerializedName("m")
    private String masehet;
    @SerializedName("d")
    private String page;
    @SerializedName("t")
    private String title;
    @SerializedName("p")
    private String publisher;

    public String getCategory() {
        return category;
    }

    /**
     * Returns "" unless every character of both fields is in the allowed set; otherwise it joins
     * prefix, masehet, page prefix and page with single spaces. If both fields are empty the
     * result is also "". If only one is empty, the string is still built, with an empty slot where
     * that field would go.
     */
    public String getMasehetAndPage() {
        String retVal = "";
        if (masehet.length() != 0 || page.length() != 0) {
            String tempStr;
            //noinspection UnusedAssignment
            boolean onlyMasehetAndPageHebrewChars = true;

            for (int i = 0; i < masehet.length(); i++) {
                tempStr = String.valueOf(masehet.charAt(i));
                onlyMasehetAndPageHebrewChars = onlyMasehetAndPageHebrewChars
                        && (HEB_LETTERS_APOSTROPHE_AND_SPACE.indexOf(tempStr) != -1);
                // The flag can only turn false, so the method returns at the first disallowed
                // character; for example, a page of "2" gives "".
                if (!onlyMasehetAndPageHebrewChars) {
                    return retVal;
                }
            }

            for (int i = 0; i < page.length(); i++) {
                tempStr = String.valueOf(page.charAt(i));
                onlyMasehetAndPageHebrewChars = onlyMasehetAndPageHebrewChars
                        && (HEB_LETTERS_APOSTROPHE_AND_SPACE.indexOf(tempStr) != -1);
                if (!onlyMasehetAndPageHebrewChars) {
                    return retVal;
                }
            }

            retVal = MASEHET_PREFIX + " " + masehet + " " + PAGE_PREFIX + " " + page;
        }

        return retVal;
    }

    public CharSequence getTitle() {
        // A title without an anchor yields "", even when it holds plain text, unlike getPublisher.
        Element ele = Jsoup.parse(title).selectFirst("a");

        return ele != null ? ele.text() : "";
    }

    public CharSequence getPublisher() {
        if (publisher == null) {
            return "";
        }
        Element ele = Jsoup.parse(publisher).selectFirst("a");

        // A publisher without an anchor falls back to its raw string.
        return ele != null ? ele.text() :
                (!TextUtils.isEmpty(publisher)) ? publisher : "";
    }

    public String getItemLink() {
        String link = null;
        Element ele = Jsoup.parse(title).selectFirst("a");
        if (ele != null) {
            link = ele.attr("href");
            if (link.length() > 0) {
                // A link containing "http" anywhere is kept as given; any other link gets the
                // platform-formatted prefix. The details-page path is then rewritten to the mobile
                // item path. With no anchor the result is null, and an empty href comes back as
                // "".
                link = link.contains("http") ? link :
                        CompatUtils.urlFormatByPlatform(DAF_YOMI_URL_PREFIX) + link;
                link = link.replace("DYItemDetails.aspx?itemId=",
                        "mobile/DYItem.aspx?itemId=");
            }
        }

        return link;
    }
}
