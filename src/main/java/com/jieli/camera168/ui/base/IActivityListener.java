/*
 * Receiver of messages an activity sends to all registered listeners.
 */
package com.jieli.camera168.ui.base;

import android.os.Message;

/**
 * Description :Activity消息回调消息
 */
public interface IActivityListener {
    void onActivityMessage(Message msg);
}
