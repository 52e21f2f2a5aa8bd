/*
 * Checks where the splash screen leads in three starts: online with the promo server running, left
 * during its wait, and with no active network. The online test waits in real time for the server's
 * config. It then moves the main looper's clock 3 s on and follows the started intent into the
 * start screen. The other two tests move the clock the same 3 s and check what, if anything, was
 * started.
 */
package com.calvora.photomotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start: the splash asks the promo server, then opens the next screen after 3 s. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        // The splash stores the server's reply in this static, which outlives each test; null is
        // the state awaitConfig waits to see change.
        Splashactivity.adsConfig = null;
    }

    /** Idles the main looper until the splash holds the server's config, or 10 s pass. */
    static void awaitConfig() throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s in all; on timeout it returns quietly and the
        // caller's assertNotNull fails instead.
        for (int i = 0; i < 200 && Splashactivity.adsConfig == null; i++) {
            // The real sleep gives the network thread time to answer; idling then runs the
            // callbacks it posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void onlineStartOpensTheStartScreenWithTheServersApps() throws Exception {
        PromoServer.start();
        ActivityController<Splashactivity> splash = Robolectric.buildActivity(Splashactivity.class).setup();
        awaitConfig();
        assertNotNull("the promo server's config", Splashactivity.adsConfig);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Start_Activity.class.getName(), next.getComponent().getClassName());

        // The start screen is built from the splash's own intent, and its names and three top apps
        // come from the config the splash stored.
        Start_Activity start = Robolectric.buildActivity(Start_Activity.class, next).setup().get();
        assertEquals("Sky Painter", ((TextView) start.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Water Flow", ((TextView) start.findViewById(R.id.app_name1)).getText().toString());
        assertEquals(3, start.topApps.size());
    }

    @Test
    public void splashLeftWithinThreeSecondsOpensNothing() {
        ActivityController<Splashactivity> splash = Robolectric.buildActivity(Splashactivity.class).setup();
        // Leaving and destroying happen before the clock moves, so the 3 s launch must not fire; a
        // null next intent shows nothing was started.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void offlineStartOpensTheEditor() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network sends the splash down its offline path, which the test expects to
        // open the editor.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<Splashactivity> splash = Robolectric.buildActivity(Splashactivity.class).setup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(JavaActivity.class.getName(), next.getComponent().getClassName());
    }
}
