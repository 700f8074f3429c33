package com.jieli.camera168.ui.base;

import android.os.Message;

/**
 * Description :消息回调接口
 */
public interface IChildMessageListener {
    /**
     * 消息回调
     *
     * @param msg 消息
     */
    void onChildMessageCallback(Message msg);
}
