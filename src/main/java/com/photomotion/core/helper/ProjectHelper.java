/*
 * Persists projects in three places: a row in projects per project, ordered rows in segments keyed
 * by project and position, and one PNG per mask under files/masks, named by project id. Every
 * helper shares one static Store, which db() opens lazily and rebuilds when the application
 * context changes. saveProject writes the row, replaces the segments and writes the mask inside
 * one transaction, so any failure, including a failed mask write, rolls the database changes back.
 * listProjects and loadProject both read through query, but only loadProject adds the segments.
 */
package com.photomotion.core.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.photomotion.core.model.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.photo.model.Segment;

/**
 * Keeps the projects in SQLite (table projects, their segments in table segments) and their masks
 * as PNG files in the app's storage. getInstance runs in activity field initializers, before the
 * activity has a base context, so the context is only touched on first real use.
 */
public class ProjectHelper {
    /**
     * query reads the columns by index, so their order here must match the getters there, from 0
     * to 9.
     */
    private static final String[] COLUMNS = {"_id", "name", "aspect_mode", "crop_left", "crop_top",
            "crop_right", "crop_bottom", "duration", "resolution", "photo_path"};
    /**
     * Shared by every helper and guarded by the class lock in db().
     */
    private static Store store;

    private final Context context;

    private ProjectHelper(Context context) {
        this.context = context;
    }

    public static ProjectHelper getInstance(Context context) {
        // Each call creates a new helper; it is cheap because the database lives in the shared
        // static store.
        return new ProjectHelper(context);
    }

    private static class Store extends SQLiteOpenHelper {
        final Context app;

