package its.myapps.haircolorchanger;

import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.util.ColorPicker;
import com.example.util.ColorPickerDialog;
import com.example.util.ImageSource;
import com.example.util.up_Model;
import com.filters.filter.ApplyFilters;
import com.filters.filter.PaletteColors;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import its.myapps.haircolorchanger.inapp.ProActivationSubscriptionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import adapter.CustomColorAdapter;
import adapter.PaletteAdapter;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;
import pro.ProChecker;

/**
 * One instance serves as the click listener for every button, the callback target for both color
 * lists and both pickers, the listener of the saturation, brightness and smoothing bars, the
 * effect callback, and the ColorHostView that the background tasks report to.
 */
public class PremiumColorActivity extends AppCompatActivity implements View.OnClickListener,
        PaletteAdapter.OnItemClickListener, ColorHostView, ColorPicker.OnColorPickListener
        , CustomColorAdapter.OnColorClickListener, SeekBar.OnSeekBarChangeListener, ImageEffects.EffectCallback {

    /**
     * Zoomable view that shows the composite preview. showImage swaps the bitmap inside its
     * existing drawable once one is set.
     */
    ImageViewTouch imageView;


    /**
     * Created lazily by showProgress and set back to null by dismissLoading, so each load after a
     * dismiss gets a fresh dialog.
     */
    private ProgressDialog dialogProgress;
    /**
     * Recolored image without the overlay. getAdjustedBitmap rebuilds it when pendRender is set,
     * and the saturation and brightness handlers replace it directly. The normal-quality save and
     * the preview both read it.
     */
    private Bitmap adjustedBitmap;
    /**
     * Level-stretched ARGB pixels of the prepared source; null until setSourceBitmap runs, and
     * several handlers return early while it is null. Renders pass a clone to the filters, so this
     * base array is reused unchanged for every color.
     */
    private int[] pixels;
    /**
     * overlayBitmap is set only by onEffectApplied and, once set, replaces the up_Model bitmap as
     * the top layer in the preview and in both saves. mWorkingBitmap is the mutable snapshot that
     * the adjustment bars start from.
     */
    private Bitmap sourceBitmap, overlayBitmap, mWorkingBitmap;
    /**
     * Palette position of the chosen color, -1 for none. It is handed to PaletteAdapter at
     * creation and kept across recreation.
     */
    private int mSelectPosition = -1;
    /**
     * Chosen ARGB color. Red is both the default and the marker loadColorFromIntent checks before
     * reading the intent extra.
     */
    private int mSelectCode = Color.RED;
    private CustomColorAdapter customAdapter;
    private PaletteAdapter listAdapter;
    /**
     * Level given to the filters, equal to the level bar progress plus 27. The value 127 selects
     * the plain applyColors path and any other value selects applyColorsAtLevel.
     */
    private int adjustVal;
    /**
     * userAdjustVal stays -1 until onCreate replaces it with half the level bar's maximum;
     * autoAdjustVal holds the level computed from the image, and 127 is only its value before any
     * image is loaded.
     */
    private int userAdjustVal = -1, autoAdjustVal = 127;
    /**
     * psHighlightShadow true skips shiftLevels during recoloring. isItFirstTime keeps the first
     * render free of the loading dialog and triggers the automatic level once. The other two flags
     * stop the title tab animations from overlapping.
     */
    private boolean psHighlightShadow = true, isItFirstTime = true, titleTabShown = true, animationIdle = true;
    /**
     * Written by requestRender and read and cleared by getAdjustedBitmap inside the task passed to
     * mTaskRunner; volatile makes each write visible to whichever thread runs that task.
     */
    private volatile boolean pendRender;
    private View btnAutoDetect;
    private SeekBar compSeek;
    private ImageSource mImageSource;
    /**
     * Remembers the quality picked in the save dialog so that onPermissionResult can resume the
     * same kind of save after the permission prompt.
     */
    private boolean isItSaveHighQuality;
    /**
     * viewSwitcher flips between the palette list and the custom picker. The two flippers switch
     * the action bars when adjustment mode is entered or left.
     */
    private ViewSwitcher viewSwitcher;
    private ViewFlipper viewFlipper, viewFlipper2;
    private RecyclerView recyclerCustom;
    private ColorPicker colorPicker;
    private AppCompatTextView okColor;
    /**
     * Non-cancelable dialog that runs animationDrawable while a non-live PreviewRenderTask
     * renders.
     */
    private Dialog mDialog;
    private AnimationDrawable animationDrawable;
    private TaskRunner mTaskRunner;
    /**
     * Loaded once in onCreate. The bottom and translate animations carry listeners that finish the
     * matching visibility and label changes when they end.
     */
    Animation animRightIn, animRightOut, animLeftIn, animLeftOut,
            animBottomIn, animBottomOut, animTransUp, animTransDown;
    private ProChecker proChecker;
    private ColorPickerDialog colorPickerDialog;
    // Storage access below Android 13: below 10 the save writes into Pictures, which needs write access (it covers reading).
    final private String storagePermission = SDK_INT < Build.VERSION_CODES.Q
            ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Registered as a field initializer, which happens before the activity starts, as the activity
     * result API requires. Its result is handled by onPermissionResult.
     */
    final private ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onPermissionResult);

    /**
     * Shared by the save screen and the subscription screen; onSaveActivityResult tells their
     * outcomes apart by result code.
     */
    final private ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSaveActivityResult);

    /**
     * Marks the adjusted bitmap as stale and queues a render. The third argument makes the render
     * live during the first-time flow, so no loading dialog and no delay. Afterwards every render
     * shows the loading dialog and waits 500 to 1140 ms before hiding it.
     */
    private void requestRender() {
        pendRender = true;
        mTaskRunner.executeAsync(new PreviewRenderTask(this, sourceBitmap, isItFirstTime), this::showImage);
    }

    /**
     * Copies adjustedBitmap once per adjustment session and then reuses the copy. Saturation and
     * brightness therefore always start from the same base instead of stacking on their own
     * previous output. resetAdjustUi recycles the copy and clears it.
     */
    private Bitmap getWorkingBitmap() {
        if (mWorkingBitmap == null) {
            if (adjustedBitmap == null) return null;
            mWorkingBitmap = adjustedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return mWorkingBitmap;
    }

    /**
     * Android 13 and later check READ_MEDIA_IMAGES; older versions check the write or read
     * permission chosen in storagePermission.
     */
    private boolean hasStoragePermission() {
        return (SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                ContextCompat.checkSelfPermission(
                        getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES)
                :
                ContextCompat.checkSelfPermission(
                        getApplicationContext(), storagePermission))
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Moving the level bar in code reaches its listener with fromUser false, which schedules the
     * render. The activated state marks the button as showing the automatic value, so the next tap
     * on it restores the user's value.
     */
    private void applyAutoAdjust() {
        btnAutoDetect.setActivated(true);
        if (SDK_INT >= Build.VERSION_CODES.N) {
            compSeek.setProgress(autoAdjustVal, true);
        } else compSeek.setProgress(autoAdjustVal);
    }

    // Mid-point of the strongest and weakest average channel over the opaque pixels.
    private int computeAutoAdjust(Bitmap bmp) {
        // A missing bitmap gives 0. setSourceBitmap turns 0 into a level of 200.
        if (bmp == null) return 0;
        // Starts as the full pixel count and loses one for each fully transparent pixel, so the
        // averages divide by the opaque pixels only.
        int totalPixel = bmp.getWidth() * bmp.getHeight();
        int red = 0, green = 0, blue = 0;
        int[] pixels = new int[totalPixel];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int color = pixels[(y * bmp.getWidth()) + x];
                // The unsigned shift yields the alpha byte as 0 to 255 without sign extension.
                int alpha = color >>> 24;
                if (alpha == 0) {
                    totalPixel--;
                    continue;
                }

                // Running sums of the red, green and blue bytes of each opaque pixel.
                red += (color >> 16) & 0xFF;
                green += (color >> 8) & 0xFF;
                blue += color & 0xFF;
            }
        }
        int higher, lower, b;

        // When every pixel is transparent the divisor is 0, the integer division throws
        // ArithmeticException, and 127 is returned. Example: averages of red 200, green 100 and
        // blue 50 give higher 200 and lower 50, so b is 125.
        try {
            higher = Math.max(red / totalPixel, Math.max(green / totalPixel, blue / totalPixel));
            lower = Math.min(red / totalPixel, Math.min(green / totalPixel, blue / totalPixel));
            b = (int) (((float) (higher + lower)) / 2);
        } catch (ArithmeticException e) {
            return 127;
        }
        return b;
    }

    /**
     * Rebuilds only when a render was requested; otherwise it returns the last result, which in
     * adjustment mode may be the saturated and brightened bitmap. The flag is cleared before the
     * rebuild, so a request that arrives during the rebuild keeps it set for the next render.
     */
    private Bitmap getAdjustedBitmap() {
        if (pendRender) {
            pendRender = false;
            // At the neutral level the chosen color's red, green and blue go to applyColors with a
            // final argument of 0. Every other level goes through applyColorsAtLevel instead.
            if (adjustVal == 127) {
                adjustedBitmap = Bitmap.createBitmap(ApplyFilters.applyColors(pixels.clone(),
                                Color.red(mSelectCode), Color.green(mSelectCode), Color.blue(mSelectCode), 0),
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
            } else {
                // When psHighlightShadow is off, shiftLevels first receives (adjustVal - 127) / 4,
                // so 187 gives 15.0 and 67 gives -15.0. Each branch clones pixels, so the filters
                // never change the base array.
                adjustedBitmap = Bitmap.createBitmap(
                        ApplyFilters.applyColorsAtLevel(!psHighlightShadow ? ApplyFilters.shiftLevels(pixels.clone(), (adjustVal - 127) / 4f) : pixels.clone(), adjustVal, mSelectCode),
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
            }
        }
        return adjustedBitmap;
    }

    /**
     * The dialog offers normal quality (positive button), high quality (neutral button) and cancel
     * (negative button). Nothing is shown while the activity is finishing or destroyed.
     */
    private void showSaveDialog() {
        if (isDestroyed() || isFinishing()) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getResources().getString(R.string.save_image_res) + "?")
                .setPositiveButton(getResources().getString(R.string.normal),
                        (dialog, which) -> onSaveNormal(dialog, which))
                .setNeutralButton(getResources().getString(R.string.high),
                        (dialog, which) -> onSaveHigh(dialog, which));
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog, which) -> noOpCancel(dialog, which));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The quality is recorded before the permission check, because a denied check launches the
     * prompt and the save then resumes from onPermissionResult. The saturation and brightness
     * passed on are the current progress of the two adjustment bars.
     */
    private void onSaveNormal(DialogInterface dialog, int which) {
        isItSaveHighQuality = false;
        if (ensureStoragePermission()) {
            saveImage(false, this, mImageSource,
                    ((SeekBar) findViewById(R.id.color_seek)).getProgress(),
                    ((SeekBar) findViewById(R.id.bright_seek)).getProgress());
        }
    }

    /**
     * Same as onSaveNormal but asks SaveImageTask to redecode and reprocess the full source file.
     */
    private void onSaveHigh(DialogInterface dialog, int which) {
        isItSaveHighQuality = true;
        if (!ensureStoragePermission()) return;
        saveImage(true, this, mImageSource,
                ((SeekBar) findViewById(R.id.color_seek)).getProgress(),
                ((SeekBar) findViewById(R.id.bright_seek)).getProgress());

    }

    /**
     * Opens the system details page of this app, where the user can grant the storage permission
     * by hand.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Only the storage or media entry decides the outcome; the notification permission requested
     * with it on Android 13 and later is ignored. On a grant the save restarts with the remembered
     * quality and the current bar values.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        if (Boolean.TRUE.equals(result.get(SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES
                : storagePermission))) {

            saveImage(isItSaveHighQuality, this, mImageSource,
                    ((SeekBar) findViewById(R.id.color_seek)).getProgress(),
                    ((SeekBar) findViewById(R.id.bright_seek)).getProgress());
        } else {
            // After a denial hasStoragePermission is false, so the settings route is taken only
            // when no rationale is due, which is the case once the system has stopped showing the
            // prompt. When a rationale is due, the dialog only closes.
            if (hasStoragePermission() == shouldShowRequestPermissionRationale(SDK_INT < Build.VERSION_CODES.TIRAMISU ?
                    storagePermission : Manifest.permission.READ_MEDIA_IMAGES)) {
                showMessage(((dialog, which) -> openAppSettings(dialog, which)),
                        getResources().getString(R.string.need_permission_to_save));
            } else {
                showMessage(((dialog, which) -> onPermissionDismiss(dialog, which)),
                        getResources().getString(R.string.need_permission_to_save));
            }
        }
    }

    /**
     * Result code 22221 is passed to the caller and the activity closes. Code 457851 removes the
     * watermark and the button drawables, as onCreate does for pro users, and is passed on too.
     * Any other code changes nothing.
     */
    private void onSaveActivityResult(ActivityResult result) {
        if (result == null) return;

        if (result.getResultCode() == 22221) {
            setResult(22221);
            finish();
        } else if (result.getResultCode() == 457851) {
            if (!isFinishing() && !isDestroyed()) {
                okColor.setCompoundDrawables(null, null, null, null);
                findViewById(R.id.waterMarkImage).setVisibility(View.GONE);
            }
            setResult(457851);
        }
    }

    /**
     * Adds the top system bar inset as the top margin of the main layout and the bottom inset as
     * the bottom margin or padding of the lower panels, so no control sits under the bars.
     * Returning CONSUMED stops the insets from reaching child views a second time.
     */
    private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets navigationBar = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                findViewById(R.id.main_relativ).getLayoutParams();
        params.topMargin = navigationBar.top;
        findViewById(R.id.main_relativ).setLayoutParams(params);

        ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams)
                findViewById(R.id.blend_linear).getLayoutParams();
        params1.bottomMargin = navigationBar.bottom;
        findViewById(R.id.blend_linear).setLayoutParams(params1);
        findViewById(R.id.recyclerPalette).setPadding(
                findViewById(R.id.recyclerPalette).getPaddingStart(),
                findViewById(R.id.recyclerPalette).getPaddingTop(),
                findViewById(R.id.recyclerPalette).getPaddingEnd(),
                navigationBar.bottom);
        findViewById(R.id.picker_parent).setPadding(
                findViewById(R.id.picker_parent).getPaddingStart(),
                findViewById(R.id.picker_parent).getPaddingTop(),
                findViewById(R.id.picker_parent).getPaddingEnd(),
                navigationBar.bottom
        );

        findViewById(R.id.nestScroll).setPadding(
                findViewById(R.id.nestScroll).getPaddingStart(),
                findViewById(R.id.nestScroll).getPaddingTop(),
                findViewById(R.id.nestScroll).getPaddingEnd(),
                navigationBar.bottom
        );
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Toggling the check flips whether getAdjustedBitmap shifts levels before recoloring, then
     * rerenders with the new setting.
     */
    private void onPsHighlightClick(View v) {
        CheckedTextView checkedTextView = (CheckedTextView) v;
        checkedTextView.toggle();
        psHighlightShadow = checkedTextView.isChecked();
        requestRender();
    }

    /**
     * Passes the saved path, or on Android 10 and later the content URI string, under the extra
     * "file_name". Its result arrives in onSaveActivityResult.
     */
    private void openSaveActivity(String file, DialogInterface dialog, int which) {
        Intent saveIntent = new Intent(this, SaveActivity.class);
        saveIntent.putExtra("file_name", file);
        resultLauncher.launch(saveIntent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Moving the bars back to 0, 23 and 50 in code reaches onProgressChanged with fromUser false,
     * which rerenders through onStopTrackingTouch. Saturation 50 gives a factor of 1.0. Brightness
     * 23 gives 126 and an offset of -1. resetAdjustUi then leaves adjustment mode.
     */
    private void onDiscardAdjustment(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (((SeekBar) (findViewById(R.id.smooth_seek))).getProgress() != 0)
            ((SeekBar) findViewById(R.id.smooth_seek)).setProgress(0);
        ((SeekBar) findViewById(R.id.bright_seek)).setProgress(23);
        ((SeekBar) findViewById(R.id.color_seek)).setProgress(50);
        resetAdjustUi();
    }


    /**
     * Single-button dialog used by the permission flow. The caller decides what the OK button
     * does.
     */
    private void showMessage(DialogInterface.OnClickListener onOkClickListener
    , String message) {
        if(isDestroyed() || isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onOkClickListener)
                .create()
                .show();
    }

    /**
     * Asks the media scanner to index the saved file so that gallery apps list it.
     */
    private void scanFile(String file) {
        MediaScannerConnection.scanFile(
                this, new String[]{file},
                null, null);
    }

    /**
     * Returns true when saving can go ahead at once. Below Android 6 permissions are granted at
     * install, so the result is always true there. Otherwise, when the permission is missing, the
     * prompt is launched and false is returned; the save then continues in onPermissionResult.
     */
    public boolean ensureStoragePermission() {
        if (SDK_INT >= Build.VERSION_CODES.M) {

            if (hasStoragePermission()) return true;

            permissionsLauncher.launch(SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.POST_NOTIFICATIONS
                    } :
                    new String[]{
                            storagePermission
                    });
            return false;
        }
        return true;
    }

    /**
     * Any exception from dismissing is swallowed, and the field is always cleared in the finally
     * block, so a later showProgress builds a new dialog.
     */
    public void dismissLoading() {

        try {
            if (!isDestroyed() && dialogProgress != null && dialogProgress.isShowing()) {
                dialogProgress.dismiss();
            }

        } catch (Exception e) {
        } finally {
            dialogProgress = null;
        }
    }


    /**
     * Called from the BitmapLoader constructor. The "cCode" extra is applied only while the color
     * is still red, so a restored non-red color survives recreation.
     */
    @Override
    public void loadColorFromIntent() {
        if (mSelectCode == Color.RED)
            mSelectCode = getIntent().getIntExtra("cCode", Color.RED);
    }

    /**
     * Called by PreviewRenderTask after a non-live render. It stops the animation and closes the
     * loading dialog if they are active.
     */
    @Override
    public void stopLoading() {
        if (isDestroyed()) return;

        if (animationDrawable != null && animationDrawable.isRunning())
            animationDrawable.stop();
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    /**
     * The overlay is cut to the up_Model bitmap's size. SRC_IN then redraws sourceBitmap only
     * where the overlay is opaque, so the overlay keeps its shape but shows source pixels. A null
     * overlay skips this step and only rerenders live with the previous top layer.
     */
    @Override
    public void onEffectApplied(Bitmap overlay) {
        if (overlay != null) {
            overlayBitmap = Bitmap.createBitmap(overlay, 0, 0, up_Model.getInstance().getBitmap().getWidth()
                    , up_Model.getInstance().getBitmap().getHeight());
            Canvas overlayCanvas = new Canvas(overlayBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setDither(true);
            paint.setFilterBitmap(true);

            overlayCanvas.drawBitmap(sourceBitmap, 0, 0, paint);

        }
        mTaskRunner.executeAsync(new PreviewRenderTask(this, sourceBitmap, true), this::showImage);
    }

    /**
     * The first bitmap creates the view's drawable. Later bitmaps are swapped into that same
     * FastBitmapDrawable, then the view is redrawn after 300 ms. During the first-time flow the
     * automatic level is applied after one second, which starts the next render.
     */
    @Override
    public void showImage(Bitmap bm) {
        if (isFinishing() || isDestroyed() || bm == null) return;

        if (imageView.getDrawable() == null)
            imageView.setImageBitmap(bm);
        else
            ((FastBitmapDrawable) imageView.getDrawable()).setBitmap(bm);

        imageView.postDelayed(this::refreshImage, 300);
        if (isItFirstTime)
            compSeek.postDelayed(this::applyAutoAdjust, 1000);
    }

    /**
     * The file is scanned even when the activity is closing. The dialog cannot be cancelled, so
     * the user must tap OK, which opens the save screen for this image.
     */
    @Override
    public void onImageSaved(String savedUri) {
        scanFile(savedUri);
        if (isDestroyed() || isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.image_saved_to_gallery))
                .setPositiveButton(getResources().getString(R.string.ok),
                        (dialog, which) -> openSaveActivity(savedUri, dialog, which)).setCancelable(false)
                .create().show();
    }

    /**
     * Ignored until the image pixels exist, so palette taps made during loading do nothing. An
     * empty code is ignored too.
     */
    @Override
    public void onColorSelected(int pos, String colorCode) {
        if (pixels == null || colorCode.isEmpty()) return;
        mSelectCode = Color.parseColor(colorCode);
        mSelectPosition = pos;
        requestRender();
    }

    /**
     * In adjustment mode, back leaves the mode directly when all three bars are at their defaults
     * (23, 50, 0) and asks first otherwise. In any other mode the normal back behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.blend_linear).getVisibility() == View.VISIBLE) {
            if (((SeekBar) findViewById(R.id.bright_seek)).getProgress() == 23
                    && ((SeekBar) findViewById(R.id.color_seek)).getProgress() == 50
                    && ((SeekBar) findViewById(R.id.smooth_seek)).getProgress() == 0) {
                resetAdjustUi();
            } else confirmDiscardAdjustment();

        } else super.onBackPressed();
    }

    /**
     * Central click handler for every button registered in onCreate, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back to the palette list: the palette tab gets the highlight, and the switcher steps
        // back only when the custom picker is the child on display.
        if (id == R.id.paletteOpt) {
            viewSwitcher.setInAnimation(animLeftIn);
            viewSwitcher.setOutAnimation(animRightOut);
            findViewById(R.id.customOpt).setBackground(null);
            findViewById(R.id.paletteOpt).setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.list_sub_bg_rounded_bs, null));
            if (viewSwitcher.getDisplayedChild() > 0)
                viewSwitcher.showPrevious();

            animationIdle = true;
            titleTabShown = true;
        } else if (id == R.id.customOpt) {
            // To the custom picker: it is seeded with the current color, and the title tab is
            // pinned visible because the palette's scroll listener no longer manages it.
            viewSwitcher.setInAnimation(animRightIn);
            viewSwitcher.setOutAnimation(animLeftOut);
            findViewById(R.id.paletteOpt).setBackground(null);
            findViewById(R.id.customOpt).setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.list_sub_bg_rounded_bs, null));

            colorPicker.setColor(mSelectCode);
            if (viewSwitcher.getDisplayedChild() < 1)
                viewSwitcher.showNext();

            titleTabShown = false;
            findViewById(R.id.title_tab).setVisibility(View.VISIBLE);

        } else if (id == R.id.cPicker2) {
            // Only pro users get the full color dialog. Original and selected colors both start at
            // the current color, and its result arrives in onColorChanged.
            if (!proChecker.isPro() || isDestroyed() || isFinishing()) return;

            colorPickerDialog.setOriginalColor(mSelectCode);
            colorPickerDialog.setSelectedColor(mSelectCode);
            colorPickerDialog.show();

        } else if (id == R.id.autoComp) {
            // Toggles between the automatic level and the user's last level; both moves happen in
            // code, so the level bar's listener rerenders.
            if (btnAutoDetect.isActivated()) {
                btnAutoDetect.setActivated(false);
                if (SDK_INT >= Build.VERSION_CODES.N) {
                    compSeek.setProgress(userAdjustVal, true);
                } else compSeek.setProgress(userAdjustVal);
            } else {
                applyAutoAdjust();
            }
        } else if (id == R.id.reset_comp) {
            // Returns the level to the middle of the bar and makes that the user's value. With a
            // maximum of 200, for instance, progress 100 gives adjustVal 127, the plain recolor
            // path.
            btnAutoDetect.setActivated(false);
            if (SDK_INT >= Build.VERSION_CODES.N) {
                int max = userAdjustVal = compSeek.getMax() / 2;
                compSeek.setProgress(max, true);

            } else
                compSeek.setProgress(userAdjustVal = compSeek.getMax() / 2);

        } else if (id == R.id.compShowHide) {
            // View.VISIBLE is 0 and View.GONE is 8, so attr is 8 while the panel shows and 0 while
            // hidden. The panel is made visible first so either animation can be seen.
            // animBottomOut's listener hides the panel again when it ends.
            int attr = Math.abs(findViewById(R.id.compParent).getVisibility() - View.GONE);
            findViewById(R.id.compParent).setVisibility(View.VISIBLE);
            findViewById(R.id.compParentTop).startAnimation(attr > 0 ? animBottomOut : animBottomIn);
        } else if (id == R.id.okColor) {
            // Users without pro go to the subscription screen, and its result may unlock the
            // watermark in onSaveActivityResult. Pro users move into adjustment mode: the tabs and
            // color panels hide, and both flippers advance to the adjustment bars.
            if (!proChecker.isPro()) {
                Intent i = new Intent(PremiumColorActivity.this, ProActivationSubscriptionActivity.class);
                resultLauncher.launch(i);
                return;
            }
            findViewById(R.id.paletteOpt).setVisibility(View.GONE);
            findViewById(R.id.customOpt).setVisibility(View.GONE);
            findViewById(R.id.adjustmentOpt).setVisibility(View.VISIBLE);
            findViewById(R.id.compParentTop).setVisibility(View.GONE);
            viewSwitcher.setVisibility(View.GONE);
            viewFlipper.showNext();
            viewFlipper2.showNext();
            findViewById(R.id.blend_linear).setVisibility(View.VISIBLE);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        } else if (id == R.id.reset_smooth) {
            // Each reset moves its bar in code, which reaches onProgressChanged with fromUser
            // false and reapplies the effect through onStopTrackingTouch.
            if (SDK_INT >= Build.VERSION_CODES.N) {
                ((SeekBar) findViewById(R.id.smooth_seek)).setProgress(0, true);
            } else ((SeekBar) findViewById(R.id.smooth_seek)).setProgress(0);

        } else if (id == R.id.reset_bright) {
            if (SDK_INT >= Build.VERSION_CODES.N) {
                ((SeekBar) findViewById(R.id.bright_seek)).setProgress(23, true);
            } else ((SeekBar) findViewById(R.id.bright_seek)).setProgress(23);

        } else if (id == R.id.reset_color) {
            if (SDK_INT >= Build.VERSION_CODES.N)
                ((SeekBar) findViewById(R.id.color_seek)).setProgress(50, true);
            else ((SeekBar) findViewById(R.id.color_seek)).setProgress(50);

        } else if (id == R.id.okSave) {
            // Asks for the save quality; the save itself starts from the dialog buttons.
            showSaveDialog();
        } else if (id == R.id.back) {
            onBackPressed();
        }

    }

    /**
     * Builds the whole screen, restores saved fields before any listener can read them, and ends
     * by starting the image load whose result goes to setSourceBitmap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.premium_color_window);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_relativ), (view, windowInsets) ->
                onApplyWindowInsets(view, windowInsets));
        // Keys match onSaveInstanceState. The current field values act as defaults for any key
        // that is missing.
        if (savedInstanceState != null) {
            isItFirstTime = savedInstanceState.getBoolean("isFirstTime", isItFirstTime);
            psHighlightShadow = savedInstanceState.getBoolean("psHighlShdw", psHighlightShadow);
            mSelectCode = savedInstanceState.getInt("color", mSelectCode);
            mSelectPosition = savedInstanceState.getInt("position", mSelectPosition);
            adjustVal = savedInstanceState.getInt("mAdjustVal", adjustVal);
            autoAdjustVal = savedInstanceState.getInt("autoCompDvalue", autoAdjustVal);
            userAdjustVal = savedInstanceState.getInt("mUserAdjustVal", userAdjustVal);
        }
        okColor = findViewById(R.id.okColor);
        findViewById(R.id.autoComp).setOnClickListener(this);
        findViewById(R.id.reset_comp).setOnClickListener(this);
        findViewById(R.id.cPicker2).setOnClickListener(this);
        findViewById(R.id.adjustmentOpt).setOnClickListener(this);
        findViewById(R.id.paletteOpt).setOnClickListener(this);
        findViewById(R.id.customOpt).setOnClickListener(this);
        findViewById(R.id.reset_smooth).setOnClickListener(this);
        findViewById(R.id.reset_bright).setOnClickListener(this);
        findViewById(R.id.reset_color).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.okColor).setOnClickListener(this);
        findViewById(R.id.okSave).setOnClickListener(this);
        findViewById(R.id.compShowHide).setOnClickListener(this);

        // Pro users never see the watermark or the extra drawables on the confirm button.
        proChecker = new ProChecker(this);
        if (proChecker.isPro()) {
            okColor.setCompoundDrawables(null, null, null, null);
            findViewById(R.id.waterMarkImage).setVisibility(View.GONE);
        }
        compSeek = findViewById(R.id.color_adjust);
        // Listener for the level bar only; the three adjustment bars use the activity's own
        // listener methods.
        compSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs once a programmatic change settles. The first one hides the detection hint and
            // ends the first-time flow, so later renders show the loading dialog.
            private void onSeekSettled() {
                if (isItFirstTime) {
                    findViewById(R.id.detect_fade).setVisibility(View.GONE);
                    isItFirstTime = false;
                }
                runOnUiThread(this::renderOnUi);
            }

            // User drags are handled once at release in onStopTrackingTouch, so only changes made
            // in code are handled here.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only programmatic changes (auto adjust / reset) re-render here.
                if (fromUser) return;
                // The offset of 27 maps progress 100 to the neutral level 127.
                adjustVal = seekBar.getProgress() + 27;
                if (pixels == null) return;
                // Nothing renders before the pixels exist. Changes made in code render after a
                // delay of 500 ms on first use and 300 ms afterwards.
                seekBar.postDelayed(this::onSeekSettled, isItFirstTime ? 500 : 300);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // A finished drag turns automatic mode off, stores the bar value as the user's level
            // and rerenders.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                btnAutoDetect.setActivated(false);
                adjustVal = (userAdjustVal = seekBar.getProgress()) + 27;
                if (pixels == null) return;
                requestRender();
            }

            private void renderOnUi() {
                requestRender();
            }
        });
        // The middle of the bar becomes the user's level unless a saved value was restored.
        userAdjustVal = userAdjustVal < 0 ? compSeek.getMax() / 2 : userAdjustVal;
        findViewById(R.id.psHlightShdw).setOnClickListener(this::onPsHighlightClick);

        // Helpers built before the first task is queued; mTaskRunner runs every render, load and
        // save in this screen.
        mImageSource = new ImageSource(this);
        mTaskRunner = new TaskRunner();
        btnAutoDetect = findViewById(R.id.autoComp);
        viewSwitcher = findViewById(R.id.viewSwitchPC);
        viewFlipper = findViewById(R.id.actionFliper);
        viewFlipper2 = findViewById(R.id.actionFliper1);
        viewFlipper.setInAnimation(this, R.anim.fade_in);
        viewFlipper.setOutAnimation(this, R.anim.fade_out);
        viewFlipper2.setInAnimation(this, R.anim.top_in);
        viewFlipper2.setOutAnimation(this, R.anim.top_out);
        imageView = findViewById(R.id.pcImgView);
        // FIT_HEIGHT display type for the zoomable preview.
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_HEIGHT);
        animRightOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
        animLeftIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
        animRightIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in);
        animLeftOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out);
        animBottomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_in);
        animBottomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_out);
        animTransUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.trans_upwards);
        animTransDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.trans_downwards);

        // When the hide animation ends, the panel is set to GONE and the arrow and label flip to
        // offer showing it again.
        animBottomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.compParent).setVisibility(View.GONE);
                findViewById(R.id.arrowHide).setScaleY(-1);
                ((AppCompatTextView) findViewById(R.id.textHideShow)).setText(R.string.show);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // When the show animation ends, the arrow and label flip back to offer hiding.
        animBottomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.arrowHide).setScaleY(1);
                ((AppCompatTextView) findViewById(R.id.textHideShow)).setText(R.string.hide);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // animationIdle goes false while the title tab slides, so the scroll listener cannot start
        // another slide. On end the tab is hidden only when the palette list is on display.
        animTransUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationIdle = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewSwitcher.getDisplayedChild() < 1)
                    findViewById(R.id.title_tab).setVisibility(View.GONE);
                animationIdle = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Slide-down counterpart; it only tracks the idle flag because the tab was already made
        // visible before it starts.
        animTransDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationIdle = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationIdle = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Title-less, non-cancelable dialog with a transparent background whose image is the
        // AnimationDrawable that startLoading and stopLoading run.
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.hair_loading);
        if (mDialog.getWindow() != null)
            mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView imageLoadingHair = mDialog.findViewById(R.id.loading_img);
        mDialog.setCancelable(false);
        animationDrawable = (AnimationDrawable) (imageLoadingHair.getDrawable());
        RecyclerView paletteRecycler = findViewById(R.id.recyclerPalette);
        RecyclerView.LayoutManager paletteLayoutManager = new LinearLayoutManager(getApplicationContext(),
                RecyclerView.VERTICAL, false);
        paletteRecycler.setLayoutManager(paletteLayoutManager);
        // Recent colors are stored as one comma-separated string in this private preferences file.
        // A non-empty string replaces the static default list before the palette adapter copies
        // it.
        SharedPreferences sharedPreferences = getSharedPreferences("MyCustomColor", Context.MODE_PRIVATE);
        String rColors = sharedPreferences.getString("RecentColors", "");
        if (!rColors.equals("")) {
            PaletteColors.rColors = rColors.split(",");
        }
        // The palette adapter receives the fixed palette, a mutable copy of the recent colors, and
        // the restored selection.
        listAdapter = new PaletteAdapter(Arrays.asList(PaletteColors.pColors),
                new ArrayList<>(Arrays.asList(PaletteColors.rColors)), mSelectPosition, this);

        paletteRecycler.setAdapter(listAdapter);

        // Hide the title tab while scrolling down, show it again when scrolling back up.
        paletteRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Downward scrolls hide the title tab only when they move more than the _10sdp
            // dimension in one event. It returns on a fast upward scroll past _minus17sdp, or
            // whenever the list reaches its top while the tab is hidden.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0) {
                    if (animationIdle && titleTabShown && dy >
                            getResources().getDimensionPixelSize(R.dimen._10sdp)) {
                        findViewById(R.id.title_tab).startAnimation(animTransUp);


                        titleTabShown = false;
                    }
                } else {
                    if ((animationIdle && dy < getResources().getDimensionPixelSize(
                            R.dimen._minus17sdp) && !titleTabShown) ||
                            (!recyclerView.canScrollVertically(-1) && findViewById(
                                    R.id.title_tab).getVisibility() != View.VISIBLE)) {
                        findViewById(R.id.title_tab).setVisibility(View.VISIBLE);
                        findViewById(R.id.title_tab).startAnimation(animTransDown);
                        titleTabShown = true;
                    }

                }

            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Custom colors come from the same preferences file, stored under a separate key.
        recyclerCustom = findViewById(R.id.recyclerCustom);
        RecyclerView.LayoutManager customLayoutManager = new LinearLayoutManager(getApplicationContext(),
                RecyclerView.VERTICAL, false);
        recyclerCustom.setLayoutManager(customLayoutManager);

        String cColors = sharedPreferences.getString("CustomColors", "");
        if (!cColors.isEmpty()) {
            PaletteColors.cColors = cColors.split(",");
        }

        // The adapter keeps its own list, so the static array is emptied afterwards; a later
        // onCreate with nothing saved starts with no custom colors.
        customAdapter = new CustomColorAdapter(new ArrayList<>(Arrays.asList(PaletteColors.cColors)), this);
        recyclerCustom.setAdapter(customAdapter);
        PaletteColors.cColors = new String[0];
        findViewById(R.id.imageViewClose).setOnClickListener(this::onCloseClick);

        // The inline picker reports its OK button through onCustomColorPicked.
        colorPicker = findViewById(R.id.customCP);
        colorPicker.setOkButton(findViewById(R.id.okCP), this);
        // The BitmapLoader constructor runs here, so the progress dialog shows and the intent
        // color is read before decoding starts. The decoded bitmap, or null, goes to
        // setSourceBitmap.
        mTaskRunner
                .executeAsync(new BitmapLoader(this,
                                mImageSource.getImagePath().toString()),
                        this::setSourceBitmap);
        // Picked colors become the current color and are added to the custom list as a six-digit
        // hex string of the low 24 bits; for example 0xFF3366CC becomes "#3366CC".
        colorPickerDialog = new ColorPickerDialog(this, Color.RED);
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onBitmapChanged(int bindId, Bitmap b) {

            }

            @Override
            public void onColorChanged(int codeColor) {
                mSelectCode = codeColor;
                customAdapter.addColor(String.format("#%06X", (0xFFFFFF & mSelectCode)));
                colorPicker.setColor(codeColor);
                recyclerCustom.scrollToPosition(0);
                requestRender();
            }

        });
        ((SeekBar) findViewById(R.id.color_seek)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.bright_seek)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.smooth_seek)).setOnSeekBarChangeListener(this);
    }

    /**
     * Closes the progress dialog before the window goes away.
     */
    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }


    /**
     * Keys must match those read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isFirstTime", isItFirstTime);
        outState.putBoolean("psHighlShdw", psHighlightShadow);
        outState.putInt("color", mSelectCode);
        outState.putInt("position", mSelectPosition);
        outState.putInt("mAdjustVal", adjustVal);
        outState.putInt("autoCompDvalue", autoAdjustVal);
        outState.putInt("mUserAdjustVal", userAdjustVal);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both color lists are written back to the preferences file under the keys that onCreate
     * reads.
     */
    @Override
    public void onStop() {
        super.onStop();

        customAdapter.saveColors(this, "MyCustomColor", "CustomColors");
        listAdapter.saveColors(this, "MyCustomColor", "RecentColors");
    }

    /**
     * Shared release handler for the three adjustment bars, also reached from onProgressChanged
     * for changes made in code.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Smoothing needs a live up_Model bitmap; without one the screen shows an error and
        // closes. The radius is progress plus 1, and the result comes back through
        // onEffectApplied.
        if (seekBar.getId() == R.id.smooth_seek) {
            if (up_Model.getInstance().getBitmap() == null || up_Model.getInstance().getBitmap().isRecycled()) {
                Toast.makeText(getApplicationContext(), getResources()
                        .getString(R.string.error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            ImageEffects.applySmoothing(up_Model.getInstance().getBitmap(), seekBar.getProgress() + 1, this, this);
        } else if (seekBar.getId() == R.id.color_seek) {
            if (getWorkingBitmap() == null) return;
            adjustedBitmap = applySaturation(mWorkingBitmap, seekBar.getProgress());
            adjustedBitmap = applyBrightness(adjustedBitmap, (((SeekBar) findViewById(R.id.bright_seek)).getProgress()) + 103);

        } else if (seekBar.getId() == R.id.bright_seek) {
            if (getWorkingBitmap() == null) return;
            adjustedBitmap = applySaturation(mWorkingBitmap,
                    ((SeekBar) findViewById(R.id.color_seek)).getProgress());
            adjustedBitmap = applyBrightness(adjustedBitmap, ((seekBar.getProgress()) + 103));
        }
        // Rerenders live at once. In the smoothing branch onEffectApplied renders again once the
        // effect is done.
        mTaskRunner.executeAsync(new PreviewRenderTask(this, sourceBitmap, true), this::showImage);
    }

    /**
     * Shows the loading dialog and starts its animation. Nothing happens while the activity is
     * closing or before the animation exists.
     */
    @Override
    public void startLoading() {
        if (isDestroyed() || isFinishing() || animationDrawable == null) return;
        animationDrawable.start();
        mDialog.show();
    }

    /**
     * Recycling the snapshot makes the next adjustment session copy whatever adjustedBitmap holds
     * at that time. The rest reverses what the confirm button changed.
     */
    void resetAdjustUi() {
        if (mWorkingBitmap != null && !mWorkingBitmap.isRecycled())
            mWorkingBitmap.recycle();
        mWorkingBitmap = null;
        viewFlipper.showPrevious();
        viewFlipper2.showPrevious();
        findViewById(R.id.blend_linear).setVisibility(View.GONE);
        findViewById(R.id.paletteOpt).setVisibility(View.VISIBLE);
        findViewById(R.id.customOpt).setVisibility(View.VISIBLE);
        findViewById(R.id.adjustmentOpt).setVisibility(View.GONE);
        findViewById(R.id.compParentTop).setVisibility(View.VISIBLE);
        viewSwitcher.setVisibility(View.VISIBLE);
        overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    /**
     * Palette picks also enter the custom list, which is scrolled to its first row, and the page
     * scrolls back to its top.
     */
    @Override
    public void onPaletteColorPicked(int colorCode) {
        mSelectCode = colorCode;
        customAdapter.addColor(
                String.format("#%06X", (0xFFFFFF & mSelectCode))
        );
        ((NestedScrollView) findViewById(R.id.nestScroll)).fullScroll(View.FOCUS_UP);
        recyclerCustom.scrollToPosition(0);
        requestRender();

    }

    /**
     * Closes the screen without saving once the user confirms.
     */
    void confirmDiscard() {
        if (isDestroyed() || isFinishing()) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getResources().getString(R.string.discard_changes))
                .setPositiveButton(getResources().getString(R.string.discard),
                        (dialog, which) -> onDiscardConfirm(dialog, which));
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog, which) -> noOpDiscardCancel(dialog, which));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Called with the decoded bitmap. The screen needs both that bitmap and a live up_Model
     * bitmap, otherwise it shows an error and closes.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        dismissLoading();
        if (bitmap != null && up_Model.getInstance().getBitmap() != null && !(up_Model.getInstance().getBitmap()).isRecycled()) {
            sourceBitmap = bitmap;
            // The prepared copy fills the pixel array, and stretchLevels then rescales those
            // pixels before any recoloring.
            pixels = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
            adjustedBitmap = ImageSource.prepareBitmap(
                    sourceBitmap.copy(Bitmap.Config.ARGB_8888, true));

            adjustedBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0,
                    sourceBitmap.getWidth(), sourceBitmap.getHeight());

            pixels = ApplyFilters.stretchLevels(pixels);

            Paint paintSrcOut = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintSrcOut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            paintSrcOut.setDither(true);
            paintSrcOut.setFilterBitmap(true);

            Paint paintSrc = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintSrc.setDither(true);
            paintSrc.setFilterBitmap(true);

            // The up_Model bitmap is drawn first, then the source with SRC_OUT, which keeps source
            // pixels only where the first layer is transparent. computeAutoAdjust therefore
            // averages only that uncovered part.
            Bitmap imageBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas imageCanvas = new Canvas(imageBitmap);
            imageCanvas.drawBitmap(up_Model.getInstance().getBitmap(), 0, 0, paintSrc);
            imageCanvas.drawBitmap(sourceBitmap, 0, 0, paintSrcOut);
            // Maps the 0 to 255 average onto the level bar. An average of 127 gives 127/255*200 =
            // 99.6, minus 200 is -100.4, and the absolute value truncates to 100.
            autoAdjustVal = (int) Math.abs(computeAutoAdjust(imageBitmap) / 255f * 200 - 200);
            // Queued while isItFirstTime still has its old value, so the first render of a fresh
            // screen is live.
            requestRender();
            // The first-time flow continues only on a fresh start whose automatic level differs
            // from the middle of the bar. Then the detection hint shows, and showImage later
            // applies the automatic level.
            if (!(isItFirstTime && adjustVal == 0 && autoAdjustVal != (compSeek.getMax() / 2)))
                isItFirstTime = false;
            else findViewById(R.id.detect_fade).setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * High quality passes no bitmap, so SaveImageTask redecodes the source file. Normal quality
     * composites the preview layers first.
     */
    public void saveImage(boolean highQuality, ColorHostView host, ImageSource imageSource, int saturation,
                          int brightness) {
        if (highQuality) {
            SaveImageTask saveTask = new SaveImageTask(null, host, imageSource.getImagePath().toString()
                    , saturation, brightness, mSelectCode);
            mTaskRunner.executeAsync(saveTask, saveTask::onSaveFinished);
        } else {
            // Normal quality needs a rendered preview; without one an error shows and nothing is
            // saved.
            if (adjustedBitmap == null) {
                Toast.makeText(this, getResources().getString(R.string.error)
                        , Toast.LENGTH_LONG).show();
                return;
            }
            // Narrow previews are scaled up to 720 px wide, and wider ones keep their size. A 612
            // px wide preview gets a scale of about 1.176, so it becomes 720 px wide.
            float scale = adjustedBitmap.getWidth() < 720 ? 720f / adjustedBitmap.getWidth() : 1f;
            Bitmap scaled = Bitmap.createBitmap(
                    (int) (adjustedBitmap.getWidth() * scale),
                    (int) (adjustedBitmap.getHeight() * scale),
                    Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(scaled);
            canvas.drawBitmap(adjustedBitmap, matrix, paint);
            // The top layer follows the preview: the smoothed overlay when it exists, else the
            // up_Model bitmap.
            if (overlayBitmap != null)
                canvas.drawBitmap(overlayBitmap, matrix, paint);
            else canvas.drawBitmap(up_Model.getInstance().getBitmap(), matrix, paint);
            SaveImageTask saveTask = new SaveImageTask(scaled, host, imageSource.getImagePath().toString()
                    , saturation, brightness, mSelectCode);
            mTaskRunner.executeAsync(saveTask, saveTask::onSaveFinished);
        }

    }

    /**
     * Posted from showImage so the view redraws after the bitmap swap.
     */
    private void refreshImage() {
        imageView.invalidate();
    }

    private void onDiscardConfirm(DialogInterface dialog, int which) {

        finish();
    }

    private void onCloseClick(View v) {
        confirmDiscard();
    }

    /**
     * The factor is val / 50, so 0 gives grayscale, 50 leaves colors as they are, and 100 doubles
     * saturation.
     */
    public Bitmap applySaturation(Bitmap src, int val) {
        ColorMatrix mat = new ColorMatrix();
        ColorMatrixColorFilter filt = new ColorMatrixColorFilter(mat);
        Paint pnt = new Paint();
        pnt.setColorFilter(filt);
        final Bitmap bmDest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        float rval = (float) val;
        rval = rval / 50f;
        mat.setSaturation(rval);
        Canvas cans = new Canvas(bmDest);
        filt = new ColorMatrixColorFilter(mat);
        pnt.setColorFilter(filt);
        cans.drawBitmap(src, 0, 0, pnt);
        return bmDest;
    }

    /**
     * Asked when leaving adjustment mode with changed bars. The dialog cannot be cancelled by
     * touching outside, and OK resets the bars.
     */
    void confirmDiscardAdjustment() {
        if (isDestroyed() || isFinishing()) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.discard_adjustment))
                .setPositiveButton(getResources().getString(R.string.ok),
                        (dialog, which) -> onDiscardAdjustment(dialog, which));

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog, which) -> PremiumColorActivity.dismissAdjustDialog(dialog, which)).setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Adds value - 127 to red, green and blue and leaves alpha alone; the color matrix clamps
     * results to 0 to 255. For example, 150 brightens each channel by 23.
     */
    public Bitmap applyBrightness(Bitmap src, int value) {
        Bitmap bmOut = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix brightnessCM = new ColorMatrix();
        int newAlpha = 0;
        float[] newMatrix = new float[20];
        newMatrix[0] = 1;
        newMatrix[1] = 0;
        newMatrix[2] = 0;
        newMatrix[3] = 0;
        newMatrix[4] = (float) (value - 127);
        newMatrix[5] = 0;
        newMatrix[6] = 1;
        newMatrix[7] = 0;
        newMatrix[8] = 0;
        newMatrix[9] = (float) (value - 127);
        newMatrix[10] = 0;
        newMatrix[11] = 0;
        newMatrix[12] = 1;
        newMatrix[13] = 0;
        newMatrix[14] = (float) (value - 127);
        newMatrix[15] = 0;
        newMatrix[16] = 0;
        newMatrix[17] = 0;
        newMatrix[18] = 1;
        newMatrix[19] = newAlpha;
        brightnessCM.set(newMatrix);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(brightnessCM));
        Canvas canvas = new Canvas(bmOut);
        canvas.drawBitmap(src, 0, 0, paint);
        return bmOut;
    }

    /**
     * Reuses one non-cancelable progress dialog until dismissLoading clears it.
     */
    @Override
    public void showProgress() {
        if (isDestroyed() || isFinishing()) return;

        if (dialogProgress == null) {
            dialogProgress = new ProgressDialog(this);
            dialogProgress.setMessage("Loading. Please wait...");
            dialogProgress.setIndeterminate(false);
            dialogProgress.setCancelable(false);
        }
        dialogProgress.show();
    }

    /**
     * Applies a color from the inline picker and rerenders. Unlike palette taps it does not wait
     * for the pixels to load.
     */
    @Override
    public void onCustomColorPicked(String colorCode) {
        if (colorCode.isEmpty()) return;
        mSelectCode = Color.parseColor(colorCode);
        colorPicker.setColor(mSelectCode);
        requestRender();
    }

    /**
     * Only changes made in code, from the reset buttons or the discard flow, run the release
     * handler here. User drags apply once on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) onStopTrackingTouch(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The dialog closes on its own after the button, so this handler has nothing to do.
     */
    private static void onPermissionDismiss(DialogInterface dialog, int which) {
    }

    private static void noOpCancel(DialogInterface dialog, int which) {
    }

    private static void noOpDiscardCancel(DialogInterface dialog, int which) {
    }

    /**
     * Closes the dialog explicitly, since it was built as non-cancelable.
     */
    private static void dismissAdjustDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Static so it holds no reference to the activity. Its constructor runs on the caller's thread
     * and shows progress and loads the intent color before call() decodes.
     */
    static class BitmapLoader implements Callable<Bitmap> {
        private final String imagePath;

        public BitmapLoader(ColorHostView host, String imagePath) {
            this.imagePath = imagePath;
            host.showProgress();
            host.loadColorFromIntent();
        }

        // Decodes the image and scales it to fit within 612x816.
        Bitmap loadScaledBitmap(String path) {
            // A positive priority of 9 runs this thread below normal, close to the background
            // level of 10.
            android.os.Process.setThreadPriority(9);
            if (path == null) return null;
            BitmapFactory.Options op = new BitmapFactory.Options();
            // The first pass reads only the image size, so no pixels are loaded.
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, op);
            int h = op.outHeight;
            int w = op.outWidth;
            float ra = (float) w / (float) h;
            // A width of 0 means the file could not be read as an image.
            if (w == 0)
                return null;
            // 0.75 is 612/816. Taller images fit the height and wider ones fit the width. For
            // example, 1000x3000 becomes 272x816, 4000x3000 becomes 612x459, and 3000x4000 becomes
            // 612x816 exactly.
            if (h > 816 || w > 612) {
                if (ra < 0.75) {
                    w = (int) ((816f / h) * w);
                    h = 816;
                } else {
                    if (ra > 0.75) {
                        h = (int) ((612f / w) * h);
                    } else h = 816;
                    w = 612;
                }
            }
            // ImageSource chooses the subsampling factor for the target size before the real
            // decode.
            op.inSampleSize = ImageSource.calculateInSampleSize(op, w, h);
            op.inJustDecodeBounds = false;
            op.inDither = false;
            op.inPurgeable = true;
            op.inInputShareable = true;
            op.inTempStorage = new byte[16 * 1024];
            Bitmap temp = BitmapFactory.decodeFile(path, op);
            if (temp == null) return null;
            Bitmap bmp = null;
            // A target of zero size or too little memory ends the load with null, which
            // setSourceBitmap reports as an error.
            try {
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError | IllegalArgumentException ex) {
                System.gc();
                ex.printStackTrace();
                return null;
            }
            // After the full decode, outWidth and outHeight hold the decoded size. Scaling around
            // the center while drawing the decoded image centered makes it fill the target
            // exactly.
            float ratioX = w / (float) op.outWidth;
            float ratioY = h / (float) op.outHeight;
            float midX = w / 2.0f;
            float midY = h / 2.0f;
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, midX, midY);
            Canvas canvas = new Canvas(bmp);
            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(temp, midX - temp.getWidth() / 2.0f,
                    midY - temp.getHeight() / 2.0f,
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            return bmp;
        }

        @Override
        public Bitmap call() {
            return loadScaledBitmap(imagePath);
        }
    }

    /**
     * Inner class, so it reads the activity's current state through getAdjustedBitmap when it
     * runs, not when it is built.
     */
    private class PreviewRenderTask implements Callable<Bitmap> {
        private final boolean isLive;
        private final Bitmap input;
        private final ColorHostView host;

        /**
         * Built on the caller's thread; a non-live render shows the loading dialog from there.
         */
        public PreviewRenderTask(ColorHostView host, Bitmap input, boolean isLive) {
            if (!isLive) host.startLoading();
            this.host = host;
            this.input = input;
            this.isLive = isLive;
        }

        /**
         * Draws the adjusted image and then the top layer, the overlay when present and otherwise
         * the up_Model bitmap. A non-live render also waits 500 to under 1140 ms before closing
         * the loading dialog.
         */
        protected Bitmap renderPreview() {
            Bitmap bitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(getAdjustedBitmap(), 0, 0, paint);
            if (overlayBitmap != null)
                canvas.drawBitmap(overlayBitmap, 0, 0, paint);
            else canvas.drawBitmap(up_Model.getInstance().getBitmap(), 0, 0, paint);
            if (!isLive) {
                try {
                    Thread.sleep((long) (500 + Math.random() * 640));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                host.stopLoading();
            }

            return bitmap;
        }

        @Override
        public Bitmap call() {
            return renderPreview();
        }
    }

    /**
     * The constructor shows its own progress dialog and fixes the top layer. call() does the
     * decoding and writing. saved and savedUri carry the outcome to onSaveFinished, because call()
     * returns a string only on low memory.
     */
    class SaveImageTask implements Callable<String> {

        private final Paint maskPaint, bitmapPaint;
        private final Bitmap overlay;
        private final int bright, saturation, code;
        final String sourcePath;
        boolean saved = false;
        String savedUri;
        Bitmap result;
        private ProgressDialog progressDialog;
        private final ColorHostView listener;

        SaveImageTask(Bitmap image, ColorHostView host, String path, int sat, int bri, int colorCode) {
            result = image;
            listener = host;
            sourcePath = path;
            progressDialog = ProgressDialog.show(PremiumColorActivity.this,
                    getResources().getString(R.string.saving),
                    getResources().getString(R.string.please_wait), true);
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            maskPaint.setDither(true);
            maskPaint.setFilterBitmap(true);
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);
            // The top layer is fixed when the task is built, so a later smoothing does not change
            // this save.
            overlay = overlayBitmap != null ? overlayBitmap : up_Model.getInstance().getBitmap();
            code = colorCode;
            saturation = sat;
            bright = bri;
        }

        /**
         * Draws the source with saturation 0, giving a gray copy that still has its alpha.
         */
        private Bitmap toGrayscale(Bitmap source) {
            Bitmap bm = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint();
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            paint.setColorFilter(filter);
            canvas.drawBitmap(source, 0, 0, paint);
            return bm;
        }


        /**
         * Android 10 and later: inserts a row under Pictures in the save_directory folder and
         * writes a JPEG at quality 90. On any failure the row is deleted and the IOException is
         * thrown again; the stream is closed in every case.
         */
        private void saveToMediaStore(Bitmap bitmap, String filename) throws IOException {
            String relativePath = Environment.DIRECTORY_PICTURES
                    + File.separator
                    + getResources().getString(R.string.save_directory);
            ContentResolver contentResolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            Uri imageUri = null;
            OutputStream oStream = null;
            try {
                imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if(imageUri==null)
                    throw new IOException("Failed to create new MediaStore record.");
                oStream = contentResolver.openOutputStream(imageUri);

                if(oStream==null)
                    throw new IOException("Failed to get output stream.");

                boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, oStream);
                if (!success) throw new IOException("Failed to save bitmap.");

                // savedUri changes from the file name to the content URI string, which
                // onImageSaved and the save screen receive.
                saved = true;
                savedUri = imageUri.toString();

            } catch (IOException e) {
                if (imageUri != null) contentResolver.delete(imageUri, null, null);
                throw e;
            } finally {
                if (oStream != null) oStream.close();
            }
        }

        /**
         * Same brightness matrix as the activity's method: value - 127 is added to each color
         * channel.
         */
        public Bitmap applyBrightness(Bitmap src, int value) {
            Bitmap bmOut = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            ColorMatrix brightnessCM = new ColorMatrix();
            int newAlpha = 0;
            float[] newMatrix = new float[20];
            newMatrix[0] = 1;
            newMatrix[1] = 0;
            newMatrix[2] = 0;
            newMatrix[3] = 0;
            newMatrix[4] = (float) (value - 127);
            newMatrix[5] = 0;
            newMatrix[6] = 1;
            newMatrix[7] = 0;
            newMatrix[8] = 0;
            newMatrix[9] = (float) (value - 127);
            newMatrix[10] = 0;
            newMatrix[11] = 0;
            newMatrix[12] = 1;
            newMatrix[13] = 0;
            newMatrix[14] = (float) (value - 127);
            newMatrix[15] = 0;
            newMatrix[16] = 0;
            newMatrix[17] = 0;
            newMatrix[18] = 1;
            newMatrix[19] = newAlpha;
            brightnessCM.set(newMatrix);
            Paint brightnessPaint = new Paint();
            brightnessPaint.setColorFilter(new ColorMatrixColorFilter(brightnessCM));
            Canvas canvas = new Canvas(bmOut);
            canvas.drawBitmap(src, 0, 0, brightnessPaint);
            return bmOut;
        }

        @Override
        public String call() {
            // Same below-normal priority as the bitmap loader.
            android.os.Process.setThreadPriority(9);
            // Only the high-quality path starts with no bitmap; the normal path goes straight to
            // writing.
            if (result == null && sourcePath != null) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                result = BitmapFactory.decodeFile(sourcePath, op);
                if (result == null) return null;
                // Images narrower than 1080 px are scaled up; for example, 800x600 gets a scale of
                // 1.35 and becomes 1080x810.
                float scale = result.getWidth() < 1080 ? 1080f / result.getWidth() : 1f;
                result = Bitmap.createScaledBitmap(result,
                        (int) (result.getWidth() * scale),
                        (int) (result.getHeight() * scale),
                        true);
                result = result.copy(Bitmap.Config.ARGB_8888, true);
                // postProgressMessage hands each status text to the UI thread.
                postProgressMessage(getResources().getString(R.string.gethering_data));
                try {
                    // The full-size source goes through the same steps as the preview: gray copy,
                    // stretched levels, then the recolor that matches the current level and
                    // highlight setting.
                    Bitmap srcBitmap = toGrayscale(result);
                    int[] grayPixels = new int[srcBitmap.getWidth() * srcBitmap.getHeight()];
                    srcBitmap.getPixels(grayPixels, 0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
                    grayPixels = ApplyFilters.stretchLevels(grayPixels);
                    postProgressMessage(getResources().getString(R.string.applying_work));

                    srcBitmap = adjustVal == 127 ? Bitmap.createBitmap(
                            ApplyFilters.applyColors(grayPixels, Color.red(code)
                                    , Color.green(code), Color.blue(code), 0)
                            , result.getWidth(), result.getHeight()
                            , Bitmap.Config.ARGB_8888) :
                            Bitmap.createBitmap
                                    (
                                            ApplyFilters.applyColorsAtLevel(!psHighlightShadow ? ApplyFilters.shiftLevels(grayPixels, (adjustVal - 127) / 4f) : grayPixels, adjustVal, code),
                                            result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888
                                    );
                    // The bar values captured when the save began are applied in the preview's
                    // order, saturation first.
                    srcBitmap = applySaturation(srcBitmap, saturation);
                    srcBitmap = applyBrightness(srcBitmap, bright + 103);

                    // The top layer is preview-sized, so it is scaled up to the full width; for
                    // example 1080 / 612 is about 1.76.
                    scale = (float) srcBitmap.getWidth() / overlay.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);

                    Canvas canvas = new Canvas(srcBitmap);
                    canvas.drawBitmap(srcBitmap, 0, 0, bitmapPaint);

                    canvas.save();
                    Bitmap tempBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    final Canvas tempCanvas = new Canvas(tempBitmap);
                    // The scaled top layer is drawn first, and the full-size source is then drawn
                    // with SRC_IN, so source pixels appear only where that layer is opaque. The
                    // result is drawn over the recolored image.
                    tempCanvas.drawBitmap(overlay, matrix, bitmapPaint);
                    tempCanvas.drawBitmap(result, 0, 0, maskPaint);
                    canvas.drawBitmap(tempBitmap, 0.0f, 0.0f, bitmapPaint);
                    canvas.restore();

                    // Freed before encoding, since both full-size bitmaps would otherwise stay in
                    // memory.
                    tempBitmap.recycle();
                    result.recycle();
                    result = null;
                    System.gc();
                    result = srcBitmap;
                } catch (OutOfMemoryError error) {
                    System.gc();
                    return "Mem";
                }
            }
            if (result == null) {
                return null;
            }

            // The name uses the current time with an English locale, so the digits do not depend
            // on the device language. On an IOException the error is printed and saved stays
            // false.
            if (SDK_INT >= Build.VERSION_CODES.Q) {
                savedUri = "real_pro_" +
                        new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date())
                        + ".jpg";
                try{
                    saveToMediaStore(result, savedUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                // Before Android 10 the file goes straight into Pictures in the save_directory
                // folder. The folder is created when needed, and a failure to create it ends the
                // save with null.
                String d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                        + File.separator
                        + getResources().getString(R.string.save_directory);
                File imageFile = new File(d);
                if (!imageFile.exists()) {
                    if (!imageFile.mkdirs()) return null;
                }

                try {
                    DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
                    Date dt = new Date();
                    savedUri = imageFile.getAbsolutePath() + "/" + "real_pro_"
                            + df.format(dt) + ".jpg";
                } catch (Exception ex) {
                    return null;
                }

                postProgressMessage(getResources().getString(R.string.saving));
                // try-with-resources closes the stream. saved takes the result of compress.
                try (FileOutputStream out = new FileOutputStream(savedUri)) {
                    saved = result.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The bitmap is freed after writing; success travels through saved, not through the
            // return value.
            result.recycle();
            result = null;
            return null;
        }

        /**
         * Receives call()'s return value. The progress dialog is closed first, then either an
         * error toast (with a low-memory dialog for "Mem") or the host's onImageSaved with the
         * saved URI or path.
         */
        void onSaveFinished(String result) {
            if (!isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
            if (!saved) {
                Toast.makeText(PremiumColorActivity.this,
                        getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                if (result != null && result.equals("Mem") && !(isDestroyed()) && !isFinishing()) {
                    new AlertDialog.Builder(PremiumColorActivity.this)
                            .setTitle(getResources().getString(R.string.error) + "..?")
                            .setMessage(getResources().getString(R.string.memory_is_low))
                            .setNeutralButton(getResources().getString(R.string.ok),
                                    (dialog, which) -> noOpMemoryOk(dialog, which)).setCancelable(false).create().show();
                }
            } else listener.onImageSaved(savedUri);
        }
        private static void noOpMemoryOk(DialogInterface dialog, int which) {
        }

        /**
         * Same saturation factor as the activity's method: val / 50.
         */
        public Bitmap applySaturation(Bitmap src, int val) {
            ColorMatrix mat = new ColorMatrix();
            ColorMatrixColorFilter filt = new ColorMatrixColorFilter(mat);
            Paint pnt = new Paint();
            pnt.setColorFilter(filt);
            final Bitmap bmDest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            float rval = (float) val;
            rval = rval / 50f;
            mat.setSaturation(rval);
            Canvas cans = new Canvas(bmDest);
            filt = new ColorMatrixColorFilter(mat);
            pnt.setColorFilter(filt);
            cans.drawBitmap(src, 0, 0, pnt);
            return bmDest;
        }

        private void setProgressMessage(String message) {
            progressDialog.setMessage(message);
        }

        /**
         * runOnUiThread runs the update at once on the UI thread and posts it there from any other
         * thread, so the dialog is only touched on the UI thread.
         */
        protected void postProgressMessage(String message) {
            runOnUiThread(() -> setProgressMessage(message));
        }
    }

}
