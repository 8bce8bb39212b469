package its.myapps.haircolorchanger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

// The app's start: the consent screen on a first start, then the photo picker, then the hair editor.
public class LauncherActivity extends AppCompatActivity {

    /**
     * Any consent result, a cancel included, goes on to the permission request.
     */
    private final ActivityResultLauncher<Intent> consentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> askPermission());

    /**
     * A refused permission still opens the picker.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> pickImage());

    private final ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onImagePicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the flow is already running, and its results come back through the
        // registered launchers, so starting again would launch it twice.
        if (savedInstanceState != null) {
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(AnalyticsApplication.CONSENT_ANSWERED, false)) {
            askPermission();
        } else {
            consentLauncher.launch(new Intent(this, Main2Activity.class));
        }
    }

    private void askPermission() {
        permissionLauncher.launch(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? Manifest.permission.WRITE_EXTERNAL_STORAGE // saving needs it there, and it covers reading
                : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void pickImage() {
        pickLauncher.launch(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    /**
     * A cancelled pick or a missing URI opens no editor, but the launcher closes either way.
     */
    private void onImagePicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                && result.getData().getData() != null) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("IMAGE_PATH", result.getData().getData().toString()));
        }
        finish();
    }
}
