package its.myapps.haircolorchanger;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.util.up_Model;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Shows a saved picture: the "file_name" one from PremiumColorActivity, or saves MainActivity's result first.
public class SaveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        String fileName = getIntent().getStringExtra("file_name");
        if (fileName != null) {
            ((ImageView) findViewById(R.id.saved_image)).setImageURI(Uri.parse(fileName));
            return;
        }
        Bitmap result = up_Model.getInstance().getBitmap();
        try {
            if (result == null) {
                throw new IOException("Nothing to save.");
            }
            Uri savedUri = saveToMediaStore(result);
            ((ImageView) findViewById(R.id.saved_image)).setImageURI(savedUri);
            Toast.makeText(this, getString(R.string.image_saved_to_gallery), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private Uri saveToMediaStore(Bitmap bitmap) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "real_"
                + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date()) + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.save_directory));
        Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (imageUri == null) {
            throw new IOException("Failed to create new MediaStore record.");
        }
        try (OutputStream out = getContentResolver().openOutputStream(imageUri)) {
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Failed to save bitmap.");
            }
        }
        return imageUri;
    }
}
