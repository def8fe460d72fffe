/*
 * Describes one recorded lesson, audio or video, with its speaker, tractate, language and
 * file-location fields, and carries it between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor handle the fields in one fixed order with id last, and CREATOR hands
 * each parcel to that constructor. getDurationText turns durationSeconds into a clock string.
 */
package com.quatatra.dafyomi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Lesson implements Parcelable {
    /**
     * Marks a missing id; LastLessonData also tests speaker ids and tractate rows against it.
     */
    public static final int NO_ID = -1;
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VIDEO = "video";

    public static final int NO_DURATION = 0;

    public int id;
    public int masechtId;
    public String magidShior;
    public String language;
    public String additionlSuffix;
    public String audioBaseUrl;
    public int magidShiorId;
    public String fileName;
    public String type;          // audio/video
    public int    durationSeconds;  // NO_DURATION if unknown

    public Lesson() {
        // Only id gets the sentinel; the other ints, including magidShiorId, stay 0.
        id = NO_ID;
    }

    public Lesson(int lessonId, int mId, String magidShior, String language,
           String additionlSuffix, String audioUrl, int magShiorId, String fileName, String type) {
        this.id = lessonId;
        this.masechtId = mId;
        this.magidShior = magidShior;
        this.language = language;
        this.additionlSuffix = additionlSuffix;
        this.audioBaseUrl = audioUrl;
        this.magidShiorId = magShiorId;
        this.fileName = fileName;
        this.type = type;
        // Duration is not a constructor argument, so it starts as unknown.
        this.durationSeconds = NO_DURATION;
    }

    // Used for recreate the object from a Parcel
    public Lesson(Parcel in) {
        // Reads must follow exactly the order that writeToParcel writes, or every later field
        // comes from the wrong slot.
        masechtId = in.readInt();
        magidShior = in.readString();
        language = in.readString();
        additionlSuffix = in.readString();
        audioBaseUrl = in.readString();
        magidShiorId = in.readInt();
        fileName = in.readString();
        type = in.readString();
        durationSeconds = in.readInt();
        id = in.readInt();
    }

    public Lesson(Lesson other) {
        this.id = other.id;
        this.masechtId = other.masechtId;
        this.magidShior = other.magidShior;
        this.language = other.language;
        this.additionlSuffix = other.additionlSuffix;
        this.audioBaseUrl = other.audioBaseUrl;
        this.magidShiorId = other.magidShiorId;
        this.fileName = other.fileName;
        this.type = other.type;
        this.durationSeconds = other.durationSeconds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here needs a matching read at the same position in the Parcel
        // constructor.
        dest.writeInt(masechtId);
        dest.writeString(magidShior);
        dest.writeString(language);
        dest.writeString(additionlSuffix);
        dest.writeString(audioBaseUrl);
        dest.writeInt(magidShiorId);
        dest.writeString(fileName);
        dest.writeString(type);
        dest.writeInt(durationSeconds);
        dest.writeInt(id);
    }

    /**
     * Get formatted string with duration of lesson
     * @return formatted string with duration of lesson - mm:ss. If data invalid, returns --:--
     * If duration less than an one hour, returns mm:ss, otherwise returns hh:mm:ss
     */
    public String getDurationText() {
        String res;

        // Zero and negative durations both count as unknown.
        if (durationSeconds <= 0) {
            res = "--:--";
        } else {
            int totalMinutes = durationSeconds / 60;
            int seconds = durationSeconds % 60;

            int hours = totalMinutes / 60;
            // True when the duration is under an hour, and then minutes are not wrapped. For
            // example, 125 s gives 02:05, while 3725 s gives hours 1 and minutes 2, shown as
            // 01:02:05.
            boolean isHour = (hours == 0);
            if (isHour) {
                res = String.format(Locale.ENGLISH,"%02d:%02d", totalMinutes, seconds);
            } else {
                int minutes = totalMinutes % 60;
                res = String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds);
            }
        }

        return res;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this raw Creator to rebuild lessons, and arrays of them, from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };
}
