package com.example.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.File;

public class ImageSource {
    private final Context context;

    public ImageSource(Context context) {
        this.context = context;
    }

    public File getImagePath() {
        String path = context instanceof Activity ? ((Activity) context).getIntent().getStringExtra("IMAGE_PATH") : null;
        return new File(path == null ? "" : path);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int halfHeight = options.outHeight / 2, halfWidth = options.outWidth / 2, inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap prepareBitmap(Bitmap src) {
        Bitmap bm = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(bm).drawBitmap(src, 0, 0, paint);
        return bm;
    }
}
