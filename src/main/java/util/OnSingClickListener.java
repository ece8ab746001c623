package util;

/**
 * Single click listener of a screen's view
 */
public interface OnSingClickListener {
}