        Store(Context app) {
            // Version 1 of projects.db; onCreate runs only when the database file does not yet
            // exist.
            super(app, "projects.db", null, 1);
            this.app = app;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                    + "aspect_mode INTEGER NOT NULL, crop_left REAL NOT NULL, crop_top REAL NOT NULL, "
                    + "crop_right REAL NOT NULL, crop_bottom REAL NOT NULL, duration INTEGER NOT NULL, "
                    + "resolution INTEGER NOT NULL, photo_path TEXT NOT NULL)");
            // position keeps the segment list's order, and the composite primary key allows one
            // row per index within a project.
            db.execSQL("CREATE TABLE segments (project_id INTEGER NOT NULL REFERENCES projects(_id) ON DELETE CASCADE, "
                    + "position INTEGER NOT NULL, x REAL NOT NULL, y REAL NOT NULL, x2 REAL NOT NULL, y2 REAL NOT NULL, "
                    + "PRIMARY KEY (project_id, position))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** One store per application; a new application (a new process, or a new test) gets its own. */
    private SQLiteDatabase db() {
        // The first use of the context, so a helper made early works as long as it is not used
        // before the application exists.
        Context app = context.getApplicationContext();
        synchronized (ProjectHelper.class) {
            // Compares application objects by identity. A different application closes the old
            // store and opens a new one.
            if (store == null || store.app != app) {
                if (store != null) store.close();
                store = new Store(app);
            }
            // SQLiteOpenHelper returns its already-open database after the first call, so repeated
            // db() calls stay cheap.
            return store.getWritableDatabase();
        }
    }

    private File maskFile(long projectId) {
        // The path depends only on the id, so every unsaved project, with id 0, maps to
        // mask_0.png.
        return new File(context.getApplicationContext().getFilesDir(), "masks/mask_" + projectId + ".png");
    }

    /** The project with that id, without its bitmaps (attach loads them), or null when missing. */
    public Project loadProject(long id) {
        // The id is the primary key, so the list holds at most one project.
        List<Project> found = query("_id = ?", new String[]{String.valueOf(id)});
        if (found.isEmpty()) return null;
        Project project = found.get(0);
        // Sorting by position restores the segments in the order saveProject wrote them.
        Cursor c = db().query("segments", new String[]{"x", "y", "x2", "y2"}, "project_id = ?",
                new String[]{String.valueOf(id)}, null, null, "position");
        try {
            while (c.moveToNext()) project.segments.add(new Segment(c.getFloat(0), c.getFloat(1), c.getFloat(2), c.getFloat(3)));
        } finally {
            c.close();
        }
        return project;
    }

    /** Every project, newest first, without segments or bitmaps. */
    public List<Project> listProjects() {
        return query(null, null);
    }

    private List<Project> query(String selection, String[] args) {
        List<Project> projects = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so sorting by descending id lists the newest project first.
        Cursor c = db().query("projects", COLUMNS, selection, args, null, null, "_id DESC");
        try {
            while (c.moveToNext()) {
                Project p = new Project();
                p.projectId = c.getLong(0);
                p.name = c.getString(1);
                p.aspectMode = c.getInt(2);
                p.cropRect = new RectF(c.getFloat(3), c.getFloat(4), c.getFloat(5), c.getFloat(6));
                p.duration = c.getInt(7);
                p.resolution = c.getInt(8);
                p.photoPath = c.getString(9);
                projects.add(p);
            }
        } finally {
            c.close();
        }
        return projects;
    }

    /** Inserts (setting projectId) or updates the project, replacing its segments and its mask file. */
    public void saveProject(Project project) {
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put("name", project.name);
        values.put("aspect_mode", project.aspectMode);
        values.put("crop_left", project.cropRect.left);
        values.put("crop_top", project.cropRect.top);
        values.put("crop_right", project.cropRect.right);
        values.put("crop_bottom", project.cropRect.bottom);
        values.put("duration", project.duration);
        values.put("resolution", project.resolution);
        values.put("photo_path", project.photoPath);
        db.beginTransaction();
        try {
            // The array is kept and updated after an insert, so the delete below uses the new id.
            String[] id = {String.valueOf(project.projectId)};
            // Id 0 means the project was never saved; AUTOINCREMENT ids start at 1, so 0 never
            // matches a row.
            if (project.projectId != 0) {
                db.update("projects", values, "_id = ?", id);
            } else {
                // insertOrThrow throws an SQLException on failure, which ends the transaction
                // without marking it successful.
                project.projectId = db.insertOrThrow("projects", null, values);
                id[0] = String.valueOf(project.projectId);
            }
            // Deleting every old row and reinserting from position 0 means a shortened list leaves
            // no stale segments behind.
            db.delete("segments", "project_id = ?", id);
            for (int i = 0; i < project.segments.size(); i++) {
                Segment s = project.segments.get(i);
                ContentValues row = new ContentValues();
                row.put("project_id", project.projectId);
                row.put("position", i);
                row.put("x", s.x);
                row.put("y", s.y);
                row.put("x2", s.x2);
                row.put("y2", s.y2);
                db.insertOrThrow("segments", null, row);
            }
            // The mask is written before the transaction is marked successful, so an IOException
            // here rolls back the row and segment writes.
            saveMask(project);
            db.setTransactionSuccessful();
        } catch (IOException e) {
            // Rethrown unchecked, with the project's name in the message.
            throw new IllegalStateException("can't save the mask of " + project.name, e);
        } finally {
            db.endTransaction();
        }
    }

    private void saveMask(Project project) throws IOException {
        File file = maskFile(project.projectId);
        if (project.mask == null) {
            // A null mask removes any earlier file; the result is ignored, so a file that never
            // existed is not an error.
            file.delete();
            return;
        }
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder " + dir);
        OutputStream out = new FileOutputStream(file);
        try {
            // compress reports failure by returning false, which is turned into an IOException;
            // the stream is closed in finally either way.
            if (!project.mask.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG failed");
        } finally {
            out.close();
        }
    }

    /** The project's saved mask (mutable ARGB_8888) or null. */
    public Bitmap loadMask(Project project) {
        File file = maskFile(project.projectId);
        // An unsaved project gets no mask, even if a mask_0.png file exists.
        if (project.projectId == 0 || !file.isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable so the editor can draw on the returned bitmap.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
