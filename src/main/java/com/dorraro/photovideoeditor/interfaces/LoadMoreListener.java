/*
 * One no-argument callback; ListRulesTest shows VideoListAdapter firing it once the scroll reaches
 * the bottom.
 */
package com.dorraro.photovideoeditor.interfaces;

public interface LoadMoreListener {
    void onLoadMore();
}
