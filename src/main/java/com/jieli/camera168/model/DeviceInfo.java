/*
 * Holds the common state kept for one device: identity and network details, card and work status,
 * the parsed DeviceDesc and DeviceSettingInfo, the raw file-list JSON and an upgrade flag. Setters
 * for the basic fields return this so calls can be chained, as in new
 * DeviceInfo().setUUID(id).setIP(ip). The setters for the nested objects, file list, upgrade flag,
 * SSID and station password return void, so they end a chain. toString dumps all non-null fields
 * as JSON through Gson.
 */
package com.jieli.camera168.model;

import com.google.gson.GsonBuilder;

/**
 * 记录设备必要的(通用)信息
 */
public class DeviceInfo {
    private String UUID;
    private String IP;
    private String apSSID;
    private String apPwd;
    /**
     * apSSID/apPwd and SSID/staPwd are two separate credential pairs. Each setter writes only its
     * own field, and nothing here copies one pair into the other.
     */
    private String staPwd;
    private String SSID;
    private String name;
    /**
     * Both status ints start at 0 until set and are stored exactly as given, with no range check.
     */
    private int cardStatus;
    private int workStatus;
    /**
     * wifi 工作模式
     */
    private String wifiType;
    private DeviceDesc mDeviceDesc;
    private DeviceSettingInfo mDeviceSettingInfo;
    /**
     * Kept as the unparsed JSON string; anything that needs the file list must parse it itself.
     */
    private String mDeviceFileListJson;
    private boolean isUpgrading;


    public String getUUID() {
        return UUID;
    }

    public DeviceInfo setUUID(String uuid) {
        this.UUID = uuid;
        return this;
    }

    public String getName() {
        return name;
    }

    public DeviceInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getApSSID() {
        return apSSID;
    }

    public DeviceInfo setApSSID(String apSSID) {
        this.apSSID = apSSID;
        return this;
    }

    public String getApPwd() {
        return apPwd;
    }

    public DeviceInfo setApPwd(String pwd) {
        this.apPwd = pwd;
        return this;
    }

    public String getWifiType() {
        return wifiType;
    }

    public DeviceInfo setWifiType(String wifiType) {
        this.wifiType = wifiType;
        return this;
    }

    public String getIP() {
        return IP;
    }

    public DeviceInfo setIP(String ip) {
        this.IP = ip;
        return this;
    }

    public int getCardStatus() {
        return cardStatus;
    }

    public DeviceInfo setCardStatus(int cardStatus) {
        this.cardStatus = cardStatus;
        return this;
    }

    public int getWorkStatus() {
        return workStatus;
    }

    public DeviceInfo setWorkStatus(int workStatus) {
        this.workStatus = workStatus;
        return this;
    }

    public DeviceDesc getDeviceDesc() {
        return mDeviceDesc;
    }

    public void setDeviceDesc(DeviceDesc mDeviceDesc) {
        this.mDeviceDesc = mDeviceDesc;
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        return mDeviceSettingInfo;
    }

    public void setDeviceSettingInfo(DeviceSettingInfo mDeviceSettingInfo) {
        this.mDeviceSettingInfo = mDeviceSettingInfo;
    }

    public String getDeviceFileListJson() {
        return mDeviceFileListJson;
    }

    public void setDeviceFileListJson(String mDeviceFileListJson) {
        this.mDeviceFileListJson = mDeviceFileListJson;
    }

    public boolean isUpgrading() {
        return isUpgrading;
    }

    public void setUpgrading(boolean upgrading) {
        isUpgrading = upgrading;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getStaPwd() {
        return staPwd;
    }

    public void setStaPwd(String staPwd) {
        this.staPwd = staPwd;
    }

    @Override
    public String toString() {
        // The JSON includes the nested DeviceDesc and DeviceSettingInfo objects and the password
        // fields as plain values.
        return new GsonBuilder().create().toJson(this);
    }
}
