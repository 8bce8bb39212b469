package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PaletteAdapter extends RecyclerView.Adapter<PaletteAdapter.Holder> {

    public interface OnItemClickListener {
        void onColorSelected(int pos, String colorCode);
    }

    private final List<String> palette;
    private final ArrayList<String> recent;
    private final OnItemClickListener listener;
    private int selected;

    public PaletteAdapter(List<String> palette, ArrayList<String> recent, int selected, OnItemClickListener listener) {
        this.palette = palette;
        this.recent = recent;
        this.selected = selected;
        this.listener = listener;
    }

    private String get(int pos) {
        return pos < recent.size() ? recent.get(pos) : palette.get(pos - recent.size());
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(get(position), position == selected, v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos < 0) return;
            String code = get(pos);
            listener.onColorSelected(pos, code);
            recent.remove(code);
            recent.add(0, code);
            selected = 0;
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return recent.size() + palette.size();
    }

    public void saveColors(Context context, String prefsName, String key) {
        save(context, prefsName, key, recent);
    }

    static void save(Context context, String prefsName, String key, List<String> colors) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString(key, TextUtils.join(",", colors)).apply();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        private final float density;

        Holder(ViewGroup parent) {
            super(new View(parent.getContext()));
            density = parent.getResources().getDisplayMetrics().density;
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * density));
            params.bottomMargin = (int) (4 * density);
            itemView.setLayoutParams(params);
        }

        void bind(String code, boolean selected, View.OnClickListener click) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(Color.parseColor(code));
            swatch.setCornerRadius(6 * density);
            if (selected) swatch.setStroke((int) (3 * density), Color.WHITE);
            itemView.setBackground(swatch);
            itemView.setContentDescription(code);
            itemView.setOnClickListener(click);
        }
    }
}
