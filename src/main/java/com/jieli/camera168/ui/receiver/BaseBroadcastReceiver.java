/*
 * Receives app-defined broadcasts and turns them into messages on a UI Handler supplied by the
 * caller. A device-access broadcast becomes a MSG_DEVICE_ACCESS_RESULT message whose obj is the
 * allow flag. A language-change broadcast becomes a MSG_CHANGE_LANGUAGE message carrying the
 * handle flag in arg1 and the new language string in obj. Null inputs, empty actions and other
 * actions are ignored.
 */
package com.jieli.camera168.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.util.CustomActions;
import com.jieli.camera168.util.JL_Log;

/**
 * 自定义广播接收类
 */
public class BaseBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = BaseBroadcastReceiver.class.getSimpleName();
    /**
     * Both codes are taken from HandlerManage when the class is initialized, so handlers should
     * compare msg.what against these fields rather than literal numbers.
     */
    public static final int MSG_DEVICE_ACCESS_RESULT = HandlerManage.getFreeMessageCode();
    public static final int MSG_CHANGE_LANGUAGE = HandlerManage.getFreeMessageCode();
    private ClientManager mClientManager;
    private Handler mUIHandler;

    public BaseBroadcastReceiver(Handler uiHandler) {
        this.mUIHandler = uiHandler;
        mClientManager = ClientManager.getInstance();
    }

    public void release() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        JL_Log.i(TAG, "onReceive :: action : " + action);
        switch (action) {
            case CustomActions.ACTION_DEV_ACCESS://设备同意连接
                boolean res = intent.getBooleanExtra("allow_access", false);
                sendDeviceAccessResult(res);
                break;
            case CustomActions.ACTION_LANGUAGE_CHANGE://语言变更
                boolean handle = intent.getBooleanExtra("is_handle", false);
                String newLanguage = intent.getStringExtra("change_language");
                if (mUIHandler != null) {
                    // arg1 is 1 when is_handle was true and 0 when it was false or absent, arg2 is
                    // always 0, and obj may be null if change_language was not supplied.
                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_CHANGE_LANGUAGE, handle ? 1 : 0, 0, newLanguage));
                }
                break;
            default:
                break;
        }
    }

    private void sendDeviceAccessResult(boolean res) {
        if (mUIHandler == null) return;
        // The boolean is boxed into msg.obj, so the handler reads it back as a Boolean.
        mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_DEVICE_ACCESS_RESULT, res));
    }
}
