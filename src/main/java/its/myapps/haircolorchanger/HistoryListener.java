package its.myapps.haircolorchanger;

/**
 * Reports, per type, whether it is now enabled.
 */
public interface HistoryListener {
    void onHistoryChanged(int type, boolean enabled);
}
