package its.myapps.haircolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpAndExitTest {
    /**
     * Two tips per page across three pages.
     */
    private static final int[] TIPS = {R.string.user_two_finger, R.string.user_one_finger,
            R.string.adjust_brush_size, R.string.use_distance_touch_to_color,
            R.string.move_finger_to_select, R.string.select_eraser_to_erase};

    @Test
    public void helpSettingsStartTipsAndExit() throws Exception {
        MainActivity editor = TestSupport.openEditor(TestSupport.writePhoto());
        View tips = editor.findViewById(R.id.help_startup);
        assertEquals(View.VISIBLE, tips.getVisibility());
        tips.performClick();
        assertEquals(View.GONE, tips.getVisibility());

        Dialog help = openHelp(editor);
        assertPage(help, 1);
        help.findViewById(R.id.next_app).performClick();
        assertPage(help, 2);
        help.findViewById(R.id.close).performClick();
        assertFalse(help.isShowing());

        ImageView settings = editor.findViewById(R.id.settings);
        settings.performClick();
        // The icon follows the panel: plain while the panel is hidden, selected while it shows.
        assertEquals(View.GONE, editor.findViewById(R.id.settings_linear).getVisibility());
        assertEquals(R.drawable.settings, shadowOf(settings.getDrawable()).getCreatedFromResId());
        editor.findViewById(R.id.settings_txt).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.settings_linear).getVisibility());
        assertEquals(R.drawable.settings_selected_ico, shadowOf(settings.getDrawable()).getCreatedFromResId());

        editor.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle so that the queued finish runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void helpPagesTurnOnNextOrTheImageWrapAroundAndReopenOnTheFirst() throws Exception {
        MainActivity editor = TestSupport.openEditor(TestSupport.writePhoto());
        Dialog help = openHelp(editor);
        // From page 1, next goes 2, 3, then wraps to 1.
        for (int page : new int[] {2, 3, 1, 2}) {
            help.findViewById(R.id.next_app).performClick();
            assertPage(help, page);
        }
        // Tapping the image also turns the page.
        help.findViewById(R.id.app_img).performClick();
        assertPage(help, 3);
        help.findViewById(R.id.close).performClick();
        // A reopened dialog starts again on page 1.
        help = openHelp(editor);
        assertPage(help, 1);
        help.findViewById(R.id.next_app).performClick();
        assertPage(help, 2);
    }

    @Test
    public void tipsShowOnFiveStartsBackHidesThemAndCancelKeepsTheEditor() throws Exception {
        // Tips show on the first five openings only; the count carries over between editors.
        for (int start = 1; start <= 6; start++) {
            MainActivity editor = TestSupport.openEditor(TestSupport.writePhoto());
            View tips = editor.findViewById(R.id.help_startup);
            assertEquals("start " + start, start <= 5 ? View.VISIBLE : View.GONE, tips.getVisibility());
            if (start == 1) {
                // The first back only hides the tips and asks nothing.
                editor.onBackPressed();
                assertEquals(View.GONE, tips.getVisibility());
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
                editor.onBackPressed();
                AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
                // Cancel closes the dialog but keeps the editor.
                exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(exit.isShowing());
                assertFalse(editor.isFinishing());
            }
        }
    }

    private static Dialog openHelp(MainActivity editor) {
        editor.findViewById(R.id.help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        return help;
    }

    // Page n shows help_n, tips 2n-2 and 2n-1 and the title "Tip: n of 3".
    private static void assertPage(Dialog help, int page) {
        String[] shown = {text(help, R.id.help_tip1), text(help, R.id.help_tip2)};
        String[] expected = {help.getContext().getString(TIPS[2 * page - 2]),
                help.getContext().getString(TIPS[2 * page - 1])};
        assertEquals("page " + page, String.join("|", expected), String.join("|", shown));
        assertEquals("Tip: " + page + " of 3", shadowOf(help).getTitle().toString());
        int image = shadowOf(((ImageView) help.findViewById(R.id.app_img)).getDrawable()).getCreatedFromResId();
        assertEquals(new int[] {R.drawable.help_1, R.drawable.help_2, R.drawable.help_3}[page - 1], image);
    }

    private static String text(Dialog help, int id) {
        return ((TextView) help.findViewById(id)).getText().toString();
    }
}
