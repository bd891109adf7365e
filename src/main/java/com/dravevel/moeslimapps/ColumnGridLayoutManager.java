/*
 * Grid layout manager that can raise the requested column count so that each column's width on the
 * actual RecyclerView stays close to the width it would have across the full screen. It keeps the
 * requested count separately and recomputes the applied count on attach. While the view still has
 * zero width, it waits for the first global layout.
 */
package com.dravevel.moeslimapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly and cleared on detach, so the manager does not keep a detached RecyclerView
     * alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns number unchanged when no view is attached, when the view has not been laid out yet,
     * or when adaptive columns are off.
     */
    protected final int computeSpanCount(int number) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return number;
        }
        if (recyclerView.getWidth() == 0) {
            // The listener recomputes once the view has a width; until then the requested count
            // stays in effect.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return number;
        }
        Context ctx = recyclerView.getContext();

        if (ScreenUtils.useAdaptiveColumns(ctx)) {
            int bestSucceedingNumber = number;
            int colWidth = recyclerView.getWidth();
            int defaultColWidth = ScreenUtils.getScreenWidth(ctx) / number;
            int bestWidthDifference = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            final int incrementLimit = 9;
            // Pick the column count whose width is closest to the default column width
            for (int i = 0; i < incrementLimit; i++) {
                int columns = number + i;
                int newColWidth = colWidth / columns;
                int diffFromDefaultColWidth = Math.abs(newColWidth - defaultColWidth);

                if (diffFromDefaultColWidth < bestWidthDifference) {
                    bestSucceedingNumber = columns;
                    bestWidthDifference = diffFromDefaultColWidth;
                } else if (diffFromDefaultColWidth > lastDiff) {
                    break;
                }

                lastDiff = diffFromDefaultColWidth;
            }
            return bestSucceedingNumber;
        } else {
            return number;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // The requested count, which computeSpanCount starts from. The adapted count is set
        // through super, so it never replaces this one.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs once per registration;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView
                        .getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView
                        .getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
