/*
 * Overlay view that draws the motion engine's segments in image coordinates and turns touches into
 * edits. onTouchEvent maps each touch point through canvasView.toImage into image pixels and
 * stores it in the shared touch fields. Depending on the BrushController mode, it then adds
 * segments to MotionEngine, selects segments, or paints the mask. onDraw reads the same fields to
 * preview the arrow, rectangle or brush circle in progress. When an up ends a gesture that added a
 * segment, the activity's history commits the project and the menu is refreshed. Nothing is drawn
 * or handled until both singletons exist and canvasView is set.
 */
package com.calvora.photomotion.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.common.core.graphics.DrawingDefaults;
import app.photo.brush.BrushController;
import app.photo.brush.MotionEngine;
import app.photo.model.Segment;

import com.calvora.photomotion.JavaActivity;

import java.util.List;

/**
 * Draws the engine's segments over the canvas view (with its matrix) and gives the touches to the
 * active tool: move (one arrow a drag), sequence (a chain of arrows spaced by the sequence size),
 * stabilize (a still point a tap), select (a rectangle or a near tap), mask and clear mask (the
 * brush). With zoom or no tool, touches fall through to the canvas view below.
 */
public class SegmentsView extends View {
    /**
     * Supplies the matrix that onDraw concatenates, the zoom scale and the screen-to-image
     * mapping; while it is null, nothing is drawn and every touch is refused.
     */
    public EditorCanvasView canvasView;
    /**
     * Radius of the preview circle in view pixels; onDraw multiplies it by 1/scale so the circle
     * keeps the same on-screen size at any zoom.
     */
    public int brushRadius = 20;
    /**
     * Spacing of sequence arrows in view pixels, turned into image pixels by dividing by the zoom.
     */
    public int sequenceSize = BrushController.DEFAULT_BRUSH_SIZE;
    /** The touch in progress, in image pixels: start, chain point and current point. */
    public float downX, downY, chainX, chainY, curX, curY, lastVX, lastVY;
    /**
     * Set on ACTION_DOWN and cleared on up or on any other ending action; onDraw previews only
     * while it is set.
     */
    public boolean touching;
    /**
     * Whether the current gesture placed at least one segment; only then does ACTION_UP commit
     * history.
     */
    public boolean added;
    /**
     * One dashed stroke shared by the selection rectangle and the brush circle; its width is reset
     * before each use so the line stays two screen pixels wide.
     */
    public Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SegmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.WHITE);
        rectPaint.setPathEffect(new DashPathEffect(new float[]{DrawingDefaults.dashLength, DrawingDefaults.dashLength}, 0));
    }

    /** Drops removed segments from the view (the engine no longer holds them). */
    public void removeSegments(List<Segment> removed, boolean animated) {
        invalidate();
    }

    /**
     * The canvas zoom, or 1 without a canvas. Drawing widths use its inverse, and touch distances
     * are multiplied by it to get screen pixels.
     */
    float scale() {
        return canvasView == null ? 1 : canvasView.getScale();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MotionEngine e = MotionEngine.instance;
        BrushController bc = BrushController.instance;
        if (e == null || canvasView == null || e.frame != null) return;
        // Because the canvas is scaled by the matrix, widths are given in image pixels times s: at
        // zoom 2, s is 0.5, so 2 * s is one image pixel, which shows as two on screen.
        float s = 1 / scale();
        canvas.save();
        canvas.concat(canvasView.matrix);
        // All bodies go down before any ends, so every segment's ends sit on top of every body,
        // including those of other segments.
        for (Segment seg : e.segments) seg.drawBody(canvas, 255, s);
        for (Segment seg : e.segments) seg.drawEnds(canvas, 255, s);
        if (touching && bc != null) {
            if (bc.mode == BrushController.MODE_MOVE || bc.mode == BrushController.MODE_SEQUENCE) {
                // Moves never advance the chain point, so the move preview runs from the down
                // point; in sequence mode it runs from the last placed arrow end. Alpha 160 sets
                // it apart from the placed segments drawn at 255.
                Segment cur = new Segment(chainX, chainY, curX, curY);
                cur.drawBody(canvas, 160, s);
                cur.drawEnds(canvas, 160, s);
            } else if (bc.mode == BrushController.MODE_SELECT) {
                rectPaint.setStrokeWidth(2 * s);
                // Min and max normalise the corners, so the rectangle is valid whichever way the
                // finger dragged.
                canvas.drawRect(Math.min(downX, curX), Math.min(downY, curY), Math.max(downX, curX), Math.max(downY, curY), rectPaint);
            } else if (bc.mode == BrushController.MODE_MASK || bc.mode == BrushController.MODE_CLEAR_MASK) {
                rectPaint.setStrokeWidth(2 * s);
                canvas.drawCircle(curX, curY, brushRadius * s, rectPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        BrushController bc = BrushController.instance;
        MotionEngine e = MotionEngine.instance;
        // Returning false lets the canvas view below receive the event instead.
        if (bc == null || e == null || canvasView == null || !bc.enabled || bc.showingPreview
                || bc.mode == BrushController.MODE_NONE || bc.mode == BrushController.MODE_ZOOM) return false;
        JavaActivity act = bc.callback.getActivity();
        // Positions are kept in image pixels; sc converts image distances back to screen pixels
        // when a threshold is in screen terms.
        float[] p = canvasView.toImage(ev.getX(), ev.getY());
        float sc = scale();
        curX = p[0];
        curY = p[1];
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            added = false;
            downX = chainX = curX;
            downY = chainY = curY;
            // Unlike the other touch fields, these hold raw view coordinates, because the brush
            // interpolates along the finger's on-screen path.
            lastVX = ev.getX();
            lastVY = ev.getY();
        } else if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            touching = false;
            invalidate();
            return true;
        }
        boolean up = action == MotionEvent.ACTION_UP;
        switch (bc.mode) {
            case BrushController.MODE_MOVE:
                // Image distance times sc is the screen distance, so drags under three screen
                // pixels add nothing at any zoom. For example, at zoom 2 a drag of 1.2 image
                // pixels is 2.4 screen pixels and is dropped.
                if (up && Math.hypot(curX - downX, curY - downY) * sc > 3) {
                    e.addSegment(new Segment(downX, downY, curX, curY));
                    added = true;
                }
                break;
            case BrushController.MODE_SEQUENCE: {
                // Example: a sequenceSize of 40 at zoom 2 gives a step of 20 image pixels.
                float step = sequenceSize / sc;
                double d;
                // Places as many whole steps as fit and leaves the remainder for later moves. For
                // example, with the chain at (0,0), the finger at (50,0) and a step of 20, it adds
                // 0→20 and 20→40, then stops with the chain at 40 because only 10 remains.
                while ((d = Math.hypot(curX - chainX, curY - chainY)) >= step) {
                    // Moves one step along the unit direction from the chain point toward the
                    // finger.
                    float nx = chainX + (float) ((curX - chainX) * step / d), ny = chainY + (float) ((curY - chainY) * step / d);
                    e.addSegment(new Segment(chainX, chainY, nx, ny));
                    chainX = nx;
                    chainY = ny;
                    added = true;
                }
                break;
            }
            case BrushController.MODE_STABILIZE:
                if (up) {
                    // A zero-length segment at the lift point marks a still point.
                    e.addSegment(new Segment(curX, curY, curX, curY));
                    added = true;
                }
                break;
            case BrushController.MODE_SELECT:
                // The rectangle from the down point to the finger is passed as two point segments
                // and recomputed on every move. The last argument, 1 / sc, is one screen pixel
                // expressed in image pixels.
                bc.selectSegments(new Segment(downX, downY, downX, downY), new Segment(curX, curY, curX, curY), 1 / sc);
                // The confirm control changes only when the finger lifts, and shows only if
                // something is selected.
                if (up) bc.setConfirmVisible(!e.getSelectedSegments().isEmpty());
                break;
            default: {
                // The brush: steps of half a radius along the finger's path, in view pixels.
                float dx = ev.getX() - lastVX, dy = ev.getY() - lastVY;
                // The number of stamps is the view-pixel distance divided by half the radius, at
                // least 1. The inner max avoids dividing by zero for radii under 2. For example, a
                // 50 px move with radius 20 gives n = 5, with stamps every 10 px. On ACTION_DOWN,
                // dx and dy are 0, so n is 1 and the single stamp falls at the touch point.
                int n = Math.max(1, (int) (Math.hypot(dx, dy) / Math.max(1, bc.brushRadius / 2)));
                for (int i = 1; i <= n; i++) {
                    float[] q = canvasView.toImage(lastVX + dx * i / n, lastVY + dy * i / n);
                    if (bc.mode == BrushController.MODE_MASK) bc.paintOntoMask(q[0], q[1], sc);
                    else bc.cutFromMask(q[0], q[1], sc);
                }
                lastVX = ev.getX();
                lastVY = ev.getY();
                // The mask is drawn by the canvas view, so that view is the one to redraw.
                canvasView.invalidate();
            }
        }
        if (up) {
            touching = false;
            if (added) {
                // Only moves, sequences and still points set added, so select and brush gestures
                // never commit here.
                act.history.commit(act.project);
                JavaActivity.updateMenu(act, act.menu);
            }
        }
        invalidate();
        return true;
    }
}
