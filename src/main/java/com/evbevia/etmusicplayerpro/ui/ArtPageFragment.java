/*
 * Shows one album-art image in a circular view, choosing between a picture picked from the gallery
 * and the player's default art. When the background setting selects a gallery picture and a path
 * is stored, LoadArtTask decodes it off the main thread and falls back to loadAlbumArt if nothing
 * is decoded. Otherwise loadAlbumArt fetches the default art through the image loader. Decoded and
 * loaded bitmaps are written to the shared PlayerState and shown through fadeInBitmap. setAlbumArt
 * lets callers push in a bitmap, which is cached and shown again when the view is recreated.
 */
package com.evbevia.etmusicplayerpro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class ArtPageFragment extends Fragment {

    CircleImageView albumArt;
    PlayerState player = PlayerState.getInstance();
    /**
     * Last bitmap given to setAlbumArt; it outlives the view so onCreateView can show it again
     * after recreation.
     */
    Bitmap cachedBitmap = null;
    /**
     * Written by LoadArtTask on its background thread, then read and cleared in onPostExecute on
     * the main thread.
     */
    Bitmap decodedBitmap;
    String artPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the fragment for options-menu callbacks; the menu overrides below only defer
        // to the superclass.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_single_imageview, container, false);
        albumArt = (CircleImageView) result.findViewById(R.id.img_album_art);

        // background setting 17 uses a picture chosen from the gallery
        if (AppSettings.getInstance(getActivity()).getBackground() == 17) {

            artPath = AppSettings.getInstance(getActivity()).getGalleryImage();

            // An empty stored path means no gallery picture is set, so the default art is loaded
            // instead.
            if (!artPath.equals("")) {
                LoadArtTask loadArtTask = new LoadArtTask();
                loadArtTask.execute("");
            } else {
                loadAlbumArt();
            }
        } else {
            loadAlbumArt();
        }

        // Both loads above finish asynchronously, so a cached bitmap is shown first and may be
        // replaced when a load completes.
        if (cachedBitmap != null) {
            setAlbumArt(cachedBitmap);
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads the player's default art URI without binding it to a view; the listener fades the
     * result in itself.
     */
    private void loadAlbumArt() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.gradientbg1)
                .build();

        ImageLoader.getInstance().loadImage(player.defaultArtUri, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                // Stored on the shared player state so the current art is reachable outside this
                // fragment.
                player.artBitmap = bitmap;
                fadeInBitmap(getActivity(), albumArt, bitmap);
            }

            // A failed load leaves the view showing whatever it had before.
            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
            }
        });
    }

    /**
     * Fades the target out, swaps in the bitmap only when the fade-out ends, then fades it back
     * in, so the image never changes mid-animation. Any exception, such as one from a null context
     * when getActivity returns null after detaching, is dropped and the view keeps its old image.
     */
    public void fadeInBitmap(Context context, final ImageView target, final Bitmap bitmap) {
        try {
            final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    target.setImageBitmap(bitmap);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation arg0) {
                        }

                        public void onAnimationRepeat(Animation arg0) {
                        }

                        public void onAnimationEnd(Animation arg0) {
                        }
                    });
                    target.startAnimation(fadeIn);
                }
            });
            target.startAnimation(fadeOut);
        } catch (Exception e) {
        }

    }

     public void setAlbumArt(Bitmap bitmap) {
        // Calls made before onCreateView has created the view, or with a null bitmap, are ignored
        // and nothing is cached.
        if ((bitmap != null) && (albumArt != null)) {
            cachedBitmap = bitmap;
            fadeInBitmap(getActivity(), albumArt, bitmap);
        }
    }

    /**
     * getResources throws IllegalStateException when the fragment is not attached; 0 is then
     * returned, which LoadArtTask takes as a reason to skip decoding.
     */
    private float getScreenDensity() {
        try {
            return getResources().getDisplayMetrics().density;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return 0.0f;
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadArtTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            // Bitmap Decoding Process
            if (getScreenDensity() != 0 && artPath != null) {
                decodedBitmap = BitmapLoader.decodeSampledBitmap(artPath, getScreenDensity(), 300);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            if (decodedBitmap != null) {
                PlayerState.getInstance().artBitmap = decodedBitmap;
                fadeInBitmap(getActivity(), albumArt, decodedBitmap);
                // Cleared so that a later run whose decode fails sees null and falls back, instead
                // of showing this stale bitmap.
                decodedBitmap = null;
            } else {
                loadAlbumArt();
            }
        }
    }
}
