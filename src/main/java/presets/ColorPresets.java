package presets;

import its.myapps.haircolorchanger.adapters.SubColorAdapter;

public class ColorPresets {

    public static String[] getColors() {
        return SubColorAdapter.allRgbValues;
    }
}
