/*
 * Drives an Android photo-animation editor's tool strip: it wires the tool buttons, two seek bars
 * and a delete button found in the activity's layout, and keeps the current tool mode, brush
 * radius, sequence width and tempo. A click moves the highlight to the chosen button, clears any
 * segment selection, stops playback, records the mode and reports a preview bitmap to the
 * ToolCallback. The callback's activity supplies the motion engine, history, canvas view and menu
 * that clicks and seek bars act on. The inner MaskState owns a mutable mask bitmap and its canvas,
 * which cutFromMask and paintOntoMask erase from or paint into with blurred circles. initViews
 * must run after activity is set and before any other method, since every view field is filled
 * there.
 */
package app.photo.brush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.promo.AdManager;
import app.photo.model.Segment;

import com.calvora.photomotion.JavaActivity;
import com.calvora.photomotion.R;

import java.text.NumberFormat;
import java.util.List;

/**
 * Multi-tool brush controller for Android.
 *
 * <p>Handles tool selection (remove, move, sequence, stabilize, mask, clear-mask, zoom),
 * brush size seek bar, tempo/speed seek bar, mask bitmap management,
 * and the confirm-delete button.
 */
@SuppressLint({"WrongConstant", "RestrictedApi"})
public class BrushController implements View.OnClickListener {

    // ==================== Static fields ====================

    public static final int SEQUENCE_MARGIN = 24;
    // The widest sequence the size bar allows.
    public static final int MAX_SEQUENCE_SIZE = 240;
    // Starting sequence width, which sequenceSize takes until the size bar is moved.
    public static final int DEFAULT_BRUSH_SIZE = 64;

    // Shared controller read by the static getters and by createBrushPreview and createBlurFilter,
    // which use instance.brushRadius instead of this one's; it must be set before those run.
    public static BrushController instance;
    // Falls back to 150, the same value as the maskAlpha default, when no controller is
    // registered.
    public static int getMaskAlpha() {
        return instance == null ? 150 : instance.maskAlpha;
    }
    // Returns null both when no controller is registered and when the controller has no mask yet.
    public static Bitmap getMaskBitmap() {
        return instance == null ? null : instance.maskState.maskBitmap;
    }

    // Stroke width shared by the outline and ring paints; createBrushPreview also pads the preview
    // bitmap by it on each side.
    public static float strokeWidth = 4.0f;

    // ==================== Instance fields ====================

    public Activity activity;

    // Created in initViews; fillPaint copies its overlay paint, so it must exist before the paints
    // are built.
    public MaskState maskState;

    // Coordinates of the latest mask touch, updated by both cutFromMask and paintOntoMask even
    // when no mask exists.
    public float lastX;
    public float lastY;

    // Floating view that shows the tempo bubble while the speed bar is dragged; it stays invisible
    // otherwise.
    public ImageView previewImage;

    // Ring and fill paints draw the brush preview circle; outline paint is configured alike but is
    // not used by the methods here.
    public Paint ringPaint;
    public Paint outlinePaint;
    public Paint fillPaint;

    // Alpha applied to the mask overlay paint on each initViews call and reported by getMaskAlpha.
    public int maskAlpha = 150;

    // Tool buttons
    public ImageButton btnMove;
    public ImageButton btnSequence;
    public ImageButton btnSelect;
    public ImageButton btnMask;
    public ImageButton btnClearMask;
    public FloatingActionButton btnConfirmDelete;
    public ImageButton btnZoom;
    public ImageButton btnStabilize;

    // Last value passed to setToolsEnabled; the buttons start disabled in initViews even though
    // this starts true.
    public boolean enabled = true;

    // Endpoints of the most recent drag passed to selectSegments.
    public Segment firstSegment;
    public Segment lastSegment;

    // View id of the highlighted tool button, -1 until highlightButton first runs.
    public int lastButtonId = -1;
    public boolean selecting = false;
    public boolean hasSelection = false;

    // The size bar is shared: in sequence mode it sets sequenceSize and in mask and clear-mask
    // modes it sets brushRadius, with different ranges set on each button click.
    public SeekBar brushSizeSeek;
    public SeekBar speedSeek;

    // Cleared by initViews, stopPreview and setToolsEnabled; nothing in this class sets it to
    // true.
    public boolean showingPreview = false;

