/*
 * Lets the user choose an export resolution and duration for a project and writes the result to an
 * MP4 file through ExportTask. Both settings live on seek bars whose listeners convert progress
 * into values, write them into the project at once, and save the project when a touch ends.
 * Durations under six seconds are refused: the purchase dialog is shown and the bar snaps back. An
 * export in progress survives recreation, because onRetainCustomNonConfigurationInstance hands the
 * task over and onCreate rebinds it to the new activity and shows its progress again.
 */
package com.calvora.photomotion;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.InterstitialAd;
import com.photomotion.core.helper.ProjectHelper;
import com.photomotion.core.model.Project;
import app.photo.brush.AppPackageHelper;
import com.photomotion.core.util.ExportTask;

import java.io.File;
import java.text.NumberFormat;

@SuppressLint("WrongConstant")
public class SaveActivity extends AppCompatActivity {

    public static int MAX_RESOLUTION = 1080;
    public static int MIN_RESOLUTION = 600;
    /**
     * (600 + 1080) / 2 = 840; onCreate compares the stored resolution against it.
     */
    public static int MID_RESOLUTION = (MIN_RESOLUTION + MAX_RESOLUTION) / 2;
    public TextView resolutionLabel;
    public TextView durationLabel;
    public SeekBar resolutionSeekBar;
    public SeekBar durationSeekBar;
    public NumberFormat durationFormat;
    public Button saveButton;
    public Button saveNoLogoButton;

    public InterstitialAd interstitialAd;
    /**
     * The longest project edge, capped at 1080 and rounded up to an even number; for example,
     * 1920x1080 gives 1080 and 719x500 gives 720.
     */
    public float maxDimension;

    public ProjectHelper helper = ProjectHelper.getInstance(this);
    public ExportTask exportTask;
    public Dialog proDialog;
    public Project project;

    /**
     * Runs the command through the library's singleton runner; the handler only logs each stage,
     * and if a command is already running the exception is caught and its stack trace printed.
     */
    public void runFfmpeg(String[] command) {
        final com.github.hiteshsondhi88.libffmpeg.FFmpeg commandRunner;
        commandRunner = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);

