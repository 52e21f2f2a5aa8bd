/*
 * Plain data for one photo project, passed between screens as a Parcelable and stored through
 * ProjectHelper. create copies a picked photo into files/photos and shrinks it by a power of two
 * when its long edge exceeds MAX_PHOTO_EDGE. It then saves a new project whose crop covers the
 * whole stored photo. attach reads the photo and mask back from storage, and save hands the whole
 * project to saveProject. A project read from a parcel has its fields and segments but no bitmaps
 * until attach runs.
 */
package com.photomotion.core.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.photomotion.core.helper.ProjectHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.photo.model.Segment;

/**
 * One photo being animated: the photo kept in the app's storage, its crop, what the editor drew
 * on it (segments and mask) and the export settings. The bitmaps are loaded by attach and never
 * parcelled.
 */
public class Project implements Parcelable {
    /** Photos with a longer edge are scaled down when copied in. */
    public static final int MAX_PHOTO_EDGE = 2048;

    /**
     * Stays 0 until the first save, which sets it from the insert.
     */
    public long projectId;
    public String name;
    public int aspectMode = 2;
    /**
     * Crop in the stored photo's pixels, read by getWidth, getHeight and getCroppedBitmap; create
     * sets it to the photo's full size.
     */
    public RectF cropRect;
    public Bitmap bitmap;
    public int duration = 10000;
    public int resolution = 1080;
    public String photoPath;
    /**
     * Filled from the database only by loadProject, and from a parcel; both keep the list order.
     */
    public List<Segment> segments = new ArrayList<>();
    /**
     * Null means no mask; saving a project with a null mask deletes the stored file.
     */
    public Bitmap mask;

    public Project() {
    }

    /**
     * Copies the photo into the app's storage and saves a new project cropping the whole photo in
     * mode 2 (original).
     */
    public static Project create(Context c, ProjectHelper h, Uri photo) throws IOException {
        File dir = new File(c.getFilesDir(), "photos");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder " + dir);
        // createTempFile picks a unique name in the folder; the file stays there as the project's
        // photo.
        File file = File.createTempFile("photo", ".img", dir);
        // A content resolver can return null here, so that case becomes an IOException.
        InputStream in = c.getContentResolver().openInputStream(photo);
        if (in == null) throw new IOException("can't open " + photo);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                // Copies 16 KB chunks until read stops returning data.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the size, so the sample size can be chosen without decoding the full photo.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_PHOTO_EDGE) sample *= 2;
        if (sample > 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap scaled = BitmapFactory.decodeFile(file.getPath(), options);
            if (scaled == null) {
                // Marks the failure so the size check below deletes the file and throws.
                bounds.outWidth = -1;
            } else {
                OutputStream out = new FileOutputStream(file);
                try {
                    // Overwrites the copy in place with the smaller JPEG; the .img name is kept.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } finally {
                    out.close();
                }
                // bounds still has inJustDecodeBounds set, so this only re-reads the size, and the
                // crop then matches the stored, smaller photo.
                BitmapFactory.decodeFile(file.getPath(), bounds);
            }
        }
        // A zero or negative size means the data did not decode as an image; deleting the copy
        // keeps it from being left orphaned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            file.delete();
            throw new IOException("not an image: " + photo);
        }
        Project project = new Project();
        // Named after the current local time to the second; Locale.US keeps the digits ASCII.
        project.name = "PhotoMotion_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        project.photoPath = file.getPath();
        project.cropRect = new RectF(0, 0, bounds.outWidth, bounds.outHeight);
        // Saving assigns projectId before the project is returned.
        project.save(h);
        return project;
    }

    /** The cropped width, in the photo's pixels. */
    public int getWidth() {
        // The cast truncates any fractional crop edge.
        return (int) cropRect.width();
    }

    public int getHeight() {
        return (int) cropRect.height();
    }

    public Bitmap getCroppedBitmap() {
        // Needs attach first so bitmap is set; createBitmap throws IllegalArgumentException if the
        // crop reaches outside the bitmap.
        return Bitmap.createBitmap(bitmap, (int) cropRect.left, (int) cropRect.top, getWidth(), getHeight());
    }

    public void setDuration(int ms) {
        duration = ms;
    }

    public void setResolution(int px) {
        resolution = px;
    }

    /** Loads the photo and the saved mask from the app's storage. */
    public void attach(Context context, ProjectHelper helper) {
        // Decoded at full size; photos added by create are already capped at MAX_PHOTO_EDGE.
        bitmap = BitmapFactory.decodeFile(photoPath);
        mask = helper.loadMask(this);
    }

    /** Inserts or updates the project, its segments and its mask; sets projectId. */
    public void save(ProjectHelper helper) {
        helper.saveProject(this);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change must be made to
     * both.
     */
    protected Project(Parcel in) {
        projectId = in.readLong();
        name = in.readString();
        aspectMode = in.readInt();
        cropRect = in.readParcelable(RectF.class.getClassLoader());
        duration = in.readInt();
        resolution = in.readInt();
        photoPath = in.readString();
        float[] ends = in.createFloatArray();
        // Takes the floats four at a time; any trailing incomplete group is ignored.
        for (int i = 0; i + 3 < ends.length; i += 4) segments.add(new Segment(ends[i], ends[i + 1], ends[i + 2], ends[i + 3]));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(projectId);
        dest.writeString(name);
        dest.writeInt(aspectMode);
        dest.writeParcelable(cropRect, flags);
        dest.writeInt(duration);
        dest.writeInt(resolution);
        dest.writeString(photoPath);
        // Four floats per segment, in x, y, x2, y2 order, which the parcel constructor regroups.
        float[] ends = new float[segments.size() * 4];
        for (int i = 0; i < segments.size(); i++) {
            Segment s = segments.get(i);
            ends[i * 4] = s.x;
            ends[i * 4 + 1] = s.y;
            ends[i * 4 + 2] = s.x2;
            ends[i * 4 + 3] = s.y2;
        }
        dest.writeFloatArray(ends);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };
}
