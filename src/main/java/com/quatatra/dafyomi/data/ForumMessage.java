/*
 * Represents one forum message parsed from JSON by Gson, with getters that turn raw server strings
 * into display text. getDate and getTime each parse the yyyy-MM-dd HH:mm:ss date string on every
 * call. getDate renders it as a Hebrew calendar date and getTime as a short localized time. Each
 * returns a single space when the date is missing or cannot be parsed. Subject and masechet text
 * are stripped of tags or unescaped.
 */
package com.quatatra.dafyomi.data;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.quatatra.dafyomi.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

public class ForumMessage {

    private static final String TAG = ForumMessage.class.getSimpleName();

    /**
     * The pattern uses the default locale and time zone; both date getters parse with it.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @SerializedName("date")
    private String dateData;
    @SerializedName("username")
    private String userName;
    @SerializedName("children")
    private int numOfDirectMsgs;
    @SerializedName("title")
    private String subject;
    @SerializedName("content")
    private String content;
    @SerializedName("rownumber")
    private int oneBasedIndex;
    @SerializedName("filename")
    private String attachmentUrl;
    @SerializedName("morefiles")
    private String[] moreAttachments;
    @SerializedName("massechet")
    private String masechetNameAndPage;
    @SerializedName("id")
    private int id;

    /**
     * Private, so instances are built only by Gson through reflection.
     */
    private ForumMessage() {
    }

    public int getId() {
        return id;
    }

    public String getSubject() {
        // fromHtml decodes entities and drops real tags, but escaped img tags become literal text
        // once decoded. The regex then removes them case-insensitively and non-greedily, so text
        // between two tags survives. For example, "&lt;img src=x&gt;Hi" becomes "<img src=x>Hi"
        // and then "Hi".
        String newStr = Html.fromHtml(subject).toString();
        newStr = newStr.replaceAll("(?i)<img.*?>","");
        return newStr;
    }

    public String getDate() {
        String date = " ";
        if (dateData != null) {
            try {
                Date parsedDate = DEFAULT_DATE_FORMAT.parse(dateData);

                // set up Hebrew format
                HebrewDateFormatter hdf = new HebrewDateFormatter();
                hdf.setHebrewFormat(true);

                // format Hebrew day string
                date = DateUtils.fixHebrewYear(
                        hdf.format(new JewishDate(parsedDate)));
            } catch (Exception e) {
                Log.e(TAG, "Cannot parse given message date as  hebrew date");
            }
        }

        return date;
    }

    public String getTime() {
        String time = " ";
        if (dateData != null) {
            try {
                Date parsedDate = DEFAULT_DATE_FORMAT.parse(dateData);

                // set up UI format
                DateFormat timeFormat = SimpleDateFormat.getTimeInstance(
                        SimpleDateFormat.SHORT);

                // format time string
                time = timeFormat.format(parsedDate);
            } catch (Exception e) {
                Log.e(TAG, "Cannot parse given message date as time");
            }
        }

        return time;
    }

    public String getUserName() {
        return userName;
    }

    public String getMasechetNameAndPage() {
        if (!TextUtils.isEmpty(masechetNameAndPage)) {
            // Any value containing the general-category word collapses to just that word.
            // Otherwise each "|" separator becomes two spaces, "&amp;quot;" becomes a backslash
            // followed by a quote, and "&quot;" becomes a plain quote.
            return masechetNameAndPage.contains("כללי") ? "כללי"
                    : masechetNameAndPage.replace("|", "  ")
                    .replace("&amp;quot;", "\\\"")
                    .replace("&quot;", "\"");
        }

        return "";
    }

    public String getContent() {
        return content;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public int getNumOfComments() {
        return numOfDirectMsgs;
    }

    public String[] getMoreAttachments() {
        return moreAttachments;
    }
}
