/*
 * Tests the start flow under Robolectric: the splash, the start screen built from the promo
 * server's config, its carousel and ad cards, the swipe button, the more menu, the exit screen and
 * the photo picker. Before each test the local promo server is started and the shared statics are
 * reset, because activities read and write them and they survive from test to test. waitFor sleeps
 * in real time so network threads can answer and idles the looper to deliver their callbacks. idle
 * only moves the fake clock. Some tests replace the application's Volley queue to make requests
 * fail or answer late.
 */
package com.calvora.photomotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.promo.AppItem;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * Prefix of an app's store page; tests append a package name and compare the result with the
     * data of the started intent.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=";

    @Before
    public void reset() throws Exception {
        PromoServer.start();
        Splashactivity.adsConfig = null;
        Start_Activity.otherApps.clear();
        // Restores the banner index so carousel state left by an earlier test does not shift the
        // positions the next one sees.
        Start_Activity.bannerIndex1 = 1;
    }

    /**
     * Polls done up to 200 times with 50 ms sleeps, about 10 s; the final assert makes a timeout
     * fail here rather than at a later check.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Idling before the sleep delivers callbacks already queued, so a reply that has
            // arrived is seen without an extra wait.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Moves the main looper's clock by ms and runs every task due in that span without real
     * waiting; delayed posts such as the carousel timer rely on this.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void offline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static Start_Activity start() {
        Start_Activity a = Robolectric.buildActivity(Start_Activity.class).setup().get();
        // The 10 ms idle runs the tasks posted during setup before the caller inspects the screen.
        idle(10);
        return a;
    }

    static Start_Activity startOnServerData() throws InterruptedException {
        Start_Activity a = start();
        // The loader goes to GONE once the reply is handled, on success and, as
        // failedRequestHidesLoaderShowsError shows, on error too.
        waitFor(() -> a.loader.getVisibility() == View.GONE);
        return a;
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Sends a down at x 5 and an up at the view's right edge with the same time; the view must be
     * laid out, or getWidth is 0 and the up lands at x -1.
     */
    static void swipe(View b) {
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, b.getWidth() - 1, 5, 0));
    }

    /** Opens the more menu and taps the item at that position. */
    static void moreMenu(Start_Activity a, int item) {
        a.moreButton.performClick();
        idle(10);
        // The popup menu is shown in its own window, so the view most recently added to the shadow
        // window manager is taken as the open menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        // Passes the row view, its position and its id, as a real tap would hand them to the item
        // listener.
        list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
        idle(10);
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first match of type, or null when none.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void splashAnimatesAsksServerThenOpensStartScreen() throws Exception {
        ActivityController<Splashactivity> c = Robolectric.buildActivity(Splashactivity.class).create();
        Splashactivity s = c.get();
        assertNotNull(s.findViewById(R.id.img).getAnimation()); // the zoom, until its first frame ends it here
        c.start().resume().visible();
        idle(700);
        View progress = s.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertNotNull(progress.getAnimation());
        // Waits in real time for the reply, then moves 2400 ms on; with the 700 ms above that is
        // 3.1 s of fake time, past the splash's 3 s delay.
        waitFor(() -> Splashactivity.adsConfig != null);
        idle(2400);
        assertEquals(Start_Activity.class.getName(), next(s).getComponent().getClassName());
    }

    @Test
    public void startScreenShowsServerAppsCardsAndNativeAds() throws Exception {
        Start_Activity a = startOnServerData();
        assertEquals("Sky Painter", a.appName0.getText().toString());
        assertEquals("Make rivers and waterfalls run.", a.appDesc1.getText().toString());
        assertEquals("Cloud Loop", a.appName2.getText().toString());
        // three featured apps: three cards, each with its native ad card
        assertEquals(View.VISIBLE, a.adCard3.getVisibility());
        assertEquals(View.GONE, a.adCard4.getVisibility());
        assertEquals(View.VISIBLE, a.fbAdCard3.getVisibility());
        assertTrue(a.fbNativeAd1.getChildCount() > 0);
        // The five apps of the reply's other list go into the static otherApps, the same list the
        // exit screen shows.
        assertEquals(5, Start_Activity.otherApps.size());
        // Icons and carousel pages arrive asynchronously, so both are awaited before anything is
        // clicked.
        waitFor(() -> a.logo0.getDrawable() != null && a.viewPager1.getChildCount() > 0);
        // a banner, a card and an ad badge open their pages
        a.viewPager1.getChildAt(0).performClick();
        // Carousels count from 0, so viewPager1 belongs to the second featured app, while ad cards
        // count from 1, so adCard1 belongs to the first; that is why the two clicks open different
        // packages.
        assertEquals(Uri.parse(STORE + "com.calvora.waterflow"), next(a).getData());
        a.adCard1.performClick();
        assertEquals(Uri.parse(STORE + "com.calvora.skypainter"), next(a).getData());
        a.coichAd2.performClick();
        assertEquals(a.getString(R.string.adcoich_privacy_policy), next(a).getDataString());
    }

    @Test
    public void failedRequestHidesLoaderShowsError() throws Exception {
        // A queue whose network throws on every request, so each request ends in Volley's error
        // callback.
        RequestQueue down = new RequestQueue(new NoCache(), r -> {
            throw new VolleyError("server down");
        });
        down.start();
        // Swapped in before the screen starts, so the screen's request goes to this failing queue.
        ApplicationClass.getInstance().requestQueue = down;
        Start_Activity a = start();
        waitFor(() -> a.errorText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.loader.getVisibility());
        // Stops the queue's dispatcher threads so they do not run on into later tests.
        down.stop();
    }

    /**
     * One featured app with two banners and an empty data1 list, small enough to check card
     * visibility and carousel positions exactly.
     */
    static final String ONE_APP = "{\"data2\":[{\"app_name\":\"A\",\"package_name\":\"p.a\",\"app_icon\":\"http://localhost:1/i\","
            + "\"description\":\"d\",\"banner\":[{\"banner_img\":\"x1\"},{\"banner_img\":\"x2\"}]}],\"data1\":[]}";

    @Test
    public void replyAfterDestroyStartsNoCarousel() throws Exception {
        // Answers every request with ONE_APP; the queue starts only after the activity is
        // destroyed, so the reply is delivered after onDestroy.
        RequestQueue later = new RequestQueue(new NoCache(), r -> new NetworkResponse(ONE_APP.getBytes()));
        boolean[] done = {false};
        // The finished listener marks when Volley has processed the response, so waitFor knows the
        // late reply has been handled.
        later.addRequestFinishedListener(r -> done[0] = true);
        ApplicationClass.getInstance().requestQueue = later;
        ActivityController<Start_Activity> c = Robolectric.buildActivity(Start_Activity.class).setup();
        c.pause().stop().destroy();
        later.start();
        waitFor(() -> done[0]);
        // A null handler shows the late reply did not start the carousel timer on the dead screen.
        assertNull(c.get().handler);
        later.stop();
    }

    @Test
    public void carouselSlidesEvery4sAndWraps() throws Exception {
        // With the config already set, start() shows the cards at once with no wait for the
        // server; two banners give carousel positions 0 and 1.
        Splashactivity.adsConfig = ONE_APP;
        Start_Activity a = start();
        assertEquals(View.VISIBLE, a.adCard1.getVisibility()); // one featured app: one card
        assertEquals(View.GONE, a.adCard2.getVisibility());
        LinearLayoutManager lm = (LinearLayoutManager) a.viewPager0.getLayoutManager();
        // From position 0 each 4 s step moves one banner: 0 to 1, then wraps from 1 back to 0,
        // then 0 to 1 again.
        int[] expected = {1, 0, 1};
        for (int pos : expected) {
            idle(4000);
            // The extra second lets the smooth scroll settle; mid-scroll no item is fully visible
            // and the position would read -1.
            idle(1000);
            assertEquals(pos, lm.findFirstCompletelyVisibleItemPosition());
        }
    }

    @Test
    public void configWithoutData2ShowsNoCards() {
        // Only data1 is given, so there are no featured apps: no cards, an empty topApps and no
        // carousel handler, though the loader still hides.
        Splashactivity.adsConfig = "{\"data1\":[{\"app_name\":\"B\",\"package_name\":\"p.b\",\"app_icon\":\"i\",\"description\":\"d\"}]}";
        Start_Activity a = start();
        assertEquals(View.GONE, a.loader.getVisibility());
        assertEquals(View.GONE, a.adCard1.getVisibility());
        assertTrue(a.topApps.isEmpty());
        assertNull(a.handler);
    }

    @Test
    public void swipeWithPermissionOpensSelect() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Start_Activity a = start();
        swipe(a.findViewById(R.id.swipe_btn));
        assertEquals(Select_Activity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void swipeDeniedStays() {
        Start_Activity a = start();
        swipe(a.findViewById(R.id.swipe_btn));
        // The screen asks for storage permission when it lacks it; the request record gives the
        // code and permissions to answer with.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, req.requestedPermissions[0]);
        // Drains the intent recorded for the permission dialog so the final null check sees only
        // what the screen starts after the denial.
        next(a); // the system's permission dialog
        // The denial is delivered by calling the result method directly, as the system would after
        // the dialog.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle(10);
        assertNull(next(a));
    }

    @Test
    public void swipeOfflineToasts() {
        offline();
        Start_Activity a = start();
        swipe(a.findViewById(R.id.swipe_btn));
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
    }

    @Test
    public void moreMenuOpensDeveloperPageMarketAndShare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Start_Activity a = start();
        // Menu positions: 0 opens the developer page, 1 the market page for rating, 2 the share
        // chooser.
        moreMenu(a, 0);
        assertEquals("https://play.google.com/store/apps/developer?id=" + a.getString(R.string.devloper_name), next(a).getDataString());
        moreMenu(a, 1);
        assertEquals("market://details?id=com.calvora.photomotion", next(a).getDataString());
        moreMenu(a, 2);
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
    }

    @Test
    public void rateUsFallsBackToWebPageWithoutStoreApp() {
        String web = STORE + "com.calvora.photomotion";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL has a handler; with activity checking on, starting the market URI has
        // none, so the screen must fall back to the web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Start_Activity a = start();
        moreMenu(a, 1);
        assertEquals(web, next(a).getDataString());
    }

    @Test
    public void backOnlineOpensExitScreenOfflineFinishes() {
        Start_Activity a = start();
        a.backButton.performClick();
        assertEquals(Back_Activity.class.getName(), next(a).getComponent().getClassName());
        assertFalse(a.isFinishing());
        // Once offline, back finishes this screen instead of opening the exit screen.
        offline();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitScreenTapOpensStorePageAfterAnimation() {
        AppItem item = new AppItem();
        item.setName("Fire Glow");
        item.setPackageName("com.calvora.fireglow");
        // The exit screen lists the static otherApps, so one added item gives exactly one cell.
        Start_Activity.otherApps.add(item);
        Back_Activity b = Robolectric.buildActivity(Back_Activity.class).setup().get();
        idle(10);
        RecyclerView list = b.findViewById(R.id.back_apps);
        View cell = list.getChildAt(0);
        assertEquals("Fire Glow", ((TextView) cell.findViewById(R.id.name)).getText().toString());
        cell.performClick();
        // At 600 ms the cell shows its progress and nothing has started yet; after 2000 ms more,
        // 2.6 s in all, the store page opens.
        idle(600);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.progress).getVisibility());
        assertNull(next(b));
        idle(2000);
        assertEquals(Uri.parse(STORE + "com.calvora.fireglow"), next(b).getData());
    }

    @Test
    public void selectedPhotoOpensEditorCancelReturns() {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        Select_Activity s = Robolectric.buildActivity(Select_Activity.class).setup().get();
        // The selector starts a picker as soon as it is set up; receiveResult answers that pick
        // intent.
        Intent pick = next(s);
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = next(s);
        assertEquals(JavaActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo, editor.getData());
        assertTrue(s.isFinishing());

        // A second selector gets a cancel with no data: nothing is started and it finishes.
        Select_Activity c = Robolectric.buildActivity(Select_Activity.class).setup().get();
        shadowOf(c).receiveResult(next(c), Activity.RESULT_CANCELED, null);
        assertNull(next(c));
        assertTrue(c.isFinishing());
    }
}
