/*
 * Renders motion frames from arrow segments shared with the project. renderFrame works out a
 * displacement field on a coarse grid. For each output pixel it then interpolates that field,
 * damps it by the mask and blends two backward-warped samples of the photo taken half a loop
 * apart. Playback posts a main-thread ticker that renders the current phase into frame on each
 * tick.
 */
package app.photo.brush;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.photo.model.Segment;

import com.photomotion.core.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the segments the editor's tools draw and renders the animation: each pixel flows along
 * the motion field that the segments give (inverse-distance weighted; still points and the mask
 * hold still), looped seamlessly by cross-fading two copies half a loop apart.
 */
public class MotionEngine {
    public static MotionEngine instance;

    public Bitmap canvasBitmap;
    public int duration;
    /**
     * The project's own list, not a copy: edits here change the project, and History.undo, which
     * refills project.segments, shows up here at once.
     */
    public List<Segment> segments;
    public Bitmap mask;
    /** The last frame of the playback, or null when stopped. */
    public Bitmap frame;

    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable ticker;

    public interface SegmentCallback {
        void apply(Segment s);
    }

    public MotionEngine(Project project) {
        canvasBitmap = project.getCroppedBitmap();
        segments = project.segments;
        mask = project.mask;
        duration = project.duration;
    }

    public void forEachSegment(SegmentCallback cb) {
        for (Segment s : new ArrayList<>(segments)) cb.apply(s);
    }

    public List<Segment> getSelectedSegments() {
        List<Segment> out = new ArrayList<>();
        for (Segment s : segments) if (s.selected) out.add(s);
        return out;
    }

    public void removeSegments(List<Segment> list) {
        segments.removeAll(new ArrayList<>(list));
    }

    public void addSegment(Segment s) {
        segments.add(s);
    }

    /** The editor's engine follows the editor's mask; a standalone one uses its project's. */
    public Bitmap getMask() {
        return this == instance && BrushController.instance != null ? BrushController.getMaskBitmap() : mask;
    }

