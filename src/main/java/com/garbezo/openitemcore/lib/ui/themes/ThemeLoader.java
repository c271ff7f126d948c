/*
 * Maps a theme name to an ITheme; exactly one case-sensitive name is recognised, and any other
 * name yields null.
 */
package com.garbezo.openitemcore.lib.ui.themes;

import android.util.Log;

public class ThemeLoader {

    /* region [Variables] */
    private static final String TAG = "ThemeLoader";
    /* endregion [Variables] */

    /* region [Public Implementations] */
    public static ITheme Load(String themeName){

        Log.d(TAG, "Loading Theme: " + themeName);

        // A null themeName makes the string switch throw NullPointerException.
        switch (themeName){

            case "Makopano911445":
                return new Makopano911();

            default:
                return null;

        }
    }
    /* endregion [Public Implementations] */

}
