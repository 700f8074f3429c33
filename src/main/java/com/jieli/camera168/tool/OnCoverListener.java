package com.jieli.camera168.tool;

import com.jieli.camera168.model.JL_Error;
import com.jieli.lib.dv.control.model.MediaInfo;

/**
 * Per-file success or failure comes between onStart and onStop; onError reports failures outside
 * that window.
 */
public interface OnCoverListener {
    /**
     * Type tags telling cover and thumbnail results apart in every callback below.
     */
    int TYPE_COVER = 0x0B;
    int TYPE_THUMB = 0x0C;

    /**
     * 开始准备数据
     * @param type {@link #TYPE_COVER} TYPE_THUMB
     */
    void onStart(int type);

    /**
     * 数据准备结束
     * @param type {@link #TYPE_COVER} TYPE_THUMB
     */
    void onStop(int type);

    /**
     * 成功
     * @param data 数据
     * @param type {@link #TYPE_COVER} TYPE_THUMB
     */
    void onCoverSuccess(byte[] data, int type, MediaInfo mediaInfo);

    /**
     * 失败
     * @param name 文件名
     * @param type {@link #TYPE_COVER} TYPE_THUMB
     */
    void onCoverFailed(String name, int type, MediaInfo mediaInfo, JL_Error error);

    /**
     * 错误(发生在非{@link #onStart(int type) # onStop(int type)}之间)
     */
    void onError(int type, JL_Error error);
}