    // Tool modes
    public static final int MODE_NONE = 0;
    // Values of mode; onClick picks one per button, and MODE_NONE only for an unrecognised view
    // id.
    public static final int MODE_MOVE = 1;
    public static final int MODE_STABILIZE = 2;
    public static final int MODE_MASK = 3;
    public static final int MODE_SELECT = 4;
    public static final int MODE_SEQUENCE = 5;
    public static final int MODE_CLEAR_MASK = 6;
    public static final int MODE_ZOOM = 7;

    // Brush radius in mask coordinates; the size bar keeps it in 3..100 (progress 0..97 plus 3).
    public int brushRadius = 20;
    // Sequence width in pixels; the size bar keeps it in 24..240 (progress 0..216 plus
    // SEQUENCE_MARGIN).
    public int sequenceSize = DEFAULT_BRUSH_SIZE;
    // Animation duration in milliseconds, from 2000 to 10000; the bubble shows it divided by 1000
    // with an "s".
    public int tempo = 10000;
    // Read by the size bar listener and createBrushPreview to decide what the bar changes and
    // which fill colour the preview gets.
    public int mode = MODE_NONE;

    // Sub-panels hidden on every click and re-shown only by the tools that use them.
    public RelativeLayout brushSizePanel;
    public RelativeLayout speedPanel;

    // Callback interface, implemented by the editing activity
    public interface ToolCallback {
        /**
         * The preview bitmap may be null, as when the size bar is released.
         */
        void addSequences(int width, Bitmap preview);
        void addBrush(int radius, Bitmap preview);
        JavaActivity getActivity();
    }

    // Must be set before any click or seek-bar event, since those handlers call it without a null
    // check; stopPreview alone tolerates null.
    public ToolCallback callback;

    // ==================== Init ====================

