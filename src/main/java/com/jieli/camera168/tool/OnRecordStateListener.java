package com.jieli.camera168.tool;

/**
 * onCompletion gives the saved file path, while onStop carries no file.
 */
public interface OnRecordStateListener {
    /**
     * 录像开始
     */
    void onPrepared();

    /**
     * 录像结束
     *
     * @param filePath 视频文件
     */
    void onCompletion(String filePath);

    /**
     * 录像停止
     */
    void onStop();

    /**
     * 录像错误
     *
     * @param msg 错误提示
     */
    void onError(String msg);
}
