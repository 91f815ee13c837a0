/*
 * Drives the alarm polling service, its notifications, the alarm list, the alarm location screen
 * and the feedback screen against a local web service seeded from pipe-separated records. Each
 * test signs in through Fixture, takes the service intent the map screen asked for, and runs
 * BootService by hand. The service polls alarms, writes them to alarm.txt under dir with the
 * newest line first, posts one notification per new alarm, and vibrates unless mute.txt says yes.
 * Alarm and BootActivity read that same file and the notification intents, so the screens and the
 * service share dir.
 */
package midatra.gpstrack;

import static midatra.gpstrack.Fixture.map;
import static midatra.gpstrack.Fixture.texts;
import static midatra.gpstrack.Fixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The alarm service and its notifications, the alarm screens, and Feedback. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    Fixture service;
    /**
     * Holds alarm.txt and mute.txt; the tests read these files directly to check what the service
     * and the Alarm screen stored.
     */
    final File dir = new File(Environment.getExternalStorageDirectory(), "podcasts/t/e/o/n/g");

    /**
     * Registers a 1000 ms clip for the default notification sound so the shadow media player has
     * something to play when the service alerts, then starts a fresh web service for the test.
     */
    @Before
    public void start() throws Exception {
        // the phone's notification tone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Two accounts, each with one vehicle, and three alarms: the two for id 7 reach the plain
        // account and the one for id 9 the dealer, which is how each test sees only its own
        // alarms.
        service = new Fixture(
                "user|ali|secret|7|0",
                "user|dealer|dpass|9|1",
                "vehicle|7|AAA1|1001|now-1|3.1|101.6|45|80|90|Jalan Ampang|20|30|1500|0",
                "vehicle|9|NNN1|2001|now-1|3.5|102.0|50|80|0|North road|1|2|3|1",
                "alarm|7|AAA1|15|2026/03/05 08:00:00|3.1|101.6",
                "alarm|7|AAA1|6|2026/03/05 09:00:00|3.2|101.7",
                "alarm|9|NNN1|22|2026/03/05 10:00:00|3.5|102.0");
    }

    @After
    public void stop() {
        // Besides stopping the server, this interrupts the app's own thread classes, so a polling
        // thread from one test cannot post into the next.
        service.stop();
    }

    /**
     * The tests read notifications back by the ids 1, 2 and 3 the service posts them under.
     */
    NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Signs in and opens the map screen. */
    android.app.Activity screen(String username, String password, Class<? extends android.app.Activity> screen) throws Exception {
        // Fixture.next fails unless the last screen Main started is exactly the given class, so
        // this also checks which screen the account leads to.
        return Fixture.next(Fixture.signIn(username, password), screen);
    }

    /** Starts the service that the map screen starts. */
    BootService alarmService(android.app.Activity screen) {
        // The map screen only asks for BootService; Robolectric records the intent without running
        // it, so the service is built from it and onStartCommand is called here, which starts the
        // polling thread read later as t.
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(BootService.class.getName(), started.getComponent().getClassName());
        BootService boot = Robolectric.buildService(BootService.class, started).create().get();
        boot.onStartCommand(started, 0, 1);
        return boot;
    }

    String alarms() throws Exception {
        // Throws if the service has not written the file yet, which is why callers first wait on
        // the notification count.
        return new String(Files.readAllBytes(new File(dir, "alarm.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void alarmServiceNotifiesEachNewAlarmOnce() throws Exception {
        final BootService boot = alarmService(screen("ali", "secret", Monitor.class));
        // Polling runs on its own thread; each turn of waitUntil idles the main looper so work the
        // service posts there can run.
        waitUntil(() -> shadowOf(notifications()).size() == 2);
        // Lines read time@plate@name@latitude@longitude with the later alarm first; code 15
        // becomes Speed alarm, while code 6 has no name and falls back to Alarm code : 6.
        assertEquals("2026/03/05 09:00:00@AAA1@Alarm code : 6@3.2@101.7\n2026/03/05 08:00:00@AAA1@Speed alarm@3.1@101.6\n", alarms());
        // Notification 1 carries the code 6 alarm and 2 the speed alarm, the reverse of the record
        // order.
        Notification first = shadowOf(notifications()).getNotification(1);
        assertEquals("AAA1", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alarm code : 6", first.extras.getString(Notification.EXTRA_TEXT));
        // Vibration is expected only while mute.txt is absent or not yes; the dealer test checks
        // the muted side.
        assertTrue(shadowOf((Vibrator) boot.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Fixture.write leaves no trailing newline, so the appended record starts with one; its
        // code 14 should come back as Parking alarm.
        Files.write(service.data.toPath(), "\nalarm|7|AAA1|14|2026/03/05 11:00:00|3.3|101.8".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        // Runs one poll through a new Backstage task instead of waiting for the polling thread's
        // interval; the task reaches FINISHED only after its post-execute step has run on the
        // idled main looper.
        BootService.Backstage again = boot.new Backstage();
        again.execute("");
        waitUntil(() -> again.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // Three, not five: the two alarms already notified are skipped and only the new record is
        // posted, as id 3.
        assertEquals("the next poll adds the new alarm beside the others", 3, shadowOf(notifications()).size());
        assertEquals("Parking alarm", shadowOf(notifications()).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        Thread poll = boot.t;
        // A second start, here with a null intent, must keep the existing polling thread rather
        // than start another.
        boot.onStartCommand(null, 0, 2);
        assertSame("one polling thread, however often the service is started", poll, boot.t);
        // onDestroy must end the polling loop; joining for up to five seconds shows the thread
        // stops instead of polling on.
        boot.onDestroy();
        poll.join(5000);
        assertFalse(poll.isAlive());
    }

    @Test
    public void dealerAlarmsComeFromAppAlarmDealer2AndMuteKeepsThePhoneQuiet() throws Exception {
        android.app.Activity monitor = screen("dealer", "dpass", MonitorDealerOne.class);
        // mute.txt is written before the service starts, so its first poll already finds the phone
        // muted.
        Files.write(new File(dir, "mute.txt").toPath(), "yes".getBytes());
        BootService boot = alarmService(monitor);
        waitUntil(() -> shadowOf(notifications()).size() == 1);
        // Only the vehicle 9 alarm reaches the dealer account; code 22 is named Idling alarm.
        assertEquals("2026/03/05 10:00:00@NNN1@Idling alarm@3.5@102.0\n", alarms());
        // The notification is still posted, but muting keeps the vibrator off.
        assertFalse(shadowOf((Vibrator) boot.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void alarmCodesGiveTheirNames() throws Exception {
        // Every named code once, with the unnamed code 1 last to show the fallback text.
        String[] codes = {"2", "3", "4", "5", "7", "8", "9", "10", "11", "13", "14", "15", "16", "19", "20", "21", "22", "1"};
        // service.write replaces the setup records, so these are the only alarms the service can
        // return.
        StringBuilder data = new StringBuilder("user|ali|secret|7|0\nvehicle|7|AAA1|1001|0|3.1|101.6|0|80|0|0|0|0|0|0\n");
        // Minute 10 + i gives each alarm its own two-digit minute, 10 to 27, so the alarms order
        // by time the same way as the codes.
        for (int i = 0; i < codes.length; i++) data.append("alarm|7|AAA1|" + codes[i] + "|2026/03/05 08:" + (10 + i) + ":00|3|101\n");
        service.write(data.toString());
        alarmService(screen("ali", "secret", Monitor.class));
        // All eighteen must be posted, one each, before the file is read.
        waitUntil(() -> shadowOf(notifications()).size() == codes.length);
        StringBuilder names = new StringBuilder();
        // alarm.txt lists the newest first, so pushing each name to the front restores code order:
        // the last file line, code 2 at minute 10, ends up first, as Oil change alarm.
        for (String line : alarms().split("\n")) names.insert(0, line.split("@")[2] + ", ");
        assertEquals("Oil change alarm, Driving out alarm, Overvoltage alarm, Undervoltage alarm, Driver fatigue alarm, "
                + "Driving in alarm, Illegal door alarm, Illegal start alarm, Vibration alarm, Power off alarm, Parking alarm, "
                + "Speed alarm, Emergency alarm, Moving alarm, Harsh brake alarm, Harsh acceleration alarm, Idling alarm, "
                + "Alarm code : 1, ", names.toString());
    }

    @Test
    public void notificationOpensTheAlarmLocation() throws Exception {
        alarmService(screen("ali", "secret", Monitor.class));
        waitUntil(() -> shadowOf(notifications()).size() == 2);
        // The content intent is a PendingIntent; its saved intent is what tapping notification 2,
        // the speed alarm, launches.
        Intent intent = shadowOf(shadowOf(notifications()).getNotification(2).contentIntent).getSavedIntent();
        BootActivity location = Robolectric.buildActivity(BootActivity.class, intent).setup().get();
        // Opening the location screen cancels the notification it came from.
        assertNull(shadowOf(notifications()).getNotification(2));
        assertEquals("AAA1", location.x2.getText().toString());
        String map = texts(map(location));
        // The map's text starts with its type, traffic state, the alarm's coordinates and zoom 14,
        // then the alarm name and time.
        assertTrue(map, map.startsWith("Normal map, traffic off, at 3.1,101.6 zoom 14.0\nSpeed alarm\n2026/03/05 08:00:00\n"));
        // x3 switches the map type and x1 closes the screen.
        location.x3.performClick();
        assertTrue(texts(map(location)).startsWith("Hybrid map"));
        location.x1.performClick();
        assertTrue(location.isFinishing());
    }

    /**
     * Opens the alarm list for account id 7 after writing the given lines as alarm.txt. With no
     * lines the file is left as it is, so a test can reopen the screen on the state an earlier
     * step left.
     */
    Alarm alarmList(String... lines) throws Exception {
        Files.createDirectories(dir.toPath());
        // Each line gets its own newline, the last one included, the same shape the service
        // writes.
        if (lines.length > 0) Files.write(new File(dir, "alarm.txt").toPath(), (String.join("\n", lines) + "\n").getBytes());
        final Alarm alarm = Robolectric.buildActivity(Alarm.class, new Intent().putExtra("p1", "7")).setup().get();
        // The list is loaded off the UI thread and set as a new adapter, so the helper waits until
        // the first one is replaced.
        final Object first = alarm.option.getAdapter();
        waitUntil(() -> alarm.option.getAdapter() != first);
        return alarm;
    }

    @Test
    public void alarmListShowsNewestFirstMutesClearsAndOpensTheLocation() throws Exception {
        // The file holds the older alarm first; the screen shows the last line at row 0.
        final Alarm alarm = alarmList("2026/03/05 08:00:00@AAA1@Speed alarm@3.1@101.6", "2026/03/05 09:00:00@BBB2@Parking alarm@3.2@101.7");
        assertEquals(2, alarm.option.getAdapter().getCount());
        // A row shows the plate, the name and the time in brackets.
        assertEquals("BBB2\nParking alarm\n[2026/03/05 09:00:00]\n", texts(alarm.option.getAdapter().getView(0, null, alarm.option)));
        alarm.option.performItemClick(null, 0, 0);
        Intent location = shadowOf(alarm).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), location.getComponent().getClassName());
        // Extras p2 to p6 carry latitude, longitude, name, plate and time, the fields the location
        // screen shows.
        assertEquals("3.2 101.7 Parking alarm BBB2 2026/03/05 09:00:00", location.getStringExtra("p2") + " " + location.getStringExtra("p3")
                + " " + location.getStringExtra("p4") + " " + location.getStringExtra("p5") + " " + location.getStringExtra("p6"));
        // x1 is the mute switch: its first click writes yes to mute.txt, the file the service
        // checks before vibrating.
        alarm.x1.performClick();
        assertEquals("Warning! alarm is off...", ShadowToast.getTextOfLatestToast());
        assertEquals("yes", new String(Files.readAllBytes(new File(dir, "mute.txt").toPath())));
        // A new Alarm screen reads mute.txt back and shows the switch checked; passing no lines
        // keeps alarm.txt in place.
        assertTrue(alarmList().x1.isChecked());
        alarm.x1.performClick();
        assertEquals("Alarm is on.", ShadowToast.getTextOfLatestToast());
        assertEquals("no", new String(Files.readAllBytes(new File(dir, "mute.txt").toPath())));
        // Clear deletes alarm.txt and swaps in BAOption2, whose single row says No alarm. and
        // opens nothing when tapped.
        Fixture.withText(alarm.getWindow().getDecorView(), "Clear").performClick();
        waitUntil(() -> alarm.option.getAdapter() instanceof Alarm.BAOption2);
        assertFalse(new File(dir, "alarm.txt").exists());
        assertEquals("No alarm.\n", texts(alarm.option.getAdapter().getView(0, null, alarm.option)));
        alarm.option.performItemClick(null, 0, 0);
        assertNull(shadowOf(alarm).getNextStartedActivity());
        Fixture.withText(alarm.getWindow().getDecorView(), "Back").performClick();
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void alarmListWithALineOfTooFewFieldsShowsNoAlarm() throws Exception {
        // The second line has two of the five fields; one such line makes the whole list fall back
        // to BAOption2, hiding the complete first line too.
        Alarm alarm = alarmList("2026/03/05 08:00:00@AAA1@Speed alarm@3.1@101.6", "2026/03/05 09:00:00@BBB2");
        assertTrue(alarm.option.getAdapter() instanceof Alarm.BAOption2);
    }

    @Test
    public void feedbackIsSentWithTheUsernameAndPhoneNumber() throws Exception {
        // The number that must appear in the feedback record.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0123456789");
        Feedback feedback = Robolectric.buildActivity(Feedback.class, new Intent().putExtra("p1", "ali")).setup().get();
        assertEquals("Welcome, ali .Any feedback will be respond within 3-5 working days.", feedback.x1.getText().toString());
        // The send button x3 stays hidden until x4 holds some text.
        assertEquals(View.INVISIBLE, feedback.x3.getVisibility());
        feedback.x4.setText("Map is slow");
        assertEquals(View.VISIBLE, feedback.x3.getVisibility());
        feedback.x3.performClick();
        assertNull("the click returns before the answer: the call runs off the UI thread", ShadowAlertDialog.getLatestAlertDialog());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The web service logs the command name, username, phone number and message, separated by
        // pipes.
        assertEquals("AppFeedback2|ali|0123456789|Map is slow\n", service.log());
        // On success the message is cleared, which hides the send button again.
        assertEquals("", feedback.x4.getText().toString());
        assertEquals(View.INVISIBLE, feedback.x3.getVisibility());
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your message has been send, thanks you.", shadowOf(sent).getMessage().toString());
        // The dialog delivers its button click through the main looper, so it is idled before the
        // screen is checked for finishing.
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackThatFailsSaysSo() throws Exception {
        // With the server stopped before the screen opens, the send request cannot connect.
        service.stop();
        Feedback feedback = Robolectric.buildActivity(Feedback.class, new Intent().putExtra("p1", "ali")).setup().get();
        feedback.x4.setText("Hello");
        feedback.x3.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Fail to send,  please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed send keeps the message so it can be sent again.
        assertEquals("Hello", feedback.x4.getText().toString());
        // x2 leaves the screen without sending.
        feedback.x2.performClick();
        assertTrue(feedback.isFinishing());
    }
}
