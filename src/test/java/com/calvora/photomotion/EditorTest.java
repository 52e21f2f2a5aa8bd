/*
 * Drives the main editor, JavaActivity, end to end. setUp clears AdManager's static instance and
 * opens an 80x60 gradient photo passed as the intent's data. Tests click tool buttons, call menu
 * items through the activity's menu, and send touch sequences given in image coordinates, which
 * drag() maps to the screen through the canvas view's matrix. Results are read from the activity's
 * project, motion engine, history and brush controller, and from Robolectric's record of started
 * activities, results and dialogs. The last two tests call the selection and history rules
 * directly.
 */
package com.calvora.photomotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import app.photo.brush.BrushController;
import app.photo.brush.History;
import app.photo.brush.MotionEngine;
import app.photo.model.Segment;
import app.promo.AdManager;

import com.photomotion.core.helper.ProjectHelper;
import com.photomotion.core.model.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    JavaActivity act;
    BrushController bc;

    @Before
    public void setUp() throws Exception {
        // The instance is static, so it is cleared to keep one test's ad state out of the next.
        AdManager.instance = null;
        act = open(photo("photo.png"));
        bc = act.brushController;
    }

    static Uri photo(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        // Red is x*3 (at most 237), green is y*4 (at most 236) and blue is x*y & 255.
        for (int y = 0; y < 60; y++) for (int x = 0; x < 80; x++) img.setRGB(x, y, (x * 3) << 16 | (y * 4) << 8 | ((x * y) & 255));
        javax.imageio.ImageIO.write(img, "png", f);
        return Uri.fromFile(f);
    }

    static JavaActivity open(Uri photo) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), JavaActivity.class).setData(photo);
        JavaActivity a = Robolectric.buildActivity(JavaActivity.class, i).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down at the first image point, moving through the others, up at the last. */
    void drag(View v, float... pts) {
        // mapPoints overwrites its array, so a clone keeps the caller's values intact.
        float[] p = pts.clone();
        act.canvasView.matrix.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < p.length; i += 2) {
            // The first point is DOWN and the rest are MOVEs with rising event times. A single
            // point therefore becomes DOWN then UP at the same spot, a tap.
            int a = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, a, p[i], p[i + 1], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + p.length, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
    }

    void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    void menu(int id) {
        act.onOptionsItemSelected(act.menu.findItem(id));
        idle();
    }

    @Test
    public void opensPhotoAndFirstTutorial() {
        assertNotNull(act.project);
        assertTrue(act.project.projectId > 0);
        assertSame(act.motionEngine, MotionEngine.instance);
        assertEquals(80, act.canvasView.bitmap.getWidth());
        assertTrue(act.findViewById(R.id.btMovimento).isEnabled());
        assertTrue(act.menu.findItem(R.id.action_salvar).isEnabled());
        assertFalse(act.menu.findItem(R.id.action_undo).isEnabled());
        // On first use, with no tutorial seen, opening a photo also starts the tutorial.
        assertEquals(TutorialSlideActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineStartKeepsToolsDisabledUntilAPhotoOpens() throws Exception {
        // Marking the tutorial seen (commit writes at once) keeps the bare activity from starting
        // it, so the next started activity is the photo picker.
        act.getSharedPreferences(act.getString(R.string.preference_file_key), 0).edit().putBoolean("visualizouTutorial", true).commit();
        shadowOf(act).clearNextStartedActivities();
        // Without intent data there is no project and the tools stay disabled.
        JavaActivity a = Robolectric.buildActivity(JavaActivity.class).setup().get();
        idle();
        assertNull(a.project);
        assertFalse(a.findViewById(R.id.btMask).isEnabled());
        assertFalse(a.menu.findItem(R.id.action_preview).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onOptionsItemSelected(a.menu.findItem(R.id.action_abrir_foto));
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult delivers the picked photo as if the picker had returned it.
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo("picked.png")));
        assertNotNull(a.project);
        assertTrue(a.findViewById(R.id.btMask).isEnabled());
    }

    @Test
    public void drawsMovesSequencesAndStillPoints() {
        click(R.id.btMovimento);
        drag(act.segmentsView, 10, 10, 20, 15, 30, 20);
        // Only the ends of the stroke are kept: the middle point (20, 15) does not appear.
        assertEquals(Arrays.asList(10f, 10f, 30f, 20f), ends(act.project.segments.get(0)));
        click(R.id.btMovSequence);
        // The sequence step in image pixels is sequenceSize divided by the canvas scale. A drag of
        // 3.5 steps adds three one-step segments, the last starting at 5 + 2*step, and the
        // leftover half step adds none, making 4 in all.
        float step = bc.sequenceSize / act.canvasView.getScale();
        drag(act.segmentsView, 5, 40, 5 + step * 3.5f, 40);
        assertEquals(4, act.project.segments.size());
        Segment last = act.project.segments.get(3);
        assertEquals(step, last.x2 - last.x, 0.01);
        assertEquals(5 + step * 2, last.x, 0.01);
        click(R.id.btEstabilizar);
        // A tap in this mode adds a still segment.
        drag(act.segmentsView, 50, 50);
        assertTrue(act.project.segments.get(4).isStill());
        assertTrue(act.history.canUndo());
        assertTrue(act.menu.findItem(R.id.action_undo).isEnabled());
    }

    static java.util.List<Float> ends(Segment s) {
        return Arrays.asList(s.x, s.y, s.x2, s.y2);
    }

    @Test
    public void selectsAndDeletes() {
        act.motionEngine.addSegment(new Segment(10, 10, 20, 10));
        act.motionEngine.addSegment(new Segment(60, 50, 70, 50));
        // Committing records the two-segment state, so deleting can be undone back to it.
        act.history.commit(act.project);
        click(R.id.btSelect);
        // The rectangle from (5, 5) to (30, 30) covers only the first segment, which shows the
        // delete button.
        drag(act.segmentsView, 5, 5, 30, 30);
        assertEquals(View.VISIBLE, act.findViewById(R.id.btDelete).getVisibility());
        click(R.id.btDelete);
        assertEquals(1, act.project.segments.size());
        assertEquals(60f, act.project.segments.get(0).x, 0);
        menu(R.id.action_undo);
        assertEquals(2, act.project.segments.size());
    }

    @Test
    public void paintsAndCutsTheMask() {
        click(R.id.btMask);
        drag(act.segmentsView, 40, 30, 44, 30);
        Bitmap mask = BrushController.getMaskBitmap();
        assertEquals(80, mask.getWidth());
        // lastX is the last image x the brush reached.
        assertEquals(44, bc.lastX, 0.01);
        click(R.id.btApagarMascara);
        drag(act.segmentsView, 20, 30);
        assertEquals(20, bc.lastX, 0.01);
        // Cutting works on the same mask bitmap object that painting created.
        assertSame(mask, BrushController.getMaskBitmap());
        menu(R.id.action_salvar);
        // Saving puts the mask into the project at the photo's full width.
        assertEquals(80, act.project.mask.getWidth());
    }

    @Test
    public void recreationKeepsTheUnsavedMask() {
        // A controller is kept for this activity so it can be recreated. The one from setUp came
        // from a controller that was not kept.
        ActivityController<JavaActivity> c = Robolectric.buildActivity(JavaActivity.class, act.getIntent()).setup();
        act = c.get();
        click(R.id.btMask);
        drag(act.segmentsView, 40, 30, 44, 30);
        // A copy keeps the pixels as they were before recreation.
        Bitmap painted = BrushController.getMaskBitmap().copy(Bitmap.Config.ARGB_8888, false);
        act = c.recreate().get();
        assertTrue(painted.sameAs(BrushController.getMaskBitmap()));
    }

    @Test
    public void zoomPansTheCanvas() {
        click(R.id.btZoom);
        assertTrue(act.canvasView.zoomAtivado);
        // toImage maps a screen point to the image. After the canvas is panned 10 image pixels
        // right, the same screen point shows image x 10 less.
        float[] before = act.canvasView.toImage(100, 100);
        drag((View) act.segmentsView.getParent(), 10, 10, 20, 10);
        assertEquals(before[0] - 10, act.canvasView.toImage(100, 100)[0], 0.5);
        assertTrue(act.project.segments.isEmpty());
        // Picking another tool turns zoom off again.
        click(R.id.btMovimento);
        assertFalse(act.canvasView.zoomAtivado);
    }

    @Test
    public void sizeBarsShowTheirPreview() {
        click(R.id.btMovSequence);
        SeekBar bar = act.findViewById(R.id.seekTamanhoPincel);
        // Progress 76 gives a sequence size of 100. With the mask tool, progress 27 gives a brush
        // radius of 30, and releasing the bar hides the preview.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 76, true);
        assertEquals(100, act.segmentsView.sequenceSize);
        assertEquals(View.VISIBLE, bc.previewImage.getVisibility());
        click(R.id.btMask);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 27, true);
        assertEquals(30, act.segmentsView.brushRadius);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(View.INVISIBLE, bc.previewImage.getVisibility());
    }

    @Test
    public void speedSetsDurationAndUndoes() {
        SeekBar bar = act.findViewById(R.id.seekTempoVelocidade);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Tracking starts before the change, so the undo brings back the 10000 ms that the bar had
        // then. Progress 4000 sets the engine to 6000 at once, but the project only takes it on
        // release.
        l.onStartTrackingTouch(bar);
        bar.setProgress(4000);
        l.onProgressChanged(bar, 4000, true);
        assertEquals(6000, act.motionEngine.duration);
        l.onStopTrackingTouch(bar);
        assertEquals(6000, act.project.duration);
        menu(R.id.action_undo);
        assertEquals(10000, act.project.duration);
        assertEquals(10000, act.motionEngine.duration);
    }

    @Test
    public void previewPlaysAndStops() {
        act.motionEngine.addSegment(new Segment(10, 10, 30, 10));
        // The same menu item starts the preview and then stops it.
        menu(R.id.action_preview);
        assertTrue(bc.showingPreview);
        assertTrue(act.motionEngine.isPlaying());
        assertNotNull(act.motionEngine.frame);
        assertEquals(View.VISIBLE, act.findViewById(R.id.subToolVelocidadePreview).getVisibility());
        menu(R.id.action_preview);
        assertFalse(act.motionEngine.isPlaying());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.subToolVelocidadePreview).getVisibility());
    }

    @Test
    public void cropSaveGalleryAndTutorial() throws Exception {
        shadowOf(act).clearNextStartedActivities();
        act.motionEngine.addSegment(new Segment(50, 30, 60, 30));
        menu(R.id.action_recortar);
        Intent crop = shadowOf(act).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(act.project.projectId, ((Project) crop.getParcelableExtra("PROJETO")).projectId);
        // A crop of (40, 20, 80, 60) with type 1 leaves a 40-wide bitmap and aspectMode 1, and
        // moves the segment at x 50 to 50 - 40 = 10.
        shadowOf(act).receiveResult(crop, 1, new Intent().putExtra("cropResult", new RectF(40, 20, 80, 60)).putExtra("cropResultType", 1));
        assertEquals(40, act.canvasView.bitmap.getWidth());
        assertEquals(1, act.project.aspectMode);
        assertEquals(10f, act.project.segments.get(0).x, 0);

        // Saving both starts SaveActivity and stores the project, with its one segment.
        menu(R.id.action_salvar);
        Intent save = shadowOf(act).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        ProjectHelper helper = ProjectHelper.getInstance(act);
        assertEquals(1, helper.loadProject(act.project.projectId).segments.size());

        Project other = Project.create(act, helper, photo("other.png"));
        menu(R.id.action_galeria);
        Intent gal = shadowOf(act).getNextStartedActivity();
        // A gallery result under "idProjeto" switches to the other project, whose uncropped
        // 80-wide photo reaches the engine.
        shadowOf(act).receiveResult(gal, 1, new Intent().putExtra("idProjeto", other.projectId));
        assertEquals(other.projectId, act.project.projectId);
        assertEquals(80, act.motionEngine.canvasBitmap.getWidth());

        menu(R.id.action_tutorial);
        assertEquals(TutorialSlideActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everySixthToolActionShowsTheInterstitial() {
        // adcount counts tool actions. Five clicks leave it at 5, and the sixth resets it to 0 and
        // shows a dialog.
        ApplicationClass.preferences.edit().putInt("adcount", 0).commit();
        for (int i = 0; i < 5; i++) click(R.id.btMovimento);
        assertEquals(5, ApplicationClass.preferences.getInt("adcount", 0));
        click(R.id.btMovimento);
        assertEquals(0, ApplicationClass.preferences.getInt("adcount", 0));
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
    }

    @Test
    public void interstitialWaitDialogShowsOnTheEditorInUse() throws Exception {
        click(R.id.btMovimento);
        act.finish();
        act = open(photo("photo.png"));
        // Setting 5 makes the next click the sixth. Its dialog must sit on this newly opened
        // editor, not on the finished one.
        ApplicationClass.preferences.edit().putInt("adcount", 5).commit();
        click(R.id.btMovimento);
        assertSame(act, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    // ---- the rules ----

    @Test
    public void selectionRectangleAndNearPoint() {
        Segment a = new Segment(10, 10, 20, 10), b = new Segment(40, 40, 40, 40);
        act.motionEngine.addSegment(a);
        act.motionEngine.addSegment(b);
        // Two point segments give the rectangle's corners (30, 50) and (50, 30), spanning 30 to 50
        // each way, which holds b but not a.
        bc.selectSegments(new Segment(30, 50, 30, 50), new Segment(50, 30, 50, 30), 1);
        assertFalse(a.selected);
        assertTrue(b.selected);
        assertEquals(View.VISIBLE, bc.btnConfirmDelete.getVisibility());
        // A tap (no rectangle) near a's shaft selects it within 20 screen px times the scale.
        bc.selectSegments(new Segment(15, 16, 15, 16), new Segment(15, 16, 15, 16), 0.25f);
        assertFalse(a.selected);
        bc.selectSegments(new Segment(15, 16, 15, 16), new Segment(15, 16, 15, 16), 1);
        assertTrue(a.selected);
        assertFalse(b.selected);
    }

    @Test
    public void historyUndoesARemoval() {
        History h = act.history;
        Segment a = new Segment(1, 1, 5, 5), b = new Segment(9, 9, 9, 9);
        act.motionEngine.addSegment(a);
        act.motionEngine.addSegment(b);
        // The commit records [a, b] and addRemoval records a's removal. The first undo restores
        // [a, b], the second reaches the empty project as it was opened, and a third has nothing
        // left and returns false.
        h.commit(act.project);
        h.addRemoval(act.project, Collections.singletonList(a));
        act.motionEngine.removeSegments(Collections.singletonList(a));
        assertEquals(Collections.singletonList(b), act.project.segments);
        assertTrue(h.undo(act.project));
        assertEquals(Arrays.asList(a, b), act.project.segments);
        assertTrue(h.undo(act.project));
        assertTrue(act.project.segments.isEmpty());
        assertFalse(h.undo(act.project));
    }
}
