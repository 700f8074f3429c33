/*
 * Keeps per-device state in memory as a lazily created singleton, with entries keyed by device
 * address. ClientManager adds an entry when a connection is made and removes it on failure. The
 * getters read fields of that entry and return fallback values when it is missing. Updates change
 * the existing entry, except that the description and settings updates create a new entry when the
 * address is unknown but non-empty.
 */
package com.jieli.camera168.tool;

import android.text.TextUtils;

import com.jieli.camera168.model.DeviceDesc;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.JL_Log;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoManager {
    private static String TAG = "DeviceInfoManager";

    private static volatile DeviceInfoManager instance;
    /**
     * Null until the first putDeviceInfo, and every reader checks for that; the map has no
     * locking.
     */
    private Map<String, DeviceInfo> mDeviceInfoMap;

    private DeviceInfoManager() {
    }

    public static DeviceInfoManager getInstance() {
        if (instance == null) {
            synchronized (DeviceInfoManager.class) {
                if (instance == null) {
                    instance = new DeviceInfoManager();
                }
            }
        }
        return instance;
    }

    public String getUUID(String address) {
        DeviceInfo info = getDeviceInfo(address);
        if (info != null) {
            return info.getUUID();
        }
        return null;
    }

    public void updateUUID(String address, String uuid) {
        DeviceInfo info = getDeviceInfo(address);
        if (null == info || TextUtils.isEmpty(uuid)) {
            return;
        }
        info.setUUID(uuid);
    }

    /**
     * With no description the default is 1; otherwise the text field is converted by CommonUtil.
     * Net type below falls back to -1 instead.
     */
    public int getRtsType(String address) {
        DeviceDesc desc = getDeviceDesc(address);
        return null == desc ? 1 : CommonUtil.convertToInt(desc.getRts_type());
    }

    public int getDeviceNetType(String address) {
        DeviceDesc desc = getDeviceDesc(address);
        return null == desc ? -1 : CommonUtil.convertToInt(desc.getNet_type());
    }

    public int getCameraType(String address) {
        DeviceSettingInfo info = getDeviceSettingInfo(address);
        return info == null ? -1 : info.getCameraType();
    }

    public int getRecordStatus(String address) {
        DeviceSettingInfo info = getDeviceSettingInfo(address);
        return info == null ? -1 : info.getRecordState();
    }

    public boolean isCardOnLine(String address) {
        DeviceInfo info = getDeviceInfo(address);
        // card status 1 means the card is online
        return info != null && info.getCardStatus() == 1;
    }

    /**
     * An unknown address or a negative status is ignored.
     */
    public void updateCardStatus(String address, int status) {
        DeviceInfo info = getDeviceInfo(address);
        if (null == info || status < 0) return;
        info.setCardStatus(status);
    }

    public DeviceDesc getDeviceDesc(String address) {
        DeviceInfo info = getDeviceInfo(address);
        return info != null ? info.getDeviceDesc() : null;
    }

    /**
     * Unlike updateDeviceFileListJson, this creates a new entry when the address has none, as long
     * as the address is non-empty.
     */
    public void updateDeviceDesc(String address, DeviceDesc desc) {
        DeviceInfo info = getDeviceInfo(address);
        if (info != null) {
            info.setDeviceDesc(desc);
            return;
        }
        if (TextUtils.isEmpty(address)) return;
        DeviceInfo tmp = new DeviceInfo();
        tmp.setDeviceDesc(desc);
        putDeviceInfo(address, tmp);
    }

    /**
     * Reading has a side effect: an empty DeviceSettingInfo is created and attached when missing,
     * so later calls return the same object and callers may change it in place. Null is returned
     * only when no entry exists.
     */
    public DeviceSettingInfo getDeviceSettingInfo(String address) {
        DeviceInfo info = getDeviceInfo(address);
        DeviceSettingInfo out = null;
        if (info != null) {
            out = info.getDeviceSettingInfo();
            if (null == out) {
                out = new DeviceSettingInfo();
                info.setDeviceSettingInfo(out);
            }
        }
        return out;
    }

    public void updateDeviceSettingInfo(String address, DeviceSettingInfo settingInfo) {
        DeviceInfo info = getDeviceInfo(address);
        if (info != null) {
            info.setDeviceSettingInfo(settingInfo);
            return;
        }
        if (TextUtils.isEmpty(address)) return;
        DeviceInfo tmp = new DeviceInfo();
        tmp.setDeviceSettingInfo(settingInfo);
        putDeviceInfo(address, tmp);
    }

    public String getDeviceFileListJson(String address) {
        DeviceInfo info = getDeviceInfo(address);
        return info != null ? info.getDeviceFileListJson() : null;
    }

    /**
     * Nothing is stored when the address has no entry; no entry is created.
     */
    public void updateDeviceFileListJson(String address, String fileListJson) {
        DeviceInfo info = getDeviceInfo(address);
        if (info != null) {
            info.setDeviceFileListJson(fileListJson);
        }
    }

    /**
     * A null or empty address returns null.
     */
    public DeviceInfo getDeviceInfo(String address) {
        if (TextUtils.isEmpty(address) || mDeviceInfoMap == null) return null;
        return mDeviceInfoMap.get(address);
    }

    /**
     * An existing entry for the address is replaced, not merged.
     */
    public void putDeviceInfo(String address, DeviceInfo info) {
        if (TextUtils.isEmpty(address) || info == null) return;
        if (null == mDeviceInfoMap) {
            mDeviceInfoMap = new HashMap<>();
        }
        mDeviceInfoMap.put(address, info);
    }

    /**
     * The log line is written on every call, even for an empty address, before the checks.
     */
    public DeviceInfo removeDeviceInfo(String address) {
        JL_Log.e(TAG, "removeDeviceInfo ip " + address);
        if (TextUtils.isEmpty(address) || mDeviceInfoMap == null) return null;
        return mDeviceInfoMap.remove(address);
    }
}
