/*
 * Maps the photo into the view through one image-to-view matrix, reset to a centered fit whenever
 * the bitmap or the view size changes. Pinches scale the matrix about their focus, kept within
 * half to eight times the fit scale, and one-finger drags translate it, both only while
 * zoomAtivado is set. onDraw shows the engine's playing frame in place of the photo when there is
 * one, and the mask only when there is not.
 */
package com.calvora.photomotion.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.photo.brush.BrushController;
import app.photo.brush.MotionEngine;

/**
 * The editor's canvas: shows the photo (or the playing frame) fitted to the view and the mask
 * over it. With zoom on, a pinch scales and a drag pans; the segments view draws with its matrix.
 */
public class EditorCanvasView extends View {
    public Bitmap bitmap;
    public Matrix matrix = new Matrix();
    public boolean zoomAtivado;
    public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public ScaleGestureDetector scaleDetector;
    /**
     * Last pointer position, updated on every event so each move pans by the distance since the
     * previous one.
     */
    public float lastX, lastY;

    public EditorCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Caps zoom, relative to the fit, to 0.5..8 and applies only the factor that
                // reaches the cap: at zoom 7.5 a pinch factor of 1.2 would give 9, is capped to 8,
                // and applies 8 / 7.5 ≈ 1.07.
                float f = Math.max(0.5f, Math.min(8f, getZoom() * d.getScaleFactor())) / getZoom();
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap b) {
        bitmap = b;
        fit();
        invalidate();
    }

    public void setZoomAtivado(boolean on) {
        zoomAtivado = on;
    }

    /** View pixels per image pixel. */
    public float getScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        // Only scale and translation are ever applied, so the x scale entry is the scale.
        return v[Matrix.MSCALE_X];
    }

    float getZoom() {
        return getScale() / fitScale();
    }

    float fitScale() {
        if (bitmap == null || getWidth() == 0) return 1;
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    public void fit() {
        matrix.reset();
        // Without a size or a bitmap the matrix stays identity; onSizeChanged fits again after
        // layout.
        if (bitmap == null || getWidth() == 0) return;
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    /** Maps a view point to the image's pixels. */
    public float[] toImage(float x, float y) {
        Matrix inv = new Matrix();
        matrix.invert(inv);
        float[] p = {x, y};
        inv.mapPoints(p);
        return p;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.save();
        canvas.concat(matrix);
        MotionEngine e = MotionEngine.instance;
        boolean playing = e != null && e.frame != null;
        // The frame can be smaller than the photo (at most 540 px on its longer side), so it is
        // stretched to the photo's rectangle and the same matrix places it.
        if (playing) canvas.drawBitmap(e.frame, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        else canvas.drawBitmap(bitmap, 0, 0, paint);
        Bitmap mask = BrushController.getMaskBitmap();
        // The mask overlay, in image pixels from 0, 0, is hidden while a frame plays.
        if (mask != null && !playing) {
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setAlpha(BrushController.getMaskAlpha());
            canvas.drawBitmap(mask, 0, 0, p);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed, so this view gets no more events of that
        // gesture.
        if (!zoomAtivado || bitmap == null) return false;
        scaleDetector.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
            invalidate();
        }
        // After a finger lifts, the pan goes on from the one that stays.
        int i = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP && ev.getActionIndex() == 0 ? 1 : 0;
        // On a down event this sets the start point, so the first move pans from where the finger
        // landed.
        lastX = ev.getX(i);
        lastY = ev.getY(i);
        return true;
    }
}
