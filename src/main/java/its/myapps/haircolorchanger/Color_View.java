/*
 * Shows a photo in a pannable, pinch-zoomable image view and lets the user brush over it to reveal
 * a recoloured copy underneath, then saves the blended result. setImage builds the layers: the
 * photo, a recoloured preview made from a grayscale copy passed through ApplyFilters, and a mask
 * layer. Each frame, onDraw rebuilds the mask layer from the committed mask, the uncommitted
 * stroke path and the photo clipped by SRC_IN, then draws it over the preview. Touch moves are
 * mapped into bitmap coordinates and appended to paths, and each finished non-empty stroke goes on
 * an undo stack; undo or redo marks the view dirty so onDraw replays that stack onto a fresh red
 * mask. Seek bars change brush size, pointer offset, smoothing, saturation and brightness, and
 * save hands the layers to a SaveTask that recolours, watermarks and writes a JPEG.
 */
package its.myapps.haircolorchanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.example.util.ImageSource;
import com.example.util.StrokeRecord;
import com.filters.filter.ApplyFilters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.Callable;

import presets.ColorPresets;

/**
 * setImage must have run before drawing, touching or saving does anything useful, since the
 * paints, paths and bitmaps it creates stay null until then.
 */
class Color_View extends AppCompatImageView implements SeekBar.OnSeekBarChangeListener, ImageEffects.EffectCallback {
    private final Context context;
    private final TaskRunner executor;
    private final GestureDetector gestureDetector;
    /**
     * Levelled grayscale pixels of the image, kept unchanged so each colour pick recolours a clone
     * of them instead of an already tinted result.
     */
    int[] originalPixels;
    /**
     * Tinted pixels from the first recolour done in setImage.
     */
    int[] resultPixels;
    /**
     * Set on finger down and cleared on pinch start or finger lift; onDraw draws the brush ring
     * only while it is true.
     */
    boolean cursorVisible = false;
    /**
     * The mask layer: maskCanvas draws into it, each frame it ends up holding the photo only where
     * the mask is not transparent, and it is drawn over the preview so erased areas show the
     * colour.
     */
    private Bitmap originalBitmap;
    /**
     * Committed mask: a copy of the mask layer taken by resetBitmap, redrawn at the start of each
     * frame so only strokePath needs adding on top.
     */
    private Bitmap workingBitmap;
    /**
     * Half-transparent red layer drawn under the mask layer when the selection is shown; saveState
     * replaces it with a copy of the mask as input for smoothing.
     */
    private Bitmap snapshotBitmap;
    /**
     * Set by undo and redo so the next onDraw rebuilds the mask from the undo stack; onDraw clears
     * it after one rebuild.
     */
    private boolean dirty;
    private Paint maskPaint;
    /**
     * Unmodified photo; the SRC_IN draw fills the mask with it, and it is shown under the
     * selection overlay.
     */
    public Bitmap baseBitmap;
    private Paint highlightPaint;
    private Paint shadowPaint;
    private Paint dotPaint;
    private Paint bitmapPaint;
    /**
     * Path of the stroke in progress only; reset on each finger lift after being pushed as a
     * StrokeRecord.
     */
    private Path currentPath;
    private boolean offsetMode = false;
    /**
     * Strokes drawn since the last resetBitmap; it is not reset on finger lift, so it can hold
     * several strokes until a commit bakes them into workingBitmap.
     */
    private Path strokePath;
    private Canvas maskCanvas;
    /**
     * Stroke width in bitmap pixels, that is the on-screen size divided by the current zoom,
     * because paths are recorded in bitmap coordinates.
     */
    private float brushDiameter;
    /**
     * Screen-pixel diameter of the cursor ring, a quarter larger than the on-screen brush.
     */
    private float circleDiameter;
    private float dotSize;
    /**
     * View corners (0,0) and (width,height) mapped through the image matrix during onDraw; touch
     * handling uses them to convert screen points to bitmap points, so they reflect the matrix as
     * of the last draw.
     */
    private final float[] imageBounds = new float[4];
    float touchX = 0f;
    float touchY = 0f;
    /**
     * Screen-pixel shift of the ring from the finger in offset mode, applied as half of this value
     * on each axis.
     */
    private float pointerOffset;
    private float offsetDistance;
    private Paint strokePaint;
    private HistoryListener listener;
    private Paint textPaint;
    /**
     * Finished strokes, replayed oldest first onto a red mask whenever the view is dirty.
     */
    private final Stack<StrokeRecord> undoStack = new Stack<>();
    /**
     * Undone strokes; cleared as soon as a new stroke segment is drawn.
     */
    private final Stack<StrokeRecord> redoStack = new Stack<>();
    /**
     * Toggled by double tap; onDraw only honours it while drawing is enabled.
     */
    private boolean showOriginal = false;
    Matrix imageMatrix = new Matrix();
    /**
     * Matrix captured at finger down or pinch start; each pinch move restarts from it so
     * translation and scale are not compounded across events.
     */
    final Matrix savedMatrix = new Matrix();
    /**
     * Accumulated zoom, clamped to 0.5–15 when a pinch ends; pinch moves limit their scale so the
     * product stays inside that range.
     */
    private float baseScale = 1.0f;
    private boolean strokeStart = false;
    /**
     * 0 after the last finger lifts, 2 during a two-finger pinch, 3 after one of several fingers
     * lifts, which blocks drawing and panning until the final lift sets it back to 0.
     */
    int touchMode = 0;
    /**
     * Last drawn point in bitmap coordinates; lastY follows it.
     */
    private float lastX;
    private float lastY;
    /**
     * Last pan position in screen coordinates; panLastY follows it.
     */
    private float panLastX;
    private float panLastY;
    /**
     * Midpoint of the two fingers when the pinch started, used as the pivot for every pinch move.
     */
    final PointF midPoint = new PointF();
    float startSpan = 1f;
    /**
     * Scale of the current pinch relative to savedMatrix; folded into baseScale and the brush size
     * when a finger lifts, then reset to 1.
     */
    float scaleDelta = 1f;
    /**
     * Set while drawing so slider touches and saveState commit the pending stroke path first.
     */
    private boolean modified = false;
    /**
     * Recoloured image drawn under the mask layer.
     */
    private Bitmap previewBitmap;
    /**
     * Copy of the preview taken by saveState; saturation and brightness are recomputed from it
     * each time, so repeated slider changes do not stack.
     */
    private Bitmap colorSourceBitmap;
    /**
     * When false, touches pan the image instead of drawing and the gesture detector is not fed.
     */
    private boolean drawEnabled = true;
    /**
     * Index into ColorPresets, or -1 when no preset is active.
     */
    private int presetIndex = -1;
    private boolean usingCustomColor = false;
    /**
     * Also holds the parsed preset colour after setPresetColor, so the getters return it in both
     * modes.
     */
    private int customColor = Color.RED; // the current custom colour

