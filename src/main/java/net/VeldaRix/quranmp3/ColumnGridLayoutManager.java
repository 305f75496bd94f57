/*
 * Extends GridLayoutManager so that, when the theme enables adaptive columns, the number of
 * columns follows the RecyclerView's width. The count given to setSpanCount is kept as a base, and
 * computeSpanCount derives the applied count from it and the view's width. The count is recomputed
 * on attach to a window, and again after layout if the view had no width yet.
 */
package net.VeldaRix.quranmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Used to render a grid based on the size of each tile in the grid
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep the view alive; empty while detached, which makes
     * computeSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Mirrors the last value a caller passed to setSpanCount and is the base for every
     * recomputation. The adapted counts go to the superclass only.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @SuppressWarnings("deprecation")
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView = null;
        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs once per registration, then applies the adapted count
         * through the superclass so the base stays unchanged.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Example: width 1080, cutoff 600 and base 2 give a target column width of 300; candidates 2,
     * 3, 4, 5 give widths 540, 360, 270, 216 and differences 240, 60, 30, 84, so the loop stops at
     * 5 and returns 4. The result is never below the base, and the base must be above zero for the
     * division.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        int oldSpanCount = currentSpanCount;

        RecyclerView recyclerView = this.recyclerView.get();
        if(recyclerView == null) {
            return oldSpanCount;
        }

        // A zero width means the view has not been measured yet, so the base count is returned for
        // now.
        if(recyclerView.getWidth() == 0) {
            // Recompute once the view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            if (ThemeUtils.useAdaptiveColumns(context)) {
                final int width = recyclerView.getWidth();
                final int cutoffWidth = ThemeUtils.getCutoffWidth(context);

                final int oldCutoffColumnWidth = cutoffWidth / oldSpanCount;

                int newSpanCount = oldSpanCount;

                int minCurrentDiff = Integer.MAX_VALUE;

                int previousDiff = minCurrentDiff;
                // Try up to 9 more columns, keeping the count whose column width is closest to the cutoff column width
                for(int i=0;i<9;i++) {
                    int diff = Math.abs(width / (oldSpanCount + i) - oldCutoffColumnWidth);
                    if(diff < minCurrentDiff) {
                        minCurrentDiff = diff;
                        newSpanCount = oldSpanCount+i;
                    } else if(diff > previousDiff) {
                        // Column width only shrinks as columns are added, so once the difference
                        // grows the search stops.
                        break;
                    }
                    previousDiff = diff;
                }

                oldSpanCount = newSpanCount;
            }
        }

        return oldSpanCount;

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Records the base and applies it unadapted; adaptation happens again on the next attach or
     * deferred layout.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
