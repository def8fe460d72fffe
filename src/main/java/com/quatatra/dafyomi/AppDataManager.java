/*
 * Keeps app-wide state in static fields: a private SharedPreferences store holding the latest
 * lessons version, and in-memory lists of cities and regions. Every public method first runs lazy
 * initialization with the given Context, so any of them can be the first call. Cities are split
 * into buckets by the Hebrew letter their name starts with. Callers add cities and regions, then
 * sort them before reading the combined lists, which come back as new list objects.
 */
package com.quatatra.dafyomi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatatra.dafyomi.data.City;
import com.quatatra.dafyomi.data.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppDataManager {

	private static final String TAG = AppDataManager.class.getSimpleName();
	/**
	 * Unicode code points of the first and last Hebrew letters; the range between them gives
	 * bucket indexes 0 to 26.
	 */
	private static final int ALEF_INDEX = 1488;
	private static final int TAF_INDEX = 1514;
	
	private static SharedPreferences PREF;
	private static SharedPreferences.Editor PREF_EDITOR;
	/**
	 * Index i holds cities whose name starts with code point 1488 + i; a slot stays null until its
	 * first city arrives.
	 */
	private static ArrayList<City>[] CITIES_DATA_BY_FIRST_LETTER_INDEX;
	private static ArrayList<Region> REGIONS_DATA;
	private static boolean INITIALIZED = false;
	
	private static final String PREF_NAME = "dafyomi";
	
	private static final String LATEST_LESSONS_VERSION = "lessonsVersion";
	
	private static void init(Context ctx) {
		PREF = ctx.getSharedPreferences
			(PREF_NAME, Context.MODE_PRIVATE);
		PREF_EDITOR = PREF.edit();
		// Sized 27 to cover indexes 0 through 1514 - 1488 = 26.
		CITIES_DATA_BY_FIRST_LETTER_INDEX = new ArrayList[27];
		REGIONS_DATA = new ArrayList<Region>();
		
		INITIALIZED = true;
	}
	
	public static void setLatestVersion(Context ctx, String newVersion) {
		if (!INITIALIZED) init(ctx);
		PREF_EDITOR.putString(LATEST_LESSONS_VERSION, newVersion);
		// commit writes synchronously, so the value is stored before this returns.
		PREF_EDITOR.commit();
	}
	
	public static String getLatestVersion(Context ctx) {
		if (!INITIALIZED) init(ctx);
		// Null when no version was ever saved, or after clearAll.
		return PREF.getString(LATEST_LESSONS_VERSION, null);
	}
	
	public static synchronized void addCityData(Context ctx, City city) {
		if (!INITIALIZED) init(ctx);
		String cityName = city.getName();
		if (cityName != null) {
			// For example, a name starting with code point 1490 maps to bucket 2, while a Latin
			// letter gives a negative index and is rejected below.
			int hebrewFirstLetterIndex = cityName.charAt(0)-ALEF_INDEX;
			if (hebrewFirstLetterIndex < 0 || hebrewFirstLetterIndex > TAF_INDEX - ALEF_INDEX) {
				Log.e(TAG, "Cannot add city, name does not start with a Hebrew letter");
				return;
			}
			if (CITIES_DATA_BY_FIRST_LETTER_INDEX[hebrewFirstLetterIndex] == null) {
				CITIES_DATA_BY_FIRST_LETTER_INDEX[hebrewFirstLetterIndex] =
					new ArrayList<City>();
			}
			CITIES_DATA_BY_FIRST_LETTER_INDEX[hebrewFirstLetterIndex].add(city);
		} else {
			Log.e(TAG, "Cannot add city, no name supplied");
		}
	}
	
	public static synchronized void sortCities(Context ctx) {
		if (!INITIALIZED) init(ctx);
		// Each bucket is sorted on its own; because buckets follow first-letter order, the list
		// built by getAllCities is then fully ordered by name.
		for (ArrayList<City> citiesByFirstLetter : CITIES_DATA_BY_FIRST_LETTER_INDEX) {
			if (citiesByFirstLetter != null) {
				Collections.sort(citiesByFirstLetter, new Comparator<City>() {
					public int compare(City city, City otherCity) {
						return city.getName().compareTo(otherCity.getName());
					}
			    });
			}
		}
		Log.d(TAG, "Done sorting cities data");
	}
	
	public static synchronized ArrayList<City> getAllCities(Context ctx) {
		if (!INITIALIZED) init(ctx);
		ArrayList<City> ret = new ArrayList<City>();
		// Buckets are joined in index order, so cities come out grouped by first letter even if
		// sortCities has not run.
		for (ArrayList<City> citiesByLetter : CITIES_DATA_BY_FIRST_LETTER_INDEX) {
			if (citiesByLetter != null) ret.addAll(citiesByLetter);
		}
		return ret;
	}
	
	public static synchronized void addRegionData(Context ctx, Region region) {
		if (!INITIALIZED) init(ctx);
		REGIONS_DATA.add(region);
	}
	
	public static synchronized void sortRegions(Context ctx) {
		if (!INITIALIZED) init(ctx);
		Collections.sort(REGIONS_DATA, new Comparator<Region>() {
			public int compare(Region region, Region otherRegion) {
				return region.getName().compareTo(otherRegion.getName());
			}
	    });
		Log.d(TAG, "Done sorting regions data");
	}
	
	public static synchronized ArrayList<Region> getAllRegions(Context ctx) {
		if (!INITIALIZED) init(ctx);
		// Returns a copy, so callers can change the list without touching the stored regions.
		return new ArrayList<Region>(REGIONS_DATA);
	}
	
	public static void clearAll(Context ctx) {
		// Clears only the preferences store; the city and region lists in memory keep their
		// contents.
		if (PREF_EDITOR == null) init(ctx);
		PREF_EDITOR.clear().commit();
	}
}
