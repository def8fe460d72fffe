/*
 * Shows a list of lesson places, fetched once at creation through DYApp.fetchLessonsMap with this
 * screen as the JSON callback. The answer is kept in lessons, and showLessons fills each lesson's
 * distance from the network provider's last known location, builds a new LessonMapAdapter and
 * applies the city field's text as its filter. Coarse location permission is requested at
 * creation, alongside the fetch. If the permission result comes after the lessons arrived, the
 * list is rebuilt so distances can be added. Typing in the city field filters the current adapter,
 * and does nothing until the first answer has built one.
 */
package com.quatatra.dafyomi.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.LessonMapAdapter;
import com.quatatra.dafyomi.data.MapLesson;

/**
 * Lesson map screen: the places where daf yomi lessons are given, with their distance from the
 * user when the location is known, filtered by city name prefix.
 */
public class LessonMapFragment extends BaseActivity implements JsonResponseCallback<MapLesson[]> {

    private static final String TAG = LessonMapFragment.class.getSimpleName();
    /**
     * Request code that ties the permission result back to the location request made in onCreate.
     */
    private static final int LOCATION_PERMISSION_REQ_CODE = 38;

    private ListView lessonsList;
    private EditText cityFilterET;
    private LessonMapAdapter lessonMapAdapter;
    /**
     * Set only by the fetch answer and null until then, which the permission result checks before
     * rebuilding the list.
     */
    private MapLesson[] lessons;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.lesson_map_screen;
    }

    @Override
    protected int getPageTitle() {
        return R.string.lessons_map;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lessonsList = (ListView) findViewById(R.id.lesson_map_list);
        cityFilterET = (EditText) findViewById(R.id.lesson_map_city_filter);
        cityFilterET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter exists only after the lessons arrive, so text typed earlier is
                // applied later by showLessons.
                if (lessonMapAdapter != null) {
                    lessonMapAdapter.getFilter().filter(s);
                }
            }
        });

        // The fetch below does not wait for this answer; without the grant, distances are just
        // left unset.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQ_CODE);
        }

        showFragmentLoader();
        DYApp.fetchLessonsMap(this);
    }

    @Override
    public void onResponseReceived(MapLesson[] mapLessons) {
        // The answer may come after the screen is destroyed; its loader and views are not touched
        // then.
        if (isDestroyed()) {
            return;
        }
        hideFragmentLoader();
        lessons = mapLessons;
        showLessons();
    }

    @Override
    public void onErrorReceived(Exception e) {
        if (isDestroyed()) {
            return;
        }
        hideFragmentLoader();
        Log.e(TAG, "Failed fetching lessons map: " + e);
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only once lessons exist, since a result that comes earlier is covered when the answer
        // calls showLessons. It runs whether or not the permission was granted, because
        // getLastKnownLocation checks again.
        if (requestCode == LOCATION_PERMISSION_REQ_CODE && lessons != null) {
            showLessons();
        }
    }

    /**
     * Sets each lesson's distance (in meters) from the last known location, if there is one, and
     * shows the lessons filtered by the city text.
     */
    private void showLessons() {
        Location userLocation = getLastKnownLocation();
        if (userLocation != null) {
            // distanceBetween writes the distance in meters into the first slot, so one array is
            // reused for every lesson.
            float[] results = new float[1];
            for (MapLesson lesson : lessons) {
                // Lessons with no coordinates keep whatever distance they already had.
                if (TextUtils.isEmpty(lesson.latitude) || TextUtils.isEmpty(lesson.longitude)) {
                    continue;
                }
                try {
                    Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                            Double.parseDouble(lesson.latitude), Double.parseDouble(lesson.longitude), results);
                    // Rounded to whole meters, e.g. 1234.6 becomes 1235.
                    lesson.distance = Math.round(results[0]);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "No valid coordinates for lesson " + lesson.id);
                }
            }
        }

        // A new adapter on each call, so the city filter has to be applied again from the field's
        // current text.
        lessonMapAdapter = new LessonMapAdapter(this, lessons);
        lessonsList.setAdapter(lessonMapAdapter);
        lessonMapAdapter.getFilter().filter(cityFilterET.getText());
    }

    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
