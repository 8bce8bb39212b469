package its.myapps.haircolorchanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

// Shared by the tests: a photo on disk, waiting for background work, and the pixels a view draws.
final class TestSupport {
    /**
     * Two clearly different colours, so that a pixel read back tells which half of the photo was
     * drawn there.
     */
    static final int LEFT = Color.rgb(200, 150, 100);
    static final int RIGHT = Color.rgb(60, 90, 120);

    private TestSupport() {
    }

    // A 60x80 photo: its left half LEFT, its right half RIGHT.
    static File writePhoto() throws IOException {
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        // The whole photo is filled with LEFT first, and then the columns from x 30 on are
        // overwritten with RIGHT.
        photo.eraseColor(LEFT);
        for (int y = 0; y < 80; y++) {
            for (int x = 30; x < 60; x++) {
                photo.setPixel(x, y, RIGHT);
            }
        }
        return savePng(photo, File.createTempFile("photo", ".png"));
    }

    static File savePng(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the pixels read back are exactly
            // the ones written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // Runs the main looper until the condition holds (background tasks post their results to it).
    static void await(BooleanSupplier condition) {
        // After 20 seconds the condition failing ends the test with "timed out" rather than
        // hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads time to finish between runs of the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    // MainActivity as the launcher starts it, once its Color_View holds the photo.
    static MainActivity openEditor(File photo) {
        return openEditor(new Intent().putExtra("IMAGE_PATH", photo.getPath()));
    }

    static MainActivity openEditor(Intent intent) {
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Color_View colorView = editor.findViewById(R.id.change_color_view);
        await(() -> colorView.originalPixels != null);
        // Runs whatever was posted after the pixels arrived, so the editor has finished drawing
        // when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    static Bitmap render(View view) {
        // The view must be laid out first; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // The colour the view draws at photo pixel (x, y).
    static int pixelAt(Color_View view, float x, float y) {
        float[] point = {x, y};
        // imageMatrix maps photo coordinates to view coordinates; the result is cut to whole
        // pixels.
        view.imageMatrix.mapPoints(point);
        return render(view).getPixel((int) point[0], (int) point[1]);
    }
}
