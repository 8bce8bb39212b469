package its.myapps.haircolorchanger;

import static its.myapps.haircolorchanger.TestSupport.LEFT;
import static its.myapps.haircolorchanger.TestSupport.RIGHT;
import static its.myapps.haircolorchanger.TestSupport.openEditor;
import static its.myapps.haircolorchanger.TestSupport.pixelAt;
import static its.myapps.haircolorchanger.TestSupport.render;
import static its.myapps.haircolorchanger.TestSupport.writePhoto;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.filters.filter.ApplyFilters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import its.myapps.haircolorchanger.adapters.MainColorAdapter;
import its.myapps.haircolorchanger.adapters.SubColorAdapter;
import presets.ColorPresets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HairEditorTest {
    // Group ER (6), its shade 3 (74,39,97) on the left half's grey level 255: c * 255 / 128.
    static final int SHADE = Color.rgb(147, 77, 193);

    // A finger along y from x0 to x1 (photo pixels), the screen redrawn before each event.
    static void stroke(Color_View view, float y, int x0, int x1) {
        long t = SystemClock.uptimeMillis();
        // The points step 4 px and run one step past x1, which gives exactly one UP, clamped to
        // x1. For 6..24: DOWN at 6, MOVE at 10..22, UP at 24.
        for (int x = x0; x <= x1 + 4; x += 4) {
            float[] p = {Math.min(x, x1), y};
            render(view);
            // Photo coordinates become screen coordinates through the current zoom.
            view.imageMatrix.mapPoints(p);
            int action = x == x0 ? MotionEvent.ACTION_DOWN : x > x1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // An event time of t + x keeps the times rising along the stroke.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, action, p[0], p[1], 0));
        }
        render(view);
    }

    static void touch(SeekBar bar, int progress, int action) {
        // Idle first so the bar is laid out and its width is known.
        shadowOf(Looper.getMainLooper()).idle();
        // Progress maps onto the track between the paddings: x = left padding + progress * track
        // width / max.
        float x = bar.getPaddingLeft() + progress * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
    }

    static void drag(SeekBar bar, int progress) {
        touch(bar, progress, MotionEvent.ACTION_DOWN);
        touch(bar, progress, MotionEvent.ACTION_UP);
        // The touch must land on exactly this progress.
        assertEquals(progress, bar.getProgress());
    }

    static void pickShade(MainActivity editor, int group, int shade) {
        editor.findViewById(R.id.color).performClick();
        Horizontal_View groups = editor.findViewById(R.id.horizontalList);
        groups.performItemClick(groups.getAdapter().getView(group, null, groups), group, 0);
        // Idle so that the shade list for the group appears.
        shadowOf(Looper.getMainLooper()).idle();
        Horizontal_View shades = editor.findViewById(R.id.horizontalListsub);
        assertTrue(shades.isShown());
        shades.performItemClick(shades.getChildAt(shade), shade, 0);
        render(editor.findViewById(R.id.change_color_view));
    }

    static void near(int expected, int actual) {
        near(expected, actual, 12);
    }

    /**
     * Compares the largest RGB channel difference and ignores alpha.
     */
    static void near(int expected, int actual, int tolerance) {
        int d = Math.max(Math.abs(Color.red(expected) - Color.red(actual)), Math.max(
                Math.abs(Color.green(expected) - Color.green(actual)), Math.abs(Color.blue(expected) - Color.blue(actual))));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), d <= tolerance);
    }

    @Test
    public void strokesShowTheShadeWhereTheyPassAndTheEraserGivesThePhotoBack() throws Exception {
        MainActivity editor = openEditor(writePhoto());
        Color_View view = editor.findViewById(R.id.change_color_view);
        stroke(view, 40, 6, 54);
        pickShade(editor, 6, 3);
        TextView name = editor.findViewById(R.id.showColortxt);
        assertEquals("E\nR", name.getText().toString());
        assertEquals(Color.rgb(100, 35, 69), ((ColorDrawable) name.getBackground()).getColor());
        near(SHADE, pixelAt(view, 15, 40));
        // The same stroke over the right half comes out black.
        near(Color.BLACK, pixelAt(view, 45, 40));
        assertEquals(LEFT, pixelAt(view, 15, 20));
        assertEquals(RIGHT, pixelAt(view, 45, 60));

        editor.findViewById(R.id.back).performClick();
        editor.findViewById(R.id.erase).performClick();
        // Erasing from x 38 only takes the stroke off the right half.
        stroke(view, 40, 38, 54);
        near(RIGHT, pixelAt(view, 45, 40));
        near(SHADE, pixelAt(view, 15, 40));

        editor.findViewById(R.id.paint).performClick();
        drag(editor.findViewById(R.id.vertical_Seekbar), 100);
        stroke(view, 20, 6, 26);
        near(SHADE, pixelAt(view, 15, 25)); // 5 px from each centre: the wide stroke covers it, the narrow not
        near(LEFT, pixelAt(view, 15, 45));
    }

    static void fingers(Color_View view, long t, int action, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[props.length];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All fingers travel in one event with a down time of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, t, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void twoFingersZoomAndADoubleTapShowsTheSelection() throws Exception {
        Color_View view = openEditor(writePhoto()).findViewById(R.id.change_color_view);
        stroke(view, 40, 6, 26);
        // Two taps 100 ms apart make a double tap.
        for (long t : new long[] {0, 100}) {
            fingers(view, t, MotionEvent.ACTION_DOWN, 200, 200);
            fingers(view, t + 10, MotionEvent.ACTION_UP, 200, 200);
        }
        render(view);
        near(Color.rgb(226, 75, 50), pixelAt(view, 15, 40)); // the photo under the half-transparent red selection
        assertEquals(LEFT, pixelAt(view, 15, 20));

        float[] corners = {0, 0, 60, 0};
        view.imageMatrix.mapPoints(corners);
        fingers(view, 1000, MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger's index is shifted into the action.
        fingers(view, 1010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 200);
        // The fingers move from 40 px apart to 80 px, so the zoom doubles.
        fingers(view, 1020, MotionEvent.ACTION_MOVE, 80, 200, 160, 200);
        float[] zoomed = {0, 0, 60, 0};
        view.imageMatrix.mapPoints(zoomed);
        assertEquals(2 * (corners[2] - corners[0]), zoomed[2] - zoomed[0], 0.5f);
    }

    @Test
    public void eachGroupOffsetsItsShadesPastTheGroupsBeforeIt() {
        int next = 0;
        for (int group = 0; group < MainColorAdapter.mainRgbValues.length; group++) {
            SubColorAdapter shades = new SubColorAdapter(RuntimeEnvironment.getApplication(), group);
            // Each group's offset is the total count of the groups before it, so the shades tile
            // the preset list with no gap.
            assertEquals(next, shades.offset);
            next += shades.getCount();
            assertTrue(Arrays.asList(ColorPresets.getColors()).subList(shades.offset, next)
                    .contains(MainColorAdapter.mainRgbValues[group]));
        }
        assertEquals(ColorPresets.getColors().length, next);
    }

    @Test
    public void brushPreviewAndDistanceTouchPlaceTheStroke() throws Exception {
        MainActivity editor = openEditor(writePhoto());
        Color_View view = editor.findViewById(R.id.change_color_view);
        editor.findViewById(R.id.use_td).performClick();
        assertTrue(editor.findViewById(R.id.touch_dist).isShown());
        drag(editor.findViewById(R.id.dist_seek), 20);
        // the stroke lands (sqrt2 * (37.5 + 12.5) / 4 + 25) dp up and left of the finger: 7.26 photo pixels
        stroke(view, 60, 20, 28);
        // The stroke began at x 20, so it shifted to about 12.74 and covers x 14 at y 52.74.
        near(Color.RED, pixelAt(view, 14, 52.74f));
        // Nothing is painted under the finger itself.
        assertEquals(LEFT, pixelAt(view, 24, 60));
        editor.findViewById(R.id.use_td).performClick();
        assertFalse(editor.findViewById(R.id.touch_dist).isShown());
        BrushView brush = editor.findViewById(R.id.b_rushView);
        int c = brush.getWidth() / 2;
        touch(editor.findViewById(R.id.vertical_Seekbar), 25, MotionEvent.ACTION_DOWN);
        touch(editor.findViewById(R.id.vertical_Seekbar), 45, MotionEvent.ACTION_MOVE);
        // The brush preview shows only while the bar is being dragged.
        assertTrue(Color.alpha(render(brush).getPixel(c + 31, c)) > 0);
        touch(editor.findViewById(R.id.vertical_Seekbar), 45, MotionEvent.ACTION_UP);
        assertEquals(0, Color.alpha(render(brush).getPixel(c + 31, c)));
    }

    @Test
    public void undoKeepsTheEarlierStroke() throws Exception {
        Color_View view = openEditor(writePhoto()).findViewById(R.id.change_color_view);
        stroke(view, 20, 6, 26);
        stroke(view, 40, 6, 26);
        // undo returns true when it removed a stroke.
        assertTrue(view.undo());
        render(view);
        near(Color.RED, pixelAt(view, 15, 20));
        assertEquals(LEFT, pixelAt(view, 15, 40));
    }

    @Test
    public void startedWithoutAPhotoTheEditorCloses() {
        assertTrue(Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void aFileThatIsNoPhotoSaysSoAndClosesAndAProviderWithoutItsPathFallsBackToTheUri() throws Exception {
        Intent notAPhoto = new Intent().putExtra("IMAGE_PATH", File.createTempFile("notes", ".txt").getPath());
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, notAPhoto).setup().get();
        // Loading is asynchronous, so wait for the close.
        TestSupport.await(editor::isFinishing);
        assertEquals(editor.getString(R.string.error_loading_img), ShadowToast.getTextOfLatestToast());

        MatrixCursor noRows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        ShadowContentResolver.registerProviderInternal("photos", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return noRows; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        openEditor(new Intent().putExtra("IMAGE_PATH", "content://photos" + writePhoto().getPath()));
        // The empty cursor is closed even though the editor falls back to the URI.
        assertTrue(noRows.isClosed());
    }

    @Test
    public void greyLevelsStretchOverTheOpaquePixelsAndTakeTheColourByLevel() {
        // min 0x40 and max 0xC0 stretch to 0, 127 and 255, and the transparent pixel is left as it
        // was.
        assertArrayEquals(new int[]{0xFF000000, 0xFF7F7F7F, 0xFFFFFFFF, 0x00202020},
                ApplyFilters.stretchLevels(new int[]{0xFF404040, 0xFF808080, 0xFFC0C0C0, 0x00202020}));
        // mid grey gives the colour itself, alpha is kept, channels clamp at 255
        assertArrayEquals(new int[]{0xFF6432C8, 0x80321964, 0xFFC763FF},
                ApplyFilters.applyColors(new int[]{0xFF808080, 0x80404040, 0xFFFFFFFF}, 100, 50, 200, 0));
        // Grey 0x40 with offset 64 equals 0x80 with no offset.
        assertArrayEquals(new int[]{0xFF6432C8}, ApplyFilters.applyColors(new int[]{0xFF404040}, 100, 50, 200, 64));
    }
}
