/*
 * Swaps a RecyclerView between a two-column grid, a vertical list and a horizontal list. It
 * records the manager and its type in protected fields that subclasses can read after each call.
 */
package com.mitavio.helper;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MitavioRecyclerUtils {
    public enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_VERTICAL_LAYOUT_MANAGER,
        LINEAR_HORIZONTAL_LAYOUT_MANAGER
    }

    /**
     * Set RecyclerView's LayoutManager to the one given.
     *
     * @param layoutManagerType Type of layout manager to switch to.
     * @param context           context to be set
     * @param recyclerView      recyclerView
     */
    public void setRecyclerViewLayoutManager(Context context, LayoutManagerType layoutManagerType, RecyclerView recyclerView) {
        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        // All three managers extend LinearLayoutManager, which the cast above needs when the view
        // already has one of them; a null type throws at the switch.
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mLayoutManager = new GridLayoutManager(context, SPAN_COUNT);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_VERTICAL_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(context);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_VERTICAL_LAYOUT_MANAGER;
                break;
            case LINEAR_HORIZONTAL_LAYOUT_MANAGER:
                // reverseLayout false keeps item 0 at the start edge.
                mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_HORIZONTAL_LAYOUT_MANAGER;
                break;
            default:
                break;
        }

        // Each call installs a fresh manager, so a view switched to the same type still gets a new
        // instance.
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Last manager built here; together with mCurrentLayoutManagerType it mirrors what the view
     * was given.
     */
    protected   RecyclerView.LayoutManager mLayoutManager;
    protected   LayoutManagerType mCurrentLayoutManagerType;

    private  static final String KEY_LAYOUT_MANAGER = "layoutManager";
    /**
     * Column count for GRID_LAYOUT_MANAGER.
     */
    private   static final int SPAN_COUNT = 2;
}
