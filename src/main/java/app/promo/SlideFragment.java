/*
 * A pager slide whose view depends on its fields. With videoName set, it inflates a video layout
 * and plays that raw resource; when finalSlide is also true, it uses the closing variant, whose
 * tappable image opens a Play Store page. Otherwise it shows an image and an optional icon. Every
 * variant then shows titleText and bodyText. The fields are read only in onCreateView, so they
 * need setting before the view is created.
 */
package app.promo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvora.photomotion.R;

import app.photo.brush.AppPackageHelper;

public class SlideFragment extends android.support.v4.app.Fragment {
    public Drawable iconDrawable;
    public Drawable imageDrawable;
    /**
     * Applied to the player in onPrepared.
     */
    public boolean videoLooping;
    public ViewGroup slideView;
    public String bodyText;
    public String titleText;
    /**
     * Raw resource name; non-null selects the video layouts.
     */
    public String videoName;
    /**
     * Read only when videoName is set.
     */
    public boolean finalSlide = false;

    public boolean hasVideo() {

        return videoName != null;
    }

    /**
     * Title and body appear in every layout; the drawables are used only when videoName is null.
     */
    public void setSlideContent(Drawable imageDrawable, Drawable iconDrawable, String titleText, String bodyText) {
        this.imageDrawable = imageDrawable;
        this.titleText = titleText;
        this.bodyText = bodyText;
        this.iconDrawable = iconDrawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean hasVideo = videoName != null;

        if (hasVideo) {
            if (finalSlide) {
                slideView = (ViewGroup) inflater.inflate(
                        R.layout.fragment_screen_slide_termino, container, false);

                ImageView image = slideView.findViewById(R.id.slide_instagram);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no app can view the link, ActivityNotFoundException is swallowed and
                        // the tap does nothing.
                        try {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.photomotion");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // Start the activity through the fragment's host
                            if (getHost() == null) {
                                // This IllegalStateException is not the caught type, so it leaves
                                // the click handler.
                                throw new IllegalStateException("Fragment " + SlideFragment.this + " not attached to Activity");
                            }
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {

                        }
                    }
                });
            } else {
                slideView = (ViewGroup) inflater.inflate(
                        R.layout.fragment_screen_slide_intro, container, false);
            }

            final VideoView videoView = slideView.findViewById(R.id.videoView);
            videoView.setBackgroundColor(Color.TRANSPARENT);
            // Builds an android.resource URI of the form package/raw/videoName, with the package
            // part supplied by AppPackageHelper for the view's context.
            videoView.setVideoURI(Uri.parse("android.resource://"+ AppPackageHelper.getPackageName(slideView.getContext())+"/raw/"+videoName));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // Looping, scale-to-fit and playback start are applied only after the player
                    // finishes preparing.
                    mp.setLooping(videoLooping);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    videoView.start();
                }
            });
        } else {
            slideView = (ViewGroup) inflater.inflate(
                    R.layout.fragment_screen_slide_page, container, false);

            ImageView image = slideView.findViewById(R.id.slideImage);
            if (imageDrawable != null) {
                image.setImageDrawable(imageDrawable);
            }

            ImageView icon = slideView.findViewById(R.id.slideIcon);
            // The icon view is optional in this layout; a null iconDrawable clears it.
            if (icon != null) {
                icon.setImageDrawable(iconDrawable);
            }
        }

        // Every layout needs slideTitulo and slideTexto, or setText throws NullPointerException.
        TextView text = slideView.findViewById(R.id.slideTitulo);
        text.setText(titleText);
        text = slideView.findViewById(R.id.slideTexto);
        text.setText(bodyText);


        return slideView;


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }


}
