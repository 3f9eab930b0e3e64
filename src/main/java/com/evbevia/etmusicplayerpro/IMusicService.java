package com.evbevia.etmusicplayerpro;

import android.os.Binder;
import android.os.IBinder;

/**
 * The in-process interface MusicService hands to bound screens; MusicPlayer calls the service
 * through it.
 */
public interface IMusicService {
    MusicService getService();

    abstract class ServiceBinder extends Binder implements IMusicService {
        public static IMusicService asInterface(IBinder binder) {
            return binder instanceof IMusicService ? (IMusicService) binder : null;
        }
    }
}