    /** Plays the loop over duration ms (frames of at most 540 px), calling onFrame after each. */
    public void startPlayback(final Runnable onFrame) {
        stopPlayback();
        // A 1080x720 photo gives f = 0.5 and 540x360 frames; smaller photos keep f = 1.
        final float f = Math.min(1f, 540f / Math.max(canvasBitmap.getWidth(), canvasBitmap.getHeight()));
        final long start = SystemClock.uptimeMillis();
        ticker = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                // With a 3000 ms loop, 4500 ms elapsed gives phase 0.5; duration must be above
                // zero because it is the modulus.
                frame = renderFrame((float) ((now - start) % duration) / duration, f);
                onFrame.run();
                // A stop or a new start replaces ticker, so a tick already running at that moment
                // ends the chain instead of reposting. The 40 ms wait starts after rendering.
                if (ticker == this) handler.postDelayed(this, 40);
            }
        };
        handler.post(ticker);
    }

    public boolean isPlaying() {
        return ticker != null;
    }

    public void stopPlayback() {
        if (ticker != null) handler.removeCallbacks(ticker);
        ticker = null;
        frame = null;
    }

    /** The frame at loop phase t (0..1); renderFrame(0) equals renderFrame(1). */
    public Bitmap renderFrame(float t) {
        return renderFrame(t, 1);
    }

    /** The frame at phase t, scaled by f (0 < f <= 1). */
    public Bitmap renderFrame(float t, float f) {
        int w = canvasBitmap.getWidth(), h = canvasBitmap.getHeight();
        int ow = Math.max(1, Math.round(w * f)), oh = Math.max(1, Math.round(h * f));
        int[] src = new int[w * h];
        canvasBitmap.getPixels(src, 0, w, 0, 0, w, h);
        Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        List<Segment> segs = new ArrayList<>(segments);
        // The field on a coarse grid, interpolated bilinearly per pixel.
        int g = Math.max(1, Math.max(w, h) / 64), gw = w / g + 2, gh = h / g + 2;
        float[] fx = new float[gw * gh], fy = new float[gw * gh];
        // A zero vector with about the weight a still point half the longest side away would have,
        // so motion fades out far from all segments.
        double far = 1.0 / (0.25 * Math.max(w, h) * Math.max(w, h)); // the still background
        for (int j = 0; j < gh; j++) {
            for (int i = 0; i < gw; i++) {
                double px = i * g, py = j * g, sw = far, sx = 0, sy = 0;
                for (Segment s : segs) {
                    double dx = s.x2 - s.x, dy = s.y2 - s.y, l2 = dx * dx + dy * dy;
                    // k projects the node onto the segment, clamped to 0..1, so (ex, ey) is the
                    // offset from the nearest point of the segment; a still point has l2 = 0 and
                    // uses its start point.
                    double k = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - s.x) * dx + (py - s.y) * dy) / l2));
                    double ex = px - s.x - k * dx, ey = py - s.y - k * dy;
                    // The +1 keeps a node lying on a segment at weight 1; each segment adds its
                    // whole displacement, while a still point adds only weight, pulling the field
                    // toward rest.
                    double wt = 1.0 / (ex * ex + ey * ey + 1.0);
                    sw += wt;
                    sx += wt * dx;
                    sy += wt * dy;
                }
                fx[j * gw + i] = (float) (sx / sw);
                fy[j * gw + i] = (float) (sy / sw);
            }
        }
        int[] m = null;
        Bitmap mb = getMask();
        if (mb != null && mb.getWidth() == w && mb.getHeight() == h) {
            m = new int[w * h];
            mb.getPixels(m, 0, w, 0, 0, w, h);
        }
        // b is the phase half a loop later, wrapped: a = 0.25 gives b = 0.75, and a = 0.6 gives b
        // = 0.1.
        float a = t - (float) Math.floor(t), b = a + 0.5f >= 1 ? a - 0.5f : a + 0.5f;
        // Copy a weighs 0 at a = 0, 1 at a = 0.5 and 0 again as a nears 1. Each copy snaps back to
        // no displacement only when its weight is 0 (copy b does so at a = 0.5), which hides the
        // restart.
        float wa = 1 - Math.abs(2 * a - 1);
        int[] dst = new int[ow * oh];
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                float x = Math.min(w - 1, ox / f), y = Math.min(h - 1, oy / f), gx = x / g, gy = y / g;
                int i = (int) gx, j = (int) gy, c = j * gw + i;
                float u = gx - i, v = gy - j;
                float vx = (fx[c] * (1 - u) + fx[c + 1] * u) * (1 - v) + (fx[c + gw] * (1 - u) + fx[c + gw + 1] * u) * v;
                float vy = (fy[c] * (1 - u) + fy[c + 1] * u) * (1 - v) + (fy[c + gw] * (1 - u) + fy[c + gw + 1] * u) * v;
                if (m != null) {
                    // Mask alpha 255 stops motion at that pixel; alpha 0 leaves the field
                    // unchanged.
                    float k = 1 - (m[(int) y * w + (int) x] >>> 24) / 255f;
                    vx *= k;
                    vy *= k;
                }
                // Each copy reads the pixel lying upstream by the field times its phase, so
                // content moves along the arrows as the phase grows.
                int ca = sample(src, w, h, x - vx * a, y - vy * a);
                int cb = sample(src, w, h, x - vx * b, y - vy * b);
                dst[oy * ow + ox] = mix(ca, cb, wa);
            }
        }
        out.setPixels(dst, 0, ow, 0, 0, ow, oh);
        return out;
    }

    /** Bilinear sample, clamped to the edges. */
    static int sample(int[] p, int w, int h, float x, float y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        float u = x - x0, v = y - y0;
        // mix weights its first color by f, so the right neighbour comes first with u, then the
        // top row with 1 - v.
        return mix(mix(p[y0 * w + x1], p[y0 * w + x0], u), mix(p[y1 * w + x1], p[y1 * w + x0], u), 1 - v);
    }

    /** c1 * f + c2 * (1 - f), per channel. */
    static int mix(int c1, int c2, float f) {
        if (f <= 0) return c2;
        if (f >= 1) return c1;
        int r = 0;
        for (int sh = 0; sh < 32; sh += 8) {
            int v = Math.round(((c1 >>> sh) & 255) * f + ((c2 >>> sh) & 255) * (1 - f));
            r |= v << sh;
        }
        return r;
    }
}
