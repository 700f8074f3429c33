/*
 * Callback telling whether a video capture completed or failed.
 */
package com.jieli.camera168.tool;

public interface OnVideoCaptureListener {

    /**
     * 完成
     */
    void onCompleted();

    /**
     * 失败
     */
    void onFailed();
}
