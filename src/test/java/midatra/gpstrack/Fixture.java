/*
 * Starts a local web service over a temporary data file that tests rewrite between steps, and
 * points the app's HTTP traffic at it through the JVM proxy properties. The helpers sign in, open
 * the screen an activity started last, find views by text or type, and read markers off the map.
 * waitUntil is the one waiting step: it idles the Robolectric main looper between checks so
 * results posted from background threads reach the views. A Fixture must exist before any screen
 * makes a request, and stop must run after each test.
 */
package midatra.gpstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import webservice.WebService;

/** The web service stand-in on a data file of the test's own, and waits for what the app does. */
public class Fixture {
    /**
     * Pipe-separated records the web service reads; its log lives beside it under the same path
     * with .log appended.
     */
    public final File data;
    public final HttpServer server;

    public Fixture(String... lines) throws Exception {
        // A new file for each Fixture, so tests never share records; deleteOnExit removes it when
        // the JVM ends.
        data = File.createTempFile("webservice", ".txt");
        data.deleteOnExit();
        write(lines);
        // Port 0 lets the system pick a free port, which is read back below.
        server = WebService.start(data, 0);
        // With the proxy set, every plain HTTP request goes to this server whatever host the app
        // names, so no app address has to change.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    public void write(String... lines) throws Exception {
        // Replaces the whole file; the lines are joined without a trailing newline, which is why
        // records appended elsewhere begin with one.
        Files.write(data.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** What the stand-in recorded: feedback and fuel commands. */
    public String log() throws Exception {
        File log = new File(data.getPath() + ".log");
        // Empty when nothing has been logged yet.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Stops the service, and the screens' second-counting threads, which would tick on into the next test. */
    public void stop() {
        // Matches only threads whose own class lies in the app's package, such as Thread
        // subclasses declared there; plain Thread objects running app code are not matched.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("midatra.gpstrack.")) thread.interrupt();
        }
        // The server stops with no grace period, and the log, which is not marked deleteOnExit, is
        // removed.
        server.stop(0);
        new File(data.getPath() + ".log").delete();
    }

    /** Signs in on a new Main as a user does, and waits for the answer in x4. */
    public static Main signIn(String username, String password) throws Exception {
        // Sign-in runs off the UI thread; any text in x4, success or error, ends the wait, so
        // callers check the outcome themselves, usually by asking next for the screen Main
        // started.
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.x1.setText(username);
        main.x2.setText(password);
        main.x3.performClick();
        waitUntil(() -> main.x4.getText().length() > 0);
        return main;
    }

    /** Signs in as the user ali and opens the Monitor that Main starts. */
    public static Monitor monitor() throws Exception {
        return next(signIn("ali", "secret"), Monitor.class);
    }

    /** Opens the activity that the given one started last, with its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next one; with nothing started it returns null and the line after throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the captured intent gives the screen the same extras the app passed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The area of the activity's map. */
    public static View map(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** The map's row of the marker with that title. */
    public static ViewGroup marker(View map, String title) {
        // Rows are the direct children of the first LinearLayout under the map; matching on the
        // title plus a space and bracket keeps AAA1 from matching AAA10.
        ViewGroup area = find(map, LinearLayout.class);
        for (int i = 0; i < area.getChildCount(); i++) {
            View row = area.getChildAt(i);
            if (row instanceof LinearLayout && texts(row).startsWith(title + " (")) return (ViewGroup) row;
        }
        fail("no marker " + title);
        // Not reached, since fail throws.
        return null;
    }

    /** The colour of the marker's icon. */
    public static int icon(View map, String title) {
        // Samples one pixel, at (15, 15), of the row's first child, which must be an ImageView
        // holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) marker(map, title).getChildAt(0)).getDrawable()).getBitmap().getPixel(15, 15);
    }

    /** The view under root that shows the text, or null. */
    public static View withText(View root, String text) {
        // Depth-first, and the whole text must match; a partial text is not found.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Forty seconds cover the slowest waits, such as a refresh interval counting down.
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            // Idling first runs whatever background threads posted to the UI, so the condition
            // sees it.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so one that holds on the last turn
            // still passes.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The pause gives background threads time to work between looper runs.
            Thread.sleep(20);
        }
    }

    /** Every text shown under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Each TextView adds its text and a newline, depth-first, so tests can match runs such as
        // State : Static followed by the next line.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The first view of the type under the view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself counts and the search is pre-order, so the outermost match wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
