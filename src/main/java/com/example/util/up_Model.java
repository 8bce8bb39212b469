package com.example.util;

import android.graphics.Bitmap;

public class up_Model {
    private static final up_Model instance = new up_Model();
    private Bitmap bitmap;

    public static up_Model getInstance() {
        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
