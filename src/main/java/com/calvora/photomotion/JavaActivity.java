/*
 * Runs the editing screen around one open Project. Projects come from the intent's photo URI, a
 * saved state, the picker, the gallery or a crop. openProject rebuilds the MotionEngine and
 * History for each one and publishes the engine as a static instance that the views read. Menu
 * actions stop any running preview and write the mask into the project before another screen
 * receives it. updateMenu keeps the enabled items in step with the open project.
 */
package com.calvora.photomotion;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.photo.brush.AppPackageHelper;
import app.photo.brush.BrushController;
import app.photo.brush.History;
import app.photo.brush.MotionEngine;
import app.photo.model.Segment;

import com.calvora.photomotion.views.EditorCanvasView;
import com.calvora.photomotion.views.SegmentsView;
import com.photomotion.core.helper.ProjectHelper;
import com.photomotion.core.model.Project;

import java.io.IOException;
import java.util.Iterator;

/**
 * The editor: a photo with the motion tools of BrushController, the engine's preview, undo, and
 * the screens for a new photo, the gallery, crop, save and the tutorial.
 */
public class JavaActivity extends AppCompatActivity implements BrushController.ToolCallback {
    public static final int REQ_PHOTO = 10, REQ_GALLERY = 11, REQ_CROP = 12;

    public MotionEngine motionEngine;
    public History history;
    public Project project;
    public EditorCanvasView canvasView;
    public SegmentsView segmentsView;
    public Menu menu;
    public BrushController brushController;
    /**
     * Created when the activity is constructed, before onCreate, and shared by every load and
     * save.
     */
    public ProjectHelper helper = ProjectHelper.getInstance(this);
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable hideDetails = new Runnable() {
        @Override
        public void run() {
            brushController.previewImage.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        setSupportActionBar(findViewById(R.id.toolbar));
        canvasView = findViewById(R.id.canvasView);
        segmentsView = findViewById(R.id.segmentsView);
        segmentsView.canvasView = canvasView;

        brushController = new BrushController();
        // Published before any project opens, because MotionEngine.getMask and EditorCanvasView
        // read the mask through the static BrushController.
        BrushController.instance = brushController;
        brushController.activity = this;
        brushController.callback = this;
        brushController.initViews();
        brushController.setToolsEnabled(false);

        // A non-null state means recreation; the parcel's mask is only the one from the last
        // saveProject, hence the retained bitmap below.
        Project saved = savedInstanceState == null ? null : (Project) savedInstanceState.getParcelable("PROJETO");
        if (saved != null) {
            saved.attach(this, helper);
            // The mask painted since the last save comes from the activity before a recreation.
            Bitmap unsaved = (Bitmap) getLastCustomNonConfigurationInstance();
            if (unsaved != null) saved.mask = unsaved;
            openProject(saved);
        } else if (getIntent().getData() != null) {
            // A first start with a photo URI, as Select_Activity sends, makes a new project; with
            // neither, the editor stays empty and the project items stay disabled.
            newProject(getIntent().getData());
        }
        // The tutorial opens only on a first creation, not after a rotation, and only while the
        // visualizouTutorial flag is false.
        if (savedInstanceState == null && !getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE)
                .getBoolean("visualizouTutorial", false)) {
            startActivity(new Intent(this, TutorialSlideActivity.class));
        }
    }

