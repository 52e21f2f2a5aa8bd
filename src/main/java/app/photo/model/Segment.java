package app.photo.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * One motion arrow of the editor, from (x, y) to (x2, y2) in the pixels of the project's cropped
 * photo. A segment whose ends meet is a stabilize point: that spot holds still.
 */
public class Segment {
    public float x, y, x2, y2;
    public boolean selected;

    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Segment(float x, float y, float x2, float y2) {
        this.x = x;
        this.y = y;
        this.x2 = x2;
        this.y2 = y2;
    }

    public boolean isStill() {
        return x == x2 && y == y2;
    }

    /** Distance between the start points. */
    public double distanceTo(Segment o) {
        return Math.hypot(o.x - x, o.y - y);
    }

    /** True when o's start point lies within d of this segment (its body or its point). */
    public boolean isWithin(Segment o, double d) {
        double dx = x2 - x, dy = y2 - y, len2 = dx * dx + dy * dy;
        double k = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((o.x - x) * dx + (o.y - y) * dy) / len2));
        return Math.hypot(o.x - (x + k * dx), o.y - (y + k * dy)) <= d;
    }

    /** Draws the shaft; scale is image pixels per screen pixel, so it keeps a constant look. */
    public void drawBody(Canvas c, int alpha, float scale) {
        if (isStill()) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * scale);
        paint.setColor(selected ? Color.RED : Color.WHITE);
        paint.setAlpha(alpha);
        c.drawLine(x, y, x2, y2, paint);
    }

    /** Draws the start dot and the arrow head (a ring for a still point). */
    public void drawEnds(Canvas c, int alpha, float scale) {
        paint.setColor(selected ? Color.RED : (isStill() ? Color.YELLOW : 0xFF1E88E5));
        paint.setAlpha(alpha);
        if (isStill()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * scale);
            c.drawCircle(x, y, 6 * scale, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(x, y, 3.5f * scale, paint);
        double a = Math.atan2(y2 - y, x2 - x), h = 9 * scale;
        android.graphics.Path p = new android.graphics.Path();
        p.moveTo(x2, y2);
        p.lineTo((float) (x2 - h * Math.cos(a - 0.5)), (float) (y2 - h * Math.sin(a - 0.5)));
        p.lineTo((float) (x2 - h * Math.cos(a + 0.5)), (float) (y2 - h * Math.sin(a + 0.5)));
        p.close();
        c.drawPath(p, paint);
    }
}
