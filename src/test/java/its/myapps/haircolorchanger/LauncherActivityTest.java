package its.myapps.haircolorchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Native graphics mode makes views draw real pixels, so the colours read back from a rendered view
 * are the ones the app painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    @Test
    public void pickedPhotoOpensTheEditorShowingIt() throws Exception {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Consent is saved first so the launcher's first start goes straight to the image picker;
        // without it the first started activity is the consent screen, as in StartApp.
        app.saveConsent(true, System.currentTimeMillis(), app, true);
        // The picker is expected as the very next started activity, so read access is granted
        // before the launcher starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
        File photo = TestSupport.writePhoto();
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent editor = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo).toString(), editor.getStringExtra("IMAGE_PATH"));
        Color_View colorView = TestSupport.openEditor(editor).findViewById(R.id.change_color_view);
        // Photo x 10 lies in the left half (x < 30) and x 50 in the right, so the editor shows the
        // unchanged photo.
        assertEquals(TestSupport.LEFT, TestSupport.pixelAt(colorView, 10, 40));
        assertEquals(TestSupport.RIGHT, TestSupport.pixelAt(colorView, 50, 40));
    }

    @Test
    public void beforeAndroid10TheStartAsksWriteAccessForTheSave() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        app.saveConsent(true, System.currentTimeMillis(), app, true);
        // SDK_INT is a static shared by every test in this JVM; it is lowered to P only inside
        // this try.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        } finally {
            // Restored in finally so that a failed assertion cannot leave P behind for the tests
            // that run next.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
