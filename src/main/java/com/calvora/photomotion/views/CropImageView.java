/*
 * Displays a bitmap with a movable, resizable crop rectangle drawn over it, and keeps that
 * rectangle in bitmap pixel coordinates. setImageBitmap stores the source and calls setModoAtual,
 * which derives cropRect and aspectRatio from the chosen mode. onTouch maps each touch back into
 * bitmap space, picks one of nine handles from the rectangle's 3x3 grid on ACTION_DOWN, and moves
 * or resizes the rectangle on ACTION_MOVE. After every change, updateImage composes a fresh
 * display bitmap: tinted outside the crop, untouched inside, with getGrade's dashed border and
 * grid on top. getCrop exposes the live rectangle to callers.
 */
package com.calvora.photomotion.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.common.core.graphics.DrawingDefaults;
import app.photo.brush.AppPackageHelper;

import com.calvora.photomotion.R;

/**
 * Tool util para alterar a area da imagem que sera considerada como entrada
 */
public class CropImageView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Unmodified input; every display bitmap is rebuilt from it, and every bounds and minimum-size
     * check uses its dimensions.
     */
    public Bitmap sourceImage;
    /**
     * overlayPaint tints the area outside the crop and borderPaint draws the dashed border and
     * grid; init configures both.
     */
    public Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG), borderPaint;
    /**
     * Bitmap-space position of the previous touch event; every move is driven by the delta from
     * it.
     */
    public PointF lastPoint;

    /**
     * cropMode holds the last value given to setModoAtual. activeHandle is 0 when the touch
     * started outside the rectangle, 1-4 for the corners (top-left, top-right, bottom-left,
     * bottom-right), 5 for the centre, and 6-9 for the top, bottom, left and right edges.
     */
    public int cropMode = 2, activeHandle = 0;
    /**
     * Height divided by width, with 0 meaning free resizing; for example, 4:3 stores 0.75.
     */
    public float aspectRatio;
    /**
     * Holds bitmap pixel coordinates, not view coordinates; getCrop and setCrop share this same
     * object, so edits made here are visible to whoever holds it.
     */
    public RectF cropRect;


    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Each handle region is one cell of the rectangle's 3x3 grid, and this one is the middle
     * column of the bottom row; all these regions are recomputed from cropRect on every touch, so
     * they grow and shrink with it.
     */
    private RectF getBottomCenterRect() {
        float marginWidth = cropRect.width() / 3;

        return new RectF(cropRect.left + marginWidth, cropRect.bottom - cropRect.height() / 3,
                cropRect.right - marginWidth, cropRect.bottom);
    }

    private RectF getBottomLeftRect() {
        return new RectF(cropRect.left, cropRect.bottom - cropRect.height() / 3,
                cropRect.left + cropRect.width() / 3, cropRect.bottom);
    }

    private RectF getBottomRightRect() {
        return new RectF(cropRect.right - cropRect.width() / 3, cropRect.bottom - cropRect.height() / 3,
                cropRect.right, cropRect.bottom);
    }

    private RectF getCenterRect() {
        float marginWidth = cropRect.width() / 3;
        float marginHeight = cropRect.height() / 3;

        return new RectF(cropRect.left + marginWidth, cropRect.top + marginHeight,
                cropRect.right - marginWidth, cropRect.bottom - marginHeight);
    }

    /**
     * Desenha as bordas do crop, com grade no centro
     */
    private Bitmap getGrade() {
        // Made the same size as the source so it can be drawn at 0,0 over the copy; everything
        // except the lines stays transparent.
        Bitmap response = Bitmap.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(response);

        canvas.drawRect(cropRect, borderPaint);


        float marginWidth = cropRect.width() / 3;
        float marginHeight = cropRect.height() / 3;

        // Draw inner lines
        RectF verticalRect = new RectF(cropRect.left + marginWidth, cropRect.top,
                cropRect.left + marginWidth * 2, cropRect.bottom);
        RectF horizontalRect = new RectF(cropRect.left, cropRect.top + marginHeight,
                cropRect.right, cropRect.top + marginHeight * 2);

        // Stroking the middle-third row and column rectangles draws both pairs of inner grid
        // lines, and their outer sides fall on the border already drawn.
        canvas.drawRect(horizontalRect, borderPaint);
        canvas.drawRect(verticalRect, borderPaint);

        return response;
    }

    private RectF getLeftCenterRect() {
        float marginHeight = cropRect.height() / 3;
        return new RectF(cropRect.left, cropRect.top + marginHeight, cropRect.left + cropRect.width() / 3,
                cropRect.bottom - marginHeight);
    }

    private RectF getRightCenterRect() {
        float marginHeight = cropRect.height() / 3;

        return new RectF(cropRect.right - cropRect.width() / 3, cropRect.top + marginHeight,
                cropRect.right, cropRect.bottom - marginHeight);
    }

    private RectF getTopCenterRect() {
        float marginWidth = cropRect.width() / 3;

        return new RectF(cropRect.left + marginWidth, cropRect.top, cropRect.right - marginWidth,
                cropRect.top + cropRect.height() / 3);
    }

    private RectF getTopLeftRect() {
        return new RectF(cropRect.left, cropRect.top, cropRect.left + cropRect.width() / 3,
                cropRect.top + cropRect.height() / 3);
    }

    private RectF getTopRightRect() {
        return new RectF(cropRect.right - cropRect.width() / 3, cropRect.top,
                cropRect.right, cropRect.top + cropRect.height() / 3);
    }

    /**
     * Rebuilds the displayed bitmap from sourceImage on every call, so nothing accumulates between
     * calls.
     */
    public void updateImage() {
        Bitmap grade = getGrade();

        Bitmap response = sourceImage.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(response);
        // Tints the whole copy first; the next two steps paint the untinted crop region and the
        // grid back over it.
        canvas.drawPaint(overlayPaint);

        // The int casts truncate the rectangle, and createBitmap rejects a region outside
        // sourceImage, so cropRect has to stay within the bitmap.
        Bitmap cropped = Bitmap.createBitmap(sourceImage, (int) cropRect.left, (int) cropRect.top, (int) cropRect.width(), (int) cropRect.height());

        canvas.drawBitmap(cropped, cropRect.left, cropRect.top, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(grade, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Calls super directly, because this class's own setImageBitmap would replace sourceImage
        // with this composite and reset the crop.
        super.setImageBitmap(response);
    }

    /**
     * Both constructors call this. At that point sourceImage is null, so setModoAtual(2) only
     * records the mode; the real rectangle is built later in setImageBitmap.
     */
    public final void init() {
        overlayPaint.setColor(AppPackageHelper.getColor(getContext(), R.color.colorFundoCrop));


        borderPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.LTGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Dashes of dashLength separated by gaps twice as long.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{DrawingDefaults.dashLength, DrawingDefaults.dashLength * 2}, 0));

        setModoAtual(2);

        setOnTouchListener(this);
    }

    /**
     * Returns the live rectangle, not a copy, so later touches change what the caller holds.
     */
    public RectF getCrop() {
        return cropRect;
    }

    public int getModoAtual() {
        return cropMode;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates come from the pointer that triggered the event. The inverse image matrix
        // plus the scroll offset maps them from view space into bitmap pixels, the space cropRect
        // uses.
        final int pointIndex = event.getActionIndex();
        float x = event.getX(pointIndex), y = event.getY(pointIndex);

        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.postTranslate(getScrollX(), getScrollY());

        float[] touchPoint = new float[]{x, y};
        inverse.mapPoints(touchPoint);

        x = touchPoint[0];
        y = touchPoint[1];

        PointF point = new PointF(x, y);
        float[] speed = new float[2];

        // Delta since the previous event, or zero when there is no earlier point.
        speed[0] = lastPoint != null ? point.x - lastPoint.x : 0;
        speed[1] = lastPoint != null ? point.y - lastPoint.y : 0;

        // getAction is compared without masking, so a second finger's pointer-down and pointer-up
        // events fall through and return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastPoint = new PointF(x, y);
            activeHandle = 0;

            // Corners are tested first, then the centre, then the edges. A touch outside all nine
            // cells leaves activeHandle at 0, and later moves then change nothing but still
            // redraw.
            if (getBottomRightRect().contains(point.x, point.y)) {
                activeHandle = 4; // 4 is index of lowest right corner
            } else if (getBottomLeftRect().contains(point.x, point.y)) {
                activeHandle = 3; //3 is index of left bottom corner
            } else if (getTopLeftRect().contains(point.x, point.y)) {
                activeHandle = 1; //1 is index of top left corner
            } else if (getTopRightRect().contains(point.x, point.y)) {
                activeHandle = 2; //2 is index of top right corner.
            } else if (getCenterRect().contains(point.x, point.y)) {
                activeHandle = 5; //5 is 'entire rect'
            } else if (getRightCenterRect().contains(point.x, point.y)) {
                activeHandle = 9; //9 is 'right center'
            } else if (getLeftCenterRect().contains(point.x, point.y)) {
                activeHandle = 8; //8 is 'left center'
            } else if (getTopCenterRect().contains(point.x, point.y)) {
                activeHandle = 6; //6 is 'top center'
            } else if (getBottomCenterRect().contains(point.x, point.y)) {
                activeHandle = 7; //7 is 'bottom center'
            }

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // With a fixed ratio, the vertical delta is derived from the horizontal one; this also
            // covers the edge handles, whose adjusted speeds below start from it. For example, at
            // aspectRatio 0.75, dragging the top-right corner 8 px right gives speedY 6, flipped
            // to -6, so right grows by 8 and top rises by 6, which keeps 4:3.
            if (aspectRatio != 0.f) {
                if (activeHandle != 5) {
                    speed[1] = speed[0] * aspectRatio;
                    // Maintain inverse direction across bottom left and top right
                    if (activeHandle == 2 || activeHandle == 3) {
                        speed[1] *= -1;
                    }
                }
            }

            final float speedX = speed[0];
            final float speedY = speed[1];
            // The minimum crop size is a quarter of each source dimension, for example 250 x 200
            // for a 1000 x 800 image.
            final int minWidth = (int) (sourceImage.getWidth() * .25f);
            final int minHeight = (int) (sourceImage.getHeight() * .25f);

            // A handle whose resize would leave the bounds or shrink a side past the minimum
            // does nothing
            switch (activeHandle) {
                case 1:
                    if (cropRect.left + speedX >= 0 && cropRect.top + speedY >= 0 && cropRect.left + speedX <= cropRect.right - minWidth && cropRect.top + speedY <= cropRect.bottom - minHeight) {
                        cropRect.left += speedX;
                        cropRect.top += speedY;
                    }
                    break;
                case 2:
                    if (cropRect.right + speedX <= sourceImage.getWidth() && cropRect.top + speedY >= 0 && cropRect.right + speedX >= cropRect.left + minWidth && cropRect.top + speedY <= cropRect.bottom - minHeight) {
                        cropRect.right += speedX;
                        cropRect.top += speedY;
                    }
                    break;
                case 3:
                    if (cropRect.left + speedX >= 0 && cropRect.bottom + speedY <= sourceImage.getHeight() && cropRect.left + speedX <= cropRect.right - minWidth && cropRect.bottom + speedY >= cropRect.top + minHeight) {
                        cropRect.left += speedX;
                        cropRect.bottom += speedY;
                    }
                    break;
                case 4:
                    if (cropRect.right + speedX <= sourceImage.getWidth() && cropRect.bottom + speedY <= sourceImage.getHeight() && cropRect.right + speedX >= cropRect.left + minWidth && cropRect.bottom + speedY >= cropRect.top + minHeight) {
                        cropRect.right += speedX;
                        cropRect.bottom += speedY;
                    }
                    break;
                // Moving the whole rectangle checks each axis on its own, so it can still slide
                // along an edge it is pressed against.
                case 5:
                    if (cropRect.right + speedX <= sourceImage.getWidth() && cropRect.left + speedX >= 0) {
                        cropRect.offset(speedX, 0);
                    }
                    if (cropRect.bottom + speedY <= sourceImage.getHeight() && cropRect.top + speedY >= 0) {
                        cropRect.offset(0, speedY);
                    }
                    break;
            }

            float adjustedSpeedX = speedX;
            float adjustedSpeedY = speedY;
            // Edge handles split the secondary change evenly between the two opposite sides. For
            // left/right, speedY (already speedX * aspectRatio) is halved: dragging the right edge
            // 10 px at 0.75 moves top up 3.75 and bottom down 3.75, so height grows by 7.5. For
            // top/bottom, the raw vertical delta is used and each side gets dy / aspectRatio / 2:
            // moving the bottom 6 px down moves left and right out by 4 each, so width grows by 8.
            if (aspectRatio != 0.f) {
                if (activeHandle == 8 || activeHandle == 9)
                    adjustedSpeedY = speedY / 2.f;
                else if (activeHandle == 6 || activeHandle == 7) {
                    adjustedSpeedY = lastPoint != null ? point.y - lastPoint.y : 0;
                    adjustedSpeedX = adjustedSpeedY / aspectRatio / 2.f;
                }
            } else {
                // Without a ratio, an edge moves only along its own axis.
                if (activeHandle == 8 || activeHandle == 9)
                    adjustedSpeedY = 0;
                else if (activeHandle == 6 || activeHandle == 7)
                    adjustedSpeedX = 0;
            }

            // Same rule as the corner switch.
            switch (activeHandle) {
                case 6:
                    if (cropRect.top + adjustedSpeedY >= 0 &&
                            cropRect.left + adjustedSpeedX >= 0 &&
                            cropRect.right - adjustedSpeedX <= sourceImage.getWidth() &&
                            cropRect.top + adjustedSpeedY <= cropRect.bottom - minHeight) {
                        cropRect.top += adjustedSpeedY;
                        cropRect.left += adjustedSpeedX;
                        cropRect.right -= adjustedSpeedX;
                    }
                    break;
                case 7:
                    if (cropRect.bottom + adjustedSpeedY <= sourceImage.getHeight() &&
                            cropRect.left - adjustedSpeedX >= 0 &&
                            cropRect.right + adjustedSpeedX <= sourceImage.getWidth() &&
                            cropRect.bottom + adjustedSpeedY >= cropRect.top + minHeight) {
                        cropRect.bottom += adjustedSpeedY;
                        cropRect.left -= adjustedSpeedX;
                        cropRect.right += adjustedSpeedX;
                    }
                    break;
                case 8:
                    if (cropRect.left + adjustedSpeedX >= 0 &&
                            cropRect.top + adjustedSpeedY >= 0 &&
                            cropRect.bottom - adjustedSpeedY <= sourceImage.getHeight() &&
                            cropRect.left + adjustedSpeedX <= cropRect.right - minWidth) {
                        cropRect.left += adjustedSpeedX;
                        cropRect.top += adjustedSpeedY;
                        cropRect.bottom -= adjustedSpeedY;
                    }
                    break;
                case 9:
                    if (cropRect.right + adjustedSpeedX <= sourceImage.getWidth() &&
                            cropRect.top - adjustedSpeedY >= 0 &&
                            cropRect.bottom + adjustedSpeedY <= sourceImage.getHeight() &&
                            cropRect.right + adjustedSpeedX >= cropRect.left + minWidth) {
                        cropRect.right += adjustedSpeedX;
                        cropRect.top -= adjustedSpeedY;
                        cropRect.bottom += adjustedSpeedY;
                    }
                    break;
            }

            // Updated even when a bounds check rejected the move, so that delta is discarded
            // instead of being applied later.
            lastPoint = point;
            updateImage();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            return true;
        }
        return false;
    }

    /**
     * Stores the caller's rectangle as is, without redrawing; the display only changes at the next
     * updateImage, and a later setModoAtual with any mode but 0 replaces it.
     */
    public void setCrop(RectF crop) {
        cropRect = crop;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        sourceImage = bm;

        // Each new bitmap resets to mode 2 (whole image, its own ratio), discarding any earlier
        // crop and mode.
        setModoAtual(2);

        updateImage();
    }

    /**
     * Parâmetros esperados:
     * 0 = Livre (nenhum aspect) - Aspect null
     * 1 = Quadrado (1:1)
     * 2 = Original (mesmo aspect-ratio da imagem sem recorte)
     * 3 = 16:9
     * 4 = 4:3
     */
    public void setModoAtual(int modo) {
        // While no bitmap is set, this only records the mode. Mode 0 clears the ratio and keeps
        // the current rectangle; the other modes rebuild cropRect centred in the image.
        cropMode = modo;
        if (sourceImage != null) {
            float newCrop = sourceImage.getWidth();
            switch (modo) {
                case 0: //Livre
                    aspectRatio = 0;
                    break;

                case 1: //Quadrado
                    // Largest centred square; for example, 1000 x 800 gives side 800 and the
                    // rectangle (100, 0, 900, 800).
                    newCrop = Math.min(sourceImage.getWidth(), sourceImage.getHeight());
                    cropRect = new RectF((int) ((sourceImage.getWidth() - newCrop) / 2.0f), (int) ((sourceImage.getHeight() - newCrop) / 2.0f), 0, 0);
                    cropRect.right = cropRect.left + newCrop;
                    cropRect.bottom = cropRect.top + newCrop;
                    aspectRatio = 1;
                    break;

                case 2: //Original
                    cropRect = new RectF(0, 0, sourceImage.getWidth(), sourceImage.getHeight());
                    // Height over width, for example 0.8 for 1000 x 800.
                    aspectRatio = ((float) sourceImage.getHeight()) / sourceImage.getWidth();
                    break;

                case 3: //16:9
                    aspectRatio = 9.f / 16;
                    // Full width is used unless it would need more height than the image has, in
                    // which case the height limits the width. For example, 1000 x 800 keeps width
                    // 1000 and height 562.5 with top 118 after truncation, while 1000 x 500 gives
                    // a width of about 888.9 with left 55.
                    if (sourceImage.getWidth() * aspectRatio > sourceImage.getHeight()) {
                        newCrop = 16.f / 9.f * sourceImage.getHeight();
                    }
                    cropRect = new RectF((int) ((sourceImage.getWidth() - newCrop) / 2.0f), (int) ((sourceImage.getHeight() - newCrop * aspectRatio) / 2.0f), 0, 0);
                    cropRect.right = cropRect.left + newCrop;
                    cropRect.bottom = cropRect.top + (newCrop * aspectRatio);
                    break;

                case 4: //4:3
                    aspectRatio = 0.75f;
                    // Same fitting rule as 16:9 with ratio 0.75; for example, 1000 x 800 keeps
                    // width 1000 and height 750, with top 25.
                    if (sourceImage.getWidth() * aspectRatio > sourceImage.getHeight()) {
                        newCrop = 4.f / 3 * sourceImage.getHeight();
                    }
                    cropRect = new RectF((int) ((sourceImage.getWidth() - newCrop) / 2.0f), (int) ((sourceImage.getHeight() - newCrop * aspectRatio) / 2.0f), 0, 0);
                    cropRect.right = cropRect.left + newCrop;
                    cropRect.bottom = cropRect.top + (newCrop * aspectRatio);
                    break;
            }
            // Redraws immediately, so the display is rebuilt for every mode, including mode 0.
            updateImage();
        }
    }
}
