/*
 * Joins the connection-state and notify listeners so one callback object receives both kinds of
 * device event.
 */
package com.jieli.camera168.tool;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

public interface IEventCallback extends OnConnectStateListener, OnNotifyListener {
}
