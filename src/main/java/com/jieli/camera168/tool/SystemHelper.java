/*
 * Keeps the app's settings in shared preferences through PreferencesHelper, behind one lazily
 * created instance: the device search mode, the last Wi-Fi SSID and its password, RTSP on or off,
 * the language code, the hardware codec choice and the download quality. Each getter reads
 * straight from preferences with a fixed default, so a value that was never saved reads as that
 * default. The only in-memory state is the change-language flag.
 */
package com.jieli.camera168.tool;

import android.text.TextUtils;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.util.PreferencesHelper;

public class SystemHelper {
    private final static String KEY_CACHE_WIFI_SSID = "cache_wifi_ssid";
    private final static String KEY_CACHE_LANGUAGE_CODE = "cache_language_code";
    private final static String KEY_DEVICE_SEARCH_MODE = "device_search_mode";
    public static final String KEY_HARD_CODEC = "hard_codec";
    private final static String KEY_DOWNLOAD_QUALITY = "download_quality";
    private final static String TAG = SystemHelper.class.getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance hands every thread a fully built
     * object.
     */
    private static volatile SystemHelper instance;
    private MainApplication mApplication;
    /**
     * Held only in memory and never written to preferences, so it is false again after every
     * process restart until setChangeLanguage(true) is called.
     */
    private boolean isChangeLanguage = false;

    public static SystemHelper getInstance() {
        if (instance == null) {
            synchronized (SystemHelper.class) {
                if (instance == null) {
                    instance = new SystemHelper();
                }
            }
        }

        return instance;
    }

    private SystemHelper() {
        mApplication = MainApplication.getApplication();
    }

    public int getDeviceSearchMode() {
        return PreferencesHelper.getSharedPreferences(mApplication).getInt(KEY_DEVICE_SEARCH_MODE, 0);
    }

    public void setDeviceSearchMode(int mode) {
        PreferencesHelper.putIntValue(mApplication, KEY_DEVICE_SEARCH_MODE, mode);
    }

    public String getDeviceSearchModeName() {
        // Only mode 1 is shown as STA; 0, which is also the default, and every other value are
        // shown as AP.
        return getDeviceSearchMode() == 1 ? "STA" : "AP";
    }

    /***********
     * Cache Wifi
     ***************/
    public String getCacheWifiSSID() {
        return PreferencesHelper.getSharedPreferences(mApplication).getString(KEY_CACHE_WIFI_SSID, "");
    }

    /**
     * 在保存后使用
     *
     * @return 缓存密码
     */
    public String getCacheWifiPwd() {
        // The password is stored under a key equal to the cached SSID itself, so it can be read
        // only after saveCacheWifiSSID; with no SSID saved the result is the empty string.
        String cacheWifiSSID = getCacheWifiSSID();
        String pwd = "";
        if (!TextUtils.isEmpty(cacheWifiSSID)) {
            pwd = PreferencesHelper.getSharedPreferences(mApplication).getString(cacheWifiSSID, "");
        }
        return pwd;
    }

    public void saveCacheWifiSSID(String ssid, String pwd) {
        // An empty SSID saves nothing. An empty password keeps any password already stored for
        // that SSID, while the SSID key still moves to the new network. Example: saving ("CamA",
        // "") after ("CamA", "123") leaves "123" readable.
        if (!TextUtils.isEmpty(ssid)) {
            PreferencesHelper.putStringValue(mApplication, KEY_CACHE_WIFI_SSID, ssid);
            if (!TextUtils.isEmpty(pwd)) {
                PreferencesHelper.putStringValue(mApplication, ssid, pwd);
            }
        }
    }

    public void removeCacheWifi() {
        String cacheWifiSSID = getCacheWifiSSID();
        if (!TextUtils.isEmpty(cacheWifiSSID)) {
            // The password entry goes first because its key is the SSID value that the next line
            // removes.
            PreferencesHelper.remove(mApplication, cacheWifiSSID);
            PreferencesHelper.remove(mApplication, KEY_CACHE_WIFI_SSID);
        }
    }

    /**************
     * rtsp Settings
     *****************/

    public boolean isOpenRTSP() {
        return PreferencesHelper.getSharedPreferences(mApplication).getBoolean("rtsp_state", false);
    }

    public void saveRTSPSettings(boolean isOpen) {
        PreferencesHelper.putBooleanValue(mApplication, "rtsp_state", isOpen);
    }

    public int getCacheLanguageCode() {
        // Reads 1 when no language code has been saved.
        return PreferencesHelper.getSharedPreferences(mApplication).getInt(KEY_CACHE_LANGUAGE_CODE, 1);
    }

    public void setChangeLanguage(boolean changeLanguage) {
        isChangeLanguage = changeLanguage;
    }

    public boolean isChangeLanguage() {
        return isChangeLanguage;
    }

    public void saveCacheLanguageCode(int code) {
        PreferencesHelper.putIntValue(mApplication, KEY_CACHE_LANGUAGE_CODE, code);
    }

    public boolean isUseHardCodec() {
        // Hardware decoding counts as on until setUseHardCodec(false) has been stored.
        return PreferencesHelper.getSharedPreferences(mApplication).getBoolean(KEY_HARD_CODEC, true);
    }

    public void setUseHardCodec(boolean useHardCodec) {
        PreferencesHelper.putBooleanValue(mApplication, KEY_HARD_CODEC, useHardCodec);
    }

    public void setDownloadQuality(int quality) {
        PreferencesHelper.putIntValue(mApplication, KEY_DOWNLOAD_QUALITY, quality);
    }

    public int getDownloadQuality() {
        // Reads 1 when no quality has been saved.
        return PreferencesHelper.getSharedPreferences(mApplication).getInt(KEY_DOWNLOAD_QUALITY, 1);
    }

}
