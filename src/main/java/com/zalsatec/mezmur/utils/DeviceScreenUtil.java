/*
 * Reads the screen size bucket and the orientation from the current resource configuration.
 */
package com.zalsatec.mezmur.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.zalsatec.mezmur.enums.ScreenSize;

public class DeviceScreenUtil {

    /**
     * The screen size bucket of the configuration; an undefined size counts as NORMAL.
     */
    public static ScreenSize getScreenSize(Context context) {
        // screenLayout packs several fields into one int. The mask keeps only the size bits so
        // they can be compared with the SIZE constants.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return ScreenSize.SMALL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return ScreenSize.LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return ScreenSize.XLARGE;
            default:
                // Covers both SCREENLAYOUT_SIZE_NORMAL and SCREENLAYOUT_SIZE_UNDEFINED.
                return ScreenSize.NORMAL;
        }
    }

    /**
     * One of Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
