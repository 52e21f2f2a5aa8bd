/*
 * Lets the user pick a crop rectangle and aspect mode for a project image, then returns both to
 * the calling activity. On a fresh start the project is reloaded by the id carried in the
 * "PROJETO" extra, and its aspect mode is turned into a bottom-navigation item id. After
 * recreation, the project, item id and rectangle come back from the saved-state bundle instead.
 * cropType holds the selected item id, and selectCropMode turns an item id into the view's mode
 * number, so the two mappings must keep the same pairs: free 0, square 1, original 2, 16:9 3, 4:3
 * 4. The confirm menu action ends the screen with the view's rectangle and mode.
 */
package com.calvora.photomotion;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvora.photomotion.views.CropImageView;
import app.promo.AdManager;
import com.photomotion.core.helper.ProjectHelper;
import com.photomotion.core.model.Project;
import app.photo.brush.AppPackageHelper;

public class CropActivity extends AppCompatActivity {

    public BottomNavigationView bottomNavigation;
    public CropImageView cropImageView;
    public Button cancelButton;

    public int cropType;
    public Project project;

    /**
     * Created during construction with this activity, before onCreate runs; it is used to load the
     * project and is passed to attach.
     */
    public ProjectHelper helper = ProjectHelper.getInstance(this);

    public AdManager adManager;

    public LinearLayout bannerContainer;

    /**
     * Records the item id first so that a later onSaveInstanceState stores the choice, then
     * applies the mode to the view.
     */
    public static void onCropOptionSelected(CropActivity activity, MenuItem item) {
        activity.cropType = item.getItemId();
        activity.selectCropMode(item);
    }

    /**
     * Ids outside the five crop options fall through the switch and leave the view's mode
     * unchanged.
     */
    public final void selectCropMode(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_crop_opt_livre:
                cropImageView.setModoAtual(0);
                break;
            case R.id.save_crop_opt_original:
                cropImageView.setModoAtual(2);
                break;
            case R.id.save_crop_opt_quadrado:
                cropImageView.setModoAtual(1);
                break;
            case R.id.save_crop_opt_16_9:
                cropImageView.setModoAtual(3);
                break;
            case R.id.save_crop_opt_4_3:
                cropImageView.setModoAtual(4);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        adManager = new AdManager(this);
        adManager.loadInterstitial();
        bannerContainer = findViewById(R.id.banner_container);

        adManager.loadBannerAd(bannerContainer);

        setTitle("");
        Toolbar myToolbar = findViewById(R.id.menuBarCrop);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        cancelButton = findViewById(R.id.btCancelarCrop);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bottomNavigation = findViewById(R.id.tipo_crop_navigation);

        AppPackageHelper.disableShiftMode(bottomNavigation);

        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        onCropOptionSelected(CropActivity.this, item);
                        return true;
                    }
                });

        cropImageView = findViewById(R.id.imageCropSave);
        RectF cropRect = null;

        // A saved bundle takes priority over the intent, so a rotation keeps the user's
        // unconfirmed rectangle and choice rather than the project's stored ones.
        if (savedInstanceState != null) {
            project = savedInstanceState.getParcelable("PROJETO_CROP");
            project.attach(this, helper);
            cropType = savedInstanceState.getInt("TIPO_CROP_SELECTED", 0);
            cropRect = savedInstanceState.getParcelable("CROP_SELECTED");
        } else {
            Project projeto = getIntent().getParcelableExtra("PROJETO");
            // The extra is used only for its projectId; the full project is read again through the
            // helper.
            project = helper.loadProject(projeto.projectId);
            project.attach(this, helper);

            // Map the project's stored aspect mode to its menu option
            switch (project.aspectMode) {
                case 0:
                    cropType = R.id.save_crop_opt_livre;
                    break;
                case 1:
                    cropType = R.id.save_crop_opt_quadrado;
                    break;
                case 2:
                    cropType = R.id.save_crop_opt_original;
                    break;
                case 3:
                    cropType = R.id.save_crop_opt_16_9;
                    break;
                case 4:
                    cropType = R.id.save_crop_opt_4_3;
                    break;
            }

            // Copies the stored rectangle, so editing in the view leaves project.cropRect as it
            // was.
            cropRect = new RectF(project.cropRect);
        }

        // For example, an aspectMode of 3 gives save_crop_opt_16_9, which selectCropMode turns
        // back into view mode 3.
        MenuItem seletedItem = bottomNavigation.getMenu().findItem(cropType);

        cropImageView.setImageBitmap(project.bitmap);
        selectCropMode(seletedItem);
        seletedItem.setChecked(true);
        // The rectangle is applied after the mode is set, and updateImage runs once the bitmap,
        // mode and rectangle are all in place.
        cropImageView.setCrop(cropRect);
        cropImageView.updateImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_crop_confirm) {
            RectF cropArea = cropImageView.getCrop();

            Intent data = new Intent();
            data.putExtra("cropResult", cropArea);
            data.putExtra("cropResultType", cropImageView.getModoAtual());
            // Result code 1 is used rather than RESULT_OK, so the caller must test for 1;
            // cropResult is a RectF and cropResultType is the mode number 0 to 4.
            setResult(1, data);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putParcelable("PROJETO_CROP", project);
        outState.putInt("TIPO_CROP_SELECTED", cropType);
        outState.putParcelable("CROP_SELECTED", cropImageView.getCrop());
        super.onSaveInstanceState(outState);
    }
}
