/*
 * Shows the saved projects in a grid, with banner and interstitial ads loaded on start, and hands
 * the chosen project back to the caller. A tap on a grid cell finishes with result code 1 and the
 * cell's adapter id as the "idProjeto" long extra. The back menu action finishes without setting a
 * result, so the caller then sees RESULT_CANCELED.
 */
package com.calvora.photomotion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.promo.AdManager;
import com.photomotion.core.gallery.GalleryAdapter;

public class GaleriaActivity extends AppCompatActivity {
    public GridView galleryGrid;
    public GalleryAdapter galleryAdapter;
    public AdManager adManager;
    public LinearLayout bannerContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setContentView(R.layout.activity_galeria);

        adManager = new AdManager(this);
        adManager.loadInterstitial();
        bannerContainer = findViewById(R.id.banner_container);

        adManager.loadBannerAd(bannerContainer);
        Toolbar myToolbar = findViewById(R.id.menuBarGaleria);
        setSupportActionBar(myToolbar);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        galleryGrid = findViewById(R.id.galeria);
        galleryAdapter = new GalleryAdapter(this);
        galleryGrid.setAdapter(galleryAdapter);
        // The listener is an inner class, so its setResult and finish calls act on this activity.
        galleryGrid.setOnItemClickListener(new GaleriaActivity.GridItemClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_galeria, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_galeria_voltar) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The id passed in is whatever the adapter's getItemId returns for that position, and it is
     * sent on as a long.
     */
    public class GridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent data = new Intent();
            data.putExtra("idProjeto", id);
            setResult(1, data);
            finish();
        }
    }
}
