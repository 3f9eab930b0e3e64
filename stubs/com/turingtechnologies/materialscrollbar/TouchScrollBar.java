// Stand-in for TouchScrollBar of MaterialScrollBar (com.turingtechnologies, not served by any
// registry): a thin bar beside a RecyclerView (the first one found among its parent's, then its
// ancestors', children). It draws a thumb at the list's scroll position; dragging it scrolls the
// list and shows the indicator beside the bar. Only the members the app calls.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The list is looked up on the first draw or touch and then cached, and a scroll listener added to
 * it redraws the bar. A touch maps the finger's height linearly to an adapter position (top to the
 * first item, bottom to the last) and jumps the list there. Lifting or cancelling the touch hides
 * the indicator. The thumb is at least 48dp tall and is drawn in fixed white shades.
 */
public class TouchScrollBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private RecyclerView recyclerView;
    private Indicator indicator;
    private boolean addSpace;
    private boolean dragging;

    public TouchScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public TouchScrollBar setIndicator(Indicator indicator, boolean addSpace) {
        this.indicator = indicator;
        this.addSpace = addSpace;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    private RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecyclerView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private RecyclerView recyclerView() {
        if (recyclerView == null) {
            for (ViewParent p = getParent(); p instanceof ViewGroup && recyclerView == null; p = p.getParent()) {
                recyclerView = findRecyclerView((View) p);
            }
            if (recyclerView != null) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView rv, int dx, int dy) {
                        invalidate();
                    }
                });
            }
        }
        return recyclerView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RecyclerView rv = recyclerView();
        if (rv == null) return;
        int range = rv.computeVerticalScrollRange(), extent = rv.computeVerticalScrollExtent();
        if (range <= extent) return;
        float w = 4 * density, x = getWidth() - w;
        float thumb = Math.max(48 * density, getHeight() * (float) extent / range);
        float top = (getHeight() - thumb) * rv.computeVerticalScrollOffset() / (range - extent);
        paint.setColor(0x33FFFFFF);
        canvas.drawRect(x, 0, getWidth(), getHeight(), paint);
        paint.setColor(dragging ? 0xFFFFFFFF : 0xAAFFFFFF);
        canvas.drawRoundRect(x, top, getWidth(), top + thumb, w / 2, w / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView rv = recyclerView();
        if (rv == null || rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (indicator != null) indicator.setVisibility(GONE);
            invalidate();
            return true;
        }
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        int position = Math.round(fraction * (rv.getAdapter().getItemCount() - 1));
        if (rv.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            rv.scrollToPosition(position);
        }
        if (indicator != null) {
            indicator.setText(indicator.getTextElement(position, rv.getAdapter()));
            indicator.setVisibility(VISIBLE);
            float gap = addSpace ? 8 * density : 0;
            indicator.setX(getX() - indicator.getWidth() - gap);
            indicator.setY(Math.max(0, getY() + event.getY() - indicator.getHeight()));
        }
        invalidate();
        return true;
    }
}
