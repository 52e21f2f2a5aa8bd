package com.photomotion.core.util;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calvora.photomotion.R;
import com.calvora.photomotion.SaveActivity;
import com.photomotion.core.model.Project;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;

import app.photo.brush.MotionEngine;

/**
 * Renders the project's loop with MotionEngine and writes it as an MP4 (H.264, jcodec). Called as
 * execute(path, logoBitmap); the result is null, or the error's message. The activity field is
 * swapped by SaveActivity when it is recreated, and showProgress() then shows the dialog again.
 */
public class ExportTask extends AsyncTask<Object, Integer, String> {

    public static final int FPS = 25;

    public SaveActivity activity;
    public Project project;
    public ProgressDialog progressDialog;
    public boolean running;
    /** Loop length in ms, and the video's long edge in px. */
    public int duration;
    public int resolution;
    public boolean showLogo;
    public ExportCallback callback;
    public int frames;
    public int frame;

    public interface ExportCallback {
        void onExportStart(int frames);

        void onExportProgress(int frame);

        void onExportError(String error);
    }

    public ExportTask(SaveActivity activity, Project project) {
        this.activity = activity;
        this.project = project;
    }

    /**
     * The video's size: the long edge is the resolution, the other keeps the aspect; both are
     * rounded to even (H.264 needs it). For example, 700x500 at 600 gives 600x428.
     */
    public static int[] videoSize(int width, int height, int resolution) {
        int edge = resolution - resolution % 2;
        int other = Math.max(2, Math.round(Math.min(width, height) * (float) edge / Math.max(width, height) / 2) * 2);
        return width >= height ? new int[]{edge, other} : new int[]{other, edge};
    }

    /** Shows the progress dialog on the current activity, at the progress reached so far. */
    public void showProgress() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.salvar_exportando));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMax(frames);
        progressDialog.show();
        // Only after show: an earlier setProgress is lost when the dialog is created.
        progressDialog.setProgress(frame);
    }

    @Override
    protected void onPreExecute() {
        running = true;
        frames = Math.max(1, Math.round(duration * FPS / 1000f));
        showProgress();
        if (callback != null) callback.onExportStart(frames);
    }

    @Override
    protected String doInBackground(Object... params) {
        File file = new File((String) params[0]);
        Bitmap logo = (Bitmap) params[1];
        try {
            File folder = file.getParentFile();
            if (folder != null && !folder.exists() && !folder.mkdirs()) {
                throw new java.io.IOException("Can't make " + folder);
            }
            MotionEngine engine = new MotionEngine(project);
            int[] size = videoSize(project.getWidth(), project.getHeight(), resolution);
            int w = size[0], h = size[1];
            Bitmap scaledLogo = null;
            if (showLogo && logo != null) {
                int logoWidth = Math.max(1, w / 4);
                scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth,
                        Math.max(1, logo.getHeight() * logoWidth / logo.getWidth()), true);
            }
            int margin = w / 40;
            int[] argb = new int[w * h];
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, FPS);
            for (int i = 0; i < frames; i++) {
                Bitmap rendered = engine.renderFrame((float) i / frames);
                Bitmap out = Bitmap.createScaledBitmap(rendered, w, h, true);
                if (scaledLogo != null) {
                    if (!out.isMutable()) out = out.copy(Bitmap.Config.ARGB_8888, true);
                    new Canvas(out).drawBitmap(scaledLogo, w - scaledLogo.getWidth() - margin,
                            h - scaledLogo.getHeight() - margin, null);
                }
                out.getPixels(argb, 0, w, 0, 0, w, h);
                encoder.encodeNativeFrame(toPicture(argb, w, h));
                publishProgress(i + 1);
            }
            encoder.finish();
            return null;
        } catch (Throwable e) {
            if (file.isFile()) file.delete();
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /** jcodec's RGB planes hold each channel as value - 128. */
    public static Picture toPicture(int[] argb, int w, int h) {
        Picture picture = Picture.create(w, h, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < argb.length; i++) {
            rgb[3 * i] = (byte) (((argb[i] >> 16) & 0xff) - 128);
            rgb[3 * i + 1] = (byte) (((argb[i] >> 8) & 0xff) - 128);
            rgb[3 * i + 2] = (byte) ((argb[i] & 0xff) - 128);
        }
        return picture;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        frame = values[0];
        if (progressDialog != null) progressDialog.setProgress(frame);
        if (callback != null) callback.onExportProgress(frame);
    }

    @Override
    protected void onPostExecute(String error) {
        running = false;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Unlocks the (possibly recreated) screen that SaveActivity.startExport locked.
        activity.setFinishOnTouchOutside(true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (error != null) {
            if (callback != null) callback.onExportError(error);
        } else {
            Toast.makeText(activity, R.string.salvar_video_salvo, Toast.LENGTH_LONG).show();
        }
    }
}
