package app.photo.brush;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;

import java.io.File;

/** Small static helpers shared by the screens. */
public class AppPackageHelper {

    /** Shows every item's label in a bottom navigation bar (no shifting). */
    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }

    public static int getColor(Context c, int resId) {
        return ContextCompat.getColor(c, resId);
    }

    /** A folder on external storage, made if missing. */
    public static File getFolder(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /** A copy of the drawable tinted with color. */
    public static Drawable getTintedDrawable(Context c, int resId, int color) {
        Drawable d = ContextCompat.getDrawable(c, resId).mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static Drawable loadImage(Context c, int resId) {
        return ContextCompat.getDrawable(c, resId);
    }

    public static String getPackageName(Context c) {
        return c.getPackageName();
    }
}
