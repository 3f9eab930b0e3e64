/*
 * Shared base for the home-screen music widgets. The system's onUpdate is handed to the subclass's
 * updateWidgets, while onPlaybackChanged lets the music service ask for a full refreshWidget when
 * metadata or play state changes. pushUpdate sends the built RemoteViews either to the given
 * widget ids or, with null ids, to every placed instance of the concrete subclass. loadAlbumArt
 * reads the playing id from AppSettings and resolves art through the media store or ImageLoader.
 * When that fails, it falls back to art held in PlayerState.
 */
package com.evbevia.etmusicplayerpro.widgets.destop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evbevia.etmusicplayerpro.MusicService;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

public abstract class BaseAppWidget extends AppWidgetProvider {


    protected abstract int getLayoutId();

    /**
     * Tries the full-size player art first, then the small one, then whatever ImageLoader returns for the
     * default art URI.
     */
    private Bitmap getFallbackArt() {

        if (PlayerState.getInstance().artBitmap != null) {
            return PlayerState.getInstance().artBitmap;
        }
        if (PlayerState.getInstance().artBitmapSmall != null) {
            return PlayerState.getInstance().artBitmapSmall;
        }
        return ImageLoader.getInstance().loadImageSync(PlayerState.getInstance().defaultArtUri);
    }

    /**
     * Returns the DATA column of the first row the URI yields. It returns null when the query
     * throws one of the caught exceptions, returns no cursor, or yields no rows.
     */
    public String getPathFromUri(final Uri uri, final Context context) {
        final String[] cursorColumns = new String[]{MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, cursorColumns, null, null, null);
        } catch (final SQLiteException | IllegalStateException e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            return null;
        }

        final String result;
        final int idx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        if (cursor.moveToFirst() && (cursor.getCount() >= 1))
            result = cursor.getString(idx);
        else
            result = null;
        // Closed on both the found and not-found paths before returning.
        cursor.close();
        return result;
    }

    /**
     * Called from onUpdate with the ids the system supplies.
     */
    protected abstract void updateWidgets(Context context, int[] appWidgetIds);

    /**
     * An IllegalArgumentException for explicit ids is only logged. Null ids update all instances
     * registered under getClass(), so each subclass reaches only its own widgets.
     */
    protected void pushUpdate(final Context context, final int[] appWidgetIds, final RemoteViews views) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            try {
                appWidgetManager.updateAppWidget(appWidgetIds, views);

            } catch (final IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        } else {
            final ComponentName thisWidget = new ComponentName(context, getClass());
            appWidgetManager.updateAppWidget(thisWidget, views);
        }
    }

    /**
     * Any other event string is ignored, and nothing is built while no instance of this widget
     * type is placed. The service itself serves as the Context for the instance check.
     */
    public void onPlaybackChanged(final MusicService service, final String what, final Context context) {
        if (hasWidgetInstances(service)) {
            if ("com.evbevia.etmusicplayerpro.metachanged".equals(what) || "com.evbevia.etmusicplayerpro.playstatechanged".equals(what)) {
                refreshWidget(service, null, context);
            }
        }
    }

    /**
     * Called from onPlaybackChanged with null ids, which pushUpdate treats as every instance of
     * the subclass.
     */
    public abstract void refreshWidget(MusicService service, int[] appWidgetIds, Context context);

    protected boolean hasWidgetInstances(final Context context) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        return widgetManager.getAppWidgetIds(new ComponentName(context, getClass())).length > 0;
    }

    protected Bitmap loadAlbumArt(final Context context) {
        final AppSettings settings = AppSettings.getInstance(context);
        final long album_id = settings.getPlayingId();

        final Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                album_id);


        Bitmap albumArt = null;
        // Ids of 0 or below skip the media store lookup and go through ImageLoader instead.
        if (context.getContentResolver() != null && album_id > 0) {
            final String uriPath = getPathFromUri(artUri, context);
            if (uriPath == null) {
                // A missing file path returns the fallback at once and skips the decode.
                return getFallbackArt();
            } else {
                albumArt = BitmapLoader.decodeSampledBitmap(uriPath, context.getResources().getDisplayMetrics().density,120);
            }
        } else {
            albumArt = ImageLoader.getInstance().loadImageSync(artUri.toString());
            if (albumArt == null) {
                albumArt = getFallbackArt();
            }
            // Only this ImageLoader branch copies the bitmap to RGB_565; bitmaps decoded from a
            // media store path keep whatever config BitmapLoader returns.
            if (albumArt != null) albumArt = BitmapLoader.copyBitmap(albumArt, Bitmap.Config.RGB_565);
        }
        // Catches a null from decodeSampledBitmap by using the fallback as well.
        if (albumArt == null) {
            albumArt = getFallbackArt();
        }
        return albumArt;
    }

    /**
     * All work for system update requests goes to the subclass.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        updateWidgets(context, appWidgetIds);
    }
}