    public void newProject(Uri photo) {
        try {
            Project p = Project.create(this, helper, photo);
            p.attach(this, helper);
            openProject(p);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.editor_erro_foto, Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the project on the canvas with a fresh engine and history, and enables the tools. */
    public void openProject(Project p) {
        // Stopped first so the old engine's ticker does not keep rendering after the engine is
        // replaced.
        brushController.stopPreview();
        project = p;
        MotionEngine.instance = motionEngine = new MotionEngine(p);
        history = new History(p);
        brushController.setMaskBitmap(p.mask);
        // The speed bar runs opposite to the loop length: a 3000 ms loop shows progress 7000.
        brushController.speedSeek.setProgress(10000 - p.duration);
        canvasView.setImageBitmap(motionEngine.canvasBitmap);
        brushController.setToolsEnabled(true);
        refresh();
        // menu is null until onCreateOptionsMenu runs; updateMenu then returns, and
        // onCreateOptionsMenu applies the state later.
        updateMenu(this, menu);
    }

    /** Stores the segments and the mask with the project. */
    public void saveProject() {
        Bitmap mask = BrushController.getMaskBitmap();
        // An immutable copy, so painting after the save does not change what the project holds.
        project.mask = mask == null ? null : mask.copy(Bitmap.Config.ARGB_8888, false);
        project.save(helper);
    }

    public void refresh() {
        canvasView.invalidate();
        segmentsView.invalidate();
    }

    public static void updateMenu(JavaActivity act, Menu menu) {
        if (menu == null) return;
        boolean open = act.project != null;
        menu.findItem(R.id.action_recortar).setEnabled(open);
        menu.findItem(R.id.action_preview).setEnabled(open);
        menu.findItem(R.id.action_salvar).setEnabled(open);
        // openProject sets history together with project, so the open check keeps history from
        // being read as null; undo needs more than the first state.
        menu.findItem(R.id.action_undo).setEnabled(open && act.history.canUndo());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.menu_editor, m);
        menu = m;
        m.findItem(R.id.action_preview).setIcon(AppPackageHelper.getTintedDrawable(this,
                brushController.showingPreview ? R.drawable.preview_playing : R.drawable.preview_stopped, Color.WHITE));
        updateMenu(this, m);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every action except the preview toggle stops playback first.
        if (id != R.id.action_preview) brushController.stopPreview();
        if (id == R.id.action_abrir_foto) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PHOTO);
        } else if (id == R.id.action_galeria) {
            startActivityForResult(new Intent(this, GaleriaActivity.class), REQ_GALLERY);
        } else if (id == R.id.action_recortar) {
            // Saved first so the project handed to the crop screen carries the current mask.
            saveProject();
            startActivityForResult(new Intent(this, CropActivity.class).putExtra("PROJETO", project), REQ_CROP);
        } else if (id == R.id.action_preview) {
            togglePreview(item);
        } else if (id == R.id.action_salvar) {
            saveProject();
            startActivity(new Intent(this, SaveActivity.class).putExtra("PROJETO", project));
        } else if (id == R.id.action_tutorial) {
            startActivity(new Intent(this, TutorialSlideActivity.class));
        } else if (id == R.id.action_undo) {
            brushController.clearSelection();
            // undo refills project.segments, the list the engine shares, but the engine's duration
            // is a separate copy, so it and the speed bar are set again; with a single state
            // nothing changes.
            if (history.undo(project)) {
                motionEngine.duration = project.duration;
                brushController.speedSeek.setProgress(10000 - project.duration);
            }
            refresh();
            updateMenu(this, menu);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Plays the loop on the canvas with the speed panel shown, or stops it. */
    public void togglePreview(MenuItem item) {
        if (brushController.showingPreview) {
            brushController.stopPreview();
            return;
        }
        brushController.clearSelection();
        brushController.showingPreview = true;
        brushController.brushSizePanel.setVisibility(View.INVISIBLE);
        brushController.speedPanel.setVisibility(View.VISIBLE);
        canvasView.setZoomAtivado(false);
        item.setIcon(AppPackageHelper.getTintedDrawable(this, R.drawable.preview_playing, Color.WHITE));
        motionEngine.startPlayback(new Runnable() {
            @Override
            public void run() {
                canvasView.invalidate();
            }
        });
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            newProject(data.getData());
        } else if (requestCode == REQ_GALLERY && resultCode == 1 && data != null) {
            Project p = helper.loadProject(data.getLongExtra("idProjeto", 0));
            if (p != null) {
                p.attach(this, helper);
                openProject(p);
            }
        } else if (requestCode == REQ_CROP && resultCode == 1 && data != null && project != null) {
            applyCrop((RectF) data.getParcelableExtra("cropResult"), data.getIntExtra("cropResultType", project.aspectMode));
        }
    }

    /** Sets the new crop, moves the segments and the mask with it (dropping what falls out). */
    public void applyCrop(RectF crop, int aspectMode) {
        // Offset from the old crop to the new one: an old left edge of 100 and a new one of 150
        // give dx = -50, so a segment starting at x = 60 moves to 10, while one at 40 goes to -10
        // and is dropped.
        float dx = project.cropRect.left - crop.left, dy = project.cropRect.top - crop.top;
        project.cropRect = new RectF(crop);
        project.aspectMode = aspectMode;
        int w = project.getWidth(), h = project.getHeight();
        for (Iterator<Segment> it = project.segments.iterator(); it.hasNext(); ) {
            Segment s = it.next();
            s.x += dx; s.y += dy; s.x2 += dx; s.y2 += dy;
            // Only the start point is checked against the new size; the end point may lie outside.
            if (s.x < 0 || s.y < 0 || s.x >= w || s.y >= h) it.remove();
        }
        Bitmap old = BrushController.getMaskBitmap();
        project.mask = null;
        if (old != null) {
            project.mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The old mask is redrawn at the rounded offset into a blank bitmap of the new size;
            // what falls outside is clipped, and newly uncovered area has no mask.
            new Canvas(project.mask).drawBitmap(old, Math.round(dx), Math.round(dy), null);
        }
        project.save(helper);
        // Reopening makes a new engine and a new history, so undo cannot go back past a crop.
        openProject(project);
    }

    public void showDetails(Bitmap preview) {
        // Cancels a pending hide so the newest preview stays for the full 1.5 s.
        handler.removeCallbacks(hideDetails);
        if (preview == null) {
            brushController.previewImage.setVisibility(View.INVISIBLE);
            return;
        }
        brushController.previewImage.setImageBitmap(preview);
        brushController.previewImage.setVisibility(View.VISIBLE);
        handler.postDelayed(hideDetails, 1500);
    }

    @Override
    public void addSequences(int width, Bitmap preview) {
        segmentsView.sequenceSize = width;
        showDetails(preview);
    }

    @Override
    public void addBrush(int radius, Bitmap preview) {
        segmentsView.brushRadius = radius;
        showDetails(preview);
    }

    @Override
    public JavaActivity getActivity() {
        return this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (brushController.showingPreview) brushController.stopPreview();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // getLastCustomNonConfigurationInstance returns this in the recreated activity, which
        // keeps a mask painted since the last save.
        return BrushController.getMaskBitmap();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no project open nothing is stored, so the recreated editor starts empty.
        if (project != null) outState.putParcelable("PROJETO", project);
    }
}
