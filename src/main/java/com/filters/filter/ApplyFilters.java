package com.filters.filter;

public class ApplyFilters {

    public static int[] stretchLevels(int[] p) {
        int min = 255, max = 0;
        for (int c : p) {
            if (c >>> 24 == 0) continue;
            min = Math.min(min, c & 0xFF);
            max = Math.max(max, c & 0xFF);
        }
        // No opaque pixel leaves min 255 above max 0, and a flat image gives max == min; both
        // return the array untouched and avoid dividing by zero.
        if (max <= min) return p;
        for (int i = 0; i < p.length; i++) {
            // Only the blue byte is read, and the array is changed in place. With min 0x40 and max
            // 0xC0, 0x80 becomes (128 - 64) * 255 / 128 = 127.
            if (p[i] >>> 24 != 0) p[i] = grey(p[i], ((p[i] & 0xFF) - min) * 255 / (max - min));
        }
        return p;
    }

    public static int[] applyColors(int[] p, int r, int g, int b, int offset) {
        return tint(p, r, g, b, offset, 127);
    }

    public static int[] applyColorsAtLevel(int[] p, int level, int colorInt) {
        return tint(p, (colorInt >> 16) & 0xFF, (colorInt >> 8) & 0xFF, colorInt & 0xFF, 0, level);
    }

    public static int[] shiftLevels(int[] p, float amount) {
        for (int i = 0; i < p.length; i++) p[i] = grey(p[i], clamp(Math.round((p[i] & 0xFF) + amount)));
        return p;
    }

    // channel = c * (L + offset) * level / 127 / 128, into a new array: Color_View keeps the grey levels it tints
    private static int[] tint(int[] p, int r, int g, int b, int offset, int level) {
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            int l = ((p[i] & 0xFF) + offset) * level;
            out[i] = p[i] & 0xFF000000 | clamp(r * l / 16256) << 16 | clamp(g * l / 16256) << 8 | clamp(b * l / 16256);
        }
        return out;
    }

    /**
     * l must lie in 0..255, or it spills into the other channels.
     */
    private static int grey(int c, int l) {
        return c & 0xFF000000 | l * 0x010101;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
