/*
 * Grid layout manager that, on tablets, picks a column count when it is attached to a RecyclerView
 * so each column comes close to the screen width divided by the current span count. If the view
 * has no width yet, the choice waits for a one-shot global layout listener; on other devices the
 * count is left unchanged.
 */
package com.cymevo.DjArabOfflineMp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Kept in step with the base span count by setSpanCount; the search in computeSpanCount starts
     * from it.
     */
    protected int spanCount;
    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive; detaching clears
     * it.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // setSpanCount also updates the spanCount field, so a later attach starts its search from
        // the last computed count.
        setSpanCount(computeSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }
    /**
     * Screen 1200 and spanCount 3 give optimalWidth 400; with a 1000-wide view, 3 spans give 333
     * (diff 67) and 4 spans give 250 (diff 150 > 67), so the loop stops and 3 is kept. The search
     * only tries counts at or above spanCount.
     */
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView view = recyclerView.get();
        if (view == null) {
            return newSpanCount;
        } else if (view.getWidth() == 0) {
            // With width 0 the count is left as is and recomputed after the next layout pass.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return newSpanCount;
        }
        Context context = view.getContext();
        if (DisplayUtils.isTablet(context)) {
            int recyclerWidth = view.getWidth();
            int optimalWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int previousDiff = Integer.MAX_VALUE;
            int widthDiff = previousDiff;
            // try up to 9 column counts, stopping once the difference starts growing
            for (int spans = spanCount; spans < spanCount + 9; spans++) {
                int maxChildWidth = recyclerWidth / spans;
                int newDiff = Math.abs(maxChildWidth - optimalWidth);
                if (newDiff < widthDiff) {
                    newSpanCount = spans;
                    widthDiff = newDiff;
                } else if (newDiff > previousDiff) {
                    break;
                }
                previousDiff = newDiff;
            }
        }
        return newSpanCount;
    }

    /**
     * Removes itself before recomputing so it runs once; the pre-Jelly Bean branch uses the older
     * removal method.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