    public void initViews() {
        // Built before the paints because fillPaint reads the overlay paint's alpha and colour.
        maskState = new MaskState();
        previewImage = activity.findViewById(R.id.detalhesTopo);
        previewImage.setVisibility(View.INVISIBLE);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setFilterBitmap(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(strokeWidth);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setFilterBitmap(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(strokeWidth);

        // Fill colour is overwritten with red or green each time createBrushPreview runs.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(maskState.overlayPaint.getAlpha());
        fillPaint.setColor(maskState.overlayPaint.getColor());

        // Tool buttons
        btnMove = activity.findViewById(R.id.btMovimento);
        // Every tool button starts disabled; setToolsEnabled(true) turns them on together.
        btnMove.setEnabled(false);
        btnMove.setImageResource(R.drawable.tool_movimento);
        btnMove.setOnClickListener(this);

        btnSequence = activity.findViewById(R.id.btMovSequence);
        btnSequence.setEnabled(false);
        btnSequence.setImageResource(R.drawable.tool_mov_sequence);
        btnSequence.setOnClickListener(this);

        btnSelect = activity.findViewById(R.id.btSelect);
        btnSelect.setEnabled(false);
        btnSelect.setImageResource(R.drawable.tool_remover_pontos);
        btnSelect.setOnClickListener(this);

        btnZoom = activity.findViewById(R.id.btZoom);
        btnZoom.setEnabled(false);
        btnZoom.setImageResource(R.drawable.tool_zoom);
        btnZoom.setOnClickListener(this);

        btnStabilize = activity.findViewById(R.id.btEstabilizar);
        btnStabilize.setEnabled(false);
        btnStabilize.setImageResource(R.drawable.tool_estabilizar);
        btnStabilize.setOnClickListener(this);

        btnMask = activity.findViewById(R.id.btMask);
        btnMask.setEnabled(false);
        btnMask.setImageResource(R.drawable.tool_mask);
        btnMask.setOnClickListener(this);

        btnClearMask = activity.findViewById(R.id.btApagarMascara);
        btnClearMask.setEnabled(false);
        btnClearMask.setImageResource(R.drawable.tool_apagar_mascara);
        btnClearMask.setOnClickListener(this);

        btnConfirmDelete = activity.findViewById(R.id.btDelete);
        // The delete button stays hidden until selectSegments marks at least one segment.
        btnConfirmDelete.setVisibility(View.INVISIBLE);
        btnConfirmDelete.setImageResource(R.drawable.confirmarremocao);
        btnConfirmDelete.setOnClickListener(this);

        // ---- Brush size seek ----
        brushSizeSeek = activity.findViewById(R.id.seekTamanhoPincel);
        // Only user drags change sizes, so the setMax and setProgress calls in onClick do not fire
        // addSequences or addBrush here.
        brushSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    switch (mode) {
                        case MODE_SEQUENCE: {
                            // Example: progress 40 gives a width of 64, the default; progress 216
                            // gives the 240 maximum.
                            sequenceSize = progress + SEQUENCE_MARGIN;
                            callback.addSequences(sequenceSize, createSequencePreview());
                            break;
                        }
                        case MODE_MASK: {
                            // Example: progress 17 gives radius 20, the field's default; progress
                            // 97 gives 100.
                            brushRadius = progress + 3;
                            callback.addBrush(brushRadius, createBrushPreview());
                            break;
                        }
                        case MODE_CLEAR_MASK: {
                            brushRadius = progress + 3;
                            callback.addBrush(brushRadius, createBrushPreview());
                            break;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the current width with no preview once the drag ends.
                callback.addSequences(sequenceSize, null);
            }
        });

        // ---- Speed seek ----
        speedSeek = activity.findViewById(R.id.seekTempoVelocidade);
        // Range 0..8000, so tempo below spans 10000 down to 2000.
        speedSeek.setMax(10000 - 2000);
        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every change, not just user drags, so tempo follows the bar. Example:
                // progress 4000 gives 10000 - round(0.5 * 8000) = 6000.
                tempo = 10000 - Math.round(((float) progress / (float) seekBar.getMax()) * 8000);
                if (fromUser) {
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(1);

                    // Bitmap matches the preview view's current size, so the view must already be
                    // laid out with a nonzero width and height.
                    Bitmap bitmap = Bitmap.createBitmap(
                            previewImage.getWidth(), previewImage.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setFilterBitmap(true);
                    p.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAzulPadrao, null));
                    p.setStyle(Paint.Style.FILL);
                    int cx = bitmap.getWidth() / 2;
                    int cy = bitmap.getHeight() / 2;
                    // Filled disc and white ring share a radius two pixels short of half the
                    // height, so the ring's edge stays inside the bitmap.
                    canvas.drawCircle((float) cx, (float) cy, (float)(canvas.getHeight() / 2 - 2), p);
                    p.setColor(Color.WHITE);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(4.0f);
                    canvas.drawCircle((float) cx, (float) cy, (float)(canvas.getHeight() / 2 - 2), p);

                    Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p2.setColor(Color.WHITE);
                    p2.setTextAlign(Paint.Align.CENTER);
                    p2.setTextSize(60.0f);
                    p2.setFakeBoldText(true);
                    // With at most one fraction digit, 6000 shows as "6s" and 6500 as "6.5s",
                    // using the locale's decimal sign.
                    String text = nf.format((float) tempo / 1000.0f) + "s";
                    // Subtracting half of descent plus ascent moves the baseline so the text's
                    // vertical middle sits on the centre.
                    canvas.drawText(text,
                            (float) Math.round((float) canvas.getWidth() / 2.0f),
                            (float) Math.round((float) canvas.getHeight() / 2.0f - (p2.descent() + p2.ascent()) / 2.0f),
                            p2);
                    previewImage.setImageBitmap(bitmap);
                    JavaActivity act = callback.getActivity();
                    // Updates the engine while dragging so playback already uses the new duration
                    // before the drag ends.
                    act.motionEngine.duration = tempo;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                previewImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar is the point where the new duration is stored in history and
                // committed to the project, once per drag rather than per step.
                previewImage.setVisibility(View.INVISIBLE);
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                act.motionEngine.duration = tempo;
                act.history.setDuration(tempo);
                act.history.commit(act.project);
            }
        });

        brushSizePanel = activity.findViewById(R.id.subToolTamMascara);
        brushSizePanel.setVisibility(View.INVISIBLE);

        speedPanel = activity.findViewById(R.id.subToolVelocidadePreview);
        speedPanel.setVisibility(View.INVISIBLE);

        // Reset the mask
        if (maskState.maskBitmap != null) {
            // A fresh MaskState already has no bitmap, so this only drops one set on the same
            // object.
            maskState.maskBitmap = null;
        }
        // Overrides the 150 set in the MaskState constructor with this controller's maskAlpha.
        maskState.overlayPaint.setAlpha(maskAlpha);
        showingPreview = false;
    }

    // ==================== Clear selection ====================

    public void clearSelection() {
        // Unmarks every segment the engine holds and hides the delete button, undoing
        // selectSegments.
        MotionEngine.instance.forEachSegment(new MotionEngine.SegmentCallback() {
            @Override
            public void apply(Segment s) {
                s.selected = false;
            }
        });
        btnConfirmDelete.setVisibility(View.INVISIBLE);
    }

    // Also hides the speed panel, re-enables canvas zoom when the zoom tool is current, stops
    // engine playback, resets the preview menu icon and refreshes the activity; with no callback
    // only the flag and panel change.
    public void stopPreview() {
        showingPreview = false;
        speedPanel.setVisibility(View.INVISIBLE);
        if (callback != null) {
            JavaActivity act = callback.getActivity();
            // Reads the mode from the activity's controller, so zoom is restored only while the
            // zoom tool is current.
            if (act.brushController.mode == MODE_ZOOM) {
                act.canvasView.setZoomAtivado(true);
            }
            MotionEngine engine = act.motionEngine;
            if (engine != null) {
                engine.stopPlayback();
            }
            Menu menu = act.menu;
            if (menu != null) {
                // Assumes the menu has an action_preview item, since findItem's result is used
                // directly.
                menu.findItem(R.id.action_preview).setIcon(
                        AppPackageHelper.getTintedDrawable(act, R.drawable.preview_stopped, Color.WHITE));
            }
            act.refresh();
        }
    }

    // ==================== Click dispatch ====================

    @Override
    public void onClick(View v) {
        // Hides all three sub-views first so each case shows only what its tool needs.
        int id = v.getId();
        brushSizePanel.setVisibility(View.INVISIBLE);
        speedPanel.setVisibility(View.INVISIBLE);
        btnConfirmDelete.setVisibility(View.INVISIBLE);
        switch (id) {
            // Mask and clear-mask share the 0..97 bar range and brush preview; they differ in
            // mode, which createBrushPreview turns into a green or red fill.
            case R.id.btApagarMascara: {
                clearSelection();
                // highlightButton runs before mode is reassigned so it sees whether a tool was
                // already active and un-highlights the previous button.
                highlightButton(v.getId());
                stopPreview();
                mode = MODE_CLEAR_MASK;
                brushSizePanel.setVisibility(View.VISIBLE);
                // Max is set before progress so a radius above the old max is not clamped.
                brushSizeSeek.setMax(97);
                brushSizeSeek.setProgress(brushRadius - 3);
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                act.canvasView.setZoomAtivado(false);
                act.refresh();
                callback.addBrush(instance.brushRadius, createBrushPreview());
                break;
            }
            // Deleting neither highlights a button nor changes mode, so the current tool stays
            // active afterwards.
            case R.id.btDelete: {
                stopPreview();
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                // Removal is recorded in history before the segments are removed from the engine,
                // while the project still holds them; with nothing selected only the UI is reset.
                List<Segment> selected = act.motionEngine.getSelectedSegments();
                if (!selected.isEmpty()) {
                    act.history.addRemoval(act.project, selected);
                    MotionEngine engine = act.motionEngine;
                    engine.removeSegments(engine.getSelectedSegments());
                    act.segmentsView.removeSegments(selected, false);
                }
                act.brushController.setConfirmVisible(false);
                act.canvasView.setZoomAtivado(false);
                act.refresh();
                JavaActivity.updateMenu(act, act.menu);
                break;
            }
            case R.id.btEstabilizar: {
                clearSelection();
                highlightButton(v.getId());
                stopPreview();
                mode = MODE_STABILIZE;
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                act.canvasView.setZoomAtivado(false);
                act.refresh();
                break;
            }
            case R.id.btMask: {
                clearSelection();
                highlightButton(v.getId());
                stopPreview();
                mode = MODE_MASK;
                brushSizePanel.setVisibility(View.VISIBLE);
                brushSizeSeek.setMax(97);
                brushSizeSeek.setProgress(brushRadius - 3);
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                act.canvasView.setZoomAtivado(false);
                act.refresh();
                callback.addBrush(instance.brushRadius, createBrushPreview());
                break;
            }
            // Unlike the mask tools, the bar here runs 0..216 and maps back to a width with
            // SEQUENCE_MARGIN.
            case R.id.btMovSequence: {
                clearSelection();
                highlightButton(v.getId());
                stopPreview();
                mode = MODE_SEQUENCE;
                brushSizePanel.setVisibility(View.VISIBLE);
                brushSizeSeek.setMax(MAX_SEQUENCE_SIZE - SEQUENCE_MARGIN);
                brushSizeSeek.setProgress(sequenceSize - SEQUENCE_MARGIN);
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                act.canvasView.setZoomAtivado(false);
                act.refresh();
                callback.addSequences(sequenceSize, createSequencePreview());
                break;
            }
            case R.id.btMovimento: {
                clearSelection();
                highlightButton(v.getId());
                stopPreview();
                mode = MODE_MOVE;
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                act.canvasView.setZoomAtivado(false);
                act.refresh();
                break;
            }
            case R.id.btSelect: {
                clearSelection();
                highlightButton(v.getId());
                stopPreview();
                mode = MODE_SELECT;
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                act.canvasView.setZoomAtivado(false);
                act.refresh();
                break;
            }
            // Zoom alone keeps the current selection and turns canvas zoom on instead of off.
            case R.id.btZoom: {
                highlightButton(v.getId());
                stopPreview();
                mode = MODE_ZOOM;
                JavaActivity act = callback.getActivity();
                AdManager.getInstance(act).countAndShowInterstitial();
                act.canvasView.setZoomAtivado(true);
                act.refresh();
                break;
            }
            // Any other clicked view clears the mode without highlighting anything.
            default: {
                mode = MODE_NONE;
                break;
            }
        }
    }

    // ==================== Highlight button ====================

    public final void highlightButton(int resId) {
        // Looks up the view by id in the activity rather than taking it from the clicked view.
        ImageButton b = activity.findViewById(resId);
        // Any mode but MODE_NONE implies an earlier highlight, so lastButtonId names a real
        // button; the previous button gets its plain background and icon tint back.
        if (mode != MODE_NONE) {
            ImageButton last = activity.findViewById(lastButtonId);
            last.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.rounderbutton_border, null));
            last.setColorFilter(ResourcesCompat.getColor(activity.getResources(), R.color.colorIconButtons, null));
        }
        b.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.rounderbutton_border_selected, null));
        b.setColorFilter(ResourcesCompat.getColor(activity.getResources(), R.color.colorIconButtonsSelected, null));
        // Stored so the next call can un-highlight this button.
        lastButtonId = resId;
    }

    // ==================== Select segments ====================

    public void selectSegments(final Segment from, final Segment to, final float scale) {
        // The rectangle is built from the rounded min and max of both points, so dragging in any
        // direction gives the same box.
        firstSegment = from;
        lastSegment = to;
        final Rect bounds = new Rect(
                Math.round(from.x < to.x ? from.x : to.x),
                Math.round(from.y < to.y ? from.y : to.y),
                Math.round(from.x > to.x ? from.x : to.x),
                Math.round(from.y > to.y ? from.y : to.y));
        hasSelection = true;
        // Sets each segment's flag from scratch, so segments selected earlier but outside the box
        // are unmarked. Rect.contains excludes the right and bottom edges, so a segment exactly on
        // them is left out. The delete button is shown when any segment is marked and never hidden
        // here.
        MotionEngine.instance.forEachSegment(new MotionEngine.SegmentCallback() {
            @Override
            public void apply(Segment s) {
                s.selected = bounds.contains(
                        Math.round(s.x),
                        Math.round(s.y));
                if (s.selected) btnConfirmDelete.setVisibility(View.VISIBLE);
            }
        });
        // A short drag also selects the segments near its start point
        if (from.distanceTo(to) <= (double) scale * 20.0) {
            // Example: with scale 1.5, a drag of 30 units or less also marks every segment within
            // 30 units of the start point, adding to the box result.
            MotionEngine.instance.forEachSegment(new MotionEngine.SegmentCallback() {
                @Override
                public void apply(Segment s) {
                    if (s.isWithin(from, (double) scale * 20.0)) {
                        s.selected = true;
                        btnConfirmDelete.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    // ==================== Preview bitmaps ====================

    public final Bitmap createSequencePreview() {
        // Bitmap is 10 pixels wider than the sequence and 10 tall, leaving 5 pixels around the
        // drawn segment.
        Bitmap bitmap = Bitmap.createBitmap(sequenceSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Coordinates 5,5 and sequenceSize+5,5 lay the segment horizontally across the middle row,
        // drawn at full alpha and scale 1.
        Segment origin = new Segment(5.0f, 5.0f, sequenceSize + 5, 5.0f);
        origin.drawBody(canvas, 255, 1.0f);
        origin.drawEnds(canvas, 255, 1.0f);
        return bitmap;
    }

    public final Bitmap createBrushPreview() {
        float diameter = (float)(instance.brushRadius * 2);
        // Example: radius 20 and stroke 4 give 40 + 8 = 48 pixels square, so the ring, reaching 22
        // from the centre at 24, fits with room to spare.
        int w = Math.round(diameter + strokeWidth * 2.0f);
        int h = Math.round(diameter + strokeWidth * 2.0f);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ringPaint.setStrokeWidth(strokeWidth);
        // Red fill for the mask tool, green for any other mode, including clear-mask.
        if (mode == MODE_MASK) {
            fillPaint.setColor(Color.RED);
        } else {
            fillPaint.setColor(Color.GREEN);
        }
        int cx = Math.round(bitmap.getWidth() / 2.0f);
        int cy = Math.round(bitmap.getHeight() / 2.0f);
        canvas.drawCircle((float) cx, (float) cy, (float) instance.brushRadius, fillPaint);
        canvas.drawCircle((float) cx, (float) cy, (float) instance.brushRadius, ringPaint);
        return bitmap;
    }

    // ==================== Button visibility helpers ====================

    public void setConfirmVisible(boolean visible) {
        // Lets other classes show or hide the delete button without touching the field.
        btnConfirmDelete.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    // ==================== Mask operations ====================

    /**
     * Cut a brush circle at (x, y) out of the mask and return the part that was removed,
     * or null when there is no mask.
     */
    public Bitmap cutFromMask(float x, float y, float iw) {
        // Recorded before the null check, so the point updates even when nothing is cut.
        lastX = x;
        lastY = y;
        Bitmap maskBitmap = maskState.maskBitmap;
        if (maskBitmap == null) return null;
        Bitmap result = Bitmap.createBitmap(
                maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        // Blur scales with radius over iw, so the soft edge keeps its size relative to the circle.
        maskState.maskPaint.setMaskFilter(maskState.createBlurFilter(iw));
        maskState.maskPaint.setXfermode(null);
        float radius = (float) instance.brushRadius;
        // radius / iw converts the brush radius into mask pixels. Example: radius 20 with iw 2
        // draws a circle of 10.
        resultCanvas.drawCircle(x, y, radius * (1.0f / iw), maskState.maskPaint);
        // DST_IN keeps the circle only where the mask has alpha, so the result is the overlap of
        // circle and mask.
        maskState.maskPaint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        resultCanvas.drawBitmap(maskState.maskBitmap, 0.0f, 0.0f, maskState.maskPaint);
        // The paint keeps this CLEAR mode after returning; each mask method resets the mode before
        // its first draw.
        maskState.maskPaint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Erases the same circle from the mask itself, after the overlap was copied out.
        maskState.maskCanvas.drawCircle(x, y, (float) instance.brushRadius * (1.0f / iw), maskState.maskPaint);
        return result;
    }

    /**
     * Paint a brush circle at (x, y) onto the mask, creating the mask if needed,
     * and return the part that was newly covered.
     */
    public Bitmap paintOntoMask(float x, float y, float iw) {
        // Recorded first, as in cutFromMask, for the last touched point.
        lastX = x;
        lastY = y;
        Bitmap maskBitmap = maskState.maskBitmap;
        // The mask is created on first paint at the size of the engine's canvas bitmap, so the
        // engine must have that bitmap by then.
        if (maskBitmap == null) {
            maskState.maskBitmap = Bitmap.createBitmap(
                    MotionEngine.instance.canvasBitmap.getWidth(), MotionEngine.instance.canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            maskState.maskCanvas = new Canvas(maskState.maskBitmap);
        }
        // Set before either draw so both the result circle and the mask circle share the same
        // blur.
        maskState.maskPaint.setMaskFilter(maskState.createBlurFilter(iw));
        Bitmap result = Bitmap.createBitmap(
                maskState.maskBitmap.getWidth(), maskState.maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        // Clears the mode left by an earlier cut so the circle is drawn normally.
        maskState.maskPaint.setXfermode(null);
        float r = (float) instance.brushRadius;
        resultCanvas.drawCircle(x, y, r * (1.0f / iw), maskState.maskPaint);
        // DST_OUT removes from the circle whatever the mask already covers, so the result holds
        // only the newly covered area; with an empty mask it is the whole circle.
        maskState.maskPaint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        resultCanvas.drawBitmap(maskState.maskBitmap, 0.0f, 0.0f, maskState.maskPaint);
        // Reset before painting so the circle adds to the mask instead of erasing it.
        maskState.maskPaint.setXfermode(null);
        // Drawn after the result is computed, so the result reflects the mask as it was before
        // this stroke.
        maskState.maskCanvas.drawCircle(x, y, (float) instance.brushRadius * (1.0f / iw), maskState.maskPaint);
        return result;
    }

    // All seven tool buttons follow the flag; the delete button is not disabled, only hidden.
    public void setToolsEnabled(boolean enabledState) {
        // Panels and the delete button are hidden only on a change from disabled to enabled, not
        // on every enable call.
        if (enabledState && !enabled) {
            showingPreview = false;
            brushSizePanel.setVisibility(View.INVISIBLE);
            speedPanel.setVisibility(View.INVISIBLE);
            btnConfirmDelete.setVisibility(View.INVISIBLE);
        }
        // Stored before the buttons change so the next call can detect that change.
        enabled = enabledState;
        btnStabilize.setEnabled(enabledState);
        btnMove.setEnabled(enabledState);
        btnSequence.setEnabled(enabledState);
        btnMask.setEnabled(enabledState);
        btnClearMask.setEnabled(enabledState);
        btnSelect.setEnabled(enabledState);
        btnZoom.setEnabled(enabledState);
    }

    // A non-null bitmap is copied by MaskState.setBitmap, so later mask strokes do not draw into
    // the caller's bitmap.
    public void setMaskBitmap(Bitmap b) {
        // Null clears the mask; cutFromMask then returns null until a mask is set or painted
        // again.
        if (b == null) {
            if (maskState.maskBitmap != null) {
                maskState.maskBitmap = null;
            }
        } else {
            maskState.setBitmap(b);
        }
    }

    // ==================== MaskState inner class ====================

    public class MaskState {
        /**
         * Mutable mask and the canvas drawing into it; paintOntoMask or setBitmap replaces both
         * together.
         */
        public Bitmap maskBitmap;
        public Canvas maskCanvas;
        /**
         * Fraction of the scaled brush radius used as blur width in createBlurFilter; the initial
         * filter uses it directly as a radius.
         */
        public float blurRadius = 0.1f;
        public BlurMaskFilter blurFilter;
        public Paint maskPaint;
        public Paint overlayPaint;

        /**
         * Both paints start red with the shared initial blur; the mask paint's filter is replaced
         * on each stroke.
         */
        public MaskState() {
            blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint.setAntiAlias(true);
            overlayPaint.setFilterBitmap(true);
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setAlpha(150);
            overlayPaint.setColor(Color.RED);
            // SRC_OVER blends the red overlay over what is beneath it, at alpha 150 until
            // initViews applies maskAlpha.
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            overlayPaint.setMaskFilter(blurFilter);

            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setFilterBitmap(true);
            maskPaint.setColor(Color.RED);
            maskPaint.setMaskFilter(blurFilter);
        }

        /**
         * Bitmap.copy with mutable true returns a new ARGB_8888 bitmap that the canvas can draw
         * into.
         */
        public void setBitmap(Bitmap mask) {
            maskBitmap = mask.copy(Bitmap.Config.ARGB_8888, true);
            maskCanvas = new Canvas(maskBitmap);
        }

        public int getOverlayColor() {
            return overlayPaint.getColor();
        }

        /**
         * Example: radius 20 and iw 2 give (1 / 2) * 20 * 0.1 = 1.0 pixel of blur; iw must be
         * nonzero and the radius is at least 3 from the bar, so the blur stays positive.
         */
        public BlurMaskFilter createBlurFilter(float iw) {
            return new BlurMaskFilter(
                    (1.0f / iw) * (float) instance.brushRadius * blurRadius,
                    BlurMaskFilter.Blur.NORMAL);
        }
    }
}
