/*
 * Signs in as the plain or dealer account and checks the map screens they open: marker colour by
 * status, the selected vehicle's info box, stepping between vehicles, map type and traffic, the
 * timed refresh, the list and menu panes, the fuel commands and the Last tables. Tests rewrite the
 * data file through Fixture.write to change what the next reload returns, then use waitUntil until
 * the screen's counting thread has reloaded. Each screen keeps its refresh interval in iThread,
 * which tests set low to keep waits short. The last test checks that every screen's thread ends
 * once the back key closes it.
 */
package midatra.gpstrack;

import static midatra.gpstrack.Fixture.icon;
import static midatra.gpstrack.Fixture.map;
import static midatra.gpstrack.Fixture.marker;
import static midatra.gpstrack.Fixture.texts;
import static midatra.gpstrack.Fixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Monitor and MonitorDealerOne, opened by signing in, and the Last tables they open. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Pixel colours that icon reads from the markers, one for each status the app shows.
     */
    static final int MOVING = 0xff38d32d, OVERSPEED = 0xffe02020, STATIC = 0xff1e5ac8, OFFLINE = 0xff8a8a8a;
    Fixture service;

    @Before
    public void start() throws Exception {
        // AAA1 starts at the position passed to data.
        service = new Fixture(data("3.1|101.6"));
    }

    /**
     * Vehicle records carry owner id, plate, device id, time (now-1 is shown as one minute old, 0
     * as offline), position, speed, limit, direction, address, fuel, capacity, resistance and
     * group; index 4 is AAA1.
     */
    static String[] data(String firstPosition) {
        return new String[] {
            "user|ali|secret|7|0",
            "user|dealer|dpass|9|1",
            "group|9|North|1",
            "group|9|South|2",
            "vehicle|7|AAA1|1001|now-1|" + firstPosition + "|45|80|90|Jalan Ampang|20|30|1500|0",
            "vehicle|7|BBB2|1002|now-1|3.2|101.7|95|90|180|Jalan Tun Razak|10|30|1400|0",
            "vehicle|7|CCC3|1003|now-1|3.3|101.8|0|80|0|0|15|30|1300|0",
            "vehicle|7|DDD4|1004|0|3.4|101.9|0|80|0|Jalan Duta|5|30|0|0",
            "vehicle|9|NNN1|2001|now-1|3.5|102.0|50|80|0|North road|1|2|3|1",
            "vehicle|9|SSS2|2002|0|3.6|102.1|0|80|0|South road|1|2|3|2"};
    }

    @After
    public void stop() {
        service.stop();
    }

    /**
     * Fails unless the dealer sign-in leads to MonitorDealerOne.
     */
    MonitorDealerOne dealer() throws Exception {
        return Fixture.next(Fixture.signIn("dealer", "dpass"), MonitorDealerOne.class);
    }

    @Test
    public void mapShowsEachVehicleByStatusAndTheSelectedOnesBox() throws Exception {
        Monitor m = Fixture.monitor();
        View map = map(m);
        // AAA1 at 45 under its 80 limit is moving, BBB2 at 95 over 90 is overspeed, CCC3 at 0 is
        // static and DDD4 with time 0 is offline.
        assertEquals(MOVING, icon(map, "AAA1"));
        assertEquals(OVERSPEED, icon(map, "BBB2"));
        assertEquals(STATIC, icon(map, "CCC3"));
        assertEquals(OFFLINE, icon(map, "DDD4"));
        String box = texts(map);
        // The box gives the vehicle's place, 1 of 4, and its time line ends with the age in
        // minutes.
        assertTrue(box, box.contains("AAA1 (1 / 4)\n\nState : Moving (45 KM/H)\nTime : "));
        assertTrue(box, box.contains("(1 minutes)\nAddress : Jalan Ampang\nFuel : 20 / 30 L\nResistance : 1500 \u03a9"));
        // Tapping a marker selects that vehicle, and x2 shows its plate.
        marker(map, "CCC3").performClick();
        assertEquals("CCC3", m.x2.getText().toString());
        assertTrue(texts(map).contains("CCC3 (3 / 4)\n\nState : Static\n"));
        // x7 steps forward and wraps, CCC3 to DDD4 then back to AAA1; x6 steps back from AAA1 to
        // the last, DDD4.
        m.x7.performClick();
        m.x7.performClick();
        assertEquals("AAA1", m.x2.getText().toString());
        m.x6.performClick();
        assertEquals("DDD4", m.x2.getText().toString());
        // Moving the camera away first shows that x2 recentres on the selected vehicle.
        m.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        m.x2.performClick();
        assertEquals(3.4, m.map.getCameraPosition().target.latitude, 0);
        // An offline vehicle shows its raw time of 0.
        assertTrue(texts(map).contains("DDD4 (4 / 4)\n\nState : Offline\nTime : 0 (0)"));
    }

    @Test
    public void statusRuleAtItsEdges() throws Exception {
        // Each row tests an edge: A at 29 is static though over its limit of 20; B at 30 under 80
        // moves; C at exactly its limit of 30 is overspeed; D, 14 minutes old, still moves, and E,
        // at 15, is offline whatever its speed.
        service.write("user|ali|secret|7|0",
                "vehicle|7|A|1|now-1|1|1|29|20|0|x|0|0|0|0",
                "vehicle|7|B|2|now-1|1|1|30|80|0|x|0|0|0|0",
                "vehicle|7|C|3|now-1|1|1|30|30|0|x|0|0|0|0",
                "vehicle|7|D|4|now-14|1|1|50|80|0|x|0|0|0|0",
                "vehicle|7|E|5|now-15|1|1|50|80|0|x|0|0|0|0");
        assertEquals(Arrays.asList("Static", "Moving", "Overspeed", "Moving", "Offline"), Fixture.monitor().status);
    }

    @Test
    public void mapTypeAndLiveTraffic() throws Exception {
        Monitor m = Fixture.monitor();
        // x4 toggles the map type and x5 live traffic, which announces each change with a toast.
        m.x4.performClick();
        assertTrue(texts(map(m)).startsWith("Hybrid map, traffic off"));
        m.x4.performClick();
        m.x5.performClick();
        assertTrue(texts(map(m)).startsWith("Normal map, traffic on"));
        assertEquals("Live conditional traffic is open.", ShadowToast.getTextOfLatestToast());
        m.x5.performClick();
        assertEquals("Live conditional traffic is close.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(map(m)).startsWith("Normal map, traffic off"));
    }

    @Test
    public void refreshReloadsEveryListFromTheServiceAtTheChosenInterval() throws Exception {
        final Monitor m = Fixture.monitor();
        // b1 offers the intervals; the first item sets iThread to 15.
        m.b1.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(15, m.iThread);
        String[] moved = data("3.9|101.1");
        // AAA1 gets new speed, direction, address, fuel and resistance, and its speed of 85 is now
        // over its 80 limit.
        moved[4] = moved[4].replace("|45|80|90|Jalan Ampang|20|30|1500|", "|85|80|45|Jalan Sultan|18|30|1490|");
        // A fifth vehicle is added, so the reload must grow every list, not only update rows.
        service.write(String.join("\n", moved) + "\nvehicle|7|EEE5|1005|now-1|3.5|101.5|0|80|0|Jalan Baru|9|30|1200|0");
        // The b1 label counts down the seconds to the next reload; reaching 3s shows the timer
        // runs, and the next wait catches the reload itself.
        waitUntil(() -> m.b1.getText().toString().equals("3s"));
        waitUntil(() -> m.lat.get(0).equals("3.9"));
        assertEquals(Arrays.asList("Overspeed", "85", "45", "Jalan Sultan", "18", "1490"), Arrays.asList(m.status.get(0),
                m.speed.get(0), m.direction.get(0), m.address.get(0), m.fuel.get(0), m.ohm.get(0)));
        // x2 reselects AAA1 so the map and box are read for the reloaded record.
        m.x2.performClick();
        assertEquals(OVERSPEED, icon(map(m), "AAA1"));
        assertTrue(texts(map(m)).contains("AAA1 (3.9,101.1)"));
        assertTrue(texts(map(m)).contains("State : Overspeed (85 KM/H)"));
        // Stepping back from the first vehicle wraps to the new last one, EEE5, at 5 of 5, whose
        // speed of 0 makes it static.
        m.x6.performClick();
        assertTrue("a car more than at the start gets its marker", texts(map(m)).contains("EEE5 (5 / 5)"));
        assertEquals(STATIC, icon(map(m), "EEE5"));
    }

    @Test
    public void dealerRefreshReloadsFromAppMonitorDealerOne2() throws Exception {
        final MonitorDealerOne m = dealer();
        // An interval of 1 brings the next reload within about a second.
        m.iThread = 1;
        // Every vehicle now sits in group 2, and a third one, TTT3, with time 0, appears.
        service.write(data("0|0")[0], data("0|0")[1], "vehicle|9|NNN1|2001|now-1|3.7|102.5|0|80|0|North road|1|2|3|2",
                "vehicle|9|SSS2|2002|0|3.6|102.1|0|80|0|South road|1|2|3|2", "vehicle|9|TTT3|2003|0|3.8|102.2|0|80|0|0|1|2|3|2");
        waitUntil(() -> m.lat.get(0).equals("3.7"));
        // The group list follows the reload, one entry per vehicle.
        assertEquals(Arrays.asList("2", "2", "2"), m.group);
        assertEquals("Static", m.status.get(0));
        m.x2.performClick();
        assertEquals(OFFLINE, icon(map(m), "TTT3"));
    }

    @Test
    public void vehicleListPaneFiltersSearchesAndSelects() throws Exception {
        Monitor m = Fixture.monitor();
        // x3 opens the list pane over the map, listing all four vehicles.
        m.x3.performClick();
        assertEquals(View.VISIBLE, m.menu.getVisibility());
        assertEquals(4, m.ll_listView.getAdapter().getCount());
        // r2 narrows the four to three and r3 to the one offline vehicle, DDD4.
        m.r2.performClick();
        assertEquals(3, m.ll_listView.getAdapter().getCount());
        m.r3.performClick();
        assertEquals(1, m.ll_listView.getAdapter().getCount());
        assertTrue(texts(m.ll_listView.getAdapter().getView(0, null, m.ll_listView)).startsWith("DDD4 (Offline)\n[Jalan Duta]"));
        // The search box upper-cases what is typed.
        m.ll_x3.setText("c");
        assertEquals("C", m.ll_x3.getText().toString());
        // The search runs over all vehicles, not the r3 result: only CCC3 matches C, and its
        // address of 0 shows as Unknown road.
        assertEquals(1, m.ll_listView.getAdapter().getCount());
        assertTrue(texts(m.ll_listView.getAdapter().getView(0, null, m.ll_listView)).startsWith("CCC3 (Static)\n[Unknown road.]"));
        // Choosing a row selects that vehicle and closes the pane.
        m.ll_listView.performItemClick(null, 0, 0);
        assertEquals("CCC3", m.x2.getText().toString());
        assertEquals(View.GONE, m.menu.getVisibility());
        m.x3.performClick();
        m.ll_x3.setText("c");
        m.ll_x3.setText("");
        // After the search is cleared the full list is back, so row 1 is BBB2.
        m.ll_listView.performItemClick(null, 1, 0);
        assertEquals("a cleared search taps the full list", "BBB2", m.x2.getText().toString());
    }

    @Test
    public void dealerGroupSpinnerListsOnlyThatGroup() throws Exception {
        MonitorDealerOne m = dealer();
        Spinner groups = m.spinner4;
        // The group spinner starts disabled yet holds Fleet followed by North and South from the
        // group records.
        assertFalse(groups.isEnabled());
        assertEquals(3, groups.getCount());
        assertEquals("Fleet", groups.getItemAtPosition(0));
        assertEquals("South", groups.getItemAtPosition(2));
        groups.setSelection(2);
        // The selection callback is posted, so the main looper is idled before checking; South
        // holds only SSS2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, m.ll_listView.getAdapter().getCount());
        m.ll_listView.performItemClick(null, 0, 0);
        assertEquals("SSS2", m.x2.getText().toString());
    }

    @Test
    public void menuPaneWelcomesAndOpensAlarmFeedbackAndLogout() throws Exception {
        Monitor m = Fixture.monitor();
        m.x1.performClick();
        // x1 opens the menu pane; its options are the first ListView inside it.
        ListView option = Fixture.find(m.menu, ListView.class);
        assertTrue(texts(option.getAdapter().getView(0, null, option)).startsWith("Welcome user, ali"));
        // Row 0, the welcome row, just closes the pane.
        option.performItemClick(null, 0, 0);
        assertEquals(View.GONE, m.menu.getVisibility());
        // Row 1 opens Alarm with the account's id 7 from the user record as p1.
        option.performItemClick(null, 1, 0);
        Intent alarm = shadowOf(m).getNextStartedActivity();
        assertEquals(Alarm.class.getName(), alarm.getComponent().getClassName());
        assertEquals("7", alarm.getStringExtra("p1"));
        // Row 2 opens the feedback screen with the username as p1.
        option.performItemClick(null, 2, 0);
        assertEquals("ali", shadowOf(m).getNextStartedActivity().getStringExtra("p1"));
        // Row 3 signs out: Main starts again and this screen finishes.
        option.performItemClick(null, 3, 0);
        assertEquals(Main.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test
    public void fuelCommandsShowOnlyWithThePasswordAndReachTheService() throws Exception {
        Monitor m = Fixture.monitor();
        // b5 opens the fuel panel; its two buttons appear only when px2 matches the account
        // password exactly, so a prefix keeps them hidden.
        m.b5.performClick();
        m.px2.setText("secre");
        assertEquals(View.INVISIBLE, m.px3.getVisibility());
        m.px2.setText("secret");
        assertEquals(View.VISIBLE, m.px3.getVisibility());
        assertEquals(View.VISIBLE, m.px4.getVisibility());
        m.px3.performClick();
        assertNull("the click returns before the answer: the command is sent off the UI thread", ShadowToast.getLatestToast());
        waitUntil(() -> "Cut fuel success.".equals(ShadowToast.getTextOfLatestToast()));
        m.px4.performClick();
        waitUntil(() -> "Restore fuel success.".equals(ShadowToast.getTextOfLatestToast()));
        // Both commands are logged in the order sent, each with the username and the vehicle's
        // device id 1001.
        assertEquals("AppCutFuel2|0.0.0.0|ali|1001\nAppCutReset2|0.0.0.0|ali|1001\n", service.log());
        // With no vehicle records left, the same commands fail and each button says so.
        service.write("user|ali|secret|7|0");
        m.px3.performClick();
        waitUntil(() -> "Cannot cut fuel, please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        m.px4.performClick();
        waitUntil(() -> "Cannot restore fuel, please try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void lastShowsTheTableAndReloadsItAtTheInterval() throws Exception {
        Monitor m = Fixture.monitor();
        // b4 starts Last, opened here with the intent Monitor gave it.
        m.b4.performClick();
        final Last last = Fixture.next(m, Last.class);
        String table = texts(last.getWindow().getDecorView());
        // The table has header cells, then one row per vehicle: number, plate, time, status,
        // speed, address, fuel and resistance.
        assertTrue(table, table.contains("No.\nPlate No\nLast Update\nStatus\nSpeed\nAddress\nFuel\nOhm\n1\nAAA1\n"));
        assertTrue(table, table.contains("Moving\n45\nJalan Ampang\n20 / 30 L\n1500 \u03a9\n"));
        assertTrue(table, table.contains("3\nCCC3\n"));
        // An address of 0 shows as - in the table.
        assertTrue(table, table.contains("\nStatic\n0\n-\n15 / 30 L"));
        assertEquals(0xff38d32d, ((android.widget.TextView) Fixture.withText(last.tl, "AAA1")).getCurrentTextColor());
        assertEquals(0xffff0000, ((android.widget.TextView) Fixture.withText(last.tl, "BBB2")).getCurrentTextColor());
        // temp2 picks the interval; item 1 sets 60, then the test drops it to 2 to keep the wait
        // short.
        last.temp2.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(60, last.iThread);
        last.iThread = 2;
        service.write("user|ali|secret|7|0", "vehicle|7|EEE5|1005|now-1|3.1|101.6|40|80|90|Jalan Baru|9|30|1200|0");
        waitUntil(() -> texts(last.tl).contains("EEE5"));
        // A speed of fast cannot be read as a number.
        service.write("user|ali|secret|7|0", "vehicle|7|EEE5|1005|now-1|3.1|101.6|fast|80|90|Jalan Baru|9|30|1200|0");
        runsThroughTwoRefreshes();
        // After two failed reloads the table still holds the last good one; an unreadable record
        // does not replace it.
        assertTrue(texts(last.tl).contains("1\nEEE5\n"));
        Fixture.withText(last.getWindow().getDecorView(), "Back").performClick();
        assertTrue(last.isFinishing());
    }

    @Test
    public void lastDealerReloadsFromAppMonitorDealerOne2() throws Exception {
        MonitorDealerOne m = dealer();
        m.b4.performClick();
        final LastDealer last = Fixture.next(m, LastDealer.class);
        assertTrue(texts(last.tl).contains("1\nNNN1\n"));
        // The dealer table reloads every 2 seconds, the same way Last does.
        last.iThread = 2;
        service.write("user|dealer|dpass|9|1", "vehicle|9|ZZZ9|2009|now-1|3.1|101.6|40|80|90|Jalan Baru|9|30|1200|1");
        waitUntil(() -> texts(last.tl).contains("1\nZZZ9\n"));
        service.write("user|dealer|dpass|9|1", "vehicle|9|BAD1|2010|now-1|3.1|101.6|fast|80|90|Jalan Baru|9|30|1200|1");
        runsThroughTwoRefreshes();
        // The unreadable BAD1 record leaves ZZZ9 in place.
        assertTrue(texts(last.tl).contains("1\nZZZ9\n"));
    }

    /** Runs the screen on through two refreshes, every 2 s, of a record that can't be read. */
    static void runsThroughTwoRefreshes() throws Exception {
        // Idles the looper for five seconds, enough for two reloads at the 2 second interval the
        // callers set.
        final long end = System.currentTimeMillis() + 5000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Opens the screen that the given one started last, closes it with the back key, and gives it back destroyed. */
    static <T extends Activity> T closedByBack(Activity from, Class<T> type) {
        // onBackPressed only asks the screen to finish; the controller then runs pause, stop and
        // destroy, by which point the screen must have ended its thread. The instance is returned
        // so that thread can be read.
        ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        return screen.get();
    }

    /** Waits a little for the thread to end, as it must once its screen is gone. */
    static void ended(Thread thread) throws Exception {
        // The time limit keeps a thread that never ends from hanging the test; the assertion then
        // reports it.
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void screensStopTheirTimersWhenClosedByTheBackKey() throws Exception {
        Monitor m = Fixture.monitor();
        m.b2.performClick();
        ended(closedByBack(m, Tracking.class).t);
        m.b3.performClick();
        ended(closedByBack(m, Playback.class).t);
        m.b4.performClick();
        ended(closedByBack(m, Last.class).t);
        // Monitor keeps its timer in thread, the others in t; the Monitor checked is a new one
        // from a second sign-in, since m stays open to start the other screens.
        ended(closedByBack(Fixture.signIn("ali", "secret"), Monitor.class).thread);
        MonitorDealerOne d = dealer();
        d.b4.performClick();
        ended(closedByBack(d, LastDealer.class).t);
        ended(closedByBack(Fixture.signIn("dealer", "dpass"), MonitorDealerOne.class).t);
    }
}
