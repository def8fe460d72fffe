package com.quatatra.dafyomi.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one lesson entry from the server; the short keys below are the JSON field names,
 * so renaming a Java field is safe but changing a key breaks parsing.
 */
public class ServerLessonData {

    @SerializedName("id")
    public int serverLessonId;

    @SerializedName("me") // transposition from Hebrew (masechet) english
    public String masehetNameEn;

    @SerializedName("fe")
    public String MagidFirstNameEn;

    @SerializedName("le")
    public String MagidLastNameEn;

    @SerializedName("m") // transposition from Hebrew (masechet)
    public String masehetNameHe;

    @SerializedName("ma")
    public String MagidNameHe;

    @SerializedName("p")
    public int page;

    @SerializedName("dur")
    public int duration;

    @SerializedName("ss")
    public String typeInHe;


    /* app-side fields, without a short server key */
    public int appLessonId;
    public long timeStampMillis;
}
