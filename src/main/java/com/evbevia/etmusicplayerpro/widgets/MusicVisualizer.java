/*
 * Draws three thin bars of random height along the bottom-left edge of the view, redrawn with new
 * heights every 350 ms while the window is visible. A Runnable that posts itself again drives the
 * loop. The constructor and visibility changes start or stop that loop, and setColor only changes
 * the shared Paint used by all three bars.
 */
package com.evbevia.etmusicplayerpro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

public class MusicVisualizer extends View {

  Random random = new Random();
  Paint paint = new Paint();

  /**
   * Reposts itself before invalidating, so the loop keeps going until removeCallbacks runs. Each
   * invalidate leads to an onDraw that picks fresh random heights.
   */
  private Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      postDelayed(this, 350);
      invalidate();
    }
  };

  public MusicVisualizer(Context context, AttributeSet attrs) {
    super(context, attrs);

    removeCallbacks(refreshTask);
    post(refreshTask);
  }

  private int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        getResources().getDisplayMetrics());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    paint.setStyle(Paint.Style.FILL);

    // Heights run from 20 to MAX + 19 px. For a 90 px view MAX is 60 - 19 = 41, so bars are 20 to
    // 60 px. nextInt needs MAX > 0, so a view shorter than about 30 px uses 1.
    int MAX = Math.max(1, (int) (getHeight() / 1.5f) - 19);

    int barHeight = random.nextInt(MAX) + 20;

    // Widths are in dp while heights are raw pixels. At density 2, dpToPx(7) gives 14, so each bar
    // is 14 px wide with 6 px gaps between bars.
    canvas.drawRect(dpToPx(0), getHeight() - barHeight, dpToPx(7), getHeight(), paint);

    barHeight = random.nextInt(MAX) + 20;
    canvas.drawRect(dpToPx(10), getHeight() - barHeight, dpToPx(17), getHeight(), paint);

    barHeight = random.nextInt(MAX) + 20;
    canvas.drawRect(dpToPx(20), getHeight() - barHeight, dpToPx(27), getHeight(), paint);


  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

    if (visibility == View.VISIBLE) {

      // Removing before posting keeps a single chain of the task queued, so becoming visible twice
      // never doubles the refresh rate.
      removeCallbacks(refreshTask);
      post(refreshTask);

    } else if (visibility == View.GONE) {


      // INVISIBLE matches neither branch, so the loop keeps its current state then; only GONE
      // stops it.
      removeCallbacks(refreshTask);
    }
  }

  public void setColor(int color) {

    paint.setColor(color);
    invalidate();

  }
}
