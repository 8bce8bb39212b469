/*
 * Supplies the list of main hair color choices: each row shows a grayscale copy of the hair icon
 * tinted with one main RGB triple, next to its name. The constructor decodes and desaturates the
 * icon once and caches its pixels, width and height. getView then tints a fresh copy of that cache
 * every time it binds a row. The row count comes from mainRgbValues, and names are read at the
 * same position from mainColorNames, which the constructor replaces with a string resource array;
 * that array needs at least as many entries as mainRgbValues.
 */
package its.myapps.haircolorchanger.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.filters.filter.ApplyFilters;

import its.myapps.haircolorchanger.R;

public class MainColorAdapter extends BaseAdapter {

    public static String[] allRgbValues = {"009,008,006", "044,034,043", "113,099,090", "183,166,158", "214,196,194",
            "202,191,177", "220,208,186", "255,245,225", "230,206,168", "229,200,168", "222,188,153", "184,151,120",
            "165,107,070", "181,082,057", "141,074,067", "145,085,061", "083,061,050", "059,048,036", "085,072,056",
            "078,067,063", "080,068,068", "106,078,066", "167,133,106", "151,121,097", "15,33,117", "0,79,238",
            "41,218,251", "74,39,97", "158,38,162", "214,86,222", "222,192,246", "12,100,76", "203,174,57",
            "243,111,47", "203,59,94", "242,54,52", "188,62,143", "240,132,94", "247,197,226", "100,35,69"};

    /**
     * Each entry is a decimal "R,G,B" string, parsed part by part with Integer.parseInt in
     * getView, so leading zeros are harmless: "009,008,006" gives 9, 8 and 6.
     */
    public static String[] mainRgbValues = {"009,008,006", "113,099,090", "202,191,177", "181,082,057", "145,085,061",
            "059,048,036", "100,35,69"};

    public static String[] mainColorNames = {"Black", "Gray", "Blonde", "Red", "Auburn", "Brown", "ER"};

    public static String[] allColorNames = {"Black", "Off Black", "Dark Gray", "Medium Gray",
            "Light Gray", "Platinum Blonde", "Bleached Blonde", "White Blonde", "Light Blonde",
            "Golden Blonde", "Ash Blonde", "Honey Blonde", "Strawberry Blonde", "Light Red",
            "Dark Red", "Light Auburn", "Dark Auburn", "Dark Brown", "Golden Brown", "Medium Brown",
            "Chestnut Brown", "Brown", "Light Brown", "Ash Brown", "Indigo", "Blue", "Turquoise",
            "Orchid", "Violet", "Mauve", "Lilac", "Emerald", "Gold", "Orange", "Scarlet", "Rouge",
            "Fuscia", "Pink", "Rose", "Wine"};


    /**
     * Shared by every instance and reassigned on each getView call, so it only refers to the
     * holder of the row being bound at that moment.
     */
    private static ViewHolder viewHolder;

    /**
     * Size of the cached icon, set by loadPixels; getView needs both values to rebuild a bitmap
     * from the flat pixel array.
     */
    int imageWidth, imageHeight;
    private int[] pixels;
    private Context context;
    private LayoutInflater inflater;

    public MainColorAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Replaces the built-in names with the resource array before any row is bound, so rows
        // show the resource strings.
        mainColorNames = this.context.getResources().getStringArray(R.array.main_colors);

        loadPixels();
    }

    private void loadPixels() {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.hair_icon);
        bmp = desaturate(bmp, 0);
        pixels = new int[bmp.getWidth() * bmp.getHeight()];
        // Copies the grayscale pixels row by row with a stride equal to the width, recording width
        // and height inline. After the copy the bitmap is no longer needed, so it is recycled.
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, imageWidth = bmp.getWidth(), imageHeight = bmp.getHeight());
        bmp.recycle();

    }

    /**
     * Draws bmp onto a new ARGB_8888 bitmap of the same size through a saturation color matrix.
     * With 0, the value loadPixels passes, every pixel comes out gray, and the input bitmap itself
     * is not drawn on.
     */
    private Bitmap desaturate(Bitmap bmp, int saturationValue) {
        Bitmap bitmapResult = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturationValue);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        canvasResult.drawBitmap(bmp, 0, 0, paint);
        return bitmapResult;
    }

    @Override
    public int getCount() {
        // One row per main color, seven in all.
        return mainRgbValues.length;
    }

    @Override
    public Object getItem(int i) {
        // No item object or id is exposed, so callers identify a choice by its position alone.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row view is inflated only when there is none to reuse. Its child views are cached in
        // the tag so that reused rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_items, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = convertView.findViewById(R.id.icon);
            viewHolder.text = convertView.findViewById(R.id.moretxt);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String[] strArr = mainRgbValues[position].split(",");
        // The clone keeps the cached grayscale pixels unchanged whatever applyColors does to the
        // array it receives, so every row starts from the same base. A new bitmap is built on each
        // bind.
        Bitmap bmp = Bitmap.createBitmap(ApplyFilters.applyColors(pixels.clone(), Integer.parseInt(strArr[0]), Integer.parseInt(strArr[1]), Integer.parseInt(strArr[2]), 0), imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        viewHolder.icon.setImageBitmap(bmp);
        viewHolder.text.setText(mainColorNames[position]);
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView text;
    }
}
