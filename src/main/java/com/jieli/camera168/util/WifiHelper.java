/*
 * Wraps the system WifiManager to scan for, join and forget networks, and passes connection
 * results to registered listeners. init builds one instance from the Application, and getInstance
 * returns null before that. Scan results and saved configurations are matched by SSID after
 * formatSSID strips the quotes. A prefix argument splits device hotspots from other networks.
 * connectWifi only submits a configuration and asks the phone to reconnect. Results reach
 * listeners only when notifyWifiConnect or notifyWifiError is called.
 */
package com.jieli.camera168.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * WiFi 管理：扫描、连接、删除保存的网络，并把 WiFi 连接状态分发给监听者
 */
public class WifiHelper {
    private static final String TAG = "WifiHelper";
    /** 设备热点 SSID 前缀 */
    public static final String WIFI_PREFIX = "JL_CAM_";

    private static volatile WifiHelper instance;
    private final WifiManager mWifiManager;
    /**
     * Guarded by synchronizing on the list itself, because registration and dispatch may happen on
     * different threads.
     */
    private final List<OnWifiCallback> mCallbacks = new ArrayList<>();

    /**
     * WiFi 连接状态回调
     */
    public interface OnWifiCallback {
        void onConnected(WifiInfo info);

        /**
         * @param code 61168 无网络信息，61169 非 WiFi，61170 SSID 为空，61171 验证失败，61172 无网络
         */
        void onError(int code);
    }

    private WifiHelper(Context context) {
        // Every method that uses this field checks it for null first and treats a missing service
        // as no Wi-Fi.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static void init(Application application) {
        if (instance == null) {
            synchronized (WifiHelper.class) {
                if (instance == null) {
                    instance = new WifiHelper(application);
                }
            }
        }
    }

    public static WifiHelper getInstance() {
        return instance;
    }

    /**
     * 去掉 WifiInfo.getSSID() 两端的引号
     */
    public static String formatSSID(String ssid) {
        // Example: "\"JL_CAM_01\"" becomes JL_CAM_01, and "\"\"" becomes an empty string. A single
        // quote character, or text without quotes at both ends, is returned unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * 指定类型的网络是否已连接
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetWorkConnectedType(Context context, int connectivityType) {
        // Returns false when the service, or the info for that network type, is missing.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getNetworkInfo(connectivityType);
        return info != null && info.isConnected();
    }

    public boolean isWifiOpen() {
        return mWifiManager != null && mWifiManager.isWifiEnabled();
    }

    public WifiInfo getWifiConnectionInfo() {
        return mWifiManager == null ? null : mWifiManager.getConnectionInfo();
    }

    /**
     * @return WiFi 网关地址（点分十进制），没有时返回 null
     */
    public String getGatewayIp() {
        if (mWifiManager == null) return null;
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) return null;
        int gateway = dhcpInfo.gateway;
        return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
    }

    @SuppressWarnings("deprecation")
    public void startScan() {
        // Only requests a scan; results come later through getScanResults. A false return is
        // logged but does not change anything.
        if (mWifiManager != null && !mWifiManager.startScan()) {
            JL_Log.w(TAG, "startScan failed");
        }
    }

    /**
     * @return SSID 以 prefix 开头的扫描结果（同名只保留一个）
     */
    public List<ScanResult> getSpecifiedSSIDList(String prefix) {
        return filterScanResults(prefix, true);
    }

    /**
     * @return SSID 不以 prefix 开头的扫描结果（同名只保留一个，忽略空 SSID）
     */
    public List<ScanResult> getNonSpecifiedSSIDList(String prefix) {
        return filterScanResults(prefix, false);
    }

