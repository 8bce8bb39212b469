package com.example.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);

        void onBitmapChanged(int id, Bitmap bitmap);
    }

    private final ColorPicker picker;
    private final View original;
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        original = new View(context);
        layout.addView(original, ViewGroup.LayoutParams.MATCH_PARENT, (int) (32 * d));
        picker = new ColorPicker(context, null);
        layout.addView(picker, ViewGroup.LayoutParams.MATCH_PARENT, (int) (220 * d));
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        layout.addView(ok);
        setContentView(layout);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setOriginalColor(initialColor);
        setSelectedColor(initialColor);
        picker.setOkButton(ok, color -> {
            if (listener != null) listener.onColorChanged(color);
            dismiss();
        });
    }

    public void setOriginalColor(int color) {
        original.setBackgroundColor(color);
    }

    public void setSelectedColor(int color) {
        picker.setColor(color);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
