// Stand-in for com.cache.image.loader.ImageCacheManager (not served by any registry): clears the
// memory and disk caches of Universal Image Loader, which holds the app's cached images.
package com.cache.image.loader;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageCacheManager {
    private static final ImageCacheManager instance = new ImageCacheManager();

    public static ImageCacheManager getInstance() {
        return instance;
    }

    public void clearCache() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }
}
