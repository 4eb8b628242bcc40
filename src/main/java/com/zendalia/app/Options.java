package com.zendalia.app;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Frame rate and render resolution knobs, kept beside the GPU mode.
 *
 * The resolution is the screen's size scaled by the chosen render scale.
 */
final class Options {

    static final int[] FRAME_RATES = {60, 30};
    static final int[] SCALES = {100, 75, 50};

    private static final String KEY_FPS = "fps";
    private static final String KEY_SCALE = "render_scale";

    private Options() {}

    static int frameRate(Context c) {
        return Compat.prefs(c).getInt(KEY_FPS, 60);
    }

    static void setFrameRate(Context c, int fps) {
        Compat.prefs(c).edit().putInt(KEY_FPS, fps).apply();
    }

    /** Render scale in percent of the screen's size. */
    static int scale(Context c) {
        return Compat.prefs(c).getInt(KEY_SCALE, 100);
    }

    static void setScale(Context c, int percent) {
        Compat.prefs(c).edit().putInt(KEY_SCALE, percent).apply();
    }

    /** The render resolution as WIDTHxHEIGHT. */
    static String environmentValue(Context c) {
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        int s = scale(c);
        return m.widthPixels * s / 100 + "x" + m.heightPixels * s / 100;
    }
}
