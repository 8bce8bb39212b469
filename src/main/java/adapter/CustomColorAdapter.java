package adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CustomColorAdapter extends RecyclerView.Adapter<PaletteAdapter.Holder> {

    public interface OnColorClickListener {
        void onCustomColorPicked(String colorCode);
    }

    private final ArrayList<String> colors;
    private final OnColorClickListener listener;

    public CustomColorAdapter(ArrayList<String> colors, OnColorClickListener listener) {
        this.colors = colors;
        this.listener = listener;
    }

    public void addColor(String code) {
        colors.remove(code);
        colors.add(0, code);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PaletteAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PaletteAdapter.Holder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull PaletteAdapter.Holder holder, int position) {
        holder.bind(colors.get(position), false, v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos >= 0) listener.onCustomColorPicked(colors.get(pos));
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public void saveColors(Context context, String prefsName, String key) {
        PaletteAdapter.save(context, prefsName, key, colors);
    }
}
