package com.garbezo.openitemcore.lib.system;

import android.content.Context;

/**
 * Provides a list of common permission fetching
 * capabilities used with common types of views
 */
public interface IPermissionManager {

    /**
     * Provides Permission State
     * for Location
     */
    int hasLocationPermissions(Context ctx);

    /**
     * Like the other has* methods, returns a permission state as an int for the given context.
     */
    int hasBluetoothPermissions(Context ctx);

    int hasStoragePermissions(Context ctx);

    int hasCameraPermissions(Context ctx);

    int hasContactPermissions(Context ctx);
    /**
     * Provide State of Permission
     * for provided Permission Type
     */
    int hasPermission(Context ctx, String permission);

}
