/*
 * Smooth scroller that ends with the target view centered in the RecyclerView instead of aligned
 * to an edge.
 */
package com.mitavio.helper;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class CenterSmoothScroller extends LinearSmoothScroller {

  public CenterSmoothScroller(Context context) {
    super(context);
  }

  // Offset that moves the view's center onto the box's center.
  @Override
  public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int
      snapPreference)
  {
    // A box of 0..1000 and a view of 1200..1400 give 500 - 1300 = -800; snapPreference is ignored.
    return (boxStart + (boxEnd - boxStart) / 2) -
        (viewStart + (viewEnd - viewStart) / 2);
  }
}
