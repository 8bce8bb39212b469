package its.myapps.haircolorchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.util.up_Model;
import com.filters.filter.PaletteColors;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;
import its.myapps.haircolorchanger.inapp.ProActivationSubscriptionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import util.ProPreferences;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumColorActivityTest {
    /**
     * The lower right third of the photo; it lies outside the hair and must come back unchanged
     * after every recolour.
     */
    private static final int GREEN = Color.rgb(30, 160, 90);
    /**
     * Passed as cCode, the colour the activity starts tinting with.
     */
    private static final int COLOUR = Color.rgb(100, 60, 20);

    @Before
    public void clearLists() {
        // These lists are statics that outlive an activity, so they are emptied before each test,
        // as in a new process, and recent and custom colours must be read back from storage.
        PaletteColors.rColors = new String[0];
        PaletteColors.cColors = new String[0];
    }

    // 60x80 photo, hair in the top half (left mid grey, right TestSupport.LEFT); below: black, white, GREEN.
    private static ActivityController<PremiumColorActivity> open(boolean withCutOut) throws Exception {
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                photo.setPixel(x, y, y < 40 ? (x < 30 ? Color.rgb(128, 128, 128) : TestSupport.LEFT)
                        : x < 20 ? Color.BLACK : x < 40 ? Color.WHITE : GREEN);
            }
        }
        File file = TestSupport.savePng(photo, File.createTempFile("photo", ".png"));
        Bitmap cutOut = photo.copy(Bitmap.Config.ARGB_8888, true);
        // Zeroing the top 60x40 pixels makes the cut-out transparent where the hair is and leaves
        // the lower half as the photo.
        cutOut.setPixels(new int[60 * 40], 0, 60, 0, 0, 60, 40);
        // up_Model is a shared singleton; passing null makes the activity show the error toast and
        // finish.
        up_Model.getInstance().setBitmap(withCutOut ? cutOut : null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumColorActivity.class)
                .putExtra("IMAGE_PATH", file.getPath()).putExtra("cCode", COLOUR);
        return Robolectric.buildActivity(PremiumColorActivity.class, intent).setup();
    }

    private static void await(BooleanSupplier condition) {
        TestSupport.await(() -> {
            // Each poll advances the looper clock by 50 ms, so delayed posts such as fades run
            // too, not only the tasks due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static Bitmap shown(PremiumColorActivity a) {
        // Null until the first render; the cast fails if the view holds any other kind of
        // drawable.
        FastBitmapDrawable d = (FastBitmapDrawable) ((ImageViewTouch) a.findViewById(R.id.pcImgView)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    // The preview once the action's render has arrived.
    private static Bitmap after(PremiumColorActivity a, Runnable action) {
        Bitmap before = shown(a);
        action.run();
        // Compares objects, not pixels: each render is expected to put in a new bitmap, and a
        // reused one would make this wait time out.
        await(() -> shown(a) != before);
        return shown(a);
    }

    // The first start: the first render, then the automatic compensation and its render.
    private static PremiumColorActivity settled(ActivityController<PremiumColorActivity> c) {
        PremiumColorActivity a = c.get();
        await(() -> shown(a) != null);
        View fade = a.findViewById(R.id.detect_fade);
        // The fade covers the automatic compensation on the first start; it must still be visible
        // after the first render.
        assertEquals(View.VISIBLE, fade.getVisibility());
        // The fade going away is followed by a second render, so the returned preview is the
        // compensated one.
        after(a, () -> await(() -> fade.getVisibility() == View.GONE));
        return a;
    }

    // ApplyFilters: channel = c * grey * level / 127 / 128
    private static int tint(int colour, int grey, int level) {
        int[] c = {Color.red(colour), Color.green(colour), Color.blue(colour)};
        // 16256 is 127 * 128. Red 100 at grey 128 and level 117 gives 100 * 128 * 117 / 16256 =
        // 92, truncated; the product stays below 2^31 even at 255 * 255 * 255.
        for (int i = 0; i < 3; i++) c[i] = Math.min(255, c[i] * grey * level / 16256);
        return Color.rgb(c[0], c[1], c[2]);
    }

    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View item(PremiumColorActivity a, int recycler, int position) {
        RecyclerView list = a.findViewById(recycler);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void recoloursTheHairWithTheAutoCompensationAndAPickedPaletteColour() throws Exception {
        PremiumColorActivity a = settled(open(true));
        // After the automatic compensation the bar reads 90, and the tint uses level 117.
        assertEquals(90, ((SeekBar) a.findViewById(R.id.color_adjust)).getProgress());
        assertTrue(a.findViewById(R.id.autoComp).isActivated());
        assertEquals(tint(COLOUR, 128, 117), shown(a).getPixel(10, 10));
        assertEquals(tint(COLOUR, 157, 117), shown(a).getPixel(50, 10));

        Bitmap shown = after(a, () -> item(a, R.id.recyclerPalette, 2).performClick());
        assertEquals(tint(Color.parseColor(PaletteColors.pColors[2]), 128, 117), shown.getPixel(10, 10));
        // Outside the hair, the palette colour leaves the photo's pixels as they were.
        assertEquals(GREEN, shown.getPixel(50, 60));
    }

    @Test
    public void autoResetTheBarAndHighlightsSetTheCompensation() throws Exception {
        PremiumColorActivity a = settled(open(true));
        View auto = a.findViewById(R.id.autoComp);
        SeekBar bar = a.findViewById(R.id.color_adjust);
        // The first click turns the compensation off, and the hair shows COLOUR itself; the second
        // click turns it back on.
        assertEquals(COLOUR, after(a, auto::performClick).getPixel(10, 10));
        assertEquals(tint(COLOUR, 128, 117), after(a, auto::performClick).getPixel(10, 10));

        // Touching the bar's far end at y 1 sets it to its maximum, and the level becomes 227.
        assertEquals(tint(COLOUR, 128, 227), after(a, () -> touch(bar, bar.getWidth(), 1)).getPixel(10, 10));
        View highlights = a.findViewById(R.id.psHlightShdw);
        // Highlights raises the grey from 128 to 153 and keeps level 227.
        assertEquals(tint(COLOUR, 153, 227), after(a, highlights::performClick).getPixel(10, 10));
        // Reset undoes both the level and the highlights.
        assertEquals(COLOUR, after(a, () -> a.findViewById(R.id.reset_comp).performClick()).getPixel(10, 10));
        assertEquals(100, bar.getProgress());

        View panel = a.findViewById(R.id.compParent);
        TextView label = a.findViewById(R.id.textHideShow);
        a.findViewById(R.id.compShowHide).performClick();
        // Hiding leaves the panel gone only after a delay; showing makes it visible at once while
        // the label changes later.
        await(() -> panel.getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.show), label.getText().toString());
        a.findViewById(R.id.compShowHide).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        await(() -> label.getText().toString().equals(a.getString(R.string.hide)));
    }

    @Test
    public void recentAndCustomColoursComeBackOnTheNextStart() throws Exception {
        ActivityController<PremiumColorActivity> first = open(true);
        PremiumColorActivity a = settled(first);
        after(a, () -> item(a, R.id.recyclerPalette, 2).performClick());
        a.findViewById(R.id.customOpt).performClick();
        View picker = a.findViewById(R.id.customCP);
        // The picker has no size until it is laid out, and a touch before that lands on nothing.
        await(() -> picker.getHeight() > 0);
        // A touch at the left edge, half way down, is expected to pick pure red, stored as
        // "#FF0000".
        touch(picker, 0, picker.getHeight() / 2f);
        assertEquals(tint(Color.RED, 128, 117), after(a, a.findViewById(R.id.okCP)::performClick).getPixel(10, 10));
        // Destroying the activity first gives it the chance to store its lists before the statics
        // are cleared.
        first.pause().stop().destroy();
        clearLists(); // a new process: the statics start empty

        PremiumColorActivity b = settled(open(true));
        View recent = item(b, R.id.recyclerPalette, 0);
        // The last palette colour picked comes back first in the recent list; the content
        // description holds the colour string.
        assertEquals(PaletteColors.pColors[2], recent.getContentDescription());
        assertEquals(tint(Color.parseColor(PaletteColors.pColors[2]), 128, 117), after(b, recent::performClick).getPixel(10, 10));
        b.findViewById(R.id.customOpt).performClick();
        View custom = item(b, R.id.recyclerCustom, 0);
        assertEquals("#FF0000", custom.getContentDescription());
        assertEquals(tint(Color.RED, 128, 117), after(b, custom::performClick).getPixel(10, 10));
    }

    @Test
    public void aFreeUserMeetsTheProGateAndCloseAsksFirst() throws Exception {
        PremiumColorActivity a = settled(open(true));
        a.findViewById(R.id.okColor).performClick();
        assertEquals(ProActivationSubscriptionActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // For a free user OK opens the pro screen, and the blend panel stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.blend_linear).getVisibility());
        // cPicker2 must open no dialog for a free user, so the count of shown dialogs must stay
        // the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        a.findViewById(R.id.cPicker2).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        a.findViewById(R.id.imageViewClose).performClick();
        // Close only asks; the activity finishes after the positive button, once the looper has
        // run.
        assertFalse(a.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aProUserLettingGoOfTheSmoothBarSoftensTheHairEdgeOrWithoutTheCutOutSaysErrorAndCloses() throws Exception {
        // Pro is set before the start so that OK opens the blend panel instead of the pro screen.
        new ProPreferences(RuntimeEnvironment.getApplication()).setPro(true);
        PremiumColorActivity a = settled(open(true));
        a.findViewById(R.id.okColor).performClick();
        SeekBar smooth = a.findViewById(R.id.smooth_seek);
        await(() -> smooth.getWidth() > 0);
        // Row 39 is the last row of hair and row 40 the first row of photo below it; softening
        // must change both, while row 5, far from the edge, keeps its colour.
        int hair = shown(a).getPixel(10, 39), photo = shown(a).getPixel(50, 40);
        Bitmap soft = after(a, () -> touch(smooth, smooth.getWidth() / 2f, 1));
        assertFalse(a.isFinishing());
        assertTrue(smooth.getProgress() > 0);
        assertNotEquals(hair, soft.getPixel(10, 39));
        assertNotEquals(photo, soft.getPixel(50, 40));
        assertEquals(hair, soft.getPixel(10, 5));

        // The cut-out is removed after setup; the next release of the bar must then fail with the
        // error toast and close.
        up_Model.getInstance().setBitmap(null);
        touch(smooth, smooth.getWidth() / 4f, 1);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeAndroid10SavingAsksForWriteAccessEvenWithReadAccess() throws Exception {
        new ProPreferences(RuntimeEnvironment.getApplication()).setPro(true);
        // Read access alone does not count on P; the save must still ask for write access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            PremiumColorActivity a = settled(open(true));
            a.findViewById(R.id.okColor).performClick();
            a.findViewById(R.id.okSave).performClick();
            // The positive button of the dialog that okSave opens is what leads to the permission
            // request.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(a).getLastRequestedPermission().requestedPermissions);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void withoutACutOutItSaysErrorAndCloses() throws Exception {
        // Not settled(): with no cut-out the activity finishes before any preview is shown.
        PremiumColorActivity a = open(false).get();
        await(a::isFinishing);
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
