package com.cymevo.DjArabOfflineMp3;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A tablet is a device whose smallest width is at least 600dp.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
