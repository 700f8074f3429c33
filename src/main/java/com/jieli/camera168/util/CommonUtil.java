/*
 * Static helpers for the camera app. They convert dp and sp to pixels, turn Wi-Fi scan results
 * into device entries, build HTTP links and switch the app locale. They also choose stream
 * settings for a device by reading its setting info and description from DeviceInfoManager and the
 * saved level from PreferencesHelper. getRtspUrl uses getRtspResolutionLevel's result as an index
 * into a string-array resource. Small pure helpers map resolutions to stream types and back,
 * inspect frame start bytes and build time-stamped file names.
 */
package com.jieli.camera168.util;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceDesc;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.SystemHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * @ClassName: CommonUtil
 * @Description: Common Tool Util
 */
public class CommonUtil {
    private static String TAG;

    static {
        TAG = CommonUtil.class.getSimpleName();
    }


    /**
     * @param context Context
     * @param dpValue the value of dp
     * @return pixel
     * @Description: Convert dp to pixel
     */
    public static int dp2px(Context context, int dpValue) {
        // Fails early with a clear message instead of a NullPointerException from getResources.
        if (null == context) {
            throw new RuntimeException("context is null");
        }
        // applyDimension scales by display density and the cast drops the fraction, e.g. 10 dp at
        // density 2.0 gives 20 px and 1 dp at 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating: 3 sp at
        // scaled density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * @Description: Wifi Scanning results of the conversion into Device Information
     * @param resultList Wifi scanning results
     * @return Device List
     */
    public static List<DeviceInfo> convertToDeviceInfoList(List<ScanResult> resultList) {
        // Stays null when the input is null or empty, so callers get null rather than an empty
        // list; null entries inside the list are skipped.
        List<DeviceInfo> deviceInfoList = null;
        if (null != resultList && resultList.size() > 0) {
            deviceInfoList = new ArrayList<>();
            for (ScanResult scanResult : resultList) {
                if (null != scanResult) {
                    String ssid = WifiHelper.formatSSID(scanResult.SSID);
                    // The formatted SSID is both the AP SSID and the display name, the
                    // capabilities string is kept as the Wi-Fi type, and work status starts at
                    // 0x00.
                    deviceInfoList.add(new DeviceInfo()
                            .setApSSID(ssid)
                            .setName(ssid)
                            .setWifiType(scanResult.capabilities)
                            .setWorkStatus(0x00));
                }
            }
        }
        return deviceInfoList;
    }

    /**
     * @Description: Get current software version
     * @param application Application
     * @return Software version name
     */
    public static String getAppVersionName(Application application) {
        // Returned when the application or its package manager is null or the package lookup
        // throws.
        String versionName = "0.0.0";
        if (null != application) {
            PackageManager packageManager = application.getPackageManager();
            if (null != packageManager) {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
                    versionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return versionName;
    }

    /**
     * @param address   Address
     * @param port      Port Number
     * @param deviceUri File Uri
     * @return Full Http link
     * @Description: Get full Http link
     */
    public static String formatUrl(String address, int port, String deviceUri) {
        String url = null;
        if (!TextUtils.isEmpty(address) && port > 0) {
            url = "http://" + address + ":" + port + "/";
            if (!TextUtils.isEmpty(deviceUri)) {
                url += deviceUri;
            }
        }
        return url;
    }

    public static int convertToInt(String num) {
        // Returns -1 for null, empty or signed text such as "-5", since isDigitsOnly rejects a
        // sign; a digit string beyond int range, such as "3000000000", makes Integer.valueOf throw
        // NumberFormatException.
        return !TextUtils.isEmpty(num) && TextUtils.isDigitsOnly(num) ? Integer.valueOf(num) : -1;
    }

    public static String getAutoRearCameraKey(String deviceKey) {
        // For example "abc" gives "abc_rear_camera"; an empty or null key gives null.
        return !TextUtils.isEmpty(deviceKey) ? deviceKey + "_rear_camera" : null;
    }

    public static void changeAppLanguage(Context context, String language) {
        if (context == null) return;
        // Works on the application context's resources rather than the given context's own.
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // LangUtil maps the language text to a Locale; null means no match, so nothing changes and
        // only a log entry is written.
        Locale locale = LangUtil.getLanguage(language);
        if (locale != null) {
            Locale currentLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = configuration.getLocales();
                // From API 24 the first entry of the locale list is the active locale; an empty
                // list falls back to the JVM default.
                currentLocale = locales.size() > 0 ? locales.get(0) : Locale.getDefault();
            } else {
                currentLocale = configuration.locale;
            }
            // Repeating the current language leaves the configuration untouched.
            if (!locale.equals(currentLocale)) {
                configuration.setLocale(locale);
                resources.updateConfiguration(configuration, dm);
            }
            JL_Log.e(TAG, "changeAppLanguage:" + locale);
        } else {
            JL_Log.e(TAG, "No language match:" + language);
        }
    }

    /**
     * From API 24 this returns a new context carrying the cached language; below API 24 the given
     * context is returned as is.
     */
    public static Context attachBaseContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context);
        } else { //api<24
            return context;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(@NonNull Context context) {
        Resources resources = context.getResources();
        String language = "" + SystemHelper.getInstance().getCacheLanguageCode();
        Locale locale = LangUtil.getLanguage(language);
        if (locale == null) return context;

        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Both the primary locale and a one-entry locale list are set, so getLocales() lists only
        // this language.
        configuration.setLocales(new LocaleList(locale));//api>=24
        return context.createConfigurationContext(configuration);
    }

    /**
     * Returns -1 when the device has no setting info or description. Camera type 1 reads the saved
     * front level and any other type reads the rear level; both default to 0. A saved level
     * missing from the supported list is replaced by the first entry, e.g. saved 2 with ["0","1"]
     * gives 0. A null or empty list returns the saved level unchecked. Every entry goes through
     * Integer.parseInt, so a non-numeric entry throws.
     */
    public static int getRtspResolutionLevel(Context context, String deviceId) {
        int level = -1;
        DeviceSettingInfo settingInfo = DeviceInfoManager.getInstance().getDeviceSettingInfo(deviceId);
        DeviceDesc deviceDesc = DeviceInfoManager.getInstance().getDeviceDesc(deviceId);
        if (null != settingInfo && null != deviceDesc) {
            int cameraType = settingInfo.getCameraType();
            List<String> list;
            if (cameraType == 1) {
                level = PreferencesHelper.getSharedPreferences(context).getInt("rtsp_front_res_level", 0);
                list = deviceDesc.getForward_support();
            } else {
                level = PreferencesHelper.getSharedPreferences(context).getInt("rtsp_rear_res_level", 0);
                list = deviceDesc.getBehind_support();
            }
            if (null != list && list.size() > 0) {
                boolean isExist = false;
                for (String item : list) {
                    if (level == Integer.parseInt(item)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    level = Integer.parseInt(list.get(0));
                }
            }
        }
        return level;
    }

    public static String getRtspUrl(Context context, String deviceId) {
        String rtspUrl = null;
        DeviceSettingInfo settingInfo = DeviceInfoManager.getInstance().getDeviceSettingInfo(deviceId);
        DeviceDesc deviceDesc = DeviceInfoManager.getInstance().getDeviceDesc(deviceId);
        if (null != settingInfo && null != deviceDesc) {
            int level = getRtspResolutionLevel(context, deviceId);
            int cameraType = settingInfo.getCameraType();
            String[] urls;
            // rts type 1: H264, otherwise JPEG
            if (1 == convertToInt(deviceDesc.getRts_type())) {
                urls = cameraType == 1 ? context.getResources().getStringArray(R.array.rtsp_h264_front_url) : context.getResources().getStringArray(R.array.rtsp_h264_rear_url);
            } else {
                urls = cameraType == 1 ? context.getResources().getStringArray(R.array.rtsp_jpeg_front_url) : context.getResources().getStringArray(R.array.rtsp_jpeg_rear_url);
            }
            // The level must be a valid index into the chosen array; the connected client's IP
            // address fills the URL pattern's format placeholder.
            rtspUrl = String.format(urls[level], ClientManager.getInstance().getClientConnectedIpAddress());
        }
        return rtspUrl;
    }

    /**
     * Same selection as getRtspResolutionLevel but with the rt_ preference keys and a default of
     * 1. Non-digit entries are skipped while matching, but the fallback parses the first entry
     * directly, so it must be numeric.
     */
    public static int getStreamResolutionLevel(Context context, String deviceId) {
        int level = -1;
        DeviceSettingInfo settingInfo = DeviceInfoManager.getInstance().getDeviceSettingInfo(deviceId);
        DeviceDesc deviceDesc = DeviceInfoManager.getInstance().getDeviceDesc(deviceId);
        if (null != settingInfo && null != deviceDesc) {
            int cameraType = settingInfo.getCameraType();
            List<String> list;
            if (cameraType == 1) {
                level = PreferencesHelper.getSharedPreferences(context).getInt("rt_front_res_level", 1);
                list = deviceDesc.getForward_support();
            } else {
                level = PreferencesHelper.getSharedPreferences(context).getInt("rt_rear_res_level", 1);
                list = deviceDesc.getBehind_support();
            }

            if (null != list && list.size() > 0) {
                boolean isExist = false;
                for (String item : list) {
                    if (!TextUtils.isDigitsOnly(item)) continue;
                    if (level == Integer.parseInt(item)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    level = Integer.parseInt(list.get(0));
                }
            }
        }
        return level;
    }

    public static int getVideoRate(String deviceId, int cameraType) {
        DeviceSettingInfo settingInfo = DeviceInfoManager.getInstance().getDeviceSettingInfo(deviceId);
        // Without setting info the rate is 30. Camera type 2 selects the rear rate and any other
        // value the front rate; the type comes from the caller, not from stored settings.
        if (null == settingInfo) return 30;
        if (cameraType == 2) {
            return settingInfo.getRearRate();
        } else {
            return settingInfo.getFrontRate();
        }
    }

    /**
     * Type 0 maps to 640x480, type 2 to 1920x1080 and any other value to 1280x720, returned as
     * {width, height}.
     */
    public static int[] getRtsResolution(int rtsType) {
        int width, height;
        if (2 == rtsType) {
            width = 1920;
            height = 1080;
        } else if (rtsType == 0) {
            width = 640;
            height = 480;
        } else {
            width = 1280;
            height = 720;
        }
        return new int[]{width, height};
    }

    public static String checkCameraDir(FileInfo file) {
        // Only a camera type equal to the text "1" maps to RMedia; a null file or any other type
        // gives FMedia.
        String dir = "FMedia";
        if (null != file && "1".equals(file.getCameraType())) {
            dir = "RMedia";
        }
        return dir;
    }

    /**
     * Checks the NAL start code and the following header byte (0x67 / 0x41) of a frame.
     */
    public static int checkFrameType(byte[] data) {
        int frameType = 0;
        // Needs more than five bytes; shorter or null input returns 0, as do unrecognised headers.
        if (null == data || data.length <= 5) return frameType;

        byte[] subBytes = new byte[5];
        System.arraycopy(data, 0, subBytes, 0, subBytes.length);
        if (subBytes[0] != 0x00 || subBytes[1] != 0x00) return frameType;

        // A three-byte start code 00 00 01 puts the header byte at index 3 and a four-byte code 00
        // 00 00 01 at index 4. In both layouts 0x67 yields 41377, 0x41 yields 49858, and anything
        // else stays 0.
        if (subBytes[2] == 0x01) {
            if (subBytes[3] == 0x67) {
                frameType = 41377;
            } else if (subBytes[3] == 0x41) {
                frameType = 49858;
            } else {
                frameType = 0;
            }
        } else if (subBytes[2] == 0x00 && subBytes[3] == 0x01) {
            if (subBytes[4] == 0x67) {
                frameType = 41377;
            } else if (subBytes[4] == 0x41) {
                frameType = 49858;
            } else {
                frameType = 0;
            }
        }
        return frameType;
    }

    public static String createFilenameWithTime(int type, String suffix) {
        // The name is the prefix, an underscore, the current epoch milliseconds and the suffix
        // exactly as given, so the suffix must carry its own dot, e.g. type 2 with ".mov" gives
        // "EME_" plus the millis plus ".mov".
        long time = Calendar.getInstance().getTimeInMillis();
        String name;
        switch (type) {
            case 1:
            case 3:
                name = "REC";
                break;
            case 2:
                name = "EME";
                break;
            default:
                JL_Log.e(TAG, "Invalid type=" + type);
                throw new IllegalArgumentException("Invalid type:" + type);
        }
        return name + "_" + time + suffix;
    }

    /**
     * This is the inverse of getRtsResolution, and both sides must fit a tier: 1280x480 gives 1
     * because 1280 exceeds 640, and 1920x720 gives 2.
     */
    public static int adjustRtsResolution(int width, int height) {
        int rtsType;
        if (width <= 640 && height <= 480) {
            rtsType = 0;
        } else if (width <= 1280 && height <= 720) {
            rtsType = 1;
        } else {
            rtsType = 2;
        }
        return rtsType;
    }
}
