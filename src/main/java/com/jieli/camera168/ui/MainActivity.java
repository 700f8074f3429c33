/*
 * Hosts the device, local file and settings screens in one container and switches between them by
 * bottom bar tab. onCreate starts CommunicationService and the media task, and registers for
 * access and language broadcasts, Wi-Fi state changes, client state events and Wi-Fi join results;
 * onDestroy unregisters them. When the client reports state 0, the activity sends an access
 * request with the phone's ANDROID_ID. The answer on mHandler sets isAccessed, which, together
 * with a live connection, decides whether the device tab shows control or the list. connectDevice
 * either asks the service to connect at once or first joins the camera's hotspot, and the Wi-Fi
 * callback then connects to the gateway once the phone is on that network.
 */
package com.jieli.camera168.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.EventCallback;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.MediaTaskManager;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.base.BaseActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.device.DeviceControlFragment;
import com.jieli.camera168.ui.device.DeviceListFragment;
import com.jieli.camera168.ui.receiver.BaseBroadcastReceiver;
import com.jieli.camera168.ui.record.RecordFragment;
import com.jieli.camera168.ui.service.CommunicationService;
import com.jieli.camera168.ui.settings.SettingsFragment;
import com.jieli.camera168.ui.widget.dialog.InputPasswordDialog;
import com.jieli.camera168.util.CustomActions;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.WifiHelper;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

