package its.myapps.haircolorchanger;

import android.graphics.Bitmap;

public interface ColorHostView {
    void showProgress();

    void loadColorFromIntent();

    void startLoading();

    void stopLoading();

    void showImage(Bitmap bitmap);

    void onImageSaved(String savedUri);
}