        try {
            commandRunner.execute(command, new com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler() {
                public String logTag = "my_log";

                @Override
                public void onSuccess(String s) {
                    Log.e(logTag, "onSuccess: ");
                }

                @Override
                public void onProgress(String s) {
                    Log.e(logTag, "onProgress: ");
                }

                @Override
                public void onFailure(String s) {
                    Log.e(logTag, "onFailure: " + s);

                }

                @Override
                public void onStart() {
                    Log.d(logTag, "onStart: ");
                }

                @Override
                public void onFinish() {
                    Log.e(logTag, "onFinish: ");
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (exportTask != null) {
            // The dialog belongs to the outgoing window, so it is dismissed here; onCreate shows
            // progress again on the new activity if the task is still running.
            if (exportTask.progressDialog != null && exportTask.progressDialog.isShowing()) {
                exportTask.progressDialog.dismiss();
            }
        }

        return exportTask;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.salvar_video_titulo));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_save);
        final TextView statusPromocao = findViewById(R.id.txStatusPropaganda);

        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        interstitialAd.loadAd();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        project = getIntent().getParcelableExtra("PROJETO");
        // The extra supplies only the projectId; the saved project is read again through the
        // helper.
        project = helper.loadProject(project.projectId);
        project.attach(this, helper);

        durationSeekBar = findViewById(R.id.seekTempoSave);
        // Progress 0 to 8000 maps to 10 down to 2 seconds, since duration = 10000 - progress.
        durationSeekBar.setMax(8000);
        durationLabel = findViewById(R.id.txTempoSave);
        durationSeekBar.setOnSeekBarChangeListener(new DurationSeekListener());

        durationFormat = NumberFormat.getInstance();
        durationFormat.setMaximumFractionDigits(1);
        // Durations under 6000 ms are raised to 6000, so the starting progress is at most 4000; a
        // value above 10000 gives a negative progress, which SeekBar clamps to 0.
        int duracao = project.duration < 6000 ? 6000 : project.duration;
        // Moving the bar to 1 and then 2 makes the final call a change unless its target is 2, so
        // onProgressChanged runs and fills the label.
        durationSeekBar.setProgress(1);
        durationSeekBar.setProgress(2);
        // The duration seek bar is inverted: duration = 10000 - progress
        durationSeekBar.setProgress(10000 - duracao);

        resolutionSeekBar = findViewById(R.id.seekResolucaoSave);

        // Progress 0 to 480 maps onto heights 600 to 1080.
        resolutionSeekBar.setMax(480);
        resolutionLabel = findViewById(R.id.txResolucaoSave);
        resolutionSeekBar.setOnSeekBarChangeListener(new ResolutionSeekListener());

        int projectWidth = project.getWidth();
        int projectHeight = project.getHeight();

        int maxEdge = Math.max(projectWidth, projectHeight);
        maxDimension = Math.min(maxEdge, 1080);
        if (maxDimension % 2 != 0) maxDimension += 1;
        int resolution = project.resolution;

        if (resolution > MID_RESOLUTION) {
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            // For example, a stored resolution of 960 puts the bar at 360.
            resolutionSeekBar.setProgress(resolution - 600);
            findViewById(R.id.txTamanhoIdeal).setOnClickListener(new IdealSizeClickListener());
            saveNoLogoButton = findViewById(R.id.btSalvarSemLogo);
            saveNoLogoButton.setOnClickListener(new SaveWithoutLogoClickListener());
            saveButton = findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new SaveClickListener());

            setFinishOnTouchOutside(true);

            // Non-null only when the previous instance returned a task from
            // onRetainCustomNonConfigurationInstance.
            ExportTask retainedTask = (ExportTask) getLastCustomNonConfigurationInstance();
            // Reattaches a task kept across recreation, as the other branch does.
            if (retainedTask != null) {
                exportTask = retainedTask;
                // Points the task's activity field at this new instance in place of the destroyed
                // one.
                exportTask.activity = this;

                if (exportTask.running) {
                    // While the task is still running, touching outside must not finish the screen
                    // mid-export.
                    setFinishOnTouchOutside(false);

                    exportTask.showProgress();
                }
            }
        } else {
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            // A stored resolution of 720 puts the bar at 120; a value under 600 gives a negative
            // progress, which is clamped to 0.
            resolutionSeekBar.setProgress(resolution - 600);
            findViewById(R.id.txTamanhoIdeal).setOnClickListener(new IdealSizeClickListener());
            saveNoLogoButton = findViewById(R.id.btSalvarSemLogo);
            saveNoLogoButton.setOnClickListener(new SaveWithoutLogoClickListener());
            saveButton = findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new SaveClickListener());

            setFinishOnTouchOutside(true);

            ExportTask retainedTask = (ExportTask) getLastCustomNonConfigurationInstance();
            if (retainedTask != null) {
                exportTask = retainedTask;
                exportTask.activity = this;

                if (exportTask.running) {
                    setFinishOnTouchOutside(false);

                    exportTask.showProgress();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // With a max of 480 this is progress + 600, then raised to an even number: progress
            // 121 gives 721, then 722.
            int newHeight = Math.round(((float) progress / seekBar.getMax()) * 480) + 600;

            if (newHeight % 2 != 0) {
                newHeight += 1;
            }

            String resolutionText = "";

            // Traced for 1080x1920 at height 1080: the width becomes round(1080/1920*1080) = 608,
            // shown as "1080x608". For 1920x1080, the same 608 is shown as "608 x 1080".
            if (project.getHeight() > project.getWidth()) {
                int newWidth = Math.round((float) project.getWidth() / project.getHeight() * newHeight);
                resolutionText = "" + newHeight + "x" + newWidth;
            } else {
                int newWidth = Math.round((float) project.getHeight() / project.getWidth() * newHeight);
                resolutionText = "" + newWidth + " x " + newHeight;
            }

            resolutionLabel.setText(resolutionText);

            TextView resIdeal = findViewById(R.id.txTamanhoIdeal);
            // The ideal-size label turns blue only when the chosen height equals maxDimension, and
            // grey otherwise.
            if (newHeight == ((int) SaveActivity.this.maxDimension)) {
                resIdeal.setTextColor(AppPackageHelper.getColor(SaveActivity.this, R.color.colorAzulPadrao));
            } else {
                resIdeal.setTextColor(AppPackageHelper.getColor(SaveActivity.this, R.color.corTextoCinzaDesativado));
            }

            // Updated on every change, including programmatic ones, but written to storage only in
            // onStopTrackingTouch.
            project.setResolution(newHeight);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            project.save(helper);
        }
    }

