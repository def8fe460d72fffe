/*
 * Carries one content record that Gson parses from the JSON keys named in the annotations, and
 * passes it between Android components as a Parcelable. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them: three ints and six strings, interleaved. Changing
 * one side without the other shifts every later field.
 */
package com.quatatra.dafyomi.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ContentItem implements Parcelable {

    /**
     * The framework calls createFromParcel when unparcelling a single item and newArray when it
     * needs an array of them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ContentItem createFromParcel(Parcel parcel) {
            return new ContentItem(parcel);
        }

        @Override
        public ContentItem[] newArray(int i) {
            return new ContentItem[i];
        }
    };
    @SerializedName("id")
    public int id;
    @SerializedName("category")
    public int category;
    @SerializedName("massechet")
    public String massechet;
    @SerializedName("daf")
    public String daf;
    @SerializedName("publisher")
    public String publisher;
    @SerializedName("link")
    public String link;
    @SerializedName("link_type")
    public int link_type;
    @SerializedName("file1")
    public String file1;
    @SerializedName("title")
    public String title;

    public ContentItem(Parcel in) {
        id = in.readInt();
        category = in.readInt();
        massechet = in.readString();
        daf = in.readString();
        publisher = in.readString();
        link = in.readString();
        link_type = in.readInt();
        file1 = in.readString();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(category);
        parcel.writeString(massechet);
        parcel.writeString(daf);
        parcel.writeString(publisher);
        parcel.writeString(link);
        parcel.writeInt(link_type);
        parcel.writeString(file1);
        parcel.writeString(title);
    }
}
