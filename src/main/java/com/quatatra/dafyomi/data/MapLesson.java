/*
 * Holds one lesson location, with coordinates and house number kept as strings and a distance
 * field that starts at -1.
 */
package com.quatatra.dafyomi.data;

public class MapLesson {
	public int    id;
	public String location;
	public String maggid;
	public String hour;
	public String pratim;
	public String city;
	public String sregionname;
	public String longitude;
	public String latitude;
	public String address;
	public String house_number;
	/**
	 * Stays -1 until something assigns a distance.
	 */
	public int distance = -1;

	/**
	 * Gson builds lessons through this constructor, so a parsed lesson's distance starts at -1.
	 */
	public MapLesson() {
	}

	public MapLesson(MapLesson other) {

	    // Copies every field, distance included.
	    this.id = other.id;
        this.location = other.location;
        this.maggid = other.maggid;
        this.hour = other.hour;
        this.pratim = other.pratim;
        this.city = other.city;
        this.sregionname = other.sregionname;
        this.longitude = other.longitude;
        this.latitude = other.latitude;
        this.address = other.address;
        this.house_number = other.house_number;
        this.distance = other.distance;
    }
}
