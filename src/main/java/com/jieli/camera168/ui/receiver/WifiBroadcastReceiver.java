/*
 * Listens to system Wi-Fi and connectivity broadcasts and reports each outcome to the shared
 * WifiHelper, either as a connection carrying a WifiInfo or as a numeric error code. Network-state
 * changes report a connection only when the network is CONNECTED, of Wi-Fi type and has a
 * non-empty SSID. Supplicant changes detect an authentication failure and forget the cached
 * network. Connectivity changes check whether Wi-Fi is on and, if the active network is Wi-Fi,
 * report the current connection. The WifiHelper and SystemHelper singletons are fetched on every
 * broadcast rather than held in fields.
 */
package com.jieli.camera168.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.WifiHelper;

/**
 * 自定义WiFi广播接收类
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = WifiBroadcastReceiver.class.getSimpleName();

    public WifiBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        WifiHelper wifiHelper = WifiHelper.getInstance();
        SystemHelper systemHelper = SystemHelper.getInstance();
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        // Only the connectivity branch assigns errorCode; the other branches pass their codes to
        // notifyWifiError directly.
        int errorCode = -1;
        switch (action) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION: //wifi网络状态改变
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    JL_Log.w(TAG, "networkInfo is null");
                    wifiHelper.notifyWifiError(61168);
                    return;
                }
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // Intermediate states such as CONNECTING or DISCONNECTED fall through to break
                // with no notification at all.
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) { //网络连接上
                    if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        JL_Log.e(TAG, "networkType is not TYPE_WIFI");
                        wifiHelper.notifyWifiError(61169);
                        return;
                    }
                    if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
                        JL_Log.e(TAG, "wifiInfo is  empty or ssid is null");
                        wifiHelper.notifyWifiError(61170);
                        return;
                    }
                    wifiHelper.notifyWifiConnect(wifiInfo);
                }
                break;
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: //系统请求验证某个AP
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                JL_Log.i(TAG, "supplicantError=" + supplicantError + ", state=" + state);
                // Only a disconnect caused by ERROR_AUTHENTICATING counts here; for example,
                // DISCONNECTED with the error extra absent (read as -1) is only logged.
                if (SupplicantState.DISCONNECTED.equals(state) && supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                    wifiHelper.notifyWifiError(61171);
                    // The SSID cached by SystemHelper is used to remove the saved network and then
                    // clear the cache; when no SSID is cached, only the error is reported.
                    String ssid = systemHelper.getCacheWifiSSID();
                    if (!TextUtils.isEmpty(ssid)) {
                        wifiHelper.removeSavedNetWork(ssid);
                        systemHelper.removeCacheWifi();
                    }
                }
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION: //wifi连接改变
                if (!wifiHelper.isWifiOpen()) {
                    // With Wi-Fi off, the code tells apart an active mobile connection (61169, the
                    // same code sent above for a non-Wi-Fi CONNECTED network) from having none
                    // (61172).
                    if (WifiHelper.isNetWorkConnectedType(context, ConnectivityManager.TYPE_MOBILE)) {
                        errorCode = 61169;
                    } else {
                        errorCode = 61172;
                    }
                    wifiHelper.notifyWifiError(errorCode);
                    break;
                }
                // The active network is read from ConnectivityManager rather than from the intent
                // extras.
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.NetworkInfo info = null;
                if (manager != null) {
                    info = manager.getActiveNetworkInfo();
                }
                // A null manager, no active network or a non-Wi-Fi active network only logs a
                // warning and reports nothing.
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    final WifiInfo mWifiInfo = wifiHelper.getWifiConnectionInfo();
                    // Returns without any notification when WifiHelper has no connection info to
                    // report.
                    if (mWifiInfo == null) {
                        return;
                    }
                    JL_Log.i(TAG, "Have Wifi Connection:" + mWifiInfo.getSSID());
                    wifiHelper.notifyWifiConnect(mWifiInfo);
                } else {
                    JL_Log.w(TAG, "Don't have Wifi Connection");
                }
                break;
            default:
                break;
        }
    }
}
