/*
 * Returns the display height in pixels, read from the context's resource display metrics.
 */
package com.drabelix.utility;

import android.content.Context;

public class DisplayInformation {

    public static int getHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
