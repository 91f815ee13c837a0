/*
 * Drives sign-in end to end under Robolectric. Each test gets a fresh Fixture seeded with records
 * in the WebService data-file layout, signs in through Main, then checks three things: the status
 * text in x4, the next started activity with its extras, and the files left on external storage.
 * Tests that need the service gone stop it themselves before signing in.
 */
package midatra.gpstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Fixture service;

    @Before
    public void start() throws Exception {
        // ali (id 7) is a plain user and dealer (id 9) is a dealer, and each owns one vehicle; the
        // vehicle under id 8 belongs to no user, so it must never show up in either list.
        service = new Fixture(
                "user|ali|secret|7|0",
                "user|dealer|dpass|9|1",
                "group|9|North|1",
                "vehicle|7|WXY1234|359001|now-1|3.1|101.6|45|80|90|Jalan Ampang|20|30|1500|0",
                "vehicle|9|DDD9|359009|0|3.2|101.7|0|80|0|0|10|20|1000|1",
                "vehicle|8|OTHER1|359008|now-1|3.3|101.8|0|80|0|0|10|20|1000|0");
    }

    @After
    public void stop() {
        service.stop();
    }

    @Test
    public void userSignsInAndLandsOnMonitorWithHisVehicles() throws Exception {
        Main main = Fixture.signIn("ali", "secret");
        assertEquals("Login success, ali", main.x4.getText().toString());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Monitor.class.getName(), next.getComponent().getClassName());
        // p1 is "7", ali's id from his user record.
        assertEquals("7", next.getStringExtra("p1"));
        // The first three extras follow the AppMonitor2 answer order in WebService.answer: plate,
        // IMEI, then user id.
        assertEquals(Arrays.asList("WXY1234", "359001", "7"), next.getStringArrayListExtra("p2").subList(0, 3));
        // 13 is those three, plus the converted time, plus the nine fields 5 to 13 of ali's single
        // vehicle; the id-8 vehicle adds nothing.
        assertEquals(13, next.getStringArrayListExtra("p2").size());
        assertTrue(main.isFinishing());
        // setup() takes the activity through create, start and resume with the started intent, so
        // Monitor reads the same extras.
        Monitor monitor = Robolectric.buildActivity(Monitor.class, next).setup().get();
        assertEquals("WXY1234", monitor.x2.getText().toString());
    }

    @Test
    public void dealerSignsInAndLandsOnMonitorDealerOneWithVehiclesAndGroups() throws Exception {
        Main main = Fixture.signIn("dealer", "dpass");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MonitorDealerOne.class.getName(), next.getComponent().getClassName());
        // A dealer's list is one longer than a user's, because AppMonitorDealerOne2 also appends
        // the group value in field 14, which is "1" for DDD9.
        assertEquals(14, next.getStringArrayListExtra("p2").size());
        assertEquals("1", next.getStringArrayListExtra("p2").get(13));
        // p6 is the AppGroup2 answer for id 9: the name and then the value of the single group
        // record.
        assertEquals(Arrays.asList("North", "1"), next.getStringArrayListExtra("p6"));
        MonitorDealerOne monitor = Robolectric.buildActivity(MonitorDealerOne.class, next).setup().get();
        assertEquals("DDD9", monitor.x2.getText().toString());
    }

    @Test
    public void wrongPasswordStaysOnMain() throws Exception {
        Main main = Fixture.signIn("ali", "wrong");
        assertEquals("Incorrect username or password.", main.x4.getText().toString());
        // AppLogin2 answers "no","0" when name and password match no user, and Main must start
        // nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unreachableServiceShowsNoInternetConnection() throws Exception {
        // Stopping the service before signing in makes the call fail, and Main reports that with
        // its no-network text.
        service.stop();
        Main main = Fixture.signIn("ali", "secret");
        assertEquals("No internet connection.", main.x4.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rememberMeSavesTheSignInForTheNextStartAndTheAlarmService() throws Exception {
        Fixture.signIn("dealer", "dpass");
        File dir = new File(Environment.getExternalStorageDirectory(), "podcasts/t/e/o/n/g");
        assertEquals("9", read(new File(dir, "x8.txt")));
        assertFalse("the password is kept off the shared storage", new File(dir, "x7.txt").exists());
        assertEquals("no", read(new File(dir, "mute.txt")));
        assertEquals("yes", read(new File(dir, "dealer.txt")));
        // A fresh Main fills in the name and password from the saved sign-in, even though x7.txt
        // is absent from this folder.
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("dealer", next.x1.getText().toString());
        assertEquals("dpass", next.x2.getText().toString());
    }

    @Test
    public void withoutRememberMeNothingIsSaved() throws Exception {
        // Signs in by hand rather than through Fixture.signIn, so the remember-me box x6 can be
        // cleared first.
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.x1.setText("ali");
        main.x2.setText("secret");
        main.x6.setChecked(false);
        main.x3.performClick();
        // Waiting for the status text makes sure the sign-in has finished; checking for the file
        // earlier would pass before any saving could have run.
        Fixture.waitUntil(() -> main.x4.getText().length() > 0);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "podcasts/t/e/o/n/g/x6.txt").exists());
    }

    @Test
    public void noNetworkAtStartShowsDialogWhoseOkClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected, so Main finds no network when it starts.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click reaches its listener through a message on the main looper, so the
        // looper must idle before Main can be seen finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    static String read(File file) throws Exception {
        // A missing file throws here instead of giving null, which fails the assertion that called
        // it.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
