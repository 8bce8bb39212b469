package its.myapps.haircolorchanger;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageEffects {

    public interface EffectCallback {
        void onEffectApplied(Bitmap result);
    }

    // Softens the edge of the cut-out: the alpha channel is box-blurred over radius, the colours are kept.
    public static void applySmoothing(Bitmap source, int radius, EffectCallback callback, Context context) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] alpha = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            alpha[i] = pixels[i] >>> 24;
        }
        alpha = blur(blur(alpha, w, h, radius, true), w, h, radius, false);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (alpha[i] << 24) | (pixels[i] & 0xFFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        callback.onEffectApplied(result);
    }

    private static int[] blur(int[] values, int w, int h, int radius, boolean horizontal) {
        int[] out = new int[values.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0, count = 0;
                for (int k = -radius; k <= radius; k++) {
                    int px = horizontal ? x + k : x, py = horizontal ? y : y + k;
                    if (px >= 0 && px < w && py >= 0 && py < h) {
                        sum += values[py * w + px];
                        count++;
                    }
                }
                out[y * w + x] = sum / count;
            }
        }
        return out;
    }
}
