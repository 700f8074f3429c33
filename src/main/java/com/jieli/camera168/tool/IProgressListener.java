/*
 * Callbacks for one conversion: start with its source, progress, stop with the saved path, or an
 * error code and message.
 */
package com.jieli.camera168.tool;

public interface IProgressListener {
    /**
     * 开始转换
     */
    void onStart(String url);

    /**
     * 转换进度
     */
    void onProgress(float progress);

    /**
     * 转换成功
     */
    void onStop(String savePath);

    /**
     * 转换失败
     */
    void onError(int code, String msg);
}
