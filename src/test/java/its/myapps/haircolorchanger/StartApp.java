package its.myapps.haircolorchanger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

// Starts the app here, in Robolectric, as Android does: mvn -B test -Dtest=StartApp [-Dphoto=/path/to/photo]
// It answers the system's image picker with the photo (or one it draws) and writes each screen to target/screens/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Relative to the working directory, which is the module root when run through mvn.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws IOException {
        screens.mkdirs();
        // No consent is saved here, so the launcher's first started activity is the consent screen
        // and not the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ShadowActivity launcher = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get());

        Intent consentIntent = launcher.getNextStartedActivityForResult().intent;
        // Robolectric records started intents but does not start the activities, so each screen is
        // built here from the launcher's intent.
        Main2Activity consent = Robolectric.buildActivity(Main2Activity.class, consentIntent).setup().get();
        save(consent, "1-consent");
        consent.findViewById(R.id.personalize).performClick();
        save(consent, "2-consent-answered");
        consent.findViewById(R.id.close_window).performClick();
        // Hands the consent screen's result back as the system would once it closes; idling lets
        // the launcher then start the picker.
        launcher.receiveResult(consentIntent, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        Intent picker = launcher.getNextStartedActivityForResult().intent;
        String path = System.getProperty("photo");
        // An empty -Dphoto counts as unset and a photo is drawn.
        File photo = path != null && !path.isEmpty() ? new File(path) : drawPhoto();
        launcher.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        MainActivity editor = Robolectric.buildActivity(MainActivity.class, launcher.getNextStartedActivity())
                .setup().get();
        Color_View colorView = editor.findViewById(R.id.change_color_view);
        // The editor loads the photo in the background; a screen saved before originalPixels is
        // set would show an empty view.
        TestSupport.await(() -> colorView.originalPixels != null);
        save(editor, "3-hair-editor");
    }

    private void save(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        File file = TestSupport.savePng(TestSupport.render(screen), new File(screens, name + ".png"));
        System.out.println("screen: " + file.getAbsolutePath());
    }

    // A portrait: brown hair around a face on a light background.
    private File drawPhoto() throws IOException {
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 220, 240));
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(90, 60, 40));
        // The face oval lies inside the hair oval (x 90..210 within 40..260, y 110..290 within
        // 30..380), so hair shows on all sides of it.
        canvas.drawOval(40, 30, 260, 380, paint);
        paint.setColor(Color.rgb(240, 200, 170));
        canvas.drawOval(90, 110, 210, 290, paint);
        return TestSupport.savePng(photo, new File(screens, "photo.png"));
    }
}
