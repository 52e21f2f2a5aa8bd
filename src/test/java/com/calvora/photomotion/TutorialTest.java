/*
 * Tests the six-slide tutorial: the pager, its dot indicator, the next and OK button, the skip
 * button, back handling and the video on the last slide. Helpers build the activity and idle the
 * main looper after each action, so page-change callbacks have run before the dots and label are
 * checked. Finishing the tutorial stores a flag in the app's preference file. Later opens in the
 * same test read that flag and show the skip button.
 */
package com.calvora.photomotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Expected title of each slide in pager order; entry i is compared with slide i's title view.
     */
    private static final int[] TITLES = {R.string.tutorial_slide_movimento_titulo, R.string.tutorial_slide_sequencia_titulo,
            R.string.tutorial_slide_estabilizacao_titulo, R.string.tutorial_slide_selecao_titulo,
            R.string.tutorial_slide_mascara_titulo, R.string.tutorial_slide_encerramento_titulo};

    private static void idle() {
        // Runs only tasks already due; the tutorial needs no clock advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TutorialSlideActivity open() {
        TutorialSlideActivity a = Robolectric.buildActivity(TutorialSlideActivity.class).setup().get();
        idle();
        return a;
    }

    private static void click(TutorialSlideActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The page shown, the dots (one a slide, only the current one active) and the next button's label agree. */
    private static void assertPage(TutorialSlideActivity a, int page) {
        assertEquals(page, a.pager.getCurrentItem());
        assertDots(a, page);
        assertLabel(a, page);
    }

    private static void assertDots(TutorialSlideActivity a, int page) {
        LinearLayout dots = a.findViewById(R.id.layoutDots);
        // One dot per slide; the loop then expects the active colour only at page and the inactive
        // colour at every other index.
        assertEquals(6, dots.getChildCount());
        for (int i = 0; i < 6; i++) {
            int colour = ContextCompat.getColor(a, i == page ? R.color.dotSlideActive : R.color.dotSlideInactive);
            assertEquals("dot " + i + " on page " + page, colour, ((TextView) dots.getChildAt(i)).getCurrentTextColor());
        }
    }

    private static void assertLabel(TutorialSlideActivity a, int page) {
        // Page 5, the last of six, shows OK; pages 0 to 4 show next.
        assertEquals(a.getString(page == 5 ? R.string.slide_tutorial_ok : R.string.slide_tutorial_proximo),
                text(a.getWindow().getDecorView(), R.id.proximoTutorial));
    }

    private static VideoView video(TutorialSlideActivity a) {
        // The video lives in the last slide's own view, so it is looked up there rather than in
        // the activity.
        return a.slides.get(5).slideView.findViewById(R.id.videoView);
    }

    @Test
    public void sixSlidesInOrderNextThenOkStoresAndCloses() {
        TutorialSlideActivity a = open();
        for (int i = 0; i < 6; i++) {
            assertPage(a, i);
            assertEquals(a.getString(TITLES[i]), text(a.slides.get(i).slideView, R.id.slideTitulo));
            // Next is clicked only five times in the loop, so it ends on the last page with the
            // activity still open.
            if (i < 5) click(a, R.id.proximoTutorial);
        }
        assertFalse(a.isFinishing());
        // The sixth click lands on OK, which finishes the activity and stores visualizouTutorial
        // as true.
        click(a, R.id.proximoTutorial);
        assertTrue(a.isFinishing());
        assertTrue(a.getSharedPreferences(a.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean("visualizouTutorial", false));
    }

    @Test
    public void skipHiddenUntilFinishedOnceThenCloses() {
        TutorialSlideActivity a = open();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pularTutorial).getVisibility());
        for (int i = 0; i < 6; i++) click(a, R.id.proximoTutorial);
        assertTrue(a.isFinishing());

        // Preferences persist within the test, so the second open sees the stored flag and shows
        // skip.
        TutorialSlideActivity b = open();
        assertEquals(View.VISIBLE, b.findViewById(R.id.pularTutorial).getVisibility());
        click(b, R.id.pularTutorial);
        assertTrue(b.isFinishing());
    }

    @Test
    public void backStepsBackAndDoesNothingOnFirst() {
        TutorialSlideActivity a = open();
        // Back on the first page neither moves the pager nor finishes.
        a.onBackPressed();
        idle();
        assertPage(a, 0);
        assertFalse(a.isFinishing());
        click(a, R.id.proximoTutorial);
        click(a, R.id.proximoTutorial);
        // Two next clicks reached page 2; one back press returns to page 1.
        a.onBackPressed();
        idle();
        assertPage(a, 1);
        assertFalse(a.isFinishing());
    }

    @Test
    public void lastSlidePlaysVideoFromStartEachTimeAndImageOpensStore() {
        TutorialSlideActivity a = open();
        for (int i = 0; i < 5; i++) click(a, R.id.proximoTutorial);
        // Each round moves the video to 700 ms, pauses it, leaves the slide with back and returns
        // with next. The next round expects state START and position 0 again, so re-entering the
        // slide restarts the video.
        for (int round = 0; round < 2; round++) {
            ShadowVideoView v = shadowOf(video(a));
            assertTrue(v.getVideoURIString().endsWith("/raw/encerramento_tutorial"));
            assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
            assertEquals(0, video(a).getCurrentPosition());
            video(a).seekTo(700);
            video(a).pause();
            a.onBackPressed();
            idle();
            click(a, R.id.proximoTutorial);
        }
        // Checks that the raw resource the video URI names exists.
        assertNotNull(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.encerramento_tutorial));

        // The image on the last slide opens a store page through a view intent.
        a.slides.get(5).slideView.findViewById(R.id.slide_instagram).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photomotion", store.getDataString());
    }

    @Test
    public void ruleDotsFollowThePage() {
        TutorialSlideActivity a = open();
        // Jumps out of order and back to earlier pages, so the dots must follow any page change,
        // not only steps of one.
        for (int page : new int[]{3, 5, 0, 4, 1, 5, 2, 0}) {
            a.pager.setCurrentItem(page);
            idle();
            assertEquals(page, a.pager.getCurrentItem());
            assertDots(a, page);
        }
    }

    @Test
    public void ruleOkLabelOnTheLastPageOnly() {
        TutorialSlideActivity a = open();
        // Alternates the last page with others, so the label must switch to OK and back each time.
        for (int page : new int[]{5, 4, 5, 0, 5, 1}) {
            a.pager.setCurrentItem(page);
            idle();
            assertEquals(page, a.pager.getCurrentItem());
            assertLabel(a, page);
        }
    }
}
