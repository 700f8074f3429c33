package com.jieli.camera168.ui.widget.refreshView;

/**
 * 上拉加载监听
 */
public interface OnRefreshListener {
    /**
     * 列表到底后上拉，请求加载更多
     */
    void onPullUpRefresh();
}
