/*
 * Draws a play or pause icon as two closed four-cornered shapes whose corners are blended between
 * the PLAY and PAUSE tables by progress. animateToPlay and animateToPause set progress at once or
 * run a ValueAnimator toward 0 or 1. Each change invalidates the drawable, so draw rebuilds the
 * path from the current progress.
 */
package com.evbevia.etmusicplayerpro.widgets;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The play/pause button icon: a triangle (play) that morphs into two bars (pause). The boolean
 * argument animates the change; the last call wins.
 */
public class PlayPauseDrawable extends Drawable {
    // Corners of the two halves in a unit square, as the play shape and as the pause shape.
    private static final float[] PLAY = {0, 0, .5f, .25f, .5f, .75f, 0, 1, .5f, .25f, 1, .5f, 1, .5f, .5f, .75f};
    private static final float[] PAUSE = {0, 0, .35f, 0, .35f, 1, 0, 1, .65f, 0, 1, 0, 1, 1, .65f, 1};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float progress; // 0 = play, 1 = pause
    private ValueAnimator animator;

    public PlayPauseDrawable() {
        paint.setColor(Color.WHITE);
    }

    public void animateToPause(boolean animate) {
        moveTo(1f, animate);
    }

    public void animateToPlay(boolean animate) {
        moveTo(0f, animate);
    }

    private void moveTo(float target, boolean animate) {
        // Stops any running animation first, so it cannot keep overwriting progress after this
        // call.
        if (animator != null) animator.cancel();
        if (!animate) {
            progress = target;
            invalidateSelf();
            return;
        }
        // Starts from the current progress, so a reversal halfway through continues from the
        // half-morphed shape, over the full 200 ms.
        animator = ValueAnimator.ofFloat(progress, target).setDuration(200);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The icon is a centered square with a side of half the smaller bound: bounds of 100 by 60
        // give a 30-pixel square spanning 35 to 65 across and 15 to 45 down.
        float size = Math.min(b.width(), b.height()) / 2f;
        float left = b.exactCenterX() - size / 2, top = b.exactCenterY() - size / 2;
        path.reset();
        for (int i = 0; i < 16; i += 2) {
            // Each coordinate is blended linearly: at progress 0.5 the second corner's x is .5 +
            // (.35 - .5) * .5 = .425 of the square.
            float x = left + size * (PLAY[i] + (PAUSE[i] - PLAY[i]) * progress);
            float y = top + size * (PLAY[i + 1] + (PAUSE[i + 1] - PLAY[i + 1]) * progress);
            // Indices 0 and 8 start each half, and 6 and 14 close it after its fourth corner.
            if (i % 8 == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
            if (i % 8 == 6) path.close();
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
