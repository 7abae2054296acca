package com.zalsatec.mezmur.interfaces;

/**
 * Called by a list adapter when the user scrolls near the end of the list.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
