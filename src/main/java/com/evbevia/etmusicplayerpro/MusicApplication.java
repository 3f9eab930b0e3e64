package com.evbevia.etmusicplayerpro;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MusicApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Universal Image Loader must be initialised once before any screen loads an image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
