/*
 * No-op adapter for IEventCallback, so listeners registered with ClientManager override only the
 * events they use.
 */
package com.jieli.camera168.tool;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

public abstract class EventCallback implements IEventCallback {
    @Override
    public void onStateChanged(Integer type) {}

    @Override
    public void onNotify(NotifyInfo data) {}
}
