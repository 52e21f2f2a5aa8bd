/*
 * Tests the mask brush of BrushController and the frame rendering of MotionEngine directly, on an
 * 80x60 gradient bitmap and without an activity. setUp stores new instances in both classes'
 * static instance fields, which static accessors such as getMaskBitmap read, so each test starts
 * with an empty mask and no segments.
 */
package com.calvora.photomotion;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import app.photo.brush.BrushController;
import app.photo.brush.MotionEngine;
import app.photo.model.Segment;

import com.photomotion.core.model.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The editor's pixel rules (mask strokes, the loop), on real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest {
    BrushController bc;
    MotionEngine engine;

    @Before
    public void setUp() {
        int[] px = new int[80 * 60];
        // Pixel i is column i % 80 and row i / 80, with red x*3, green y*4 and blue i*7 & 255, so
        // any displacement changes pixels. For example, i = 85 is (5, 1) with rgb(15, 4, 83).
        for (int i = 0; i < px.length; i++) px[i] = Color.rgb(i % 80 * 3, i / 80 * 4, i * 7 & 255);
        Project p = new Project();
        p.bitmap = Bitmap.createBitmap(px, 80, 60, Bitmap.Config.ARGB_8888);
        p.cropRect = new RectF(0, 0, 80, 60);
        MotionEngine.instance = engine = new MotionEngine(p);
        BrushController.instance = bc = new BrushController();
        // MaskState is an inner class, so it is created through bc.
        bc.maskState = bc.new MaskState();
        bc.mode = BrushController.MODE_MASK;
    }

    static int alpha(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y));
    }

    @Test
    public void maskPaintReturnsNewPartAndCutReturnsRemoved() {
        // Cutting from an empty mask returns null.
        assertNull(bc.cutFromMask(20, 20, 1));
        // With iw 1 the radius is 20, so (20, 45), 25 away from the centre, stays clear. Painting
        // the same spot twice returns nothing new there.
        Bitmap painted = bc.paintOntoMask(20, 20, 1);
        assertTrue(alpha(painted, 20, 20) > 200);
        assertEquals(0, alpha(painted, 20, 45));
        assertEquals(0, alpha(bc.paintOntoMask(20, 20, 1), 20, 20));
        // iw 2 halves the radius in mask pixels: a cut of radius 10.
        Bitmap cut = bc.cutFromMask(20, 20, 2);
        assertTrue(alpha(cut, 20, 20) > 200);
        assertEquals(0, alpha(cut, 20, 35));
        // After a radius-10 cut, the mask keeps the ring between 10 and 20: (20, 35) is still
        // painted and the centre is cleared.
        Bitmap mask = BrushController.getMaskBitmap();
        assertTrue(alpha(mask, 20, 35) > 200);
        assertEquals(0, alpha(mask, 20, 20));
        // A second cut in a row returns its part too.
        assertTrue(alpha(bc.cutFromMask(20, 35, 2), 20, 35) > 200);
    }

    @Test
    public void loopIsSeamlessAndMaskHoldsStill() {
        engine.addSegment(new Segment(10, 30, 40, 30));
        // Equal start and end make this second segment a still point.
        engine.addSegment(new Segment(40, 50, 40, 50));
        // Pixels under the painted mask are expected to hold still in every frame.
        bc.paintOntoMask(70, 10, 1);
        Bitmap f0 = engine.renderFrame(0), f1 = engine.renderFrame(1), mid = engine.renderFrame(0.3f);
        // Phase 1 equals phase 0, so the loop has no seam.
        assertTrue(f0.sameAs(f1));
        assertFalse(f0.sameAs(mid));
        // The masked pixel keeps the source value, while (20, 30) on the first segment's path
        // changes.
        assertEquals(engine.canvasBitmap.getPixel(70, 10), mid.getPixel(70, 10));
        assertNotEquals(engine.canvasBitmap.getPixel(20, 30), mid.getPixel(20, 30));
        // Just before the loop's end the frame is close to the start.
        Bitmap end = engine.renderFrame(0.999f);
        // Red rises by 3 per column, so a tolerance of 3 allows roughly one column of drift.
        assertEquals(Color.red(f0.getPixel(20, 30)), Color.red(end.getPixel(20, 30)), 3);
    }
}
