/*
 * Told whether a requested permission ended up granted or denied.
 */
package com.evbevia.etmusicplayerpro.permissions;

public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
