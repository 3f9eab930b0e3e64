/*
 * Builds the standard-size home-screen player widget. It has previous, play/pause and next buttons
 * aimed at MusicService, a cover that opens an activity, and fields for title, artist and album
 * art. System updates reach updateWidgets, which pushes only the click bindings and then
 * broadcasts a request naming this widget type. refreshWidget fills in track text, play state and
 * art from MusicPlayer, with AppSettings as fallback, before pushing.
 */
package com.evbevia.etmusicplayerpro.widgets.destop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivity;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.MusicService;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

public class StandardWidget extends BaseAppWidget {

    private static StandardWidget instance;

    /**
     * Request codes 1, 2 and 3 are the same as in refreshWidget, so both paths get the same
     * PendingIntent for each action. With flags 0, an existing one is returned unchanged.
     */
    private void setClickIntents(final Context context, final RemoteViews updateViews) {

        final ComponentName serviceName = new ComponentName(context,
                MusicService.class);

        // next intent
        final Intent nextIntent = new Intent(context,
                MusicService.class)
                .setAction("com.evbevia.etmusicplayerpro.next").setComponent(
                        serviceName);
        final PendingIntent nextPending = PendingIntent.getService(
                context, 1, nextIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.image_next, nextPending);

        // previous intent
        final Intent prevIntent = new Intent(context,
                MusicService.class)
                .setAction("com.evbevia.etmusicplayerpro.previous")
                .setComponent(serviceName);
        final PendingIntent prevPending = PendingIntent.getService(
                context, 2, prevIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.image_prev, prevPending);

        // playpause intent
        final Intent ppintent = new Intent(context,
                MusicService.class)
                .setAction("com.evbevia.etmusicplayerpro.togglepause").setComponent(
                        serviceName);
        final PendingIntent pPending = PendingIntent.getService(context, 3,
                ppintent, 0);
        updateViews.setOnClickPendingIntent(R.id.image_playpause, pPending);


        // The activity target is chosen by buildContentIntent each time this runs.
        // FLAG_UPDATE_CURRENT makes a matching PendingIntent take the new intent's extras.
        updateViews.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(context, 0, buildContentIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));

    }

    /**
     * Creates the shared object on first call; synchronized so concurrent first calls cannot make
     * two.
     */
    public static synchronized StandardWidget getInstance() {
        if (instance == null) {
            instance = new StandardWidget();
        }
        return instance;
    }

    // A start-screen setting of 1 opens the main screen, anything else the now-playing screen
    private Intent buildContentIntent(final Context context) {
        final AppSettings settings = AppSettings.getInstance(context);
        if (settings.getNewStyleSetting() == 1) {
            return new Intent(context, MainActivity.class);
        } else {
            return new Intent(context, NowPlayingActivity.class);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_standard;
    }

    /**
     * The pushed views hold only click bindings, without title, artist, art or play state.
     */
    @Override
    protected void updateWidgets(final Context context, final int[] appWidgetIds) {
        final RemoteViews widget = new RemoteViews(context.getPackageName(), getLayoutId());
        setClickIntents(context, widget);
        pushUpdate(context, appWidgetIds, widget);

        final Intent intent = new Intent("com.evbevia.etmusicplayerpro.appwidgetupdate");
        intent.putExtra("com.evbevia.etmusicplayerproapp_widget_name", "app_widget_standard");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // FLAG_RECEIVER_REGISTERED_ONLY delivers only to receivers registered at runtime, not to
        // manifest-declared ones. The name extra identifies the standard widget as the sender.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }

    @Override
    public void refreshWidget(final MusicService service, final int[] appWidgetIds, final Context context) {
        // Uses the service's package name. A null appWidgetIds later makes pushUpdate reach every
        // placed standard widget.
        final RemoteViews updateViews = new RemoteViews(service.getPackageName(), getLayoutId());

        final ComponentName serviceName = new ComponentName(context, MusicService.class);
        // next intent
        final Intent nextIntent = new Intent(context, MusicService.class)
                .setAction("com.evbevia.etmusicplayerpro.next").setComponent(serviceName);
        final PendingIntent nextPending = PendingIntent.getService(context, 1, nextIntent,
                0);
        updateViews.setOnClickPendingIntent(R.id.image_next, nextPending);

        // previous intent
        final Intent prevIntent = new Intent(context, MusicService.class)
                .setAction("com.evbevia.etmusicplayerpro.previous")
                .setComponent(serviceName);
        final PendingIntent prevPending = PendingIntent.getService(context, 2, prevIntent,
                0);
        updateViews.setOnClickPendingIntent(R.id.image_prev, prevPending);

        // playpause intent
        final Intent ppintent = new Intent(context, MusicService.class)
                .setAction("com.evbevia.etmusicplayerpro.togglepause").setComponent(serviceName);
        final PendingIntent pPending = PendingIntent.getService(context, 3, ppintent,
                0);
        updateViews.setOnClickPendingIntent(R.id.image_playpause, pPending);

        updateViews.setOnClickPendingIntent(R.id.imageView_cover, PendingIntent.getActivity(context, 0, buildContentIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));

        // When MusicPlayer gives a null name, the title saved in AppSettings is used; the artist
        // follows the same rule.
        String title = MusicPlayer.getTrackName();
        if (title == null) {
            title = AppSettings.getInstance(context).getPlayingTitle();
        }
        String artist = MusicPlayer.getArtistName();
        if (artist == null) {
            artist = AppSettings.getInstance(context).getPlayingArtist();
        }
        updateViews.setTextViewText(R.id.textView_title, title);
        updateViews.setTextViewText(R.id.textView_subtitle, artist);

        // Playing if either source reports it. For example, MusicPlayer false with saved state
        // true still shows the pause icon.
        boolean playbackStatus = MusicPlayer.isPlaying();
        if (!playbackStatus)
            playbackStatus = AppSettings.getInstance(context).isPlaying();

        if (playbackStatus) {
            updateViews.setImageViewResource(R.id.image_playpause, R.drawable.ic_pause_white);
        } else {
            updateViews.setImageViewResource(R.id.image_playpause, R.drawable.ic_play_white);
        }
        // Binds the four click targets again, now built with the service as the Context.
        setClickIntents(service, updateViews);

        // Album art is produced on the calling thread, which may include a file decode or a
        // synchronous ImageLoader load.
        updateViews.setImageViewBitmap(R.id.imageView_cover, loadAlbumArt(context));
        pushUpdate(context, appWidgetIds, updateViews);
    }
}
