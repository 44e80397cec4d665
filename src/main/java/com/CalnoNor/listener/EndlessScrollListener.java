package com.CalnoNor.listener;

import android.view.View;
import android.widget.AbsListView;

/**
 * Asks for the next page once the list nears its end, and again only after the previous page
 * arrived (the row count changed since it was asked for). The first load is page 1. Also hides
 * the header while scrolling down and shows it scrolling up.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /** Rows left below the visible ones when the next page is asked for. */
    private int visibleThreshold = 5;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private View header;
    private int mLastFirstVisibleItem;

    public EndlessScrollListener(View header) {
        this.header = header;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (firstVisibleItem > mLastFirstVisibleItem) {
            header.setVisibility(View.GONE);
        } else if (firstVisibleItem < mLastFirstVisibleItem) {
            header.setVisibility(View.VISIBLE);
        }
        mLastFirstVisibleItem = firstVisibleItem;

        if (loading && totalItemCount != previousTotalItemCount) {
            loading = false;
        }
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = true;
            previousTotalItemCount = totalItemCount;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
