package com.quatatra.dafyomi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.kosherjava.zmanim.hebrewcalendar.Daf;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.YomiCalculator;
import com.quatatra.dafyomi.fragments.HomeFragment;
import com.quatatra.dafyomi.fragments.CalendarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

/** The start (launcher → home screen with today's daf) and the home menu's navigation. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheHomeScreenWithTodaysDaf() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent[] next = new Intent[1];
        Loopers.idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            return (next[0] = shadowOf(splash).getNextStartedActivity()) != null;
        });
        assertEquals(HomeFragment.class.getName(), next[0].getComponent().getClassName());

        HomeFragment home = Robolectric.buildActivity(HomeFragment.class, next[0]).setup().get();
        Daf daf = YomiCalculator.getDafYomiBavli(new JewishCalendar(Calendar.getInstance()));
        assertEquals(String.format("%s %s %s %d", home.getString(R.string.masehet),
                daf.getMasechtaTransliterated(), home.getString(R.string.page), daf.getDaf()),
                ((TextView) home.findViewById(R.id.currMasecht)).getText().toString());
    }

    @Test
    public void aHomeMenuButtonOpensItsScreen() {
        HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
        GridView grid = home.findViewById(R.id.homeButtonsGrid);
        int calendar = Arrays.asList(FragType.homeButtonsByLocale()).indexOf(FragType.Calendar);
        grid.performItemClick(null, calendar, calendar);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CalendarFragment.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(CalendarFragment.class, started).setup();
    }
}
