/*
 * Checks the crop and gallery screens on real pixels, using projects built from black PNG files
 * written to the app's cache directory. setUp creates one 1200x800 project through the
 * ProjectHelper singleton, and every crop expectation is measured against that photo. Crop tests
 * start CropActivity with the project as an extra through crop(), move the rectangle with drag(),
 * which turns photo pixels into view coordinates through the image matrix, and then read the
 * rectangle and mode back from the view or from the result intent. The gallery, ad and save/load
 * tests share the same helper and project.
 */
package com.calvora.photomotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvora.photomotion.views.CropImageView;
import com.facebook.ads.AdView;
import com.photomotion.core.helper.ProjectHelper;
import com.photomotion.core.model.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import app.photo.model.Segment;

/**
 * Native graphics mode gives the decoded PNGs and created bitmaps their real sizes and pixels,
 * which the rectangle and mask assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropGalleryTest {
    /**
     * Both are rebuilt before each test, so a saved crop rectangle or aspect mode never carries
     * over from one test to the next.
     */
    ProjectHelper helper;
    Project project;

    @Before
    public void setUp() throws Exception {
        helper = ProjectHelper.getInstance(RuntimeEnvironment.getApplication());
        // The 1200x800 photo is what makes the original and free rectangles come out as (0, 0,
        // 1200, 800).
        project = Project.create(RuntimeEnvironment.getApplication(), helper, photo("a.png", 1200, 800));
    }

    /**
     * TYPE_INT_RGB pixels start at zero, so the PNG is all black. A file with the same name is
     * overwritten, and the result is a file Uri.
     */
    Uri photo(String name, int w, int h) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        javax.imageio.ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    ActivityController<CropActivity> crop() {
        // The project rides as a parcelable extra under "PROJETO", the same key the editor uses
        // when it opens this screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("PROJETO", project);
        ActivityController<CropActivity> c = Robolectric.buildActivity(CropActivity.class, intent).setup();
        // Idling runs the work that setup posted to the main looper, such as loading the photo and
        // laying out the view, before any rectangle is read.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Drags the view from one photo pixel to another, as the user's finger. */
    static void drag(CropImageView view, float x, float y, float x2, float y2) {
        // Mapping all four numbers at once turns the start and end photo points into view
        // coordinates, so a drag still names the same photo pixels whatever the view's scale and
        // offset are.
        Matrix m = view.getImageMatrix();
        float[] p = {x, y, x2, y2};
        m.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp and there is a single MOVE, so the view sees one
        // jump from start to end with no path in between.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    /**
     * A half pixel of tolerance absorbs the float rounding from mapping through the matrix and
     * back.
     */
    static void assertRect(RectF expected, RectF actual) {
        assertEquals(expected.left, actual.left, 0.5f);
        assertEquals(expected.top, actual.top, 0.5f);
        assertEquals(expected.right, actual.right, 0.5f);
        assertEquals(expected.bottom, actual.bottom, 0.5f);
    }

    @Test
    public void cropConfirmReturnsRectAndMode() {
        // A saved mode of 0 with a rectangle should come back as the free option showing exactly
        // that rectangle.
        project.aspectMode = 0;
        project.cropRect = new RectF(100, 100, 900, 700);
        project.save(helper);
        CropActivity act = crop().get();
        assertEquals(0, act.cropImageView.getModoAtual());
        assertEquals(R.id.save_crop_opt_livre, act.bottomNavigation.getSelectedItemId());
        assertRect(new RectF(100, 100, 900, 700), act.cropImageView.getCrop());

        // Switching to square and pulling the corner in by 100 each way should leave a 700 x 700
        // square, (200, 0, 900, 700).
        act.bottomNavigation.setSelectedItemId(R.id.save_crop_opt_quadrado);
        drag(act.cropImageView, 899, 799, 799, 699); // bottom right corner in by 100
        act.onOptionsItemSelected(new RoboMenuItem(R.id.action_crop_confirm));
        assertTrue(act.isFinishing());
        // Confirming reports result code 1, not RESULT_OK (which is -1), together with the
        // rectangle and the chosen type.
        assertEquals(1, shadowOf(act).getResultCode());
        Intent data = shadowOf(act).getResultIntent();
        assertRect(new RectF(200, 0, 900, 700), (RectF) data.getParcelableExtra("cropResult"));
        // Type 1 is the square option chosen above. The editor test also maps a returned type 1 to
        // aspectMode 1.
        assertEquals(1, data.getIntExtra("cropResultType", -1));
    }

    @Test
    public void cropCancelReturnsNothing() {
        CropActivity act = crop().get();
        act.cancelButton.performClick();
        assertTrue(act.isFinishing());
        // Cancelling reports RESULT_CANCELED (0) and attaches no data intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertNull(shadowOf(act).getResultIntent());
    }

    @Test
    public void cropRecreationKeepsTheUnconfirmedRectangle() {
        ActivityController<CropActivity> c = crop();
        c.get().bottomNavigation.setSelectedItemId(R.id.save_crop_opt_4_3);
        drag(c.get().cropImageView, 600, 400, 550, 420); // whole rectangle left 50
        // The values are copied so the comparison uses the rectangle as it was before recreation,
        // whatever object getCrop returns.
        RectF before = new RectF(c.get().cropImageView.getCrop());
        // Recreation tears the activity down and builds it again. The dragged rectangle and the
        // 4:3 mode (reported as 4) were never confirmed into the project, so they must survive by
        // another route.
        c.recreate();
        CropActivity act = c.get();
        assertRect(before, act.cropImageView.getCrop());
        assertEquals(4, act.cropImageView.getModoAtual());
        assertEquals(R.id.save_crop_opt_4_3, act.bottomNavigation.getSelectedItemId());
    }

    @Test
    public void galleryTapReturnsProjectIdAndBackReturnsNothing() throws Exception {
        // The second project is created after the first, and the gallery lists it at position 0,
        // so the setUp project sits at position 1.
        Project second = Project.create(RuntimeEnvironment.getApplication(), helper, photo("b.png", 300, 500));
        GaleriaActivity act = Robolectric.setupActivity(GaleriaActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, act.galleryGrid.getCount());
        assertEquals(second.projectId, act.galleryGrid.getItemIdAtPosition(0));
        // After idling, the thumbnail at position 1 has a drawable loaded.
        assertNotNull(((ImageView) act.galleryGrid.getChildAt(1)).getDrawable());
        act.galleryGrid.performItemClick(act.galleryGrid.getChildAt(1), 1, act.galleryAdapter.getItemId(1));
        assertEquals(1, shadowOf(act).getResultCode());
        // The chosen project's id comes back under "idProjeto", again with result code 1.
        assertEquals(project.projectId, shadowOf(act).getResultIntent().getLongExtra("idProjeto", 0));
        assertTrue(act.isFinishing());

        GaleriaActivity back = Robolectric.setupActivity(GaleriaActivity.class);
        // The back item finishes the screen without a result intent.
        back.onOptionsItemSelected(new RoboMenuItem(R.id.action_galeria_voltar));
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getResultIntent());
    }

    @Test
    public void bothScreensLoadInterstitialAndBanner() {
        assertAds(crop().get());
        assertAds(Robolectric.setupActivity(GaleriaActivity.class));
    }

    static void assertAds(Activity act) {
        // Advancing the paused main looper by two seconds lets delayed ad loading run before the
        // banner and the dialog are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LinearLayout banner = act.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The banner's first child must be an AdView that is also a TextView showing "Ad".
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertFalse(ad instanceof ProgressDialog);
        assertTrue(ad.isShowing());
        // Dismissing matters because the gallery check reads the latest dialog. If the gallery
        // showed none, it would find this one, no longer showing, and fail.
        ad.dismiss();
    }

    @Test
    public void eachModeHasItsRectangle() {
        CropImageView view = crop().get().cropImageView;
        int[] items = {R.id.save_crop_opt_quadrado, R.id.save_crop_opt_16_9, R.id.save_crop_opt_4_3,
                R.id.save_crop_opt_original, R.id.save_crop_opt_livre};
        // Expected rectangles on the 1200x800 photo. Square is 800 wide, centred at 200 to 1000.
        // 16:9 is 1200 x 675, centred at 62.5 to 737.5, within tolerance of 62 and 737. 4:3 is
        // 1066.67 x 800, spanning 66 to 1132.67. Original and free are the whole photo.
        RectF[] rects = {new RectF(200, 0, 1000, 800), new RectF(0, 62, 1200, 737),
                new RectF(66, 0, 1132.67f, 800), new RectF(0, 0, 1200, 800), new RectF(0, 0, 1200, 800)};
        // The modes are applied one after another, so free, chosen last, starts from the
        // whole-photo rectangle that original left.
        for (int i = 0; i < items.length; i++) {
            ((CropActivity) view.getContext()).bottomNavigation.setSelectedItemId(items[i]);
            assertRect(rects[i], view.getCrop());
        }
        assertEquals(0, view.getModoAtual());
        // The corner at (1200, 800) is grabbed near (1100, 700) and moved by (-100, -50), giving
        // (0, 0, 1100, 750).
        drag(view, 1100, 700, 1000, 650); // free: the corner follows the finger
        assertRect(new RectF(0, 0, 1100, 750), view.getCrop());
    }

    @Test
    public void dragsNeverLeaveThePhotoNorShrinkPastAQuarter() {
        CropImageView view = crop().get().cropImageView;
        // In original mode the rectangle already fills the photo, so pushing the corner outwards
        // leaves it at the photo's edges.
        drag(view, 1150, 750, 1250, 850); // original: corner outwards
        assertRect(new RectF(0, 0, 1200, 800), view.getCrop());
        // A rectangle that fills the photo has no room to move left, so it stays put.
        drag(view, 600, 400, 500, 400); // whole rectangle: no room
        assertRect(new RectF(0, 0, 1200, 800), view.getCrop());

        ((CropActivity) view.getContext()).bottomNavigation.setSelectedItemId(R.id.save_crop_opt_livre);
        // Starts from a 400 x 300 rectangle.
        view.setCrop(new RectF(300, 200, 700, 500));
        // Moving the corner by (-110, -110) would leave 290 x 190. The least allowed is 300 x 200,
        // a quarter of 1200 and of 800, so the move is refused entirely rather than stopped at the
        // limit.
        drag(view, 690, 490, 580, 380); // corner in: 300 x 200 is the least
        assertRect(new RectF(300, 200, 700, 500), view.getCrop());
        // The left edge grabbed at 310 and moved by -100 goes from 300 to 200.
        drag(view, 310, 350, 210, 350); // left edge out
        assertRect(new RectF(200, 200, 700, 500), view.getCrop());
        // A top edge pulled to -20 would leave the photo, so it is refused and stays at 200, not
        // clamped to 0.
        drag(view, 500, 210, 500, -20); // top edge out past the photo
        assertRect(new RectF(200, 200, 700, 500), view.getCrop());

        ((CropActivity) view.getContext()).bottomNavigation.setSelectedItemId(R.id.save_crop_opt_quadrado);
        // Square mode first resets to (200, 0, 1000, 800). Pulling the bottom edge from 790 to 150
        // would leave a height of 150, under 200, so nothing changes.
        drag(view, 600, 790, 600, 150); // bottom edge in: the height would go under 200
        assertRect(new RectF(200, 0, 1000, 800), view.getCrop());
    }

    @Test
    public void projectSavedAndLoadedBackWhole() {
        // The mask is half the photo's size, with one red pixel, so a lost or rescaled mask fails
        // the sameAs check.
        Bitmap mask = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        mask.setPixel(10, 20, Color.RED);
        project.mask = mask;
        project.segments.add(new Segment(1, 2, 30, 40));
        project.segments.add(new Segment(5, 5, 5, 5));
        // The fractional left and right check that float precision survives saving.
        project.cropRect = new RectF(100.5f, 50, 700.5f, 450);
        project.aspectMode = 4;
        project.setDuration(7000);
        project.setResolution(800);
        project.save(helper);

        Project loaded = ProjectHelper.getInstance(RuntimeEnvironment.getApplication()).loadProject(project.projectId);
        // attach reconnects the loaded project to the context and helper before its bitmaps are
        // read.
        loaded.attach(RuntimeEnvironment.getApplication(), helper);
        assertEquals(project.name, loaded.name);
        assertEquals(4, loaded.aspectMode);
        assertEquals(project.cropRect, loaded.cropRect);
        assertEquals(7000, loaded.duration);
        assertEquals(800, loaded.resolution);
        assertEquals(2, loaded.segments.size());
        Segment s = loaded.segments.get(0);
        assertArrayEquals(new float[]{1, 2, 30, 40}, new float[]{s.x, s.y, s.x2, s.y2}, 0);
        assertTrue(mask.sameAs(loaded.mask));
        // The full bitmap is 1200 wide. The cropped one is 700.5 - 100.5 = 600 wide, and getHeight
        // reports the crop's 450 - 50 = 400.
        assertEquals(1200, loaded.bitmap.getWidth());
        assertEquals(600, loaded.getCroppedBitmap().getWidth());
        assertEquals(400, loaded.getHeight());

        // Saving again with no mask and no segments must overwrite the earlier ones, not leave
        // them in storage.
        project.mask = null;
        project.segments.clear();
        project.save(helper);
        loaded = helper.loadProject(project.projectId);
        loaded.attach(RuntimeEnvironment.getApplication(), helper);
        assertNull(loaded.mask);
        assertTrue(loaded.segments.isEmpty());
        // An id with no saved project loads as null.
        assertNull(helper.loadProject(project.projectId + 100));
    }
}
