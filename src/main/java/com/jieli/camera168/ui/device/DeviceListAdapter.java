/*
 * Binds saved devices into a list and marks each one as connected or not with a state icon. Any
 * entry without a name is dropped from the list instead of drawn. checkDeviceConnected decides the
 * state and is public and static, so it can be used without an adapter. It requires an active
 * client connection from ClientManager, then matches the device either by IP or by Wi-Fi SSID,
 * depending on its work status.
 */
package com.jieli.camera168.ui.device;

import android.net.wifi.WifiInfo;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.util.WifiHelper;

import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceListAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {

    public DeviceListAdapter(@Nullable List<DeviceInfo> data) {
        super(R.layout.item_device_list, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final DeviceInfo item) {
        if (item == null || helper == null) return;
        // A row is bound only for entries with a non-empty name; an entry with an empty name is
        // queued for removal in the else branch.
        String name = item.getName();
        if (!TextUtils.isEmpty(name)) {
            helper.setText(R.id.device_name_tv, name);
            if (checkDeviceConnected(item)) {
                helper.setImageResource(R.id.device_state_img, R.mipmap.ic_device_selected);
            } else {
                helper.setImageResource(R.id.device_state_img, R.mipmap.ic_device_unselected);
            }
        } else {
            // The removal is posted, so it does not change the data the adapter is currently
            // drawing; the item is looked up again then, in case the list has changed meanwhile.
            helper.itemView.post(new Runnable() {
                @Override
                public void run() {
                    int index = getData().indexOf(item);
                    if (index >= 0) {
                        remove(index);
                    }
                }
            });
        }
    }

    /**
     * Returns false for null, when there is no client connection, or when the SSID path finds no
     * stored SSID. For example, work status 0 with stored SSID "cam1" and current Wi-Fi "cam1"
     * returns true, while work status 1 compares only IP addresses.
     */
    public static boolean checkDeviceConnected(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return false;
        }

        boolean isDeviceConnected = false;
        ClientManager clientManager = ClientManager.getInstance();
        if (clientManager.isClientConnected()) {
            // work status 1: device reached through the card, matched by IP
            if (1 == deviceInfo.getWorkStatus()) {
                String currentIP = clientManager.getClientConnectedIpAddress();
                if (null != currentIP && currentIP.equals(deviceInfo.getIP())) {
                    isDeviceConnected = true;
                }
            } else {
                // Any work status other than 1 takes this branch. The device counts as connected
                // when its stored AP SSID equals the phone's current Wi-Fi SSID after
                // WifiHelper.formatSSID.
                String lastSsid = deviceInfo.getApSSID();
                if (TextUtils.isEmpty(lastSsid)) {
                    return false;
                }
                String connectedSsid = null;
                WifiInfo wifiInfo = WifiHelper.getInstance().getWifiConnectionInfo();
                // With no Wi-Fi info, connectedSsid stays null and equals(null) is false, so the
                // device reads as not connected.
                if (null != wifiInfo) {
                    connectedSsid = WifiHelper.formatSSID(wifiInfo.getSSID());
                }
                if (lastSsid.equals(connectedSsid)) {
                    isDeviceConnected = true;
                }
            }
        }
        return isDeviceConnected;
    }
}
