package com.example.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

    public interface OnColorPickListener {
        void onPaletteColorPicked(int colorCode);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader hues, shades;
    private int color = Color.RED;
    private float fx, fy = 0.5f;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        fx = hsv[0] / 360;
        fy = hsv[2] < 1 ? 1 - hsv[2] / 2 : hsv[1] / 2;
        invalidate();
    }

    public void setOkButton(View okButton, OnColorPickListener listener) {
        okButton.setOnClickListener(v -> listener.onPaletteColorPicked(color));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        hues = new LinearGradient(0, 0, w, 0, new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
                Color.BLUE, Color.MAGENTA, Color.RED}, null, Shader.TileMode.CLAMP);
        shades = new LinearGradient(0, 0, 0, h, new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK},
                null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hues == null) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(hues);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(shades);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        float r = 10 * getResources().getDisplayMetrics().density;
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawCircle(fx * getWidth(), fy * getHeight(), r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 4);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(fx * getWidth(), fy * getHeight(), r, paint);
    }

    // x picks the hue; y runs from white through the full hue to black
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        fx = Math.max(0, Math.min(1, event.getX() / getWidth()));
        fy = Math.max(0, Math.min(1, event.getY() / getHeight()));
        color = Color.HSVToColor(new float[]{Math.min(fx * 360, 359.9f), Math.min(1, fy * 2), Math.min(1, 2 - fy * 2)});
        invalidate();
        return true;
    }
}
