/*
 * Creates system typefaces by family name on first request and caches them, keyed by the requested
 * name, in a lazily built singleton.
 */
package com.evbevia.etmusicplayerpro.EqualizerPro;

import android.graphics.Typeface;

import com.evbevia.etmusicplayerpro.utils.AppUtils;

import java.util.Map;

public class TypefaceProvider {
    private static TypefaceProvider instance;

    private final Map<String, Typeface> typefaceCache;

    private final String defaultFontName = "Roboto-Medium.ttf";

    private TypefaceProvider() {
        typefaceCache = new androidx.collection.ArrayMap<>();
    }

    public static TypefaceProvider getInstance() {
        if (instance == null) {
            instance = new TypefaceProvider();
        }

        return instance;
    }

    /**
     * Example: "sans-serif-light" is created once and then returned from the cache, while an
     * unknown name such as "x" gets plain sans-serif stored under "x". A null result is stored
     * too, but get returns null for it, so the next call runs the switch again.
     */
    public Typeface getTypeface(final String name) {
        Typeface cachedTypeface = typefaceCache.get(name);

        if (cachedTypeface == null) {
            switch (name) {
                case "sans-serif-medium":
                    // Stays null when the medium font is not available
                    if (AppUtils.isAtLeastLollipop()) {
                        cachedTypeface = Typeface.create(name, Typeface.NORMAL);
                    }

                    break;

                case "sans-serif-light":
                    cachedTypeface = Typeface.create(name, Typeface.NORMAL);
                    break;

                default:
                    cachedTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
                    break;
            }

            typefaceCache.put(name, cachedTypeface);
        }

        return cachedTypeface;
    }
}