    public class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress above 4000 means a duration under six seconds. The purchase dialog replaces
            // any open one, and the bar snaps to 4000, which re-enters this method with exactly
            // 6000 ms.
            if (10000 - progress < 6000) {
                if (proDialog != null) {
                    proDialog.dismiss();
                }
                showProDialog();
                durationSeekBar.setProgress(4000);
                return;
            }

            // With a max of 8000 this equals 10000 - progress. Progress 1000 gives 9000 ms, shown
            // as 9; at most one fraction digit is shown, so 7500 ms appears as 7.5.
            int newDuration = 10000 - Math.round(((float) progress / seekBar.getMax()) * 8000);
            project.setDuration(newDuration);

            durationLabel.setText(durationFormat.format((float) project.duration / 1000) + " " + getResources().getString(R.string.salvar_tempo_segundos));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            project.save(helper);
        }
    }

    public class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Passing true asks for the logo; the no-logo button only opens the purchase dialog.
            startExport(SaveActivity.this, true);
        }
    }

    public class SaveWithoutLogoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showProDialog();
        }
    }

    public class IdealSizeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // For a 1920x1080 project this sets progress 480, which is height 1080; a maxDimension
            // under 600 gives a negative progress, which is clamped to 0.
            resolutionSeekBar.setProgress(((int) maxDimension) - 600);
        }
    }

    /**
     * Freezes orientation and disables touch-outside finishing while exporting. The error callback
     * restores both.
     */
    public static void startExport(final SaveActivity activity, boolean showLogo) {
        activity.setFinishOnTouchOutside(false);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // A new task replaces any earlier one held in exportTask; the duration, resolution and
        // logo flag are copied in before execute.
        activity.exportTask = new ExportTask(activity, activity.project);
        activity.exportTask.duration = activity.project.duration;
        activity.exportTask.resolution = activity.project.resolution;
        activity.exportTask.showLogo = showLogo;

        String folderPath = activity.getResources().getString(R.string.project_folder);
        String fileName = activity.getResources().getString(R.string.videos_folder);
        File folder = AppPackageHelper.getFolder(fileName);

        // The output goes to the videos folder as the project name plus ".mp4", so exporting a
        // project with the same name targets the same path.
        File file = new File(folder.getPath() + "/" + activity.project.name + ".mp4");

        activity.exportTask.callback = activity.new ExportListener();

        Bitmap logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.nome_logo, null);

        // The output path and the decoded logo bitmap are the task's two parameters.
        activity.exportTask.execute(file.getPath(), logoBitmap);
    }

    public class ExportListener implements ExportTask.ExportCallback {
        @Override
        public void onExportStart(int totalFrames) {
            Log.i("PROGRESSO", "INICIOU");
        }

        @Override
        public void onExportProgress(int f) {
        }

        @Override
        public void onExportError(final String error) {
            // A Toast must be shown on the UI thread, so it is posted with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SaveActivity.this, error,
                            Toast.LENGTH_LONG).show();
                }
            });

            setFinishOnTouchOutside(true);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public String getPathFromUri(Uri contentUri) {
        // Reads the DATA column of the first row; returns null when the query gives no cursor.
        Cursor cursor = managedQuery(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return null;
    }

    public void showProDialog() {
        // A new Dialog is built on each call; the field keeps only the latest one, so the duration
        // listener can dismiss it.
        proDialog = new Dialog(this);
        proDialog.dismiss();
        LayoutInflater dialogInflater = this.getLayoutInflater();
        View proDialogView = dialogInflater.inflate(R.layout.buy_pro_version, null);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Both minimums use 90% of the screen width, so the content is at least square.
        proDialogView.setMinimumWidth((int)(metrics.widthPixels*0.9f));
        proDialogView.setMinimumHeight((int)(metrics.widthPixels*0.9f));

        proDialog.setContentView(proDialogView);

        TextView buyNow = proDialogView.findViewById(R.id.buy_now);
        buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing through ACTION_VIEW; if no app handles it, the
                // ActivityNotFoundException is swallowed and nothing happens.
                try {
                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                    playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.calvora.photomotion"));
                    startActivity(playStoreIntent);
                } catch (ActivityNotFoundException anfe) {

                }
            }
        });

        proDialog.create();
        proDialog.show();
    }
}
