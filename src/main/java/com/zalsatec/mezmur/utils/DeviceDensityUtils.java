package com.zalsatec.mezmur.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceDensityUtils {

    /**
     * Converts density-independent pixels to pixels for the screen's density, e.g. 52 dp is 156 px
     * at 480 dpi.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
