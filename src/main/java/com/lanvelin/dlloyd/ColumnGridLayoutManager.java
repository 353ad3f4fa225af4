package com.lanvelin.dlloyd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps a detached RecyclerView from being held. It is cleared on detach, so
     * computeSpanCount then returns the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<RecyclerView>(null);

    //region Members
    protected int   spanCount;
    //endregion

    public ColumnGridLayoutManager(Context context, int column) {
        super(context, column);
    }

    //region Helper Methods
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // Check if we have been laid out yet
        // Instead of just having getSpanCount return the current span count or zero until laid
        // out, SpanCountUpdater calls setSpanCount in onGlobalLayout.
        if (recyclerView.getWidth() == 0) {

            // If not, add a listener to get called after being laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }
        int updatedSpanCount = defaultSpanCount;

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            int w = recyclerView.getWidth();
            // Worked example: screen 1200 px and default 3 give a target of 400 px. With a view
            // 2000 px wide, the loop tries 3 (666, delta 266), 4 (500, 100), 5 (400, 0) and 6
            // (333, 67). It stops at 6 and returns 5. defaultSpanCount must be positive, or this
            // division throws.
            int targetCellWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;

            //region Compute span count to more closely match target cell size (i.e.
            // increase cell count to reduce cell width
            int minWidthDelta = Integer.MAX_VALUE;
            int widthDelta;
            int previousWidthDelta = Integer.MAX_VALUE;
            // The loop tries at most the default count plus 0 to 8 and never returns fewer than
            // the default. It stops once the delta starts growing again.
            for (int i = 0; i < 9; i++) {
                int cellCount = defaultSpanCount + i;
                int cellWidth = w / cellCount;
                widthDelta = Math.abs(cellWidth - targetCellWidth);
                if (widthDelta < minWidthDelta) {
                    updatedSpanCount = cellCount;
                    minWidthDelta = widthDelta;
                } else if (widthDelta > previousWidthDelta) {
                    break;
                }
                previousWidthDelta = widthDelta;
            }
            //endregion
        }
        return updatedSpanCount;
    }
    //endregion

    //region Class Overrides
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field is kept equal to the applied count, so each recomputation starts from the
        // current span count.
        this.spanCount = spanCount;
    }
    //endregion

    //region SpanCountUpdater
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 the removal method has the older name. Removing the listener first
            // makes each deferred recomputation run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
    //endregion
}
