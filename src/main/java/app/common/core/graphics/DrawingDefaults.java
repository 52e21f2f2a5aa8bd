package app.common.core.graphics;

/** Shared drawing constants. */
public class DrawingDefaults {
    /** Length in pixels of a dash in dashed outlines (the crop frame, selection rectangles). */
    public static float dashLength = 10.0f;
}
