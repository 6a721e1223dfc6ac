package com.valvotor.D.Cello.N;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, when adaptive columns are on, may raise the span count so item width
 * fits the RecyclerView's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Span count most recently set on this layout manager. */
    protected int requestedColumns;
    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;
        // width is not known yet, so recompute once the recycler view is laid out
        if (recyclerView.getWidth() == 0) {
            // Each call made before layout adds its own listener. Each listener removes itself
            // after its first callback.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isAdaptiveColumns(context)) {
            // pick the span count whose item width is closest to the screen based target width
            int recyclerWidth = recyclerView.getWidth();
            // Example: screen 1080, spanCount 2, target 540. A 2000-wide view gives 1000, 666,
            // 500, 400 for spans 2 to 5, with diffs 460, 126, 40, 140. The loop stops at 5 and
            // returns 4. spanCount must be at least 1.
            int viewWidthFill = ScreenUtils.getScreenWidth(context) / spanCount;

            int span = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // Tries at most spanCount to spanCount+8 and never returns fewer than spanCount.
            for (int offset = 0; offset < 9; offset++) {
                int i = spanCount + offset;
                int adjViewWidth = recyclerWidth / i;
                int diff = Math.abs(adjViewWidth - viewWidthFill);
                if (diff < minDiff) {
                    minDiff = diff;
                    span = i;
                } else if (diff > lastDiff) { // proximity is decreasing, but has passed optimum
                    break;
                }
                lastDiff = diff;
            }
            return span;
        } else {
            // keep the requested span count
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // super.setSpanCount, so requestedColumns keeps the caller's count; only the grid adapts.
        super.setSpanCount(computeSpanCount(requestedColumns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        requestedColumns = spanCount;
    }

    protected final class SpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only name available before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // update span count now that we have a width for the recycler view
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedColumns));
        }
    }
}
