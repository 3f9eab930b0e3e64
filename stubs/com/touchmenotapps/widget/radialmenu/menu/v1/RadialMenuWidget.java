// Stand-in for RadialMenuWidget of the radial menu widget (com.touchmenotapps, not served by any
// registry): a ring of equal wedges drawn in place around a centre, the first wedge centred at the
// top, going clockwise. A tap on a wedge runs its item's action. Sizes are given in dp. Only the
// members the app calls.
package com.touchmenotapps.widget.radialmenu.menu.v1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RadialMenuWidget extends View {
    private final List<RadialMenuItem> items = new ArrayList<>();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF outer = new RectF(), inner = new RectF();
    private final float density;
    private int innerRadius, outerRadius, iconMin, iconMax;
    private int centerX = -1, centerY = -1;
    private long animationSpeed;
    private int pressed = -1;
    private int fillAlpha;

    public RadialMenuWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setInnerRingRadius(60, 120);
        setIconSize(15, 30);
        setTextSize(13);
        setInnerRingColor(Color.WHITE, 40);
        setOutlineColor(Color.BLACK, 60);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAnimationSpeed(long millis) {
        animationSpeed = millis;
    }

    public void setTextSize(int sp) {
        textPaint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        invalidate();
    }

    public void setIconSize(int minDp, int maxDp) {
        iconMin = (int) (minDp * density);
        iconMax = (int) (maxDp * density);
        invalidate();
    }

    public void setInnerRingRadius(int innerDp, int outerDp) {
        innerRadius = (int) (innerDp * density);
        outerRadius = (int) (outerDp * density);
        requestLayout();
        invalidate();
    }

    public void setInnerRingColor(int color, int alpha) {
        fillPaint.setColor(color);
        fillAlpha = alpha;
        invalidate();
    }

    public void setOutlineColor(int color, int alpha) {
        outlinePaint.setColor(color);
        outlinePaint.setAlpha(alpha);
        invalidate();
    }

    public void setCenterLocation(int x, int y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    public void addMenuEntry(List<RadialMenuItem> entries) {
        for (RadialMenuItem item : entries) {
            item.widget = this;
            items.add(item);
        }
        invalidate();
    }

    /** The radius of the ring's inner edge, in pixels. */
    public int getMinSize() {
        return innerRadius;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animationSpeed > 0) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(animationSpeed);
        }
    }

    private float cx() {
        return centerX < 0 ? getWidth() / 2f : centerX - getLeft();
    }

    private float cy() {
        return centerY < 0 ? getHeight() / 2f : centerY - getTop();
    }

    private float sweep() {
        return 360f / items.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) return;
        float cx = cx(), cy = cy(), sweep = sweep();
        outer.set(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);
        inner.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
        int iconSize = Math.max(iconMin, Math.min(iconMax, (outerRadius - innerRadius) / 2));
        for (int i = 0; i < items.size(); i++) {
            float start = -90 - sweep / 2 + i * sweep;
            fillPaint.setAlpha(i == pressed ? Math.min(255, fillAlpha * 3) : fillAlpha);
            Path wedge = new Path();
            wedge.arcTo(outer, start, sweep);
            wedge.arcTo(inner, start + sweep, -sweep);
            wedge.close();
            canvas.drawPath(wedge, fillPaint);
            canvas.drawPath(wedge, outlinePaint);
            double mid = Math.toRadians(start + sweep / 2);
            float r = (innerRadius + outerRadius) / 2f;
            float x = cx + (float) (r * Math.cos(mid)), y = cy + (float) (r * Math.sin(mid));
            RadialMenuItem item = items.get(i);
            Drawable icon = item.iconRes != 0 ? ContextCompat.getDrawable(getContext(), item.iconRes) : null;
            if (icon != null) {
                icon.setBounds((int) x - iconSize / 2, (int) y - iconSize / 2, (int) x + iconSize / 2, (int) y + iconSize / 2);
                icon.draw(canvas);
            } else if (item.label != null) {
                canvas.drawText(item.label, x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
        }
    }

    private int wedgeAt(float x, float y) {
        float dx = x - cx(), dy = y - cy();
        double d = Math.hypot(dx, dy);
        if (items.isEmpty() || d < innerRadius || d > outerRadius) return -1;
        double angle = Math.toDegrees(Math.atan2(dx, -dy)) + sweep() / 2;
        return (int) (((angle % 360) + 360) % 360 / sweep());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = wedgeAt(event.getX(), event.getY());
                invalidate();
                return pressed >= 0;
            case MotionEvent.ACTION_UP:
                int hit = wedgeAt(event.getX(), event.getY());
                if (hit >= 0 && hit == pressed && items.get(hit).listener != null) items.get(hit).listener.execute();
                pressed = -1;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