/**
 * 主界面：设备、本地文件和设置三个页面，由底部栏切换。
 * It starts the communication service and the media task, asks a newly connected camera for
 * access, and joins a camera's Wi-Fi before connecting to it.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Sent to the activity listeners when Wi-Fi is switched; arg1: 0 = off, 1 = on.
     */
    public static final int MSG_CHECK_WIFI_STATUS = HandlerManage.getFreeMessageCode();
    /**
     * Used both with the device's own IP in STA mode and with the gateway IP in AP mode.
     */
    private static final int DEVICE_PORT = 3333;

    private BottomBar mBottomBar;
    private Fragment mCurrentFragment;
    private DeviceListFragment mDeviceListFragment;
    private DeviceControlFragment mDeviceControlFragment;
    private RecordFragment mRecordFragment;
    private SettingsFragment mSettingsFragment;
    private BaseBroadcastReceiver mBaseBroadcastReceiver;
    private InputPasswordDialog mInputPasswordDialog;
    /**
     * True only after the device answers an access request with TRUE; any client state other than
     * 0 or 2 clears it. The device control screen needs it as well as a connected client.
     */
    private boolean isAccessed;
    /**
     * The camera hotspot being joined; the connection starts once the phone is on it.
     */
    private String mJoiningSSID;

    /**
     * Runs on the main looper, so the fragment changes in toDeviceConnect and the recreate happen
     * on the UI thread whatever thread the receiver posts from.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == BaseBroadcastReceiver.MSG_DEVICE_ACCESS_RESULT) {
                // Anything but Boolean.TRUE, including a null obj, counts as refused.
                isAccessed = Boolean.TRUE.equals(msg.obj);
                JL_Log.i(TAG, "device access : " + isAccessed);
                if (isAccessed) toDeviceConnect();
            } else if (msg.what == BaseBroadcastReceiver.MSG_CHANGE_LANGUAGE) {
                recreate();
            }
            return true;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The screens are rebuilt from scratch (e.g. after a language change), not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, CommunicationService.class));
        // The media task is created on every onCreate, including each recreate, while onDestroy
        // releases it only when the activity is finishing.
        MediaTaskManager.getInstance().create();

        mBaseBroadcastReceiver = new BaseBroadcastReceiver(mHandler);
        IntentFilter filter = new IntentFilter(CustomActions.ACTION_DEV_ACCESS);
        filter.addAction(CustomActions.ACTION_LANGUAGE_CHANGE);
        registerReceiver(mBaseBroadcastReceiver, filter);
        registerReceiver(mWifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ClientManager.getInstance().registerEventCallback(mEventCallback);
        WifiHelper.getInstance().registerOnWifiCallback(mOnWifiCallback);
        // Starts true if a client is already connected, e.g. after a recreate for a language
        // change, so the device tab can show control without a new access request.
        isAccessed = ClientManager.getInstance().isClientConnected();

        mBottomBar = findViewById(R.id.main_bottom_bar);
        mBottomBar.setItems(R.xml.bottombar_tabs);
        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                // Fragments are created on first selection and kept for reuse. Any tab other than
                // record and settings is treated as the device tab.
                if (tabId == R.id.tab_record) {
                    if (mRecordFragment == null) mRecordFragment = RecordFragment.newInstance();
                    showFragment(mRecordFragment);
                } else if (tabId == R.id.tab_settings) {
                    if (mSettingsFragment == null) mSettingsFragment = SettingsFragment.newInstance();
                    showFragment(mSettingsFragment);
                } else {
                    showDeviceScreen();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBaseBroadcastReceiver);
        unregisterReceiver(mWifiStateReceiver);
        ClientManager.getInstance().unregisterEventCallback(mEventCallback);
        WifiHelper.getInstance().unregisterOnWifiCallback(mOnWifiCallback);
        // Drops access results or language messages still queued, so they do not act on a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        // A recreate for a language change also destroys the activity but is not finishing, so the
        // shared managers stay alive for the new instance.
        if (isFinishing()) {
            MediaTaskManager.getInstance().release();
            DeviceFilesManager.getInstance().release();
        }
    }

    /**
     * Back on the main screen quits the app through the service.
     */
    @Override
    public void onBackPressed() {
        CommunicationService.sendServiceCmd(this, 6, null, 0);
    }

    public void updateTopBar(String title, int resIdLeft, View.OnClickListener listenerLeft,
                             int resIdRight, View.OnClickListener listenerRight) {
        updateTopBar(title, resIdLeft, listenerLeft, resIdRight, listenerRight, null, null);
    }

    /**
     * As CommonActivity's top bar; a string resource on the left shows the text button, whose
     * label the screen keeps (RecordFragment switches it between select all and deselect all).
     */
    public void updateTopBar(String title, int resIdLeft, View.OnClickListener listenerLeft,
                             int resIdRight, View.OnClickListener listenerRight,
                             String rightTextContent, View.OnClickListener listenerRightText) {
        TextView leftTv = findViewById(R.id.top_bar_left_tv);
        ImageView rightImg = findViewById(R.id.top_bar_right_img);
        TextView titleTv = findViewById(R.id.top_bar_center_tv);
        TextView rightTv = findViewById(R.id.top_bar_right_tv);
        if (resIdLeft > 0) {
            // Only the resource type is checked here. A string id never sets the text and only
            // clears the background, while any other id clears the text and is used as the
            // background. An id of zero or less hides the button.
            if ("string".equals(getResources().getResourceTypeName(resIdLeft))) {
                leftTv.setBackgroundResource(0);
            } else {
                leftTv.setText("");
                leftTv.setBackgroundResource(resIdLeft);
            }
            leftTv.setVisibility(View.VISIBLE);
        } else {
            leftTv.setVisibility(View.GONE);
        }
        if (resIdRight > 0) {
            rightImg.setImageResource(resIdRight);
            rightImg.setVisibility(View.VISIBLE);
        } else {
            rightImg.setVisibility(View.GONE);
        }
        // Listeners are only replaced, never cleared: passing null keeps the listener an earlier
        // screen set on that view.
        if (listenerLeft != null) leftTv.setOnClickListener(listenerLeft);
        if (listenerRight != null) rightImg.setOnClickListener(listenerRight);
        titleTv.setText(title);
        titleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        // Unlike the left button, the right text is set on every call, and an empty or null value
        // hides it.
        rightTv.setText(rightTextContent);
        rightTv.setVisibility(TextUtils.isEmpty(rightTextContent) ? View.GONE : View.VISIBLE);
        if (listenerRightText != null) rightTv.setOnClickListener(listenerRightText);
    }

    /**
     * 显示设备列表
     */
    public void toDeviceList() {
        if (mDeviceListFragment == null) mDeviceListFragment = DeviceListFragment.newInstance();
        selectTab(R.id.tab_device);
        showFragment(mDeviceListFragment);
    }

    /**
     * 回到设备页面：已连接显示设备控制，否则显示设备列表
     */
    public void toDeviceConnect() {
        selectTab(R.id.tab_device);
        showDeviceScreen();
    }

    /**
     * 显示本地文件的视频页面
     */
    public void toRecordFragment() {
        if (mRecordFragment == null) mRecordFragment = RecordFragment.newInstance();
        // Arguments are set on every call and before the fragment is shown, so a reused instance
        // gets them too.
        RecordFragment.setFragmentArguments(mRecordFragment);
        selectTab(R.id.tab_record);
        showFragment(mRecordFragment);
    }

    /**
     * 连接设备：STA模式直接连接其地址；AP模式先连接设备热点，连上后连接网关地址
     */
    public void connectDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null) return;
        // Work status 1 connects straight to the device's IP through service command 1. Every
        // other status goes through the device's hotspot.
        if (deviceInfo.getWorkStatus() == 1) {
            CommunicationService.sendServiceCmd(this, 1, deviceInfo.getIP(), DEVICE_PORT);
            return;
        }
        final String ssid = deviceInfo.getApSSID();
        WifiHelper wifiHelper = WifiHelper.getInstance();
        WifiInfo wifiInfo = wifiHelper.getWifiConnectionInfo();
        // The phone is already on the device hotspot, so no join is needed and the gateway is
        // connected at once.
        if (wifiInfo != null && TextUtils.equals(ssid, WifiHelper.formatSSID(wifiInfo.getSSID()))) {
            connectGateway();
            return;
        }
        SystemHelper systemHelper = SystemHelper.getInstance();
        // Any wifi type containing "WPA" or "WEP", e.g. "WPA2-PSK", needs a password. A null type
        // or any other type joins with an empty one.
        boolean secured = deviceInfo.getWifiType() != null
                && (deviceInfo.getWifiType().contains("WPA") || deviceInfo.getWifiType().contains("WEP"));
        // The cached password is reused only when the cached SSID is this hotspot; otherwise the
        // user is asked. A dialog that is already showing blocks a second one.
        if (secured && !TextUtils.equals(ssid, systemHelper.getCacheWifiSSID())) {
            if (mInputPasswordDialog != null && mInputPasswordDialog.isShow()) return;
            mInputPasswordDialog = InputPasswordDialog.newInstance(ssid);
            mInputPasswordDialog.setOnInputCompletionListener(new InputPasswordDialog.OnInputCompletionListener() {
                @Override
                public void onCompletion(String ssid, String password) {
                    joinDeviceWifi(ssid, password);
                }
            });
            mInputPasswordDialog.show(getSupportFragmentManager(), InputPasswordDialog.class.getSimpleName());
        } else {
            joinDeviceWifi(ssid, secured ? systemHelper.getCacheWifiPwd() : "");
        }
    }

    private void joinDeviceWifi(String ssid, String pwd) {
        // Set before joining so onConnected can tell this join from other Wi-Fi changes. The
        // password is cached before the join result is known.
        mJoiningSSID = ssid;
        SystemHelper.getInstance().saveCacheWifiSSID(ssid, pwd);
        WifiHelper.getInstance().connectWifi(this, ssid, pwd);
    }

    private void connectGateway() {
        // Cleared first, so later Wi-Fi callbacks for the same network do not start a second
        // connection.
        mJoiningSSID = null;
        CommunicationService.sendServiceCmd(this, 1, WifiHelper.getInstance().getGatewayIp(), DEVICE_PORT);
    }

    private void showDeviceScreen() {
        // The control screen needs both a live client and granted access; if either is missing,
        // the device list is shown.
        if (ClientManager.getInstance().isClientConnected() && isAccessed) {
            if (mDeviceControlFragment == null) mDeviceControlFragment = DeviceControlFragment.newInstance();
            showFragment(mDeviceControlFragment);
        } else {
            if (mDeviceListFragment == null) mDeviceListFragment = DeviceListFragment.newInstance();
            showFragment(mDeviceListFragment);
        }
    }

    private void selectTab(int tabId) {
        if (mBottomBar.getCurrentTabId() != tabId) {
            mBottomBar.selectTabWithId(tabId);
        }
    }

    private void showFragment(Fragment fragment) {
        if (fragment == mCurrentFragment) return;
        // Read before changeFragment, so it reflects the state before this switch: false on a
        // first show, true when returning to the screen.
        boolean added = fragment.isAdded();
        changeFragment(R.id.main_container, mCurrentFragment, fragment, fragment.getClass().getSimpleName());
        mCurrentFragment = fragment;
        // Shown again, these screens are remade: the record lists are read from FileScanner when
        // their views are made, the device list refreshes from onResume until onStop, and the
        // settings rows are built in onResume.
        if (added && (fragment == mRecordFragment || fragment == mDeviceListFragment || fragment == mSettingsFragment)) {
            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
        }
        // A fragment shown again is not resumed, so its top bar is set here.
        if (added && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).updateTopBar();
        }
    }

    private final EventCallback mEventCallback = new EventCallback() {
        @Override
        public void onStateChanged(Integer state) {
            // State 0 starts the access request with the phone's ANDROID_ID, and the result comes
            // back later as MSG_DEVICE_ACCESS_RESULT on mHandler. State 2 leaves isAccessed as it
            // is, and every other state clears it.
            if (state == 0) {
                String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                ClientManager.getInstance().accessDevice(uuid, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        // Any code other than 1 is logged as a send failure; whether access is
                        // granted arrives separately.
                        if (code != 1) JL_Log.e(TAG, "access device send failed : " + code);
                    }
                });
            } else if (state != 2) {
                isAccessed = false;
            }
        }
    };

    private final WifiHelper.OnWifiCallback mOnWifiCallback = new WifiHelper.OnWifiCallback() {
        @Override
        public void onConnected(WifiInfo info) {
            // Only a join this activity started, matched by SSID, leads to a connection. The
            // reported SSID goes through formatSSID before the comparison, as in connectDevice.
            if (mJoiningSSID != null && info != null && mJoiningSSID.equals(WifiHelper.formatSSID(info.getSSID()))) {
                connectGateway();
            }
        }

        @Override
        public void onError(int code) {
            // 61171: wrong password; the receiver has already forgotten the network.
            if (code == 61171) mJoiningSSID = null;
        }
    };

    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Transitional states such as enabling or disabling are ignored, so listeners see only
            // the final state; e.g. turning Wi-Fi on sends arg1 = 1 once it is enabled.
            if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
                notifyActivityMessage(Message.obtain(null, MSG_CHECK_WIFI_STATUS,
                        state == WifiManager.WIFI_STATE_ENABLED ? 1 : 0, 0));
            }
        }
    };
}
