/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) OnConnectStateListener: written for this project. */
package com.jieli.lib.dv.control.connect.listener;

/**
 * Connection state of a DeviceClient: -1 idle, 0 connected, 1 connect failed, 2 connecting,
 * 3 closed by close(), 4 connection lost.
 */
public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
