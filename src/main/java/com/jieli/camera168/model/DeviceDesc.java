/*
 * Gson-mapped description of a connected device, whose field names serve as the JSON keys.
 * parseFromJson builds an instance from a JSON string, and toString serializes it back with Gson.
 * The string constants give the codes for stream format, transport, stream level and single versus
 * dual lens. The nested App_listEntity holds the iOS and Android version lists read from the
 * app_list key.
 */
package com.jieli.camera168.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * Device description bean
 */
public class DeviceDesc {
    /**
     * These codes are strings, like the fields that hold them, so comparisons must use equals
     * rather than ==.
     */
    public static final String RTS_TYPE_JPEG = "0";
    public static final String RTS_TYPE_H264 = "1";
    public static final String RTS_NET_TYPE_TCP = "0";
    public static final String RTS_NET_TYPE_UDP = "1";
    public static final String RTS_LEVEL_FL = "0";
    public static final String RTS_LEVEL_ST = "1";
    public static final String RTS_LEVEL_HD = "2";
    private String product_type;
    private String rts_type;// 0 - JPEG  , 1 - H264
    private String net_type;


    /**
     * The four support lists hold the values exactly as the JSON gives them. They stay null when a
     * key is absent.
     */
    private List<String> behind_record_support;
    private List<String> forward_record_support;
    private List<String> behind_support;
    private List<String> forward_support;
    private String uuid;
    public static final String DEVICE_TYPE_SINGLE = "0";
    public static final String DEVICE_TYPE_DUAL = "1";
    /**
     * Gson builds the object through the default constructor, so this "1" (dual lens) remains when
     * the JSON has no device_type key. An explicit JSON null would overwrite it with null.
     */
    private String device_type = "1";//0:单镜头 1:双镜头

    private App_listEntity app_list;
    private String match_app_type;


    /**
     * Returns null for null or empty input and for JSON that Gson cannot parse. The exception is
     * only printed, so callers must check for null.
     */
    public static DeviceDesc parseFromJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            Gson mGson = new GsonBuilder().create();
            try {
                return mGson.fromJson(json, DeviceDesc.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public void setApp_list(App_listEntity app_list) {
        this.app_list = app_list;
    }

    public void setNet_type(String net_type) {
        this.net_type = net_type;
    }

    public void setBehind_support(List<String> behind_support) {
        this.behind_support = behind_support;
    }

    public void setForward_support(List<String> forward_support) {
        this.forward_support = forward_support;
    }

    public void setMatch_app_type(String match_app_type) {
        this.match_app_type = match_app_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public void setBehind_record_support(List<String> behind_record_support) {
        this.behind_record_support = behind_record_support;
    }

    public void setForward_record_support(List<String> forward_record_support) {
        this.forward_record_support = forward_record_support;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setRts_type(String rts_type) {
        this.rts_type = rts_type;
    }

    public String getProduct_type() {
        return product_type;
    }

    public App_listEntity getApp_list() {
        return app_list;
    }

    public String getNet_type() {
        return net_type;
    }

    public List<String> getBehind_support() {
        return behind_support;
    }

    public List<String> getForward_support() {
        return forward_support;
    }

    public String getMatch_app_type() {
        return match_app_type;
    }

    public String getDevice_type() {
        return device_type;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public List<String> getBehind_record_support() {
        return behind_record_support;
    }

    public List<String> getForward_record_support() {
        return forward_record_support;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRts_type() {
        return rts_type;
    }

    /**
     * Declared after the accessors but serialized like any other field, since Gson maps by field
     * name and not by position.
     */
    private String firmware_version;

    @Override
    public String toString() {
        // Creates a new Gson on each call. Keys are the raw field names such as product_type, and
        // null fields are left out by Gson's default settings.
        return new GsonBuilder().create().toJson(this);
    }


    /**
     * Holds the client version lists found under the app_list key; both lists stay null if
     * missing.
     */
    public class App_listEntity {
        private List<String> match_ios_ver;
        private List<String> match_android_ver;

        public void setMatch_ios_ver(List<String> match_ios_ver) {
            this.match_ios_ver = match_ios_ver;
        }

        public void setMatch_android_ver(List<String> match_android_ver) {
            this.match_android_ver = match_android_ver;
        }

        public List<String> getMatch_ios_ver() {
            return match_ios_ver;
        }

        public List<String> getMatch_android_ver() {
            return match_android_ver;
        }
    }
}
