/*
 * Handles a tap on one app row of Back_Activity.BackAppAdapter: it plays R.anim.zoom_out on the
 * row icon, shows and spins the progress view after 500 ms, and at 2500 ms hides it and opens the
 * Play Store page for the row's package.
 */
package app.promo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calvora.photomotion.Back_Activity;
import com.calvora.photomotion.R;

public class BackItemClickListener implements View.OnClickListener {
    public final Back_Activity.BackAppAdapter adapter;
    public final Back_Activity.BackAppAdapter.BackItemHolder holder;
    /**
     * Position captured when the listener is built; the package is looked up with it only when the
     * 2500 ms timer fires.
     */
    public final int index;

    public BackItemClickListener(Back_Activity.BackAppAdapter adapter, Back_Activity.BackAppAdapter.BackItemHolder holder, int index) {
        this.adapter = adapter;
        this.holder = holder;
        this.index = index;
    }

    @Override
    public void onClick(View view) {

        Animation animation = AnimationUtils.loadAnimation(adapter.activity, R.anim.zoom_out);
        animation.setFillAfter(false);
        holder.iconView.startAnimation(animation);
        // Both delays count from the click, so the spinner is visible for about 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                holder.progressView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(adapter.activity, R.anim.rotate);
                animation.setFillAfter(false);
                holder.progressView.startAnimation(animation);


            }
        }, 500);


        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                holder.progressView.setVisibility(View.GONE);

                try {
                    // Only ActivityNotFoundException is caught, so a missing app for the URI does
                    // nothing, while other exceptions, such as a bad index, are not caught here.
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + adapter.activity.appItems.get(index).packageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    adapter.activity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {

                }

            }
        }, 2500);


    }
}
