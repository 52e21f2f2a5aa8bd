/*
 * Shows a six-page swipeable tutorial and records in shared preferences that it has been finished.
 * onCreate builds the fragments into slides, which SlidePagerAdapter serves to the ViewPager. The
 * page-change listener keeps currentSlide, the dot indicator, the next-button label and video
 * playback in step with the selected page. The skip button stays hidden until the preference flag
 * is set. The next button on the last page sets that flag and calls closeTutorial, which ends the
 * activity and releases the orientation lock taken in onCreate.
 */
package com.calvora.photomotion;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatDelegate;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.promo.SlideFragment;
import app.common.core.transform.SlideTransformer;
import app.photo.brush.AppPackageHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("WrongConstant")
public class TutorialSlideActivity extends FragmentActivity {
    static {
        // Lets vector drawables referenced from resources load through AppCompat; it runs once
        // when the class loads, before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Index of the selected page; the page-change listener writes it and updateDots reads it to
     * pick the active dot colour.
     */
    public int currentSlide = 0;
    public ViewPager pager;
    public PagerAdapter adapter;
    /**
     * Pages in display order; the adapter reads its size and entries straight from this list, so
     * the list's contents define the pager.
     */
    public List<SlideFragment> slides = new CopyOnWriteArrayList();


    /**
     * Finishes the activity and switches back to sensor-driven orientation, undoing the NOSENSOR
     * request made in onCreate.
     */
    public static void closeTutorial(TutorialSlideActivity activity) {
        activity.finish();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Rebuilds the indicator from scratch on every call: it removes the old dots and adds one
     * bullet TextView per slide, so the dot count always tracks slides.size() and only index
     * currentSlide gets the active colour.
     */
    public final void updateDots() {
        LinearLayout dots = findViewById(R.id.layoutDots);
        dots.removeAllViews();

        TextView dot;
        for (int i = 0; i < slides.size(); i++) {
            dot = new TextView(this);
            dot.setTextSize(35);
            dot.setTextColor(AppPackageHelper.getColor(this, (currentSlide == i ? R.color.dotSlideActive : R.color.dotSlideInactive)));
            // The fromHtml overload that takes a mode flag exists from Android N; older versions
            // fall back to the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dot.setText(Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY));
            } else {
                dot.setText(Html.fromHtml("&#8226;"));
            }
            dots.addView(dot);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only steps one page backwards and super is never called, so on the first page the
        // press is ignored and the back key cannot leave the tutorial.
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Locks orientation while the tutorial is shown; closeTutorial restores sensor control.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);


        setContentView(R.layout.activity_screen_slide);


        String titulo, texto;
        Drawable icone;

        // Each of the first five slides gets a screenshot, a white-tinted tool icon, a title and a
        // text; icone, titulo and texto are reused between slides, and each call to
        // setSlideContent receives their current values.
        SlideFragment slide1 = new SlideFragment();
        icone = AppPackageHelper.getTintedDrawable(this, R.drawable.tool_movimento, Color.WHITE);
        titulo = getString(R.string.tutorial_slide_movimento_titulo);
        texto = getString(R.string.tutorial_slide_movimento_texto);
        slide1.setSlideContent(AppPackageHelper.loadImage(this, R.drawable.screen3), icone, titulo, texto);


        SlideFragment slide2 = new SlideFragment();
        icone = AppPackageHelper.getTintedDrawable(this, R.drawable.tool_mov_sequence, Color.WHITE);
        titulo = getString(R.string.tutorial_slide_sequencia_titulo);
        texto = getString(R.string.tutorial_slide_sequencia_texto);
        slide2.setSlideContent(AppPackageHelper.loadImage(this, R.drawable.screen1), icone, titulo, texto);


        SlideFragment slide3 = new SlideFragment();
        icone = AppPackageHelper.getTintedDrawable(this, R.drawable.tool_estabilizar, Color.WHITE);
        titulo = getString(R.string.tutorial_slide_estabilizacao_titulo);
        texto = getString(R.string.tutorial_slide_estabilizacao_texto);
        slide3.setSlideContent(AppPackageHelper.loadImage(this, R.drawable.screen2), icone, titulo, texto);


        SlideFragment slide4 = new SlideFragment();
        icone = AppPackageHelper.getTintedDrawable(this, R.drawable.tool_remover_pontos, Color.WHITE);
        titulo = getString(R.string.tutorial_slide_selecao_titulo);
        texto = getString(R.string.tutorial_slide_selecao_texto);
        slide4.setSlideContent(AppPackageHelper.loadImage(this, R.drawable.screen5), icone, titulo, texto);


        SlideFragment slide5 = new SlideFragment();
        icone = AppPackageHelper.getTintedDrawable(this, R.drawable.tool_mask, Color.WHITE);
        titulo = getString(R.string.tutorial_slide_mascara_titulo);
        texto = getString(R.string.tutorial_slide_mascara_texto);
        slide5.setSlideContent(AppPackageHelper.loadImage(this, R.drawable.screen4), icone, titulo, texto);


        // The closing slide has no screenshot or icon: it names a video, sets its text fields
        // directly, and finalSlide marks it as the last page.
        SlideFragment slide6 = new SlideFragment();
        titulo = getString(R.string.tutorial_slide_encerramento_titulo);
        texto = getString(R.string.tutorial_slide_encerramento_texto);
        slide6.videoName = "encerramento_tutorial";
        slide6.titleText = titulo;
        slide6.bodyText = texto;
        slide6.finalSlide = true;


        // Clearing first guarantees the list holds exactly these six pages, in this order.
        slides.clear();
        slides.add(slide1);
        slides.add(slide2);
        slides.add(slide3);
        slides.add(slide4);
        slides.add(slide5);
        slides.add(slide6);


        pager = findViewById(R.id.pager);


        adapter = new SlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // The first argument makes the pager draw pages in reverse order while SlideTransformer
        // animates them.
        pager.setPageTransformer(true, new SlideTransformer());

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentSlide = position;
                updateDots();

                Button next = findViewById(R.id.proximoTutorial);
                // The last page labels the button as a confirmation; the click handler below uses
                // the same slides.size() - 1 test to choose between advancing and closing, so the
                // two must agree.
                if (position == slides.size() - 1) {
                    next.setText(getText(R.string.slide_tutorial_ok));
                } else {
                    next.setText(getText(R.string.slide_tutorial_proximo));
                }

                //Abaixo tentamos executar o video
                SlideFragment currentFragment = slides.get(position);
                // Restarts the video from the beginning every time its page is selected; the null
                // check covers a slide view that has no video view.
                if (currentFragment.hasVideo()) {
                    VideoView video = currentFragment.slideView.findViewById(R.id.videoView);
                    if (video != null) {
                        video.seekTo(0);
                        video.start();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
        });


        // The listener only fires on later page changes, so the dots for the first page are drawn
        // here.
        updateDots();

        Button cancel = findViewById(R.id.pularTutorial);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTutorial(TutorialSlideActivity.this);

            }
        });


        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), MODE_PRIVATE);
        // The next button on the last page writes this same key, so a first-time viewer must page
        // through to the end before the skip button ever shows.
        boolean jaVisualizouTutorial = sharedPref.getBoolean("visualizouTutorial", false);
        if (!jaVisualizouTutorial) {
            //Caso o usuario nao tenha confirmado ainda, esconde o botao X
            cancel.setVisibility(View.INVISIBLE);
        }


        Button next = findViewById(R.id.proximoTutorial);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any page before the last advances by one; only on the last page is the flag
                // written and the activity closed.
                if (pager.getCurrentItem() < slides.size() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    SharedPreferences sharedPref = getSharedPreferences(
                            getString(R.string.preference_file_key), MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // commit writes synchronously, before the activity finishes; its boolean
                    // result is not checked.
                    editor.putBoolean("visualizouTutorial", true).commit();
                    closeTutorial(TutorialSlideActivity.this);
                }

            }
        });
    }


    /**
     * Serves the prebuilt fragments from slides instead of creating new ones, so getCount and
     * getItem both follow that list.
     */
    public class SlidePagerAdapter extends FragmentStatePagerAdapter {
        public SlidePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public SlideFragment getItem(int position) {
            return slides.get(position);
        }

    }


}
