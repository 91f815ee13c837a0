/*
 * Opens Tracking and Playback from Monitor against a Fixture seeded by data, then reads results
 * back from the text rows of the GoogleMap stub through Fixture.texts and lines. Tests change what
 * the service answers mid-test with service.write or service.stop, and use waitUntil to let the
 * screens' background calls catch up. The points cover one full day, with a 20-minute stop and a
 * 10-minute stop, and a second day with two points, so stay points, mileage and day changes can
 * all be checked.
 */
package midatra.gpstrack;

import static midatra.gpstrack.Fixture.map;
import static midatra.gpstrack.Fixture.texts;
import static midatra.gpstrack.Fixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tracking and Playback, opened from Monitor with its selected vehicle. */
@RunWith(RobolectricTestRunner.class)
public class VehicleScreensTest {
    Fixture service;

    @Before
    public void start() throws Exception {
        service = new Fixture(data("3.1|101.6"));
    }

    /**
     * position fills the vehicle's lat|lon fields, so a test can move the vehicle while every
     * other field stays the same; the points never move.
     */
    static String[] data(String position) {
        return new String[] {
            "user|ali|secret|7|0",
            "vehicle|7|AAA1|1001|now-1|" + position + "|45|80|90|Jalan Ampang|20|30|1500|0",
            "point|1001|2026/03/05 08:00:00|3.1|101.6|0|0",
            "point|1001|2026/03/05 08:20:00|3.1|101.6|0|0",
            "point|1001|2026/03/05 08:25:00|3.2|101.6|50|90",
            "point|1001|2026/03/05 08:30:00|3.2|101.6|0|0",
            "point|1001|2026/03/05 08:40:00|3.2|101.6|0|0",
            "point|1001|2026/03/05 09:40:00|3.3|101.6|60|90",
            "point|1001|2026/03/06 08:00:00|9.9|101.6|60|90",
            "point|1001|2026/03/06 08:05:00|9.9|101.7|60|90"};
    }

    @After
    public void stop() {
        service.stop();
    }

    /** The map's lines of that colour, one a line. */
    static String lines(View map, int colour) {
        StringBuilder lines = new StringBuilder();
        // The map stub draws everything into one vertical LinearLayout; only the TextView rows
        // starting "Line " in the given colour are kept, in drawing order.
        ViewGroup area = Fixture.find(map, LinearLayout.class);
        for (int i = 0; i < area.getChildCount(); i++) {
            View row = area.getChildAt(i);
            if (row instanceof TextView && texts(row).startsWith("Line ") && ((TextView) row).getCurrentTextColor() == colour) lines.append(texts(row));
        }
        return lines.toString();
    }

