/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) OnNotifyListener: written for this project. */
package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

/**
 * Receives every notification the camera sends on the control connection.
 */
public interface OnNotifyListener {
    void onNotify(NotifyInfo info);
}
