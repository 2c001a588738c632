package com.garsario.tamilrahman.audiosongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An implementation of a GridLayoutManager that sets spanCount to a value tuned
 * for the list item width based on screen size.
 *
 * Use this class just as you would normally use a GridLayoutManager.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the last value passed to setSpanCount(), the count asked for. The adjusted count is set
     * on the superclass alone, so it never becomes the base of the next adjustment.
     * GridLayoutManager's constructor calls the overridden setSpanCount(), so this field has no
     * initializer, which would otherwise overwrite columnCount.
     */
    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            // The listener removes itself after its first layout pass, so it recomputes the span
            // count only once.
            // Remove the listener once it has done its job.
            // removeOnGlobalLayoutListener() exists only from API 16. Older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * start must be greater than zero, because both the reference width and the screen width are
     * divided by it. The result lies between start and start + 8.
     */
    protected final int calculateSpanCount(int start) {

        // Return the suggested value unchanged while we are not attached to a RecyclerView.
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return start;
        }

        // The view has not been laid out yet, so schedule a callback for when its width is known.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new SpanCountLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            return start;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isPhone(context)) {

            int bestSpanSizeError = Integer.MAX_VALUE;
            int oldSpanSizeError = Integer.MAX_VALUE;
            int bestSpanCount = start;

            int screenWidth = recyclerView.getWidth();
            // Example: a reference width of 1080 and start 2 give a target of 540. On a 1440-wide
            // view, 2 columns give 720 (error 180), 3 give 480 (error 60), and 4 give 360 (error
            // 180). The error is growing again, so the result is 3.
            int targetSpanSize = ScreenUtils.getReferenceWidth(context) / start;

            for (int extraSpans = 0; extraSpans < 9; extraSpans += 1) {

                // Start with the suggested column count and increment on successive
                // iterations until the span size approximates the desired size.

                int spanCount = extraSpans + start;
                int spanSize = screenWidth / spanCount;
                int spanSizeError = Math.abs(spanSize - targetSpanSize);

                // The strict < keeps the smaller column count when two counts tie.
                if (spanSizeError < bestSpanSizeError) {

                    bestSpanCount = spanCount;
                    bestSpanSizeError = spanSizeError;

                } else if (spanSizeError > oldSpanSizeError) {

                    // The error is growing again; we already have the best fit.
                    return bestSpanCount;
                }
                oldSpanSizeError = spanSizeError;
            }

            return bestSpanCount;

        } else {

            // We're on a tablet screen, which can accommodate wider images, so we
            // use the number of columns suggested by the caller.

            return start;
        }
    }

    // Hold only a weak reference to the RecyclerView while attached, so it is not leaked.

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Recomputes from the count asked for, so attaching again gives the same count.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
