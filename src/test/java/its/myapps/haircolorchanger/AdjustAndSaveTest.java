package its.myapps.haircolorchanger;

import static its.myapps.haircolorchanger.HairEditorTest.drag;
import static its.myapps.haircolorchanger.HairEditorTest.near;
import static its.myapps.haircolorchanger.HairEditorTest.pickShade;
import static its.myapps.haircolorchanger.HairEditorTest.stroke;
import static its.myapps.haircolorchanger.TestSupport.LEFT;
import static its.myapps.haircolorchanger.TestSupport.RIGHT;
import static its.myapps.haircolorchanger.TestSupport.openEditor;
import static its.myapps.haircolorchanger.TestSupport.pixelAt;
import static its.myapps.haircolorchanger.TestSupport.render;
import static its.myapps.haircolorchanger.TestSupport.writePhoto;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustAndSaveTest {

    /**
     * x and y are in the 60-pixel-wide photo's units. On the 800-wide save one unit is 800 / 60 ≈
     * 13.3 pixels.
     */
    private static int at(Bitmap saved, int x, int y) {
        float scale = saved.getWidth() / 60f;
        return saved.getPixel((int) (x * scale), (int) (y * scale));
    }

    private static void click(MainActivity editor, int id) {
        editor.findViewById(id).performClick();
    }

    @Test
    public void adjustedShadeIsSavedAsJpegWithASoftEdge() throws Exception {
        MainActivity editor = openEditor(writePhoto());
        Color_View view = editor.findViewById(R.id.change_color_view);
        // Six rows 4 px apart, from y 30 to 50, cover the left half from x 6 to 24.
        for (int y = 30; y <= 50; y += 4) {
            stroke(view, y, 6, 24);
        }
        pickShade(editor, 6, 3);
        near(HairEditorTest.SHADE, pixelAt(view, 15, 40));
        click(editor, R.id.next);
        // back1 returns to the colour groups.
        click(editor, R.id.back1);
        assertTrue(editor.findViewById(R.id.horizontalList).isShown());
        click(editor, R.id.next);
        click(editor, R.id.color_btn);
        drag(editor.findViewById(R.id.color_seek), 20);
        click(editor, R.id.bright);
        drag(editor.findViewById(R.id.bright_seek), 40);
        // Before smoothing, the photo just above the strokes is unchanged.
        near(LEFT, pixelAt(view, 15, 24), 3); // the unsmoothed edge: the photo just outside the strokes
        click(editor, R.id.smooth);
        drag(editor.findViewById(R.id.smooth_seek), 4);
        render(view);
        click(editor, R.id.done);

        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = save.getContentResolver();
        assertEquals("Pictures/HairColorChanger", shadowOf(resolver).getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.RELATIVE_PATH));
        BitmapFactory.Options format = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeStream(resolver.openInputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)), null, format); // the first picture
        assertEquals("image/jpeg", format.outMimeType);
        assertEquals(800, saved.getWidth());
        assertEquals(800, ((BitmapDrawable) ((ImageView) save.findViewById(R.id.saved_image)).getDrawable()).getBitmap().getWidth());
        // the shade at saturation 20 / 50 (greyer) and brightness 40 + 103 - 127 = 16 (lighter)
        near(Color.rgb(135, 107, 153), at(saved, 15, 40));
        near(LEFT, at(saved, 15, 5));
        near(RIGHT, at(saved, 45, 40));
        int edge = Color.red(at(saved, 15, 24));
        // Smoothing pulls the edge red below the photo's but keeps it well above the shade's 135.
        assertTrue(edge < Color.red(LEFT) - 5 && edge > 135 + 20);
    }

    @Test
    public void doneBeforeThePhotoLoadedSavesNothing() throws Exception {
        // The executor drops every task, so the photo never loads.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        MainActivity editor = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("IMAGE_PATH", writePhoto().getPath())).setup().get();
        click(editor, R.id.done);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // Two toasts are shown: the editor's "Error" and the save screen's.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(save.isFinishing());
        assertTrue(shadowOf(save.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void aSavedFileNameIsShownWithoutSavingAgain() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(writePhoto().toPath(), out);
        }
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, new Intent().putExtra("file_name", uri.toString())).setup().get();
        ImageView image = save.findViewById(R.id.saved_image);
        assertEquals(LEFT, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 40));
        // The one insert is this test's own, so opening a saved file writes nothing new.
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());
    }

    @Test
    public void saturationAndBrightnessMaths() {
        Color_View view = new Color_View(RuntimeEnvironment.getApplication(), null);
        Bitmap pixel = Bitmap.createBitmap(new int[]{Color.rgb(200, 100, 50)}, 1, 1, Bitmap.Config.ARGB_8888);
        // saturation progress / 50 around the grey 0.213 R + 0.715 G + 0.072 B = 118; brightness adds b - 127
        near(Color.rgb(118, 118, 118), view.adjustSaturation(pixel, 0).getPixel(0, 0), 1);
        // 75 / 50 = 1.5, so red is 118 + 1.5 * (200 - 118) = 241.
        near(Color.rgb(241, 91, 16), view.adjustSaturation(pixel, 75).getPixel(0, 0), 1);
        near(Color.rgb(220, 120, 70), view.adjustBrightness(pixel, 147).getPixel(0, 0), 1);
    }

    @Test
    public void smoothingBlursTheAlphaOverTheRadiusAndKeepsTheColours() {
        int[] pixels = new int[20 * 3];
        for (int i = 0; i < pixels.length; i++) {
            // The left ten columns are opaque, and the right ten are fully transparent.
            pixels[i] = i % 20 < 10 ? 0xFF336699 : 0;
        }
        Bitmap[] result = new Bitmap[1];
        ImageEffects.applySmoothing(Bitmap.createBitmap(pixels, 20, 3, Bitmap.Config.ARGB_8888), 2, b -> result[0] = b, null);
        int[] alpha = new int[20];
        for (int x = 0; x < 20; x++) {
            alpha[x] = Color.alpha(result[0].getPixel(x, 0));
        }
        // Radius 2 averages 5 pixels, so alpha falls in steps of 255 / 5 = 51. At x 8 the window
        // 6..10 holds 4 opaque pixels, giving 204.
        assertArrayEquals(new int[]{255, 255, 255, 255, 255, 255, 255, 255, 204, 153, 102, 51, 0, 0, 0, 0, 0, 0, 0, 0}, alpha);
        // At the edge the alpha drops, but the colour stays the original.
        near(0xFF336699, result[0].getPixel(9, 2) | 0xFF000000);
    }

    @Test
    public void taskResultsAndFailuresReachTheCallbackOnTheMainThread() {
        List<Object> got = new ArrayList<>();
        TaskRunner runner = new TaskRunner();
        // The callback must see the worker thread as a different thread, and must run on the main
        // looper.
        runner.executeAsync(Thread::currentThread,
                worker -> got.add(worker != Thread.currentThread() && Looper.myLooper() == Looper.getMainLooper()));
        // A failing task delivers null to its callback.
        runner.executeAsync(() -> {
            throw new IOException("failed");
        }, got::add);
        // Nothing is delivered synchronously.
        assertTrue(got.isEmpty());
        TestSupport.await(() -> got.size() == 2);
        assertEquals(Arrays.asList(true, null), got);
    }
}
