package com.garbezo.openitemcore.lib.utils;

import android.app.Activity;
import android.content.Context;

public class UIHelper {

    /**
     * True for a null context, or an Activity that is finishing or destroyed.
     */
    public static boolean isFinishingOrNull(Context ctx) {
        if (ctx == null) {
            return true;
        }
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            return activity.isFinishing() || activity.isDestroyed();
        }
        // Any other context, such as the Application, is never treated as finishing.
        return false;
    }
}