    /**
     * Sets up only what does not depend on the image; the paints, paths and bitmaps wait for
     * setImage.
     */
    public Color_View(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ScaleType.MATRIX);

        this.executor = new TaskRunner();
        this.context = context;


        // Default extra ring offset for offset mode, 5dp; the distance seek bar replaces it.
        this.offsetDistance = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f, this.getResources().getDisplayMetrics()
        );

        GestureDetector.OnGestureListener listener = this.createGestureListener();
        this.gestureDetector = new GestureDetector(this.getContext(), listener, null, true);
    }

    /**
     * Commits the current mask: onDraw last composed originalBitmap from workingBitmap plus
     * strokePath, so copying it bakes the pending strokes in, and resetting strokePath keeps them
     * from being drawn a second time. Does nothing before setImage.
     */
    private void resetBitmap() {
        if (this.originalBitmap == null) {
            return;
        }

        workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        strokePath.reset();

    }

    /**
     * Counts pixels whose alpha is exactly 0 by starting a counter at the total and decrementing
     * it per transparent pixel; for a 2x2 bitmap with one transparent pixel, opaqueCount ends at 3
     * and the result is 1. Returns 0 for null.
     */
    private int countTransparentPixels(Bitmap inputBitmap) {
        if (inputBitmap == null) return 0;
        int pixelCount = inputBitmap.getWidth() * inputBitmap.getHeight();
        int[] pixels = new int[pixelCount];
        inputBitmap.getPixels(pixels, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

        int opaqueCount = pixelCount;

        int yStart = 0;
        int xStart = 0;

        int yEnd = inputBitmap.getHeight();
        int xEnd = inputBitmap.getWidth();


        for (int y = yStart; y < yEnd; y++) {
            for (int x = xStart; x < xEnd; x++) {
                int index = x + y * inputBitmap.getWidth();
                int color = pixels[index];
                // The unsigned shift keeps the alpha byte in 0–255 instead of sign-extending it.
                int alpha = (color >>> 24);
                if (alpha == 0) {
                    opaqueCount -= 1;
                }
            }
        }
        return pixelCount - opaqueCount;
    }

    /**
     * Average of the first two pointers, so the event must hold at least two; for (0,0) and
     * (30,40) it sets (15,20).
     */
    private void computeMidPoint(PointF midPoint, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        midPoint.set(x / 2.0f, y / 2.0f);
    }

    /**
     * Stores the width in bitmap pixels and applies it with a blur radius of a quarter of the
     * width, so 40 gives a soft edge of radius 10; before setImage only the value is stored.
     */
    private void setBrushSize(float diameter) {
        brushDiameter = diameter;
        if (strokePaint == null) return;
        strokePaint.setStrokeWidth(brushDiameter);

        strokePaint.setMaskFilter(new BlurMaskFilter(brushDiameter / 4.0f, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Distance between the first two pointers; for (0,0) and (30,40) it is 50.
     */
    private float computeSpan(MotionEvent event) {
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((deltaX * deltaX + deltaY * deltaY));
    }

    /**
     * Converts an image to grayscale
     */
    private Bitmap grayscale(Bitmap src) {
        // create output bitmap
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);
        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 collapses each pixel to a luminance-weighted gray while keeping alpha.
        cm.setSaturation(0f);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0f, 0f, p);
        return output;
    }

    /**
     * Commits pending strokes and returns the committed mask itself; a later commit replaces the
     * field with a new bitmap rather than changing this one.
     */
    public Bitmap getResultBitmap() {
        resetBitmap();
        return workingBitmap;
    }

    /**
     * Expects a non-null bitmap and a context that is an Activity; the listener is kept for undo,
     * redo and new-stroke notifications.
     */
    protected void setImage(Bitmap bitmap, HistoryListener listener) {
        this.listener = listener;
        // Default brush of 30dp in screen pixels; it is divided by the initial scale below to get
        // bitmap pixels.
        this.brushDiameter = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30f, this.getResources().getDisplayMetrics()
        );
        this.imageMatrix = this.getImageMatrix();

        // Before the first layout the view has no size, so the matrix and brush setup waits for a
        // layout callback while the bitmap copies further down run at once.
        if (this.getWidth() == 0) {
            ViewTreeObserver vto = this.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver tvo = Color_View.this.getViewTreeObserver();

                        // Removed first so the setup runs only on the first layout, not on every
                        // later one.
                        tvo.removeOnGlobalLayoutListener(this);

                        brushDiameter = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics()
                        );
                        // calculate initial scale to fit screen
                        int viewWidth = Color_View.this.getWidth() - Color_View.this.getPaddingLeft() - Color_View.this.getPaddingRight();
                        int viewHeight = Color_View.this.getHeight() - Color_View.this.getPaddingTop() - Color_View.this.getPaddingBottom();
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        // Picks the larger of the height and width ratios, so the image covers the
                        // view: a 500x500 bitmap in a 1000x2000 view compares 1,000,000 > 500,000
                        // and takes 2000/500 = 4, overflowing the width.
                        float scale = viewHeight * bitmapWidth > viewWidth * bitmapHeight ? (float) viewHeight / (float) bitmapHeight : (float) viewWidth / (float) bitmapWidth;
                        // Scaling about the bitmap's top centre keeps that centre at x =
                        // bitmapWidth/2 and the top at 0; the translation then moves it to the
                        // view's centre, so a 500-wide bitmap in a 1000-wide view shifts by 250.
                        imageMatrix.setScale(scale, scale, bitmapWidth / 2f, 0f);
                        imageMatrix.postTranslate(viewWidth / 2f - bitmapWidth / 2f, 0);

                        setImageMatrix(imageMatrix);

                        baseScale = scale;
                        scaleDelta = scale;

                        // Cursor sizes follow the on-screen brush: at density 2 a 60px brush gives
                        // a 75px ring, a 25px dot and pointerOffset = √2 × (37.5 + 12.5) ≈ 70.7.
                        circleDiameter = brushDiameter + (brushDiameter / 4.0f);
                        dotSize = circleDiameter / 3.0f;
                        pointerOffset = (float) Math.sqrt(2.0) * ((circleDiameter / 2.0f) + dotSize / 2.0f);


                        if (strokePaint == null) {
                            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        }
                        // Converts to bitmap pixels; with the scale of 4 from the example above,
                        // 60 becomes 15.
                        brushDiameter /= scale;
                        strokePaint.setStrokeWidth(brushDiameter);

                        // The catch leaves the paint without blur when the constructor rejects the
                        // radius.
                        try {
                            strokePaint.setMaskFilter(new BlurMaskFilter(brushDiameter / 4.0f, BlurMaskFilter.Blur.NORMAL));
                        } catch (IllegalArgumentException e) {
                            // ignored
                        }
                    }
                });
            }
        } else {
            // adjust image
            int viewWidth = Color_View.this.getWidth() - Color_View.this.getPaddingLeft() - Color_View.this.getPaddingRight();
            int viewHeight = Color_View.this.getHeight() - Color_View.this.getPaddingTop() - Color_View.this.getPaddingBottom();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float scale = viewHeight * bitmapWidth > viewWidth * bitmapHeight ? (float) viewHeight / (float) bitmapHeight : (float) viewWidth / (float) bitmapWidth;
            imageMatrix.setScale(scale, scale, bitmapWidth / 2f, 0f);
            imageMatrix.postTranslate(viewWidth / 2f - bitmapWidth / 2f, 0);

            setImageMatrix(imageMatrix);

            baseScale = scale;
            scaleDelta = scale;

            circleDiameter = brushDiameter + (brushDiameter / 4.0f);
            dotSize = circleDiameter / 3.0f;
            pointerOffset = (float) Math.sqrt(2.0) * ((circleDiameter / 2.0f) + dotSize / 2.0f);


            if (strokePaint == null) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            brushDiameter /= scale;
            strokePaint.setStrokeWidth(brushDiameter);

            strokePaint.setMaskFilter(new BlurMaskFilter(brushDiameter / 4.0f, BlurMaskFilter.Blur.NORMAL));

        }


        // Separate mutable ARGB_8888 copies, so drawing into one layer touches neither the
        // caller's bitmap nor the other layers.
        try {
            originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            previewBitmap = grayscale(bitmap.copy(Bitmap.Config.ARGB_8888, true));
            snapshotBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Half-transparent red that marks the selection when the user double-taps.
            snapshotBitmap.eraseColor(0x80FF0000);

        } catch (OutOfMemoryError | NullPointerException error) {
            originalBitmap = null;
            workingBitmap = null;
            baseBitmap = null;
            System.gc();

            if (context == null || ((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                return;
            }


            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.error) + "..?")
                    .setMessage(context.getResources().getString(R.string.memory_is_low))
                    .setNeutralButton(context.getResources().getString(R.string.retry),
                            (dialog, which) -> Color_View.this.retryInit(bitmap, listener, dialog, which))
                    .setNegativeButton(context.getResources().getString(R.string.cancel),
                            (dialog, which) -> Color_View.this.cancelAndFinish(dialog, which))
                    .setCancelable(false)
                    .create();
            alertDialog.show();

            return;
        }
        // originalPixels keeps the levelled grayscale as the base for every later recolour; the
        // first tint uses (255,0,0), the same default SaveTask uses when neither a preset nor a
        // custom colour is chosen.
        originalPixels = new int[previewBitmap.getWidth() * previewBitmap.getHeight()];
        resultPixels = new int[originalPixels.length];
        previewBitmap.getPixels(originalPixels, 0, previewBitmap.getWidth(), 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
        originalPixels = ApplyFilters.stretchLevels(originalPixels);

        resultPixels = ApplyFilters.applyColors(originalPixels, 255, 0, 0, 0);

        previewBitmap = Bitmap.createBitmap(resultPixels, previewBitmap.getWidth(), previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // All mask drawing goes into originalBitmap through this canvas.
        maskCanvas = new Canvas(originalBitmap);

        // stroke
        strokePath = new Path();
        currentPath = new Path();
        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setPathEffect(new CornerPathEffect(10f));
        // Starts in erase mode: CLEAR strokes make the mask transparent so the coloured preview
        // shows through; setPaintMode removes the xfermode so red strokes restore the photo.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the photo only where earlier draws left alpha, so erased areas stay
        // transparent.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskPaint.setDither(true);
        maskPaint.setFilterBitmap(true);

        // White ring of the cursor; shadowPaint draws a black ring 2px larger around it.
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(1.0f);
        highlightPaint.setDither(true);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setColor(Color.WHITE);


        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(1.0f);
        shadowPaint.setDither(true);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setColor(Color.BLACK);


        // Filled dot marking the finger position in offset mode.
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dotPaint.setStrokeWidth(1.0f);
        dotPaint.setDither(true);
        dotPaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setColor(Color.RED);


        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        // Paint for the hint text drawn at the top of the view while drawing is enabled.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textPaint.setStrokeWidth(5.0f);
        textPaint.setTextSize(this.getResources().getDimension(R.dimen._18sdp));
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(200);

        Color_View.this.invalidate();
    }

    /**
     * True only when there is a stroke to undo and the mask layer has at least one fully
     * transparent pixel.
     */
    boolean canUndo() {
        return !this.undoStack.empty() && this.countTransparentPixels(originalBitmap) != 0;
    }

    /**
     * Moves the top redo stroke back onto the undo stack, notifies the listener and marks the view
     * dirty so onDraw replays the whole undo stack; resetting strokePath keeps uncommitted
     * segments from being drawn over the replay. Returns whether any redo remains.
     */
    boolean redo() {
        if (!this.redoStack.empty()) {
            StrokeRecord stroke = this.redoStack.pop();
            this.undoStack.push(stroke);

            this.listener.onHistoryChanged(0, true);

            this.dirty = true;
            this.strokePath.reset();
            this.invalidate();
        }

        return !this.redoStack.empty();
    }

    /**
     * opened selects a full-resolution rebuild: SaveTask gets no image and decodes the file at
     * imageFile's path itself. Otherwise the on-screen layers are flattened here, preview first
     * and mask layer on top, enlarged to 720 pixels wide when narrower.
     */
    public void save(boolean skipWatermark, boolean opened, ColorHostView listener, ImageSource imageFile, int saturation, int brightness) {
        int PREVIEW_SIZE_MAX_WIDTH = 720;
        float scaleW;
        Bitmap effectsBitmap;

        if (opened) {
            SaveTask saveTask = new SaveTask(skipWatermark, null, listener, imageFile.getImagePath().toString(),
                    this.context, originalBitmap, bitmapPaint, maskPaint, presetIndex, saturation, brightness, usingCustomColor, customColor);
            // showResult receives the string returned by SaveTask.call.
            this.executor.executeAsync(saveTask, result -> saveTask.showResult(result));
        } else {

            // Nothing has been loaded or recoloured yet, so there is nothing to flatten.
            if (previewBitmap == null) {
                Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                return;
            }

            Matrix matrix = new Matrix();

            if (previewBitmap.getWidth() < PREVIEW_SIZE_MAX_WIDTH) {
                // A 360x480 preview gets scaleW = 2 and becomes 720x960; wider previews keep their
                // size in the branch below.
                scaleW = (float) PREVIEW_SIZE_MAX_WIDTH / (float) (previewBitmap.getWidth());
                effectsBitmap = Bitmap.createBitmap((int) (previewBitmap.getWidth() * scaleW), (int) (previewBitmap.getHeight() * scaleW), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(effectsBitmap);
                matrix.setScale(scaleW, scaleW);
                canvas.drawBitmap(previewBitmap, matrix, bitmapPaint);
                canvas.drawBitmap(originalBitmap, matrix, bitmapPaint);
            } else {
                effectsBitmap = Bitmap.createBitmap(previewBitmap.getWidth(), previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(effectsBitmap);
                matrix.setScale(1f, 1f);
                canvas.drawBitmap(previewBitmap, matrix, bitmapPaint);
                canvas.drawBitmap(originalBitmap, matrix, bitmapPaint);
            }


            SaveTask saveTask = new SaveTask(skipWatermark, effectsBitmap, listener, imageFile.getImagePath().toString(), this.context, originalBitmap, bitmapPaint, maskPaint, presetIndex, saturation, brightness, usingCustomColor, customColor);
            this.executor.executeAsync(saveTask, result -> saveTask.showResult(result));

        }
    }

    /**
     * Re-entering draw mode refills snapshotBitmap with the translucent red, replacing any mask
     * copy saveState put there, so the selection overlay is plain again. Needs setImage to have
     * run.
     */
    void setDrawEnabled(boolean drawEnabled) {
        this.drawEnabled = drawEnabled;
        if (drawEnabled) {
            snapshotBitmap.eraseColor(0x80FF0000);
        }
        this.invalidate();
    }

    /**
     * Scales saturation by v/50: 50 leaves colours unchanged, 0 gives gray and 100 doubles
     * saturation. Returns a new bitmap and leaves the source as it is.
     */
    public Bitmap adjustSaturation(Bitmap source, int v) {
        ColorMatrix cm = new ColorMatrix();

        ColorMatrixColorFilter Filter = new ColorMatrixColorFilter(cm);
        Paint paint = new Paint();
        paint.setColorFilter(Filter);

        Bitmap bmFinal = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        cm.setSaturation(v / 50.0f);
        Canvas canvas = new Canvas(bmFinal);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                cm);
        paint.setColorFilter(filter);

        canvas.drawBitmap(source, 0, 0, paint);

        return bmFinal;
    }

    /**
     * Commits pending strokes first, because strokePath is redrawn every frame with strokePaint
     * and would otherwise switch mode along with it.
     */
    public void setPaintMode() {
        resetBitmap();
        strokePaint.setXfermode(null);
    }

    /**
     * Commits pending strokes for the same reason as setPaintMode, then sets CLEAR so new strokes
     * cut holes in the mask.
     */
    public void setEraseMode() {
        resetBitmap();
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Moves the newest stroke to the redo stack and marks the view dirty; onDraw then refills the
     * mask with red and replays the remaining strokes, so an undone erase turns back into photo.
     * Returns whether any undo remains.
     */
    boolean undo() {
        if (!this.undoStack.empty()) {
            StrokeRecord stroke = this.undoStack.pop();
            this.redoStack.push(stroke);

            this.listener.onHistoryChanged(1, true);

            this.dirty = true;
            this.strokePath.reset();
            this.invalidate();
        }

        return !this.undoStack.empty();
    }

    /**
     * Adds b - 127 to each of R, G and B through the colour matrix's offset column, clamped by the
     * filter; callers pass slider progress + 103, so progress 24 gives offset 0 and progress 0
     * gives -24.
     */
    public Bitmap adjustBrightness(Bitmap source, int b) {
        Bitmap dest = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        b = b - 127; // brightness offset
        float[] mag = new float[]{1, 0, 0, 0, b, 0, 1, 0, 0, b, 0, 0, 1, 0, b,
                0, 0, 0, 1, 0};
        cm.set(mag);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, 0, 0, paint);
        return dest;
    }

    /**
     * Smoothing callback from ImageEffects: the result, cropped from its top-left to the
     * snapshot's size, becomes the committed mask; a null result only redraws.
     */
    @Override
    public void onEffectApplied(Bitmap result) {

        if (result != null) {
            workingBitmap = Bitmap.createBitmap(result, 0, 0, snapshotBitmap.getWidth(), snapshotBitmap.getHeight());
        }

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Map the view's corners through the image matrix; onTouchEvent divides by the mapped span
        // to turn screen points into bitmap points.
        this.imageBounds[0] = 0.0f;
        this.imageBounds[1] = 0.0f;
        this.imageBounds[2] = (float) this.getWidth();
        this.imageBounds[3] = (float) this.getHeight();
        this.getImageMatrix().mapPoints(this.imageBounds);

        // After undo or redo, rebuild the mask: opaque red everywhere, then every remaining stroke
        // in the order drawn, then commit it as workingBitmap.
        if (this.dirty && this.originalBitmap != null) {
            this.maskCanvas.drawColor(Color.RED);

            Path path;
            Paint paint;

            // The update clause draws each path after the body fetches it; the Stack iterator runs
            // from the bottom, so the oldest stroke is drawn first.
            for (Iterator<StrokeRecord> iterator = this.undoStack.iterator(); iterator.hasNext(); this.maskCanvas.drawPath(path, paint)) {
                StrokeRecord stroke = iterator.next();
                path = stroke.getPath();
                paint = stroke.getPaint();
            }

            this.workingBitmap.recycle();
            this.workingBitmap = null;
            this.resetBitmap();
            // Clears the flag so the rebuild runs once per undo or redo.
            this.dirty = !this.dirty;
        }

        if (this.originalBitmap == null || this.previewBitmap == null)
            return;

        if (drawEnabled) {
            // Hint text centred horizontally, two text heights from the top.
            canvas.drawText("Double Tap! to Show Selection", (int) (this.getWidth() / 2f), (int) (textPaint.getTextSize() * 2f), textPaint);
        }

        // Per frame: clear the mask layer, restore the committed mask, add the uncommitted
        // strokes, then fill with the photo through SRC_IN; the order matters because SRC_IN only
        // keeps photo where the earlier draws left alpha.
        this.maskCanvas.drawColor(Color.RED, PorterDuff.Mode.CLEAR);
        this.maskCanvas.drawBitmap(workingBitmap, 0.0f, 0.0f, this.bitmapPaint);

        if (!this.strokePath.isEmpty()) {
            this.maskCanvas.drawPath(this.strokePath, this.strokePaint);
        }

        this.maskCanvas.drawBitmap(baseBitmap, 0.0f, 0.0f, this.maskPaint);

        // Selection view: photo, translucent red, then the mask layer, so the red shows only where
        // the mask is transparent. Otherwise the recoloured preview sits under the mask layer.
        if (this.showOriginal && drawEnabled) {
            canvas.drawBitmap(baseBitmap, this.imageMatrix, this.bitmapPaint);
            canvas.drawBitmap(snapshotBitmap, this.imageMatrix, this.bitmapPaint);
        } else {
            canvas.drawBitmap(previewBitmap, this.imageMatrix, this.bitmapPaint);
        }

        // The mask layer goes on top in both cases, showing the photo wherever it was not erased.
        canvas.drawBitmap(originalBitmap, this.imageMatrix, this.bitmapPaint);

        if (this.cursorVisible && drawEnabled) {
            // In offset mode the dot marks the finger and the ring sits up and left of it at the
            // point that actually draws, matching the shift onTouchEvent applies.
            if (this.offsetMode) {
                canvas.drawCircle(this.touchX, touchY, this.dotSize / 2.0F, this.dotPaint);
                canvas.drawCircle(this.touchX - this.pointerOffset / 2.0F - this.offsetDistance,
                        this.touchY - this.pointerOffset / 2.0F - this.offsetDistance,
                        this.circleDiameter / 2.0F, this.highlightPaint);
                canvas.drawCircle(this.touchX - this.pointerOffset / 2.0F - this.offsetDistance,
                        this.touchY - this.pointerOffset / 2.0F - this.offsetDistance,
                        this.circleDiameter / 2.0F + 2.0F, this.shadowPaint);
            } else {
                canvas.drawCircle(this.touchX, touchY, this.circleDiameter / 2.0F, this.highlightPaint);
                canvas.drawCircle(this.touchX, touchY, this.circleDiameter / 2.0F + 2.0F, this.shadowPaint);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Slider value converted to screen pixels, starting at 5dp so progress 0 still gives a
        // usable size.
        float n = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float) (5 + i), this.getResources().getDisplayMetrics());
        if (seekBar.getId() == R.id.dist_seek) {
            this.offsetDistance = n;
        } else if (seekBar.getId() == R.id.vertical_Seekbar) {
            // The slider sets an on-screen size, so the brush in bitmap pixels is n divided by the
            // zoom: progress 25 at density 2 gives n = 60 and, at baseScale 2, a width of 30.
            // dotSize is not updated here.
            this.setBrushSize(n / this.baseScale);
            this.circleDiameter = n + n / 4.0f;
            this.pointerOffset = (float) Math.sqrt(2.0) * (this.circleDiameter / 2.0F + this.dotSize / 2.0F);
        }
    }

    /**
     * Commits any pending stroke before a slider changes the mask or preview.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (modified) {
            resetBitmap();
            modified = false;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.smooth_seek) {
            // Smoothing runs on snapshotBitmap, which saveState filled with the mask, passing
            // progress + 1 so the value is at least 1; the result comes back through
            // onEffectApplied.
            ImageEffects.applySmoothing(this.snapshotBitmap, seekBar.getProgress() + 1, this, context);
        } else if (seekBar.getId() == R.id.color_seek) {
            // Both colour sliders rebuild from colorSourceBitmap, reading the other slider's
            // current value from the activity, so saveState must have run first.
            this.previewBitmap = adjustSaturation(this.colorSourceBitmap, seekBar.getProgress());
            this.previewBitmap = adjustBrightness(this.previewBitmap, ((SeekBar) ((Activity) context).findViewById(R.id.bright_seek)).getProgress() + 103);
        } else if (seekBar.getId() == R.id.bright_seek) {
            this.previewBitmap = adjustSaturation(this.colorSourceBitmap, ((SeekBar) ((Activity) context).findViewById(R.id.color_seek)).getProgress());
            this.previewBitmap = adjustBrightness(this.previewBitmap, seekBar.getProgress() + 103);
        }

        this.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;

        // The detector only sees events while drawing, so double tap toggles the selection only in
        // that mode.
        if (drawEnabled) {
            this.gestureDetector.onTouchEvent(event);
        }

        // Screen to bitmap: subtract the mapped left edge and divide by the mapped width over the
        // view width, which is the scale; with scale 2 and left edge 100, a touch at x 300 maps to
        // 100. Offset mode first moves the point up and left by pointerOffset/2 + offsetDistance,
        // to where the ring is drawn.
        if (this.offsetMode) {
            touchX = event.getX();

            x = ((touchX - pointerOffset / 2.0F - offsetDistance - imageBounds[0])
                    / (imageBounds[2] - imageBounds[0])) * this.getWidth();

            touchY = event.getY();

            y = ((touchY - pointerOffset / 2.0F - offsetDistance - imageBounds[1])
                    / (imageBounds[3] - imageBounds[1])) * this.getHeight();
        } else {
            touchX = event.getX();

            x = ((touchX - imageBounds[0]) / (imageBounds[2] - imageBounds[0])) * this.getWidth();
            touchY = event.getY();
            y = ((touchY - imageBounds[1]) / (imageBounds[3] - imageBounds[1])) * this.getHeight();

        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Starts a gesture: keeps the matrix for a possible pinch and records the start
                // point for both drawing and panning.
                savedMatrix.set(imageMatrix);
                cursorVisible = true;
                panLastX = event.getX();
                panLastY = event.getY();
                lastX = x;
                lastY = y;
                strokeStart = true;
                this.invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Ending a pinch keeps the brush the same size on screen and folds the zoom into
                // baseScale: baseScale 2 with scaleDelta 1.5 becomes 3, and a 20px brush becomes
                // about 13.3.
                setBrushSize(brushDiameter / scaleDelta);
                baseScale = baseScale * scaleDelta;
                if (baseScale > 15.0F) {
                    baseScale = 15.0F;
                } else if (baseScale < 0.5f) {
                    baseScale = 0.5f;
                }
                scaleDelta = 1f;
                // Blocks drawing and panning for the rest of this gesture.
                touchMode = 3;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1 || touchMode == 2) {

                    // Each pinch move starts again from the saved matrix, then applies the total
                    // midpoint shift and span ratio since the pinch began.
                    imageMatrix.set(savedMatrix);
                    PointF mid = new PointF();
                    if (event.getPointerCount() >= 2) {
                        computeMidPoint(mid, event);
                        imageMatrix.postTranslate(mid.x - midPoint.x, mid.y - midPoint.y);
                        float mDiff = computeSpan(event);

                        // Spans of 5 pixels or less leave only the translation applied.
                        if (mDiff > 5) {
                            float scale = (mDiff / startSpan);
                            // Limits the step so baseScale times scale stays within 0.5–15: with
                            // baseScale 10 and a ratio of 2, scale becomes 1.5.
                            if (baseScale <= 15.0F && baseScale >= 0.5f) {
                                if (baseScale * scale > 15.0F) {
                                    scale = 15.0F / baseScale;
                                } else if (baseScale * scale < 0.5f) {
                                    scale = 0.5f / baseScale;
                                }

                                imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                scaleDelta = scale;
                            }
                        }
                    }

                } else if (touchMode != 3 && drawEnabled) {
                    // Drawing needs a nonzero last point, and a move of at least 4 bitmap pixels
                    // on either axis before a segment is added.
                    if (lastX != 0 && lastY != 0) {
                        float dx = Math.abs((x) - lastX);
                        float dy = Math.abs((y) - lastY);
                        if (dx >= 4 || dy >= 4) {

                            // The first segment of a stroke moves both paths to its start point.
                            if (strokeStart) {
                                strokePath.moveTo(lastX, lastY);
                                currentPath.moveTo(lastX, lastY);
                                strokeStart = false;
                            }

                            // A quadratic curve with the previous point as control and the
                            // midpoint as end smooths the line: last (10,10) and new (20,14) end
                            // at (15,12). strokePath feeds the display, currentPath the undo
                            // record.
                            strokePath.quadTo(lastX, lastY, ((x) + lastX) / 2f, ((y) + lastY) / 2f);
                            currentPath.quadTo(lastX, lastY, ((x) + lastX) / 2f, ((y) + lastY) / 2f);


                            lastX = x;
                            lastY = y;

                            modified = true;

                            // A new stroke invalidates the redo history, and the listener is told.
                            if (!this.redoStack.empty()) {
                                this.redoStack.clear();
                                this.listener.onHistoryChanged(1, false);
                            }
                        }
                    }
                    invalidate();
                } else if (!drawEnabled) {
                    // With drawing off, a single finger pans by the change since the previous
                    // event.
                    if (touchMode == 0) {
                        if (panLastX != 0 && panLastY != 0) {
                            float dX = event.getX() - panLastX;
                            float dY = event.getY() - panLastY;
                            panLastX = event.getX();
                            panLastY = event.getY();
                            imageMatrix.postTranslate(dX, dY);
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger commits the strokes drawn so far; with exactly two fingers it
                // then starts a pinch from the current matrix and span.
                workingBitmap.recycle();
                workingBitmap = null;
                this.resetBitmap();

                if (event.getPointerCount() == 2) {
                    startSpan = computeSpan(event);
                    cursorVisible = false;
                    savedMatrix.set(imageMatrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                    invalidate();
                }

                break;

            case MotionEvent.ACTION_UP:
                // Only non-empty strokes go on the undo stack; currentPath is reset for the next
                // stroke while strokePath keeps its segments until the next commit.
                touchMode = 0;
                cursorVisible = false;
                strokeStart = false;

                if (!currentPath.isEmpty()) {
                    undoStack.push(new StrokeRecord(currentPath, strokePaint));
                    this.listener.onHistoryChanged(0, true);
                }
                currentPath.reset();

                invalidate();
                break;
        }

        // Applies any pan or zoom made above.
        this.setImageMatrix(imageMatrix);


        return true;
    }

    /**
     * Preset entries are "r,g,b" strings and position must be a valid index; the colour is stored
     * even before an image is loaded, but recolouring needs originalPixels.
     */
    public void setPresetColor(int position) {
        presetIndex = position;
        usingCustomColor = false;

        String[] rgb = ColorPresets.getColors()[presetIndex].split(",");

        customColor = Color.rgb(
                Integer.parseInt(rgb[0]),
                Integer.parseInt(rgb[1]),
                Integer.parseInt(rgb[2])
        );

        if (originalPixels == null) return;
        // Each pick starts from a clone of the grayscale levels, so successive picks do not tint
        // on top of each other.
        int[] pixels = originalPixels.clone();
        int[] result = ApplyFilters.applyColors(pixels, Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), 0);
        previewBitmap = Bitmap.createBitmap(result, previewBitmap.getWidth(), previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * presetIndex -1 and usingCustomColor make SaveTask take the colour from customColor.
     */
    public void setCustomColor(int color) {
        presetIndex = -1; // presets off
        customColor = color;
        usingCustomColor = true;

        if (originalPixels == null) return;
        int[] pixels = originalPixels.clone();
        int[] result = ApplyFilters.applyColors(pixels, Color.red(color), Color.green(color), Color.blue(color), 0);
        previewBitmap = Bitmap.createBitmap(result, previewBitmap.getWidth(), previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Commits pending strokes, then snapshots the mask as smoothing input and the preview as the
     * base for the colour sliders; workingBitmap and previewBitmap must already exist.
     */
    public void saveState() {
        if (modified) {
            resetBitmap();
            modified = false;
        }

        snapshotBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
        colorSourceBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Flattens preview and mask layer like the non-opened save path, but to at least 800 pixels
     * wide: a 400x600 preview gives 800x1200, and wider previews keep their size. Returns null
     * after a toast when nothing is loaded.
     */
    Bitmap renderFullSize() {
        if (previewBitmap == null) {
            Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            return null;
        }

        final int FULL_SIZE_MAX_WIDTH = 800;

        Matrix m = new Matrix();

        if (previewBitmap.getWidth() < FULL_SIZE_MAX_WIDTH) {
            float scale = (float) FULL_SIZE_MAX_WIDTH / (float) (previewBitmap.getWidth());
            Bitmap result = Bitmap.createBitmap((int) (previewBitmap.getWidth() * scale), (int) (previewBitmap.getHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            m.setScale(scale, scale);
            canvas.drawBitmap(previewBitmap, m, bitmapPaint);
            canvas.drawBitmap(originalBitmap, m, bitmapPaint);
            return result;
        } else {
            Bitmap result = Bitmap.createBitmap(previewBitmap.getWidth(), previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            m.setScale(1f, 1f);
            canvas.drawBitmap(previewBitmap, m, bitmapPaint);
            canvas.drawBitmap(originalBitmap, m, bitmapPaint);
            return result;
        }
    }

    /**
     * Retry button handler from the low-memory dialog; runs the whole setImage again.
     */
    private void retryInit(Bitmap bitmap, HistoryListener historyListener, DialogInterface dialogInterface, int which) {
        setImage(bitmap, historyListener);
    }

    /**
     * Cancel button handler; closes the hosting activity.
     */
    private void cancelAndFinish(DialogInterface dialogInterface, int which) {
        ((Activity) context).finish();
    }

    /**
     * Returns the last preset or custom colour, or red before any pick.
     */
    public int getCurrentColor() {
        return customColor;
    }

    /**
     * Switches how touches map to drawing points and how the cursor is drawn.
     */
    public void setOffsetMode(boolean mode) {
        offsetMode = mode;
    }

    /**
     * Any exception raised while handling a touch is swallowed and the event reported as unhandled
     * instead of propagating.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Called from the constructor to build the gesture listener.
     */
    protected GestureDetector.OnGestureListener createGestureListener() {
        return new DoubleTapListener();
    }

    /**
     * Same value as getCurrentColor.
     */
    public int getSelectedColor() {
        return customColor;
    }

    /**
     * Performs a save: either flattens a prepared image or rebuilds the edit at full resolution,
     * then watermarks and writes a JPEG; showResult reports the outcome from the saved flag.
     */
    class SaveTask implements Callable<String> {
        private final boolean skipWatermark;
        private final ColorHostView listener;

        final String imagePath;
        /**
         * The view's mask layer, used to scale the selection up to the output size.
         */
        private final Bitmap sourceBitmap;
        private final Paint bitmapPaint;
        private final Paint overlayPaint;
        private final boolean useCurrentColor;
        private final int customColor;
        /**
         * File path before Android Q; from Q on, replaced by the content URI string after a
         * successful insert.
         */
        String savedPath;
        private final int presetIndex;
        private final int saturation;
        private final int brightness;
        /**
         * Set from the JPEG compress result; showResult uses it to pick success or error.
         */
        boolean saved = false;
        /**
         * Prepared flat image, or null to request the full-resolution rebuild in call.
         */
        Bitmap resultImage;
        private ProgressDialog progressDialog;

        /**
         * Shows an indeterminate progress dialog, so it must be constructed where dialogs can be
         * shown.
         */
        SaveTask(boolean skipWatermark, Bitmap image, ColorHostView listener, String path, Context context, Bitmap original,
                 Paint bitmapPaint, Paint maskPaint, int presetIndex, int saturation, int brightness,
                 boolean useCurrentColor, int customColor) {

            this.resultImage = image;

            this.skipWatermark = skipWatermark;

            this.listener = listener;

            imagePath = path;

            progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.saving), context.getResources().getString(R.string.please_wait), true);

            this.sourceBitmap = original;
            this.bitmapPaint = bitmapPaint;
            this.overlayPaint = maskPaint;

            this.useCurrentColor = useCurrentColor;
            this.customColor = customColor;
            this.presetIndex = presetIndex;
            this.saturation = saturation;
            this.brightness = brightness;
        }

        /**
         * Scales the logo to a seventh of the image width and places it 0.3 logo sizes in from the
         * bottom-right corner: on a 1400-wide image the 200-wide logo's left edge sits at 1400 -
         * 260 = 1140. Throws when the asset cannot be decoded.
         */
        private void drawWatermark(Canvas canvas, Bitmap bitmap) {
            float size = (float) bitmap.getWidth() / 7f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAlpha(170);
            paint.setFilterBitmap(true);
            Matrix matrix = new Matrix();
            Bitmap logo = this.loadWatermark(Color_View.this.context);
            if (logo == null) {
                throw new NullPointerException("WaterMark image not found or null");
            }
            float scale = size / (float) logo.getWidth();
            matrix.setScale(scale, scale);
            logo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), matrix, true);
            canvas.drawBitmap(logo, bitmap.getWidth() - 1.3f * logo.getWidth(), bitmap.getHeight() - 1.3f * logo.getHeight(), paint);
        }

        /**
         * Decodes the watermark from app assets; returns null on a read error.
         */
        private Bitmap loadWatermark(Context c) {
            AssetManager am = c.getAssets();
            try (InputStream is = am.open("Watermark1.png")) {
                return BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Same grayscale conversion the view uses for its preview.
         */
        private Bitmap desaturate(Bitmap source) {
            Bitmap dest = Bitmap.createBitmap(source.getWidth(),
                    source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dest);
            Paint p = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                    colorMatrix);
            p.setColorFilter(filter);
            canvas.drawBitmap(source, 0, 0, p);
            return dest;
        }

        /**
         * Inserts a MediaStore row under Pictures/<save directory>, streams a quality-70 JPEG into
         * it and sets savedPath to the row's URI; any failure deletes the row and rethrows, and
         * the stream is closed in all cases.
         */
        private void saveToMediaStore(Context context, Bitmap bitmap, String displayName) throws IOException {
            ContentValues values = new ContentValues();
            String relativePath = Environment.DIRECTORY_PICTURES + File.separator + context.getResources().getString(R.string.save_directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

            ContentResolver resolver = context.getContentResolver();
            Uri imageUri = null;
            OutputStream fos = null;

            try {
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (imageUri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                fos = resolver.openOutputStream(imageUri);
                if (fos == null) {
                    throw new IOException("Failed to get output stream.");
                }

                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                if (!saved) {
                    throw new IOException("Failed to save bitmap.");
                }

            } catch (IOException e) {
                if (imageUri != null) {
                    resolver.delete(imageUri, null, null);
                }
                throw e;

            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
            savedPath = imageUri.toString();
        }

        /**
         * Same brightness offset as the view's method: the value passed minus 127 is added to each
         * colour channel.
         */
        public Bitmap adjustBrightness(Bitmap source, int b) {
            Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            ColorMatrix cm = new ColorMatrix();
            b = b - 127; // brightness offset
            float[] mag = new float[]{1, 0, 0, 0, b, 0, 1, 0, 0, b, 0, 0, 1, 0, b,
                    0, 0, 0, 1, 0};
            cm.set(mag);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            Canvas canvas = new Canvas(dest);
            canvas.drawBitmap(source, 0, 0, paint);
            return dest;
        }

        /**
         * Returns "Mem" only when memory runs out during the recolour and null on every other
         * path, success included.
         */
        @Override
        public String call() {

            // Niceness 9, just above the background level of 10, keeps this work below normal
            // priority.
            android.os.Process.setThreadPriority(9);
            Canvas canvas;

            // No prepared image means the full-resolution path: decode the file and redo the
            // recolour here.
            if (this.resultImage == null && imagePath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                this.resultImage = BitmapFactory.decodeFile(imagePath, options);

                if (this.resultImage == null) {
                    return null;
                }

                float scaleW;

                // Images narrower than 1080 are enlarged to that width, so 540x720 becomes
                // 1080x1440.
                if (this.resultImage.getWidth() < 1080) {
                    scaleW = 1080.0f / (this.resultImage.getWidth());
                } else {
                    scaleW = 1;
                }

                resultImage = Bitmap.createScaledBitmap(resultImage, (int) (resultImage.getWidth() * scaleW), (int) (resultImage.getHeight() * scaleW), true);
                // The copy gives a mutable ARGB_8888 bitmap that later canvases can draw into.
                resultImage = resultImage.copy(Bitmap.Config.ARGB_8888, true);

                //get color
                Integer[] rgb = new Integer[3];
                // Same colour choice as on screen: custom colour first, else red (255,0,0) with no
                // preset, else the parsed preset entry.
                if (useCurrentColor) {
                    rgb[0] = Color.red(customColor);
                    rgb[1] = Color.green(customColor);
                    rgb[2] = Color.blue(customColor);
                } else if (presetIndex < 0) {
                    rgb = new Integer[]{255, 0, 0};
                } else {
                    String[] temp = ColorPresets.getColors()[presetIndex].split(",");
                    rgb[0] = Integer.parseInt(temp[0]);
                    rgb[1] = Integer.parseInt(temp[1]);
                    rgb[2] = Integer.parseInt(temp[2]);
                }

                //apply color
                showProgress(Color_View.this.context.getResources().getString(R.string.gethering_data));
                try {
                    // Same chain as the screen preview: grayscale, level stretch, tint, then the
                    // slider saturation and brightness with the same +103 shift.
                    Bitmap srcBitmap = this.desaturate(resultImage);
                    int[] resultPixels = new int[srcBitmap.getWidth() * srcBitmap.getHeight()];
                    srcBitmap.getPixels(resultPixels, 0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
                    resultPixels = ApplyFilters.stretchLevels(resultPixels);
                    showProgress(Color_View.this.context.getResources().getString(R.string.applying_work));
                    resultPixels = ApplyFilters.applyColors(resultPixels, rgb[0], rgb[1], rgb[2], 0);
                    srcBitmap = Bitmap.createBitmap(resultPixels, this.resultImage.getWidth(), this.resultImage.getHeight(), Bitmap.Config.ARGB_8888);
                    srcBitmap = adjustSaturation(srcBitmap, this.saturation);
                    srcBitmap = adjustBrightness(srcBitmap, this.brightness + 103);
                    // Ratio of output width to the mask layer's width; a 540-wide mask over a
                    // 1080-wide image gives 2.
                    float scale = (float) srcBitmap.getWidth() / sourceBitmap.getWidth();
                    Matrix m = new Matrix();
                    m.setScale(scale, scale);
                    canvas = new Canvas(srcBitmap);
                    canvas.drawBitmap(srcBitmap, 0, 0, bitmapPaint);
                    canvas.save();
                    // tempBitmap gets the scaled-up mask, then the full-size photo through SRC_IN,
                    // so it holds photo only where the mask has alpha; drawn over the recoloured
                    // image, the colour shows through the erased areas.
                    Bitmap tempBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawBitmap(sourceBitmap, m, bitmapPaint);
                    tempCanvas.drawBitmap(resultImage, 0, 0, overlayPaint);
                    canvas.drawBitmap(tempBitmap, 0, 0, bitmapPaint);
                    canvas.restore();
                    tempBitmap.recycle();
                    // The decoded photo is recycled once blended, and the recoloured bitmap takes
                    // its place.
                    resultImage.recycle();
                    resultImage = null;
                    System.gc();
                    resultImage = srcBitmap;
                } catch (OutOfMemoryError error) {
                    System.gc();
                    return "Mem";
                }

            }

            if (resultImage == null) return null;

            // The watermark is drawn on whichever image is being saved, prepared or rebuilt.
            if (!skipWatermark) {
                canvas = new Canvas(resultImage);
                drawWatermark(canvas, resultImage);
            }

            // From Android Q the image goes through MediaStore; a failure is only printed, leaving
            // saved false so showResult reports an error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
                Date date = new Date();
                savedPath = "real_" + dateFormat.format(date) + ".jpg";
                try {
                    saveToMediaStore(Color_View.this.context, resultImage, savedPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                // Before Q the file goes to a subfolder of the public Pictures directory, created
                // if needed; a failed mkdirs ends the save with saved still false.
                File file = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + Color_View.this.context.getString(R.string.save_directory));

                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        return null;
                    }
                }

                try {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
                    Date date = new Date();
                    // Timestamp to the second keeps names distinct unless two saves land in the
                    // same second.
                    savedPath = file.getAbsolutePath() + "/real_" + dateFormat.format(date) + ".jpg"; // unique name
                } catch (Exception e) {
                    return null;
                }

                showProgress(Color_View.this.context.getResources().getString(R.string.saving));
                try (FileOutputStream out = new FileOutputStream(savedPath)) {
                    saved = resultImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The written image is recycled in both branches.
            resultImage.recycle();
            resultImage = null;

            return null;
        }

        /**
         * Dismisses the progress dialog unless the activity is destroyed, then reports success
         * with savedPath, or shows an error toast plus a low-memory dialog when call returned
         * "Mem".
         */
        void showResult(String result) {
            if (!((Activity) Color_View.this.context).isDestroyed()) {
                if (progressDialog != null) {

                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }

                }
            }

            if (saved) {
                listener.onImageSaved(savedPath);
            } else {
                Toast.makeText(Color_View.this.context, Color_View.this.context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                if (result != null && result.equals("Mem")) {
                    if (!((Activity) Color_View.this.context).isDestroyed() && !((Activity) Color_View.this.context).isFinishing()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(Color_View.this.context)
                                .setTitle(Color_View.this.context.getResources().getString(R.string.error) + "..?")
                                .setMessage(Color_View.this.context.getResources().getString(R.string.memory_is_low))
                                .setNeutralButton(Color_View.this.context.getResources().getString(R.string.ok), (dialog, which) -> ignoreClick(dialog, which)
                                ).setCancelable(false).create();

                        alertDialog.show();
                    }

                }
            }
        }

        /**
         * Same saturation scaling as the view's method: v/50, so 50 leaves colours unchanged.
         */
        public Bitmap adjustSaturation(Bitmap source, int v) {
            ColorMatrix cm = new ColorMatrix();

            ColorMatrixColorFilter Filter = new ColorMatrixColorFilter(cm);
            Paint paint = new Paint();
            paint.setColorFilter(Filter);

            Bitmap bmFinal = Bitmap.createBitmap(source.getWidth(),
                    source.getHeight(), Bitmap.Config.ARGB_8888);
            cm.setSaturation(v / 50.0f);
            Canvas canvas = new Canvas(bmFinal);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                    cm);
            paint.setColorFilter(filter);

            canvas.drawBitmap(source, 0, 0, paint);

            return bmFinal;
        }

        private void setProgressMessage(String message) {
            progressDialog.setMessage(message);
        }

        /**
         * OK handler for the low-memory dialog; the click only dismisses it.
         */
        private static void ignoreClick(DialogInterface dialog, int which) {
        }

        /**
         * call uses this to change the dialog text on the activity's UI thread through
         * runOnUiThread.
         */
        protected void showProgress(String message) {

            ((Activity) Color_View.this.context).runOnUiThread(() -> this.setProgressMessage(message));

        }
    }

    /**
     * Feeds double taps to the view; the constructor installs it through createGestureListener.
     */
    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        public DoubleTapListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Each double tap flips between the recoloured preview and the selection overlay, then
            // redraws.
            Color_View.this.showOriginal = !Color_View.this.showOriginal;
            Color_View.this.invalidate();
            return super.onDoubleTap(e);
        }
    }
}
