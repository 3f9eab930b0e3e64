// Stand-in for MaterialDrawableBuilder of material-icon-lib (net.steamcrafted, not served by any
// registry): builds a Drawable for an icon in a colour and size. The icons are drawn as plain
// strokes; IconValue holds only the icons the app uses. Only the members the app calls.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * with gives a builder that defaults to a black SHUFFLE icon, with an intrinsic size of -1 until
 * setSizeDp converts dp to pixels using the display density. build hands these to IconDrawable,
 * which lays out its Path once in the constructor and scales the 24-unit grid to its bounds on
 * each draw. REPEAT and REPEAT_ONCE share one path, and REPEAT_ONCE adds a filled "1" at draw
 * time.
 */
public class MaterialDrawableBuilder {

    public enum IconValue { SHUFFLE, REPEAT, REPEAT_OFF, REPEAT_ONCE }

    private final Context context;
    private IconValue icon = IconValue.SHUFFLE;
    private int color = 0xFF000000;
    private int sizePx = -1;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public MaterialDrawableBuilder setSizeDp(int dp) {
        sizePx = (int) (dp * context.getResources().getDisplayMetrics().density);
        return this;
    }

    public Drawable build() {
        return new IconDrawable(icon, color, sizePx);
    }

    /** Draws the icon in a 24x24 grid scaled to its bounds. */
    static class IconDrawable extends Drawable {
        private final IconValue icon;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        IconDrawable(IconValue icon, int color, int size) {
            this.icon = icon;
            this.size = size;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setTextAlign(Paint.Align.CENTER);
            if (icon == IconValue.SHUFFLE) {
                path.moveTo(3, 7); path.lineTo(7, 7); path.lineTo(15, 17); path.lineTo(20, 17);
                path.moveTo(3, 17); path.lineTo(7, 17); path.lineTo(15, 7); path.lineTo(20, 7);
                path.moveTo(17, 4); path.lineTo(20, 7); path.lineTo(17, 10);
                path.moveTo(17, 14); path.lineTo(20, 17); path.lineTo(17, 20);
            } else {
                path.moveTo(7, 7); path.lineTo(19, 7); path.lineTo(19, 12);
                path.moveTo(17, 17); path.lineTo(5, 17); path.lineTo(5, 12);
                path.moveTo(16, 4); path.lineTo(19, 7); path.lineTo(16, 10);
                path.moveTo(8, 14); path.lineTo(5, 17); path.lineTo(8, 20);
                if (icon == IconValue.REPEAT_OFF) { path.moveTo(3, 3); path.lineTo(21, 21); }
            }
        }

        @Override
        public void draw(Canvas canvas) {
            int save = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            canvas.drawPath(path, paint);
            if (icon == IconValue.REPEAT_ONCE) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(7);
                canvas.drawText("1", 12, 14.5f, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.restoreToCount(save);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
