/*
 * Uses a Robolectric test method as a runnable entry point and follows at most one screen change
 * after sign-in.
 */
package midatra.gpstrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import webservice.WebService;

/**
 * The start, not a test: serves stubs/server/sample.txt with the web service stand-in, launches
 * Main (the launcher), signs in with -Dusername and -Dpassword as a user types them, lets the app
 * settle and prints the screen it reaches. README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the chosen one is read back from the
        // server.
        int port = WebService.start(new File("stubs/server/sample.txt"), 0).getAddress().getPort();
        // All of the app's HTTP goes through this proxy, so its own host names reach the service,
        // which only checks that the Host header ends in :1212.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // Missing properties become empty strings, so an unconfigured run signs in with blank
        // fields.
        Activity screen = Fixture.signIn(System.getProperty("username", ""), System.getProperty("password", ""));
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        long settle = System.currentTimeMillis() + 3000;
        // The condition only turns true after three seconds, so waitUntil gives background work
        // that long.
        Fixture.waitUntil(() -> System.currentTimeMillis() > settle);
        System.out.println("\n== " + screen.getClass().getSimpleName() + " ==\n" + Fixture.texts(screen.getWindow().getDecorView()));
    }
}
