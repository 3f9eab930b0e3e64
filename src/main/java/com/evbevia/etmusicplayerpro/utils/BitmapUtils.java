/*
 * Loads album art through Universal Image Loader and makes blurred drawables with RenderScript.
 * loadAlbumArt turns an album id into a media-store album-art URI and loads it synchronously as
 * RGB_565. blurBitmap re-encodes the bitmap, decodes it smaller using the blur level from
 * AppSettings, blurs that smaller bitmap in place and wraps it in a drawable.
 */
package com.evbevia.etmusicplayerpro.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapUtils {

	public static Bitmap loadAlbumArt(long albumid, int width, int height) {
		if (albumid < 0) {
			return null;
		}
		// Both target sides are width times height; for example, 300 and 300 give 90000 by 90000.
		ImageSize size = new ImageSize(width * height, height * width);
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
		// Blocks the calling thread until loading ends, and needs ImageLoader to have been
		// configured beforehand.
		return ImageLoader.getInstance().loadImageSync(uri.toString(), size, new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).build());
	}
	
    public static Drawable blurBitmap(Bitmap bitmap, Context context, int radius){

        RenderScript rs = RenderScript.create(context);

        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        int blurLevel = AppSettings.getInstance(context).getBlurLevel();
        // The decoder rounds this down to a power of two, so the default 11 samples at 8 and a
        // 1024x1024 source decodes at 128x128.
        options.inSampleSize = blurLevel;

        // Compress the bitmap into memory
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The JPEG round trip lets BitmapFactory apply inSampleSize, which only takes effect
        // during decoding.
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,stream);
        byte byteArray[] = stream.toByteArray();
        InputStream inputStream = new ByteArrayInputStream(byteArray);

        // Read it back with down sampling
        Bitmap b = BitmapFactory.decodeStream(inputStream, null, options);

        // Input allocation backed by the sampled bitmap
        Allocation allocationIn = Allocation.createFromBitmap(rs, b);

        // Output allocation of the same type as the input
        Allocation allocationOut = Allocation.createTyped(rs, allocationIn.getType());

        ScriptIntrinsicBlur scriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values throw.
        scriptBlur.setRadius(radius);
        scriptBlur.setInput(allocationIn);
        scriptBlur.forEach(allocationOut);

        // The blurred pixels are written back into the small sampled bitmap, which the returned
        // drawable wraps.
        allocationOut.copyTo(b);
        allocationIn.destroy();
        allocationOut.destroy();
        scriptBlur.destroy();
        rs.destroy();

        return new BitmapDrawable(context.getResources(), b);
    }
}
