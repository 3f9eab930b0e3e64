/*
 * Resolves a Uri to a file path in three ways. Document Uris are parsed by their provider
 * authority, other content Uris are asked for their data column, and file Uris give their path
 * directly. Every unsupported case returns null.
 */
package com.evbevia.etmusicplayerpro.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked content or file Uri into a file path, or null when it has none.
 */
public class UriUtils {

    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form type:rest, so split[0] is the volume or media type and
            // split[1] the remainder.
            String[] split = docId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume is mapped: primary:Music/a.mp3 becomes the external
                    // storage directory plus /Music/a.mp3, and other volumes give null.
                    if ("primary".equalsIgnoreCase(split[0]))
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    return null;
                case "com.android.providers.downloads.documents":
                    // A raw: id already holds the path after its four-character prefix.
                    if (docId.startsWith("raw:"))
                        return docId.substring(4);
                    // Only an all-digit id can be appended to the public downloads Uri; any other
                    // id returns null before Long.parseLong could throw.
                    if (!docId.matches("\\d+"))
                        return null;
                    return getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                case "com.android.providers.media.documents":
                    Uri contentUri = null;
                    if ("image".equals(split[0]))
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    else if ("video".equals(split[0]))
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    else if ("audio".equals(split[0]))
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    if (contentUri == null)
                        return null;
                    // The part after the colon is looked up as the row _id in the chosen media
                    // table.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                default:
                    return null;
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme()))
            return getDataColumn(context, uri, null, null);
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null)) {
            // A null cursor or no matching row leaves path null; a rejected query or an unknown
            // column is caught and also gives null.
            if (cursor != null && cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
        return path;
    }
}
