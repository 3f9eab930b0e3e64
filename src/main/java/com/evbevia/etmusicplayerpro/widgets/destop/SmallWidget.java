/*
 * Builds the small home-screen widget's RemoteViews from the current MusicPlayer state and pushes
 * them to the given widget ids. Both updateWidgets and refreshWidget go through updateViews. It
 * wires the next and play/pause buttons to MusicService actions, fills in the title, artist,
 * play/pause icon and cover, and makes the title open the now-playing screen. One lazily created
 * instance is shared through getInstance.
 */
package com.evbevia.etmusicplayerpro.widgets.destop;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayerpro.MusicService;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

public class SmallWidget extends BaseAppWidget {
    private static SmallWidget instance;

    /**
     * Synchronized so that concurrent first calls still create only one shared instance.
     */
    public static synchronized SmallWidget getInstance() {
        if (instance == null) {
            instance = new SmallWidget();
        }
        return instance;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_small;
    }

    @Override
    protected void updateWidgets(Context context, int[] appWidgetIds) {
        // No service is passed, since refreshWidget reads all its state from the static
        // MusicPlayer calls.
        refreshWidget(null, appWidgetIds, context);
    }

    @Override
    public void refreshWidget(MusicService service, int[] appWidgetIds, Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        updateViews(context, views, new ComponentName(context, MusicService.class));
        pushUpdate(context, appWidgetIds, views);
    }

    void updateViews(Context context, RemoteViews views, ComponentName componentName) {
        final Intent nextIntent = new Intent(context, MusicService.class)
                .setAction("com.evbevia.etmusicplayerpro.next")
                .setComponent(componentName);
        final Intent playPauseIntent = new Intent(context, MusicService.class)
                .setAction("com.evbevia.etmusicplayerpro.togglepause")
                .setComponent(componentName);
        PendingIntent pendingIntent;

        // set onclick listeners for buttons in the remote views
        pendingIntent = PendingIntent.getService(context, 1, nextIntent, 0);
        views.setOnClickPendingIntent(R.id.image_next, pendingIntent);

        pendingIntent = PendingIntent.getService(context, 3, playPauseIntent, 0);
        views.setOnClickPendingIntent(R.id.image_playpause, pendingIntent);

        final String title = MusicPlayer.getTrackName();
        // A null title skips the call, so the view keeps the text from the freshly inflated
        // layout.
        if (title != null) {
            views.setTextViewText(R.id.textView_title, title);
        }

        final String subtitle = MusicPlayer.getArtistName();
        if (subtitle != null) {
            views.setTextViewText(R.id.textView_subtitle, subtitle);
        }

        boolean isPlaying = MusicPlayer.isPlaying();
        views.setImageViewResource(R.id.image_playpause, isPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_white);
        // An id of -1 means no current track, so the cover is left as the layout provides it.
        if (MusicPlayer.getCurrentAudioId() != -1L) {
            Bitmap cover = loadAlbumArt(context);
            views.setImageViewBitmap(R.id.imageView_cover, cover == null ?
                    ImageLoader.getInstance().loadImageSync("drawable://" + R.raw.widget_cover_default) : cover);
        }

        // FLAG_UPDATE_CURRENT reuses any matching existing PendingIntent with request code 0 and
        // updates its extras.
        views.setOnClickPendingIntent(R.id.textView_title, PendingIntent.getActivity(context, 0, createNowPlayingIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private Intent createNowPlayingIntent(Context context) { // Opens the now playing screen in the selected style
        Intent intent;
        // A style setting of 1 selects the classical screen, and any other value selects the
        // default NowPlayingActivity.
        if (AppSettings.getInstance(context).getNewStyleSetting() == 1) {
            intent = new Intent(context, NowPlayingActivityClassicalStyle.class);
        } else {
            intent = new Intent(context, NowPlayingActivity.class);
        }
        return intent;
    }
}
