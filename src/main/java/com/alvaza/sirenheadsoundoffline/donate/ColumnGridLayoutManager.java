package com.alvaza.sirenheadsoundoffline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, raises the span count so columns stay close to the width they would have in
 * portrait.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * For example, a portrait width of 720 with 3 spans wants 240 px columns. At a landscape width
   * of 1280, 3 spans give 426 (off by 186), 4 give 320 (80), 5 give 256 (16) and 6 give 213 (27).
   * The distance has grown, so the loop stops and 5 is kept.
   */
  protected final int computeSpanCount(int initialSpanCount) {
    int spanCount = initialSpanCount;
    final RecyclerView rv = this.recyclerViewRef.get();

    if (rv != null) {
      // the recycler view has not been laid out yet: compute again once it has a width
      if (rv.getWidth() == 0) {
        // Until that later layout, the count passed in is returned unchanged.
        rv.getViewTreeObserver()
            .addOnGlobalLayoutListener(new SpanCountUpdater(rv));
      } else {
        Context context = rv.getContext();
        if (ScreenUtils.isLandscape(context)) {
          final int availableWidth = rv.getWidth();
          final int desiredColumnWidth = ScreenUtils.getPortraitScreenWidth(context) / spanCount;
          // try up to 9 larger span counts and keep the one whose column width is closest to the desired one
          int finalSpanCount = spanCount;
          int minDistance = Integer.MAX_VALUE;
          int previousDistance = Integer.MAX_VALUE;
          for (int offset = 0; offset < 9; offset++) {
            int projectedSpanCount = spanCount + offset;
            int projectedColumnWidth = availableWidth / projectedSpanCount;
            int distance = Math.abs(projectedColumnWidth - desiredColumnWidth);
            if (distance < minDistance) {
              finalSpanCount = projectedSpanCount;
              minDistance = distance;
            } else if (distance > previousDistance) {
              // distances are growing again, no use checking further
              break;
            }
            previousDistance = distance;
          }
          spanCount = finalSpanCount;
        }
      }
    }

    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Held weakly so the manager does not keep the view alive after detach.
    this.recyclerViewRef = new WeakReference<RecyclerView>(view);
    // super keeps spanCount at the count asked for, the base of every later computation.
    super.setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // undo the previous registration as we don't need it anymore
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        this.recyclerView.getViewTreeObserver()
            .removeGlobalOnLayoutListener(this);
      } else {
        this.recyclerView.getViewTreeObserver()
            .removeOnGlobalLayoutListener(this);
      }

      ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(spanCount));
    }
  }
}
