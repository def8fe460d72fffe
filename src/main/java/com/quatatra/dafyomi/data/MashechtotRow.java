/*
 * One tractate row held as strings, with key constants naming each field and Android Parcelable
 * support so a row can pass between components. MasechtotPageMapping copies rows through the copy
 * constructor and parses numberOfPages and firstPageIndex as integers later.
 */
package com.quatatra.dafyomi.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MashechtotRow implements Parcelable {
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_ENGLISH_NAME = "EnglishName";
    public static final String KEY_NUMBER_OF_PAGES = "numberOfPages";
    public static final String KEY_FIRST_PAGE_INDEX = "firstPageIndex";
    public static final String KEY_LAST_PAGE_SIDE = "lastPageSide";
    /**
     * Highest id that forward stepping in MasechtotPageMapping reaches; the id array there has
     * MAX_MASEHET_ID + 1 slots.
     */
    public static final int MAX_MASEHET_ID = 37;

    public int _id;
    /**
     * Numeric columns are kept as strings; readers call Integer.parseInt on them.
     */
    public String name, EnglishName, numberOfPages, firstPageIndex, lastPageSide;

    public MashechtotRow(int _id, String name, String EnglishName,
                         String numberOfPages, String firstPageIndex, String lastPageSide) {
        this._id = _id;
        this.name = name;
        this.EnglishName = EnglishName;
        this.numberOfPages = numberOfPages;
        this.firstPageIndex = firstPageIndex;
        this.lastPageSide = lastPageSide;
    }

    @Override
    public String toString() {
        return "id: " + _id + ", name: " + name + ", EnglishName: " + EnglishName + ", numberOfPages: " + numberOfPages
                + ", firstPageIndex: " + firstPageIndex + ", lastPageSide: " + lastPageSide;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only name, and throws NullPointerException when this row's name is
        // null.
        if (obj instanceof MashechtotRow)
            return name.equals(((MashechtotRow) obj).name);
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the read order in the Parcel constructor below, or fields
        // come back shifted.
        dest.writeInt(this._id);
        dest.writeString(this.name);
        dest.writeString(EnglishName);
        dest.writeString(this.numberOfPages);
        dest.writeString(this.firstPageIndex);
        dest.writeString(this.lastPageSide);
    }

    protected MashechtotRow(Parcel in) {
        this._id = in.readInt();
        this.name = in.readString();
        this.EnglishName = in.readString();
        this.numberOfPages = in.readString();
        this.firstPageIndex = in.readString();
        this.lastPageSide = in.readString();
    }

    /**
     * Required by Parcelable so Android can rebuild rows and arrays of rows from a Parcel.
     */
    public static final Parcelable.Creator<MashechtotRow> CREATOR = new Parcelable.Creator<MashechtotRow>() {
        @Override
        public MashechtotRow createFromParcel(Parcel source) {
            return new MashechtotRow(source);
        }

        @Override
        public MashechtotRow[] newArray(int size) {
            return new MashechtotRow[size];
        }
    };

    /**
     * Copies all six fields; the strings are immutable, so sharing them is enough.
     */
    public MashechtotRow(MashechtotRow other) {
        this._id = other._id;
        this.name = other.name;
        this.EnglishName = other.EnglishName;
        this.numberOfPages = other.numberOfPages;
        this.firstPageIndex = other.firstPageIndex;
        this.lastPageSide = other.lastPageSide;
    }
}
