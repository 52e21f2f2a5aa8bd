/*
 * Opens the Play Store details page for the second entry, index 1, of the owning adapter's
 * activity topApps list.
 */
package app.promo;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.calvora.photomotion.Start_Activity;

public class SecondStoreLinkListener implements View.OnClickListener {
    public final Start_Activity.BannerAdapter2 owner;

    public SecondStoreLinkListener(Start_Activity.BannerAdapter2 owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // Any failure, such as fewer than two entries or no app for the link, is swallowed and the
        // tap does nothing.
        try {

            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + owner.activity.topApps.get(1).packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            owner.activity.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
