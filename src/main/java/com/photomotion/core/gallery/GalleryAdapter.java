/*
 * Adapter for the gallery grid. It takes a snapshot of ProjectHelper.listProjects in its
 * constructor, so projects saved later appear only in a new adapter. getView reuses the recycled
 * ImageView when one is passed and fills it from getThumbnail. getThumbnail decodes the project's
 * photo at a power-of-two sample size and caches the bitmap by project id for the adapter's
 * lifetime.
 */
package com.photomotion.core.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.photomotion.core.helper.ProjectHelper;
import com.photomotion.core.model.Project;

import java.util.List;

/**
 * The saved projects for the gallery grid, newest first, each shown by its photo scaled down to a
 * thumbnail. An item's id is its project id.
 */
public class GalleryAdapter extends BaseAdapter {
    public static final int THUMB_SIZE = 256;

    private final Context context;
    private final List<Project> projects;
    /**
     * Thumbnails by project id; entries are never removed, and failed decodes are not stored, so
     * they are retried on the next getView.
     */
    private final LongSparseArray<Bitmap> thumbnails = new LongSparseArray<>();

    public GalleryAdapter(Context context) {
        this.context = context;
        projects = ProjectHelper.getInstance(context).listProjects();
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Project getItem(int position) {
        return projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return projects.get(position).projectId;
    }

    @Override
    public boolean hasStableIds() {
        // True because item ids are the projects' database ids, which do not change with position.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            // 120 dp converted to pixels for the row height; the width fills the grid cell.
            int size = (int) (120 * context.getResources().getDisplayMetrics().density);
            view = new ImageView(context);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        view.setImageBitmap(getThumbnail(getItem(position)));
        return view;
    }

    private Bitmap getThumbnail(Project project) {
        Bitmap thumb = thumbnails.get(project.projectId);
        if (thumb == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call fills only outWidth and outHeight.
            BitmapFactory.decodeFile(project.photoPath, options);
            options.inSampleSize = 1;
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMB_SIZE) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            thumb = BitmapFactory.decodeFile(project.photoPath, options);
            // A null result is not cached; setImageBitmap(null) then leaves the cell empty.
            if (thumb != null) thumbnails.put(project.projectId, thumb);
        }
        return thumb;
    }
}
