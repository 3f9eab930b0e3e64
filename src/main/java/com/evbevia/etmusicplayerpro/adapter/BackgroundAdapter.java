/*
 * Shows a grid of background thumbnails, marks the one saved in AppSettings, and saves a new
 * choice when a thumbnail is tapped. The number of rows comes from the list given to setItems.
 * Each row's image depends only on its position, which getBackgroundPath maps to one of 16
 * drawables. The constructor reads the saved choice, bindHolder draws each row and wires its tap,
 * and selectPosition moves the mark, refreshes the old and new rows and writes the choice back.
 * Images load through the shared ImageLoader singleton.
 */
package com.evbevia.etmusicplayerpro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.Index;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.state.PlayerState;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.ThumbnailHolder> {

    /**
     * Only the size of this list is used here; the Index values inside it are never read.
     */
    ArrayList<Index> items = new ArrayList<>();

    Context context;
    /**
     * Zero-based row of the saved background, while the stored setting is one-based.
     */
    int selectedPosition;
    /**
     * Row that last carried the mark, or -1 when there is no row to refresh.
     */
    int previousPosition;

    public BackgroundAdapter(Activity activity) {
        this.context = activity;
        // A saved value of 5 gives row 4; a saved 0 would give -1, which matches no row, so
        // nothing is marked.
        this.selectedPosition = AppSettings.getInstance(this.context).getBackground() - 1;
        // A selection at row 16 or beyond gets -1, so no earlier row is refreshed on the next tap.
        this.previousPosition = this.selectedPosition >= 16 ? -1 : this.selectedPosition;
    }

    // Stores the chosen background as a number from 1 to 16.
    private void selectPosition(int position, final View view) {
        this.selectedPosition = position;
        // Both the new and the old row are rebound so the old mark disappears and the new one
        // shows; for example, moving from row 4 to row 7 refreshes 7, then 4, and saves 8.
        notifyItemChanged(position);
        if (this.previousPosition != -1)
            notifyItemChanged(this.previousPosition);
        this.previousPosition = position;
        int number = position + 1;
        if (number == 0) number = 1;
        // Rows past the sixteenth still save 16, so tapping row 20 stores 16, the same background
        // that row displays.
        if (number > 16)
            number = 16;
        AppSettings.getInstance(this.context).setBackground(number);
    }

    private String getBackgroundPath(int position) {
        // Row 0 maps to 1 and any row above 15 maps to 16, so extra rows repeat the last drawable.
        int number = position + 1;
        if (number < 1)
            number = 1;
        else if (number > 16)
            number = 16;
        String defaultArtUri = PlayerState.getInstance().defaultArtUri;
        switch (number) {

            case 1:
                return "drawable://" + R.drawable.bg1;
            case 2:
                return "drawable://" + R.drawable.f1;
            case 3:
                return "drawable://" + R.drawable.f2;
            case 4:
                return "drawable://" + R.drawable.f3;
            case 5:
                return "drawable://" + R.drawable.f4;
            case 6:
                return "drawable://" + R.drawable.f5;
            case 7:
                return "drawable://" + R.drawable.f6;
            case 8:
                return "drawable://" + R.drawable.f7;
            case 9:
                return "drawable://" + R.drawable.f8;
            case 10:
                return "drawable://" + R.drawable.bg2;
            case 11:
                return "drawable://" + R.drawable.bg3;
            case 12:
                return "drawable://" + R.drawable.bg4;
            case 13:
                return "drawable://" + R.drawable.bg5;
            case 14:
                return "drawable://" + R.drawable.bg6;
            case 15:
                return "drawable://" + R.drawable.bg7;
            case 16:
                return "drawable://" + R.drawable.bg8;
            default:
                return defaultArtUri;
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public BackgroundAdapter.ThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(BackgroundAdapter.ThumbnailHolder thumbnailHolder, int position) {
        bindHolder(thumbnailHolder, position);
    }

    public void bindHolder(BackgroundAdapter.ThumbnailHolder thumbnailHolder, int position) {
        // Scales to the view's exact size, keeps the bitmap in memory and decodes as RGB_565,
        // which uses half the bytes of ARGB_8888, then fades in over 400 ms.
        ImageLoader.getInstance().displayImage(getBackgroundPath(position), thumbnailHolder.previewImage,
                new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                }
        );
        // Only the selected row shows the icon, tinted green; every other row hides it.
        thumbnailHolder.choiceIcon.setColor(position == this.selectedPosition ? Color.GREEN : Color.WHITE);
        thumbnailHolder.choiceIcon.setVisibility(position == this.selectedPosition ? View.VISIBLE : View.INVISIBLE);
        // The listener captures the position at bind time, and a fresh listener replaces it on
        // every rebind.
        thumbnailHolder.previewImage.setOnClickListener(view -> selectPosition(position, view));
    }

    public void setItems(ArrayList<Index> items) {
        this.items = items;
    }

    public ThumbnailHolder createHolder(ViewGroup viewGroup, int viewType) {
        return new ThumbnailHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itembackground, null));
    }

    public class ThumbnailHolder extends RecyclerView.ViewHolder {
        MaterialIconView choiceIcon;
        ImageView previewImage;

        public ThumbnailHolder(View view) {
            super(view);
            this.choiceIcon = (MaterialIconView) view.findViewById(R.id.btn_choice);
            this.previewImage = (ImageView) view.findViewById(R.id.backgroundPreView);
        }
    }
}
