/*
 * Reads a device's stored setting info from DeviceInfoManager and picks the frame rate or sample
 * rate that matches its current camera type.
 */
package com.jieli.camera168.util;

import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.tool.DeviceInfoManager;

public class DeviceUtil {
    /**
     * Camera type 1 gives the front rate and 2 the rear rate; missing setting info or any other
     * type returns 0, whereas CommonUtil.getVideoRate falls back to 30.
     */
    public static int getDeviceFrameRate(String deviceId) {
        DeviceSettingInfo settingInfo = DeviceInfoManager.getInstance().getDeviceSettingInfo(deviceId);
        int frameRate = 0;
        if (null != settingInfo) {
            switch (settingInfo.getCameraType()) {
                case 1:
                    frameRate = settingInfo.getFrontRate();
                    break;
                case 2:
                    frameRate = settingInfo.getRearRate();
                    break;
                default:
                    break;
            }
        }
        return frameRate;
    }


    /**
     * Same choice for the sample rate, also 0 when nothing matches.
     */
    public static int getDeviceSampleRate(String deviceId) {
        DeviceSettingInfo settingInfo = DeviceInfoManager.getInstance().getDeviceSettingInfo(deviceId);
        int sampleRate = 0;
        if (null != settingInfo) {
            switch (settingInfo.getCameraType()) {
                case 1:
                    sampleRate = settingInfo.getFrontSampleRate();
                    break;
                case 2:
                    sampleRate = settingInfo.getRearSampleRate();
                    break;
                default:
                    break;
            }
        }
        return sampleRate;
    }
}
