package com.evbevia.etmusicplayerpro.providers;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Serves song files to the apps a share action hands them to (paths: res/xml/share_paths).
 */
public class MusicPlayerProvider extends FileProvider {
    /**
     * Throws IllegalArgumentException for a file outside the shared paths.
     */
    public static Uri getShareUri(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
