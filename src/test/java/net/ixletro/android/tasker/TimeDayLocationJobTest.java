/*
 * Covers the time, day, app and location contexts. The first two tests build each context's editor
 * from StateProfileJobTest.pickContextType, fill it in, press back and read the profile that
 * returnTo finds, checking that a second context joins the first one's profile. A location profile
 * is run through MonitorJobTest on simulated GPS fixes. The time window and weekday checks are
 * made at a fixed 03:30 local time by setting a default time zone for that test.
 */
package net.ixletro.android.tasker;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeDayLocationJobTest {

    @Test
    public void timeThenDayMakeOneProfile() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TimeSelect times = Robolectric.buildActivity(TimeSelect.class, StateProfileJobTest.pickContextType(main, 1)).setup().get();
        // The first button is clicked before the first row's picker is read and set to 08:30.
        times.buttons[0].performClick();
        TimePicker from = (TimePicker) ((ViewGroup) times.rows[0]).getChildAt(0);
        from.setHour(8);
        from.setMinute(30);
        times.onBackPressed();
        TimeCondition time = (TimeCondition) StateProfileJobTest.returnTo(main, times, 1).findItem(1);
        assertEquals(8, time.getFromHour());
        assertEquals(30, time.getFromMinute());

        DaySelect days = Robolectric.buildActivity(DaySelect.class, StateProfileJobTest.pickContextType(main, 2)).setup().get();
        ((GridView) ((ViewGroup) ((ViewGroup) days.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).performItemClick(null, 1, 2);
        days.onBackPressed();
        TaskerProfile profile = StateProfileJobTest.returnTo(main, days, 2);
        assertEquals(Collections.singleton(2), ((DayRepeat) profile.findItem(2)).getWeekdays());
        // The time picked first still sits on the same profile.
        assertEquals(8, ((TimeCondition) profile.findItem(1)).getFromHour());
    }

    // an app context comes from the app picker and a location from the location editor
    @Test
    public void appThenLocationMakeOneProfile() {
        AppSelect.reset();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AppSelect apps = Robolectric.buildActivity(AppSelect.class, StateProfileJobTest.pickContextType(main, 0)).setup().get();
        apps.onItemClick(null, null, 0, 0); // this app, the one launchable here
        assertEquals(apps.getString(R.string.app_name), ((ItemList) StateProfileJobTest.returnTo(main, apps, 0).findItem(0)).getItemName(0));

        LocationEdit place = Robolectric.buildActivity(LocationEdit.class, StateProfileJobTest.pickContextType(main, 3)).setup().get();
        ((EditText) place.findViewById(R.id.latitude)).setText("51.5");
        ((EditText) place.findViewById(R.id.longitude)).setText("-0.12");
        ((EditText) place.findViewById(R.id.radius)).setText("200");
        ((CheckBox) place.findViewById(R.id.network)).setChecked(false);
        place.onBackPressed();
        LocationTask home = (LocationTask) StateProfileJobTest.returnTo(main, place, 3).findItem(3);
        assertEquals(51.5, home.getLatitude(), 0);
        assertEquals(-0.12, home.getLongitude(), 0);
        assertEquals(200f, home.getRadius(), 0);
        // GPS was not touched in the form yet reads back enabled, while the unchecked network box
        // reads back off.
        assertTrue(home.isGpsEnabled());
        assertFalse(home.isNetworkEnabled());
    }

    /**
     * A GPS fix with 10 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * times.
     */
    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    // the monitor activates a location profile on a fix inside its radius, and leaves it on one far off
    @Test
    public void locationFixesSwitchTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location permission and an enabled GPS provider let the simulated fixes be
        // delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationTask home = new LocationTask();
        home.setLatitude(51.5);
        home.setLongitude(-0.12);
        home.setRadius(200);
        home.setGpsEnabled(true);
        MonitorJobTest monitor = new MonitorJobTest();
        monitor.storeProfile(home);
        monitor.leaveMain();
        // 51.5005 is 0.0005 degrees north of the centre, about 56 m at roughly 111 km per degree,
        // inside the 200 m radius; 51.6 is about 11 km off.
        shadowOf(lm).simulateLocation(fix(51.5005, -0.12));
        assertEquals("yes", monitor.await("%Entered", "yes"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2)); // the monitor asks for a fix a minute
        shadowOf(lm).simulateLocation(fix(51.6, -0.12));
        assertEquals("no", monitor.await("%Entered", "no"));
    }

    // at 03:30 an overnight window holds and a later one does not; a weekday holds on its day only
    @Test
    public void overnightWindowAndWeekdayAtHalfPastThree() {
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        // The offset makes local time 03:30: at 10:00 UTC, now % 86400000 is 36000000, so the
        // offset is 12600000 - 36000000 = -23400000, minus 6.5 hours, and 10:00 minus 6.5 hours is
        // 03:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (210 * 60000L - now % 86400000L), "At0330")); // it is 03:30 there
        try {
            // Made after the zone change, so its weekday is today's at 03:30 in that zone.
            Calendar at = Calendar.getInstance();
            TimeCondition window = new TimeCondition();
            // 22:00 to 06:00 crosses midnight and holds at 03:30; moving the start to 04:00 gives
            // 04:00 to 06:00, which 03:30 falls before.
            window.setFromTime(22, 0);
            window.setToTime(6, 0);
            window.checkMatch(RuntimeEnvironment.getApplication());
            assertTrue(window.isFlagE());
            window.setFromTime(4, 0);
            window.checkMatch(RuntimeEnvironment.getApplication());
            assertFalse(window.isFlagE());
            DayRepeat days = new DayRepeat();
            days.setDays(null, Collections.singleton(at.get(Calendar.DAY_OF_WEEK)), null);
            days.updateEnabled();
            assertTrue(days.isFlagE());
            // Calendar numbers days Sunday 1 to Saturday 7, so day % 7 + 1 is the next day and
            // wraps Saturday (7) to Sunday (1).
            days.setDays(null, Collections.singleton(at.get(Calendar.DAY_OF_WEEK) % 7 + 1), null);
            days.updateEnabled();
            assertFalse(days.isFlagE());
        } finally {
            // Restored in finally, so a failed assertion does not leave the shifted zone to later
            // tests.
            TimeZone.setDefault(zone);
        }
    }
}
