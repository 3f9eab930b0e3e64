/*
 * init must run before hasPermission on API 23 and up, because the check uses the stored
 * application context. askForPermission answers at once when the permission is already held;
 * otherwise it parks the callback and asks the system.
 */
package com.evbevia.etmusicplayerpro.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

/**
 * Runtime permission checks and requests. Each request keeps its callback under its own request
 * code until the activity forwards the result to onRequestPermissionsResult.
 */
public class PermissionHelper {

    private static Context context;
    private static final HashMap<Integer, PermissionCallback> callbacks = new HashMap<>();
    /**
     * Codes count up from 100, one per request, so overlapping requests keep separate callbacks.
     */
    private static int nextRequestCode = 100;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install, so no runtime check applies.
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        if (hasPermission(permission)) {
            callback.onPermissionGranted();
            return;
        }
        int requestCode = nextRequestCode++;
        callbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove hands the callback out once; a repeated or unknown code finds nothing and is
        // ignored.
        PermissionCallback callback = callbacks.remove(requestCode);
        if (callback == null)
            return;
        // An empty result array, which Android sends when the request is interrupted, counts as
        // denied; otherwise every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted)
            callback.onPermissionGranted();
        else
            callback.onPermissionDenied();
    }
}
