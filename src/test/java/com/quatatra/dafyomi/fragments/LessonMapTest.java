/*
 * Opens LessonMapFragment through Screens and checks its list of daf yomi lesson places. A row
 * reads city and place, and a distance is added when the device has a last known location. Typing
 * in the city field narrows the rows. openMap waits until all seven expected rows are loaded
 * before any test reads them.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Map → the places of the daf yomi lessons, filtered by city, with their distance.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonMapTest {

    private static ListView openMap() {
        LessonMapFragment screen = Screens.open(LessonMapFragment.class);
        ListView list = screen.findViewById(R.id.lesson_map_list);
        // The places load in the background, so the looper is idled until the adapter is set and
        // holds 7 rows.
        Loopers.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        return list;
    }

    @Test
    public void placesShowAndFilterByCity() {
        ListView list = openMap();
        assertEquals("ירושלים | בית הכנסת אוהל יעקב", Screens.rowTexts(list).get(0));

        ((EditText) Screens.activityOf(list).findViewById(R.id.lesson_map_city_filter)).setText("בני");
        // The filter also applies after a delay, so the test waits for the count of 2 before
        // reading rows.
        Loopers.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("בני ברק | בית מדרש נחלת שמואל", "בני ברק | כולל חזון איש"),
                Screens.rowTexts(list));
    }

    /**
     * Granting coarse location and setting a network fix adds a distance to the rows. Rows farther
     * than a kilometre show kilometres with one decimal, and nearer rows show whole meters, three
     * digits for row 2. The seventh row still has no distance part.
     */
    @Test
    public void distanceFromTheUserIsInMetersUpToAKilometer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location user = new Location(LocationManager.NETWORK_PROVIDER);
        user.setLatitude(32.0840);
        user.setLongitude(34.8300);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, user);

        List<String> rows = Screens.rowTexts(openMap());
        assertTrue(rows.get(0), rows.get(0).matches("ירושלים \\| .* \\| Distance: \\d+\\.\\d km"));
        assertTrue(rows.get(2), rows.get(2).matches("בני ברק \\| .* \\| Distance: \\d{3} m"));
        assertEquals("פתח תקווה | בית כנסת חניכי הישיבות", rows.get(6));
    }
}
