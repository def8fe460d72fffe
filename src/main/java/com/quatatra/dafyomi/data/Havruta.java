/*
 * Holds one study-partner notice that Gson maps from JSON, and turns its raw fields into display
 * text. getDate reads the stored date string with the shared format and shows it as a
 * Hebrew-calendar date, getContent strips paragraph tags and HTML markup from the message, and
 * getEmail maps a missing address to an empty string. The nested comparators sort notices by city
 * name, or newest first through the private getTimeStamp, which reads the same date string.
 */
package com.quatatra.dafyomi.data;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.quatatra.dafyomi.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

public class Havruta {
    /**
     * Each annotation names the JSON key that Gson reads into the field below it.
     */
    @SerializedName("ID")
    private int id = 0;

    @SerializedName("dPubDate")
    private String date;

    @SerializedName("sFullName")
    private String fullName;

    @SerializedName("CityId")
    private int cityId;

    @SerializedName("sEmail")
    private String email;

    @SerializedName("stext")
    private String msg;

    @SerializedName("sDellPass")
    private String token;

    @SerializedName("sCityName")
    private String city;

    @SerializedName("sRegionName")
    private String region;

    private static final String TAG = Havruta.class.getSimpleName();
    /**
     * Both getDate and getTimeStamp parse the date field with this pattern, so a string in any
     * other layout sends them to their failure values.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public static class ByCityComparator implements Comparator<Havruta> {
        @Override
        public int compare(Havruta o1, Havruta o2) {
            // Plain String.compareTo, so the order follows character codes, not a locale's
            // collation.
            return o1.city.compareTo(o2.city);
        }
    }

    public static class ByDateComparator implements Comparator<Havruta> {
        /***
         * sort the chavrutot by date descending
         * @param o1 first chevruta data
         * @param o2 second chevruta data
         * @return the timestamp difference (timestamp is int so no fear of overflow)
         */
        @Override
        public int compare(Havruta o1, Havruta o2) {
            // Second minus first puts the later date first, and a notice whose date fails to parse
            // gets 0, so it sinks to the end.
            return o2.getTimeStamp() - o1.getTimeStamp();
        }
    }

    public int getId()
    {
        return this.id;
    }

    public String getName() {
        return this.fullName;
    }


    public Havruta(Havruta other) {
        this.id = other.id;
        this.date = other.date;
        this.fullName = other.fullName;
        this.cityId = other.cityId;
        this.email = other.email;
        this.msg = other.msg;
        this.token = other.token;
        this.city = other.city;
        this.region = other.region;
    }

    public String getDate() {
        if (date != null) {
            try {
                Date d = DEFAULT_DATE_FORMAT.parse(date);

                HebrewDateFormatter hdf = new HebrewDateFormatter();
                hdf.setHebrewFormat(true);

                String hebString = hdf.format(new JewishDate(d));
                return DateUtils.fixHebrewYear(hebString);

            } catch (Exception ex) {
                Log.e(TAG, "Cannot parse given message date as a hebrew date");
                // Any parse or conversion failure gives a single space rather than null, the same
                // result as a missing date.
                return " ";
            }

        } else {
            return " ";
        }
    }

    public String getCity() {
        return this.city;
    }

    public String getContent() {
        if (TextUtils.isEmpty(msg)) {
            return "";
        } else {
            // Literal paragraph tags are removed before Html.fromHtml so they are not turned into
            // paragraph breaks, and the remaining markup and entities become plain text.
            return Html.fromHtml(msg.replaceAll("<p>", "").replaceAll("</p>", "")).toString();
        }
    }

    /***
     * the function returns an integer that can be seen as a Timestamp for the given date
     * @return int the timestamp, or 0 if couldn't get the data
     */
    private int getTimeStamp() {
        try {
            Date d = DEFAULT_DATE_FORMAT.parse(date);
            // Milliseconds divided by 10000 give ten-second units that fit an int; for example, a
            // getTime of 1,234,567 ms gives 123.
            return (int) (d.getTime() / 10000L);
        } catch (Exception ex) {
            Log.e(TAG, "Cannot format message data into timestamp - consider as very old one");
            return 0;
        }
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email)) {
            return "";
        } else {
            return email;
        }
    }
}
