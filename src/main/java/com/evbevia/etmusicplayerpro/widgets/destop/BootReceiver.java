/*
 * Starts MusicService whenever a broadcast arrives, without checking its action, if at least one
 * big, standard or white widget is placed. The start happens only on Android versions before 8.0
 * (Oreo).
 */
package com.evbevia.etmusicplayerpro.widgets.destop;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evbevia.etmusicplayerpro.MusicService;

public class BootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, final Intent intent) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        if (widgetManager.getAppWidgetIds(new ComponentName(context, BigWidget.class)).length > 0 ||
                widgetManager.getAppWidgetIds(new ComponentName(context, StandardWidget.class)).length > 0 ||
                widgetManager.getAppWidgetIds(new ComponentName(context, WhiteWidget.class)).length > 0) {
            final Intent serviceIntent = new Intent(context, MusicService.class);
            // On 8.0 and later the intent is built but nothing is started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(serviceIntent);
            }
        }
    }
}
