/*
 * Tests SaveActivity on a project made from a black 700x500 photo: the duration and resolution
 * bars, their labels and the values saved to the project, the pro dialogs, and the video export
 * through ExportTask. The exported MP4 is decoded with JCodec to check its frame count, its size
 * and whether the logo was drawn. setUp keeps the ActivityController so a test can recreate the
 * screen in the middle of an export.
 */
package com.calvora.photomotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.photomotion.core.helper.ProjectHelper;
import com.photomotion.core.model.Project;
import com.photomotion.core.util.ExportTask;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.photo.brush.AppPackageHelper;
import app.photo.model.Segment;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    Project project;
    ActivityController<SaveActivity> controller;
    SaveActivity act;

    @Before
    public void setUp() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        javax.imageio.ImageIO.write(new BufferedImage(700, 500, BufferedImage.TYPE_INT_RGB), "png", photo);
        project = Project.create(RuntimeEnvironment.getApplication(), helper(), Uri.fromFile(photo));
        controller = Robolectric.buildActivity(SaveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class).putExtra("PROJETO", project)).setup();
        act = controller.get();
    }

    ProjectHelper helper() {
        return ProjectHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The shortest video the screen allows: 6 s at 600 (150 frames of 600x428). */
    void smallest() {
        // Progress 4000 means 6 s and progress 0 means 600. The 150 frames over 6 s are 25 per
        // second, and 600x428 keeps 700:500 with an even height (428.57 brought to 428).
        act.durationSeekBar.setProgress(4000);
        act.resolutionSeekBar.setProgress(0);
    }

    void release(SeekBar bar) {
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    File video() {
        return new File(AppPackageHelper.getFolder(act.getString(R.string.videos_folder)), project.name + ".mp4");
    }

    /** Reads the MP4 back: {frames, width, height, luma at top left, luma where the logo goes}. */
    static int[] decode(File file) throws Exception {
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
        Picture first = grab.getNativeFrame();
        int w = first.getCroppedWidth(), h = first.getCroppedHeight();
        byte[] y = first.getPlaneData(0);
        // Pixel (1, 1) is at stride + 1. The logo spot is row h - h/20, column w - w/8. For
        // 600x428 that is row 407, column 525.
        int stride = first.getPlaneWidth(0), logo = (h - h / 20) * stride + w - w / 8;
        return new int[]{grab.getVideoTrack().getMeta().getTotalFrames(), w, h, y[stride + 1], y[logo]};
    }

    @Test
    public void durationUnderSixSecondsOpensBuyProAndSnapsBack() {
        // 6000 would mean 4 s, under the 6 s allowed, so the buy dialog opens and the bar goes
        // back to 4000, shown as 6 seconds.
        act.durationSeekBar.setProgress(6000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(4000, act.durationSeekBar.getProgress());
        assertEquals("6 seconds", act.durationLabel.getText().toString());
        dialog.findViewById(R.id.buy_now).performClick();
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calvora.photomotion", store.getDataString());
        act.durationSeekBar.setProgress(3000);
        // Progress 3000 is 7000 ms, which is stored only when the bar is released.
        release(act.durationSeekBar);
        assertEquals(7000, helper().loadProject(project.projectId).duration);
    }

    @Test
    public void saveWithoutLogoOffersProAndExportsNothing() {
        // Saving without the logo only opens the dialog: no task is created and no file is
        // written.
        act.saveNoLogoButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(act.exportTask);
        assertFalse(video().exists());
    }

    @Test
    public void resolutionBarAndIdealSize() {
        act.resolutionSeekBar.setProgress(0);
        // The label reads height x width. At 600 wide the height is 500*600/700 = 428.57, shown as
        // 429. At 1080 it is 771.4, shown as 771. The ideal size is the photo's own 500 x 700.
        assertEquals("429 x 600", act.resolutionLabel.getText().toString());
        act.resolutionSeekBar.setProgress(480);
        assertEquals("771 x 1080", act.resolutionLabel.getText().toString());
        TextView ideal = act.findViewById(R.id.txTamanhoIdeal);
        ideal.performClick();
        assertEquals("500 x 700", act.resolutionLabel.getText().toString());
        assertEquals(act.getResources().getColor(R.color.colorAzulPadrao), ideal.getCurrentTextColor());
        release(act.resolutionSeekBar);
        assertEquals(700, helper().loadProject(project.projectId).resolution);
    }

    @Test
    public void saveExportsTheVideo() throws Exception {
        smallest();
        act.saveButton.performClick();
        assertTrue(act.exportTask.progressDialog.isShowing());
        // get waits up to 60 s for the background work, and idling then runs onPostExecute, which
        // closes the dialog and shows the toast.
        act.exportTask.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(act.exportTask.progressDialog.isShowing());
        assertEquals(act.getString(R.string.salvar_video_salvo), ShadowToast.getTextOfLatestToast());
        int[] video = decode(video());
        assertArrayEquals(new int[]{150, 600, 428}, Arrays.copyOf(video, 3));
        // The logo must be more than 20 luma brighter than the black photo.
        assertTrue("the logo is drawn on the black photo", video[4] - video[3] > 20);
    }

    @Test
    public void exportErrorToastsAndUnlocks() {
        // The orientation is held at NOSENSOR while exporting. The failure must be handled inside
        // the task, so get must not throw, and afterwards the orientation and
        // close-on-touch-outside are restored.
        assertTrue(video().mkdirs()); // a folder where the video goes: the encoder can't write it
        act.saveButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, act.getRequestedOrientation());
        try {
            act.exportTask.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            fail(e.toString());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, act.getRequestedOrientation());
        assertTrue((Boolean) ReflectionHelpers.getField(act.getWindow(), "mCloseOnTouchOutside"));
    }

    /** Runs one of the task's main-thread steps (as the background thread's messages would). */
    static void step(ExportTask task, String method, Class<?> type, Object value) {
        // Calls the task's one-argument protected method by reflection, typed so the right
        // overload is found.
        ReflectionHelpers.callInstanceMethod(task, method, ReflectionHelpers.ClassParameter.from(type, value));
    }

    @Test
    public void recreationKeepsTheProgress() {
        // An executor that drops its work keeps the background part from ever running.
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the frames never render: the steps come by hand
        act.saveButton.performClick();
        ExportTask task = act.exportTask;
        step(task, "onProgressUpdate", Integer[].class, new Integer[]{10});
        // After recreation the same task is kept, its dialog shows progress 10 out of task.frames,
        // and touching outside does not close the window while the export runs.
        act = controller.recreate().get();
        assertSame(task, act.exportTask);
        assertTrue(task.progressDialog.isShowing());
        assertEquals(10, task.progressDialog.getProgress());
        assertEquals(task.frames, task.progressDialog.getMax());
        assertFalse((Boolean) ReflectionHelpers.getField(act.getWindow(), "mCloseOnTouchOutside"));
        step(task, "onProgressUpdate", Integer[].class, new Integer[]{11});
        assertEquals(11, task.progressDialog.getProgress());
        // A null result ends the export: the dialog closes and touching outside closes the window
        // again.
        step(task, "onPostExecute", String.class, null);
        assertFalse(task.progressDialog.isShowing());
        assertTrue((Boolean) ReflectionHelpers.getField(act.getWindow(), "mCloseOnTouchOutside"));
    }

    @Test
    public void durationScaleIsInverted() {
        // The scale is inverted: progress 0 gives 10000 ms and 2500 gives 7500 ms.
        act.durationSeekBar.setProgress(0);
        assertEquals(10000, act.project.duration);
        act.durationSeekBar.setProgress(2500);
        assertEquals(7500, act.project.duration);
        assertEquals("7.5 seconds", act.durationLabel.getText().toString());
    }

    @Test
    public void resolutionRoundsUpToEven() {
        // Progress 0 gives 600 and 480 gives 1080, so 241 gives 841, and the odd value is rounded
        // up to 842.
        act.resolutionSeekBar.setProgress(241);
        assertEquals(842, act.project.resolution);
    }

    @Test
    public void videoSizeKeepsAspectAndEvenEdges() throws Exception {
        // The long edge follows the resolution, and the short edge is 500*600/700 = 428.57,
        // brought to an even 428. An odd 601 gives a long edge of 600.
        assertArrayEquals(new int[]{600, 428}, ExportTask.videoSize(700, 500, 600));
        assertArrayEquals(new int[]{428, 600}, ExportTask.videoSize(500, 700, 601));
        act.project.segments.add(new Segment(100, 100, 300, 200));
        ExportTask task = new ExportTask(act, act.project);
        // 400 ms at 25 frames per second is 10 frames. Resolution 64 gives 64 x 45.7, which
        // becomes the even 46.
        task.duration = 400;
        task.resolution = 64;
        task.showLogo = true;
        task.execute(video().getPath(), BitmapFactory.decodeResource(act.getResources(), R.drawable.nome_logo));
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{10, 64, 46}, Arrays.copyOf(decode(video()), 3));
    }
}
