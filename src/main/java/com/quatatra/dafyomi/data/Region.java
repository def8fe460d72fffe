package com.quatatra.dafyomi.data;

import com.google.gson.annotations.SerializedName;

/**
 * Region of the havruta board, filled by Gson.
 */
public class Region {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    /**
     * Compared with City.getRegionId() to find the region's cities.
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, as shown in the pick list.
     */
    @Override
    public String toString() {
        // The pick list shows this string as the region's label.
        return name;
    }
}