    @Test
    public void trackingFollowsTheVehicleAndMeasuresTheDistanceToThePhone() throws Exception {
        Monitor m = Fixture.monitor();
        m.b2.performClick();
        final Tracking t = Fixture.next(m, Tracking.class);
        assertEquals("AAA1", t.x2.getText().toString());
        String box = texts(map(t));
        // The box text comes from the vehicle record: speed 45 gives Moving (45 KM/H), and the
        // now-1 time gives 1 minutes ago.
        assertTrue(box, box.contains("AAA1\n\n\nState : Moving (45 KM/H)\nTime : "));
        // Fuel shows fields 20 and 30, and resistance shows 1500.
        assertTrue(box, box.contains("(1 minutes ago..)\nAddress : Jalan Ampang\nFuel : 20 / 30 L\nResistance : 1500 \u03a9"));
        t.x3.performClick();
        t.x4.performClick();
        assertEquals("Live conditional traffic is open.", ShadowToast.getTextOfLatestToast());
        // x3 turns on the hybrid map and x4 turns on traffic, and the map stub's first row reports
        // both.
        assertTrue(texts(map(t)).startsWith("Hybrid map, traffic on"));
        t.x5.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // Item 4 of x5's list sets iThread to 180; the test then lowers it to 2 before moving the
        // vehicle.
        assertEquals(180, t.iThread);
        t.iThread = 2;
        service.write(data("3.2|101.6"));
        // Waiting on lat and setup makes sure Tracking has read the moved record before the camera
        // and lines are checked.
        waitUntil(() -> t.lat.get(0).equals("3.2") && t.setup.equals("no"));
        // Moving the camera away first shows that x2 re-centres it on the vehicle.
        t.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        t.x2.performClick();
        assertEquals(3.2, t.map.getCameraPosition().target.latitude, 0);
        assertTrue(texts(map(t)).contains("AAA1 (3.2,101.6)"));
        // The green line runs from the old position to the new one, so Tracking keeps the path it
        // has seen.
        assertTrue(lines(map(t), Color.GREEN).startsWith("Line 3.1,101.6 3.2,101.6\n"));
        t.x6.performClick();
        // With no phone location yet, x6 only shows a toast.
        assertEquals("Cant detect your location.", ShadowToast.getTextOfLatestToast());
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(3.3);
        phone.setLongitude(101.6);
        // The map stub's getMyLocation reads the last known locations of the location providers,
        // so setting one here gives the phone a position.
        shadowOf((LocationManager) t.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        t.x6.performClick();
        // 11.1 KM is the 0.1 degree of latitude between the phone at 3.3 and the vehicle at 3.2,
        // at about 111 km per degree; the red line joins the two.
        assertTrue(texts(map(t)).contains("AAA1\n\n\nDevice distance : 11.1 KM"));
        assertEquals("Line 3.3,101.6 3.2,101.6\n", lines(map(t), Color.RED));
        t.x1.performClick();
        assertTrue(t.isFinishing());
    }

    @Test
    public void trackingKeepsTheLastPositionWhenARecordCannotBeRead() throws Exception {
        Monitor m = Fixture.monitor();
        m.b2.performClick();
        Tracking t = Fixture.next(m, Tracking.class);
        String[] unreadable = data("3.2|101.6");
        // Only the speed field is made unreadable, yet the position below also stays at 3.1, so a
        // bad record is dropped whole.
        unreadable[1] = unreadable[1].replace("|45|", "|fast|");
        service.write(unreadable);
        final Tracking.Backstage fetch = t.new Backstage();
        // Runs one fetch directly and waits for the task to finish, so the checks below see its
        // outcome.
        fetch.execute("");
        waitUntil(() -> fetch.getStatus() == AsyncTask.Status.FINISHED);
        t.x2.performClick();
        assertTrue(texts(map(t)).contains("AAA1 (3.1,101.6)"));
        assertTrue(texts(map(t)).contains("State : Moving (45 KM/H)"));
    }

    @Test
    public void howLongAgoATimeIs() throws Exception {
        Monitor m = Fixture.monitor();
        m.b2.performClick();
        Tracking t = Fixture.next(m, Tracking.class);
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // 50 hours is 2 whole days.
        assertEquals("2 days ago..", t.DayHMS(f.format(new java.util.Date(now - 50 * 3600000L))));
        // The extra two minutes keep the value clear of the hour boundary while the clock moves
        // during the test.
        assertEquals("3 hours ago..", t.DayHMS(f.format(new java.util.Date(now - 3 * 3600000L - 120000))));
        // A time in the future gives now.. rather than a negative count.
        assertEquals("now..", t.DayHMS(f.format(new java.util.Date(now + 60000))));
        // "0", the service's value for no time, comes back unchanged.
        assertEquals("0", t.DayHMS("0"));
        // Monitor's DayHMS gives the count without "ago..".
        assertEquals("5 minutes", m.DayHMS(f.format(new java.util.Date(now - 5 * 60000L - 2000))));
    }

    static void chooseDay(int year, int month, int day) {
        // DatePicker months count from 0, so a test passes 2 for the third month; idling the main
        // looper lets the OK click reach the date listener.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playbackPlaysTheDayWithStayPointsAndTheMileage() throws Exception {
        Monitor m = Fixture.monitor();
        m.b3.performClick();
        final Playback p = Fixture.next(m, Playback.class);
        chooseDay(2026, 2, 5);
        // The day is shown without leading zeros, in the form AppPlayback2 parses.
        assertEquals("2026/3/5", p.x5.getText().toString());
        waitUntil(() -> p.sb1.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, p.sb.getVisibility());
        // Six points give a maximum of 5, one step per pair of consecutive points; the second
        // day's two points give 1 further down.
        assertEquals(5, p.sb1.getMax());
        p.x4.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("10x", p.x4.getText().toString());
        // The 08:00 and 08:20 points share a position at speed 0, which makes Stay point 1 last 20
        // minutes.
        waitUntil(() -> texts(map(p)).contains("Stay point 1 (3.1,101.6)"));
        Fixture.marker(map(p), "Stay point 1").performClick();
        assertTrue(texts(map(p)).contains("Stay point 1\nTotal time : 0 hours 20 minutes 0 seconds"));
        p.sb.performClick();
        // The first click on sb pauses playback and the second resumes it; ssend turns "yes" once
        // the last point has played.
        assertEquals("pause", p.sbmode);
        p.sb.performClick();
        waitUntil(() -> p.ssend.equals("yes"));
        String map = texts(map(p));
        // 22.2 KM is two 0.1-degree steps of 11.1 km each, 3.1 to 3.2 and 3.2 to 3.3; the
        // zero-length steps add nothing.
        assertTrue(map, map.contains("Ending point\nTotal mileage : 22.2 KM"));
        assertTrue(map, map.contains("2026/03/05 09:40:00 (3.3,101.6)"));
        // The 08:30 to 08:40 stop lasts 10 minutes, under the 14 min 59 s gap that CheckHMS
        // already answers "no" to, so it makes no stay point.
        assertTrue(map, !map.contains("Stay point 2"));
        // There is one green line per pair of consecutive points, five for six points, including
        // zero-length lines where the vehicle stood still.
        assertEquals("Line 3.1,101.6 3.1,101.6\nLine 3.1,101.6 3.2,101.6\nLine 3.2,101.6 3.2,101.6\nLine 3.2,101.6 3.2,101.6\nLine 3.2,101.6 3.3,101.6\n",
                lines(map(p), Color.GREEN));
        assertEquals("yes", p.CheckHMS("2026/03/05 08:00:00", "2026/03/05 09:05:00"));
        assertEquals("no", p.CheckHMS("2026/03/05 08:00:00", "2026/03/05 08:14:59"));
        p.x3.performClick();
        assertTrue(texts(map(p)).startsWith("Hybrid map"));
        p.x5.performClick();
        chooseDay(2026, 2, 6);
        waitUntil(() -> p.sb1.getMax() == 1);
        // Switching to the shorter day restarts playback at that day's first point.
        assertTrue("a shorter day starts again at its first point", texts(map(p)).contains("2026/03/06 08:00:00 (9.9,101.6)"));
        p.x1.performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void playbackSaysNoRecordForAnEmptyDayOrAFailedCall() throws Exception {
        Monitor m = Fixture.monitor();
        m.b3.performClick();
        Playback p = Fixture.next(m, Playback.class);
        chooseDay(2026, 2, 7);
        // That day has no points, so AppPlayback2 answers "no".
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "No record on 2026/3/7".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        service.stop();
        p.x5.performClick();
        chooseDay(2026, 2, 5);
        // The earlier dialog is still the latest one until the failed call shows its own, so the
        // wait must match the new day in the message.
        waitUntil(() -> "No record on 2026/3/5".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // After a failed call the slider stays hidden.
        assertEquals(View.INVISIBLE, p.sb1.getVisibility());
    }
}