    private List<ScanResult> filterScanResults(String prefix, boolean withPrefix) {
        List<ScanResult> out = new ArrayList<>();
        if (mWifiManager == null) return out;
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results == null) return out;
        Set<String> seen = new HashSet<>();
        for (ScanResult result : results) {
            String ssid = formatSSID(result.SSID);
            // Null or empty SSIDs are skipped in both lists. Only the first matching result for
            // each SSID is kept, in scan order.
            if (ssid == null || ssid.isEmpty() || seen.contains(ssid)) continue;
            // withPrefix true keeps SSIDs that start with prefix, and false keeps the rest.
            // Example: with prefix JL_CAM_, JL_CAM_01 goes to the first list and HomeNet to the
            // second.
            if (ssid.startsWith(prefix) == withPrefix) {
                seen.add(ssid);
                out.add(result);
            }
        }
        return out;
    }

    /**
     * 连接 WiFi：有扫描结果时按其加密方式，否则密码为空按开放网络、非空按 WPA
     */
    @SuppressWarnings("deprecation")
    public void connectWifi(Context context, String ssid, String pwd) {
        if (mWifiManager == null || ssid == null) return;
        JL_Log.i(TAG, "connectWifi: " + ssid);
        String capabilities = null;
        // The first scan result with this SSID sets the security type. capabilities stays null
        // when the network is not in the latest results.
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (ssid.equals(formatSSID(result.SSID))) {
                    capabilities = result.capabilities;
                    break;
                }
            }
        }
        // Removes any saved profile for this SSID first, so the new configuration does not sit
        // beside an old one.
        removeSavedNetWork(ssid);

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        boolean hasPwd = pwd != null && !pwd.isEmpty();
        // WEP is tested first. Example: "[WPA2-PSK-CCMP][ESS]" takes the WPA branch. Known
        // capabilities without WEP, WPA or PSK give an open network even when a password is given.
        // With no scan result, a non-empty password gives WPA, and a null or empty one gives an
        // open network.
        if (capabilities != null && capabilities.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
        } else if (capabilities != null ? (capabilities.contains("WPA") || capabilities.contains("PSK")) : hasPwd) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + pwd + "\"";
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = mWifiManager.addNetwork(config);
        // -1 means the system rejected the configuration. The method then returns without enabling
        // anything and without telling any listener.
        if (networkId == -1) {
            JL_Log.e(TAG, "addNetwork failed: " + ssid);
            return;
        }
        // true disables the other saved networks so the phone moves to this one. The profile is
        // then saved, and reconnect starts the association.
        mWifiManager.enableNetwork(networkId, true);
        mWifiManager.saveConfiguration();
        mWifiManager.reconnect();
    }

    /**
     * 删除保存的指定网络
     */
    @SuppressWarnings("deprecation")
    public void removeSavedNetWork(String ssid) {
        if (mWifiManager == null || ssid == null) return;
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) return;
        for (WifiConfiguration config : configs) {
            // Removes every saved entry with this SSID, duplicates included, then saves once.
            if (ssid.equals(formatSSID(config.SSID))) {
                mWifiManager.removeNetwork(config.networkId);
            }
        }
        mWifiManager.saveConfiguration();
    }

    /**
     * 删除所有保存的设备网络（SSID 以 prefix 开头）
     */
    @SuppressWarnings("deprecation")
    public void removeAllDeviceWifi(String prefix) {
        if (mWifiManager == null) return;
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) return;
        for (WifiConfiguration config : configs) {
            String ssid = formatSSID(config.SSID);
            if (ssid != null && ssid.startsWith(prefix)) {
                mWifiManager.removeNetwork(config.networkId);
            }
        }
        mWifiManager.saveConfiguration();
    }

    /**
     * 连接一个保存的非设备网络（SSID 不以 prefix 开头）
     */
    @SuppressWarnings("deprecation")
    public void connectOtherWifi(String prefix) {
        if (mWifiManager == null) return;
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) return;
        // Picks the first saved configuration, in the order the system returns, whose SSID lacks
        // the prefix. Entries with a null SSID are skipped.
        for (WifiConfiguration config : configs) {
            String ssid = formatSSID(config.SSID);
            if (ssid != null && !ssid.startsWith(prefix)) {
                JL_Log.i(TAG, "connectOtherWifi: " + ssid);
                mWifiManager.enableNetwork(config.networkId, true);
                mWifiManager.reconnect();
                return;
            }
        }
        JL_Log.w(TAG, "connectOtherWifi: no saved network");
    }

    public void registerOnWifiCallback(OnWifiCallback callback) {
        synchronized (mCallbacks) {
            // Null and already registered callbacks are ignored, so each listener is called once
            // per event.
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void unregisterOnWifiCallback(OnWifiCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    public void notifyWifiConnect(WifiInfo info) {
        // Iterates over a copy taken under the lock. A callback may unregister itself during
        // dispatch without causing a ConcurrentModificationException. Callbacks run on the
        // caller's thread without holding the lock.
        for (OnWifiCallback callback : snapshot()) {
            callback.onConnected(info);
        }
    }

    public void notifyWifiError(int code) {
        JL_Log.w(TAG, "notifyWifiError: " + code);
        for (OnWifiCallback callback : snapshot()) {
            callback.onError(code);
        }
    }

    private List<OnWifiCallback> snapshot() {
        synchronized (mCallbacks) {
            return new ArrayList<>(mCallbacks);
        }
    }
}
