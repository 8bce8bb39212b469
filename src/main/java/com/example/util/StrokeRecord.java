package com.example.util;

import android.graphics.Paint;
import android.graphics.Path;

public class StrokeRecord {
    private final Path path;
    private final Paint paint;

    public StrokeRecord(Path path, Paint paint) {
        this.path = new Path(path);
        this.paint = new Paint(paint);
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }
}
