/*
 * Reads the device configuration and display metrics to tell phones from tablets and to give the
 * screen's shorter side in pixels, which is the same whichever way the device is held.
 */
package com.garsario.tamilrahman.audiosongs;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts that layouts are tuned by.
 */
public final class ScreenUtils {

    /**
     * A phone's screen is under 600dp at its smallest width; a tablet's is 600dp or more.
     */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * The width in pixels that the columns share on a phone held upright: the screen's shorter side.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1440 by 1080 pixel display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
