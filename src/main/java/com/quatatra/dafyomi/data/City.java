package com.quatatra.dafyomi.data;

import com.google.gson.annotations.SerializedName;

/**
 * City of the havruta board, filled by Gson; regionId is the id of its {@link Region}.
 */
public class City {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("regionId")
    private int regionId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Links the city to its Region by id; 0 when the JSON has no regionId.
     */
    public int getRegionId() {
        return regionId;
    }

    /**
     * The name, as shown in the pick list.
     */
    @Override
    public String toString() {
        // The pick list shows this string, so changing it changes the label the user sees.
        return name;
    }
}
