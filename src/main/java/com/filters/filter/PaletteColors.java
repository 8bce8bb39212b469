package com.filters.filter;

public class PaletteColors {
    /**
     * Forty shades written as "#RRGGBB".
     */
    public static String[] pColors = {
            "#090806", "#2C222B", "#71635A", "#B7A69E", "#D6C4C2", "#CABFB1", "#DCD0BA", "#FFF5E1",
            "#E6CEA8", "#E5C8A8", "#DEBC99", "#B89778", "#A56B46", "#B55239", "#8D4A43", "#91553D",
            "#533D32", "#3B3024", "#554838", "#4E433F", "#504444", "#6A4E42", "#A7856A", "#977961",
            "#0F2175", "#004FEE", "#29DAFB", "#4A2761", "#9E26A2", "#D656DE", "#DEC0F6", "#0C644C",
            "#CBAE39", "#F36F2F", "#CB3B5E", "#F23634", "#BC3E8F", "#F0845E", "#F7C5E2", "#642345"};
    /**
     * These are empty rather than null, so a loop over them runs zero times.
     */
    public static String[] rColors = new String[0];
    public static String[] cColors = new String[0];
}
