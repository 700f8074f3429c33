/*
 * Builds the settings list for the current connection state, opens a sub-screen for the tapped
 * row, and runs a factory reset from a confirmation dialog. Each onResume rebuilds the rows from a
 * string-array resource, dropping those that need a connection, a search mode of 0 or a card that
 * is online. A tap matches the row name against string resources and opens a screen by class name,
 * or it shows the reset dialog. The device's SYSTEM_DEFAULT notification is turned into
 * MSG_RESULT_RESET on the main handler. On success the callback shows a waiting dialog and, ten
 * seconds later, handles MSG_DEVICE_REBOOT by leaving for the device-connect screen. The handler
 * filter is registered from initView and removed in onDetach.
 */
package com.jieli.camera168.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.model.SettingsItem;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.service.CommunicationService;
import com.jieli.camera168.ui.settings.device.DeviceAdvancedSettingsFragment;
import com.jieli.camera168.ui.settings.device.DevicePhotoSettingsFragment;
import com.jieli.camera168.ui.settings.device.DeviceRecordSettingsFragment;
import com.jieli.camera168.ui.settings.device.DeviceStorageManageFragment;
import com.jieli.camera168.ui.settings.device.DeviceSwitchModeFragment;
import com.jieli.camera168.ui.settings.device.ModifyDeviceNameFragment;
import com.jieli.camera168.ui.settings.device.ModifyDevicePwdFragment;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.dialog.OnViewClickListener;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.utils.Code;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置功能模块—界面
 */
public class SettingsFragment extends BaseFragment {
    /**
     * Both codes are static, so each is taken once when the class is initialised. They are the two
     * codes the filter in initHandler accepts.
     */
    private static final int MSG_RESULT_RESET = HandlerManage.getFreeMessageCode();
    private static final int MSG_DEVICE_REBOOT = HandlerManage.getFreeMessageCode();
    private RecyclerView mSettingsView;
    private SettingsCommonAdapter mAdapter;
    private CommonDialog mNotifyDialog;
    private CommonDialog mWaitingDialog;

    private Handler mHandler;
    private MainActivity mActivity;
    private HandlerManage.HandlerFilter mHandlerFilter;
    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can still arrive after the fragment has left its activity. getString would
            // throw there, so such messages are dropped.
            if(isDetached() || !isAdded()) return;
            if (msg == null) {
                return;
            }
            int what = msg.what;
            if (what == MSG_RESULT_RESET) {
                // arg1 is 1 only for the success message from handleCmdCallback. The send-failure
                // message from factoryReset is built with obtainMessage(what, obj), so its arg1
                // and arg2 are 0 and it takes the failure branch.
                boolean result = msg.arg1 == 1;
                if (result) {
                    ToastUtil.showToastShort(getString(R.string.set_ok));
                    showWaitingDialog(getString(R.string.reboot_device_tip));
                    // Sets the search mode to 0, the value updateSettingsView requires before it
                    // shows the name, password and STA rows.
                    SystemHelper.getInstance().setDeviceSearchMode(0);
                    // 10 * 1000 ms gives the device 10 s before the fragment treats it as
                    // rebooted.
                    mHandler.sendEmptyMessageDelayed(MSG_DEVICE_REBOOT, 10 * 1000);
                } else {
                    String errorStr = getString(R.string.set_failed);
                    // A non-zero arg2 is the errorType of the device notification, and its
                    // description is appended to the text. For example, errorType 5 gives
                    // "set_failed text:" followed by Code's description of 5.
                    if (msg.arg2 != 0) {
                        errorStr = errorStr + ":" + Code.getCodeDescription(msg.arg2);
                    }
                    // obj is a String only in the send-failure case, and that text is appended as
                    // well.
                    ToastUtil.showToastShort(msg.obj instanceof String ? errorStr + ":" + msg.obj : errorStr);
                }
            } else if (what == MSG_DEVICE_REBOOT) {
                // Both dialogs are dropped before the service command and the jump back, so none
                // is left over the next screen.
                dismissWaitingDialog();
                dismissNotifyDialog();
                CommunicationService.sendServiceCmd(mApplication, 2, null, 0);
                onBackDevice();
            }

        }
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other activity makes this cast throw.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void updateTopBar() {
        // Falls back to the current activity when onAttach has not set the field yet.
        if (mActivity == null)
            mActivity = ((MainActivity) getActivity());
        if (mActivity != null) {
            mActivity.updateTopBar(getString(R.string.my_settings),
                    -1, null, -1, null);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initView(view);
        enableClientCallback();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so returning from a sub-screen reflects any change
        // in the connection, the card or the search mode.
        updateSettingsView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dialogs are dismissed and the filter is removed here, so no reset or reboot message
        // reaches a detached fragment. Clearing the field lets initHandler register again later.
        dismissNotifyDialog();
        dismissWaitingDialog();
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void initView(View root) {
        // Without an activity nothing is set up and mSettingsView stays null; updateSettingsView
        // stops on the same check.
        if (getActivity() == null) return;
        mSettingsView = root.findViewById(R.id.settings_view);
        initHandler();
        mSettingsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mSettingsView.setHasFixedSize(true);
        // The adapter outlives view re-creation and starts empty; onResume supplies its rows.
        if (mAdapter == null)
            mAdapter = new SettingsCommonAdapter(null);
        mSettingsView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public void initHandler() {
        // The null check keeps the filter from being registered twice when the view is created
        // again.
        if (mHandlerFilter == null) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_RESULT_RESET);
            mHandlerFilter.addMessageCode(MSG_DEVICE_REBOOT);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    @Override
    protected void onConnectState(int state) {
        // Any non-zero state sends the user back to the device-connect screen with the dialogs
        // closed.
        if (state != 0) {
            onBackDevice();
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo info) {
        handleCmdCallback(info);
    }

    private void onBackDevice() {
        dismissWaitingDialog();
        dismissNotifyDialog();
        if (mActivity != null) {
            mActivity.toDeviceConnect();
        }
    }

    private void updateSettingsView() {
        if (getActivity() == null) return;
        //设备是否连接
        boolean isConnected = mClientManager.isClientConnected();
        // Rows keep the order of the resource array. Each entry is matched by equality against
        // single string resources, and an entry that matches none is still added with the type and
        // value SettingsItem starts with.
        String[] settingsList = getResources().getStringArray(R.array.settings_have_device_list);
        DeviceInfo deviceInfo = null;
        // Device details are looked up by the connected IP address, and only while a client is
        // connected; otherwise deviceInfo stays null.
        if (isConnected) {
            deviceInfo = mDeviceInfoManager.getDeviceInfo(mClientManager.getClientConnectedIpAddress());
        }
        List<SettingsItem> list = new ArrayList<>();
        for (String s : settingsList) {
            SettingsItem item = new SettingsItem();
            item.setName(s);
            if (getString(R.string.device_name).equals(s)) {
                // The name, password and STA-mode rows appear only when connected and the search
                // mode is 0. In any other case continue skips them.
                if (isConnected && SystemHelper.getInstance().getDeviceSearchMode() == 0) {
                    item.setType(0);
                    if (deviceInfo != null)
                        item.setValue(deviceInfo.getName());
                } else {
                    continue;
                }
            } else if (getString(R.string.device_password).equals(s)) {
                if (isConnected && SystemHelper.getInstance().getDeviceSearchMode() == 0) {
                    item.setType(2);
                    if (deviceInfo != null) {
                        String apPwd = deviceInfo.getApPwd();
                        // The password is shown only when it is non-empty and does not contain
                        // "null". For example, "null" or "" becomes "", which blanks the row. With
                        // no deviceInfo the value is never set.
                        if (!TextUtils.isEmpty(apPwd) && !apPwd.contains("null"))
                            item.setValue(apPwd);
                        else
                            item.setValue("");
                    }
                } else {
                    continue;
                }
            } else if (getString(R.string.switch_sta_mode).equals(s)) {
                if (isConnected && SystemHelper.getInstance().getDeviceSearchMode() == 0) {
                    item.setType(2);
                    item.setValue(null);
                } else {
                    continue;
                }
            } else if (getString(R.string.photo_quality).equals(s)) {
                if (isConnected) {
                    item.setType(0);
                    item.setValue(null);
                } else {
                    continue;
                }
            } else if (getString(R.string.download).equals(s)) {
                if (isConnected) {
                    item.setType(0);
                    item.setValue(null);
                } else {
                    continue;
                }
            } else if (getString(R.string.setting_record_quality).equals(s)) {
                if (isConnected) {
                    item.setType(2);
                    item.setValue(null);
                } else {
                    continue;
                }
            } else if (getString(R.string.advanced_settings).equals(s)) {
                if (isConnected) {
                    item.setType(0);
                    item.setValue(null);
                } else {
                    continue;
                }
            } else if (getString(R.string.device_storage_manage).equals(s)) {
                // Storage management also needs a card reported online for the connected address.
                if (isConnected && mDeviceInfoManager.isCardOnLine(mClientManager.getClientConnectedIpAddress())) {
                    item.setType(2);
                    item.setValue(null);
                } else {
                    continue;
                }
            } else if (getString(R.string.app_storage_manager).equals(s)) {
                // This row is always shown, but its layout changes: type 2 while connected and
                // type 0 without a connection. The about row below follows the same rule.
                if (isConnected) {
                    item.setType(2);
                } else {
                    item.setType(0);
                }
                item.setValue(null);
            } else if (getString(R.string.language).equals(s)) {
                if (isConnected) {
                    item.setType(2);
                    item.setValue(null);
                } else {
                    continue;
                }
            } else if (getString(R.string.app_advanced_settings).equals(s)) {
                // App advanced settings are listed whatever the connection state.
                item.setType(2);
                item.setValue(null);
            } else if (getString(R.string.factory_reset).equals(s)) {
                if (isConnected) {
                    item.setType(0);
                    item.setValue(null);
                } else {
                    continue;
                }
            } else if (getString(R.string.about).equals(s)) {
                if (isConnected) {
                    item.setType(2);
                } else {
                    item.setType(0);
                }
                item.setValue(null);
            }
            // Only rows that were not skipped by continue reach the list.
            list.add(item);
        }
        mAdapter.setNewData(list);
        mSettingsView.setAdapter(mAdapter);
    }

    private void showNotifyDialog() {
        // The dialog is built lazily. dismissNotifyDialog sets it to null, so each show after a
        // dismiss builds a new one.
        if (mNotifyDialog == null) {
            mNotifyDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .title(getString(R.string.dialog_warning))
                    .titleColor(getResources().getColor(R.color.text_red))
                    .content(getString(R.string.restart_device_tip))
                    .left(getString(R.string.cancel))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            dismissNotifyDialog();
                        }
                    })
                    .right(getString(R.string.confirm))
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            dismissNotifyDialog();
                            // The dialog is closed before the reset starts, so a failure toast
                            // does not appear behind it.
                            factoryReset();
                        }
                    })
                    .build();
        }
        // The isShow check stops a second tap from adding the same dialog again.
        if (!mNotifyDialog.isShow()) {
            mNotifyDialog.show(getFragmentManager(), "reset_dialog");
        }
    }

    private void dismissNotifyDialog() {
        if (mNotifyDialog != null) {
            if (mNotifyDialog.isShow()) {
                mNotifyDialog.dismiss();
            }
            // The field is cleared whether or not the dialog was showing, so the next show starts
            // from a new builder.
            mNotifyDialog = null;
        }
    }

    private void showWaitingDialog(String tips) {
        if (getActivity() == null) return;
        if (mWaitingDialog == null) {
            mWaitingDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .width(0.75f)
                    .height(0.3f)
                    .showProgressBar(true)
                    .content(tips)
                    .build();
        }
        // A reused dialog gets the new tip through its builder before it is shown.
        mWaitingDialog.getBuilder().content(tips);
        // The isDetached check avoids a fragment transaction from a detached fragment.
        if (!mWaitingDialog.isShow() && !isDetached()) {
            mWaitingDialog.show(getActivity().getSupportFragmentManager(), "waiting_dialog");
        }
    }

    private void dismissWaitingDialog() {
        if (mWaitingDialog != null) {
            if (mWaitingDialog.isShow()) {
                mWaitingDialog.dismiss();
            }
            // Setting the field to null makes the next showWaitingDialog build a new dialog with
            // its own tip.
            mWaitingDialog = null;
        }
    }

    private BaseQuickAdapter.OnItemClickListener mOnItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            if (mAdapter != null) {
                SettingsItem item = mAdapter.getItem(position);
                if (item != null) {
                    String name = item.getName();
                    // showFragment stays null for the factory-reset row, which opens the dialog
                    // instead, and for any name that matches no branch, so those taps open no
                    // screen.
                    String showFragment = null;
                    if (getString(R.string.device_name).equals(name)) {
                        showFragment = ModifyDeviceNameFragment.class.getSimpleName();
                    } else if (getString(R.string.device_password).equals(name)) {
                        showFragment = ModifyDevicePwdFragment.class.getSimpleName();
                    } else if (getString(R.string.switch_sta_mode).equals(name)) {
                        showFragment = DeviceSwitchModeFragment.class.getSimpleName();
                    } else if (getString(R.string.photo_quality).equals(name)) {
                        showFragment = DevicePhotoSettingsFragment.class.getSimpleName();
                    } else if (getString(R.string.download).equals(name)) {
                        showFragment = DownloadSettingsFragment.class.getSimpleName();
                    } else if (getString(R.string.setting_record_quality).equals(name)) {
                        showFragment = DeviceRecordSettingsFragment.class.getSimpleName();
                    } else if (getString(R.string.advanced_settings).equals(name)) {
                        showFragment = DeviceAdvancedSettingsFragment.class.getSimpleName();
                    } else if (getString(R.string.device_storage_manage).equals(name)) {
                        showFragment = DeviceStorageManageFragment.class.getSimpleName();
                    } else if (getString(R.string.app_storage_manager).equals(name)) {
                        showFragment = AppStorageManageFragment.class.getSimpleName();
                    } else if (getString(R.string.language).equals(name)) {
                        showFragment = LanguageFragment.class.getSimpleName();
                    } else if (getString(R.string.app_advanced_settings).equals(name)) {
                        showFragment = AppAdvancedSettingsFragment.class.getSimpleName();
                    } else if (getString(R.string.factory_reset).equals(name)) {
                        showNotifyDialog();
                    } else if (getString(R.string.about).equals(name)) {
                        showFragment = AboutFragment.class.getSimpleName();
                    }
                    // The target screen is named by its simple class name, which CommonActivity
                    // receives as a string.
                    if (!TextUtils.isEmpty(showFragment))
                        CommonActivity.gotoSubFragment(getActivity(), showFragment);
                }
            }
        }
    };

    private void factoryReset() {//恢复出厂
        // Without a connection nothing is sent: the user is told so and taken back to device
        // connect.
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            onBackDevice();
            return;
        }
        mClientManager.factoryReset(new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                // Only the send result arrives here; the reset's own outcome comes later through
                // the SYSTEM_DEFAULT notification, so only a failed send is reported.
                if (1 != result && isAdded()) {
                    // The message carries only obj. arg1 defaults to 0, so the callback reports a
                    // failure with this text appended.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_RESET, getString(R.string.send_cmd_failed)));
                }
            }
        });
    }

    private void handleCmdCallback(NotifyInfo info) {
        // Notifications without a topic are ignored. Only SYSTEM_DEFAULT is acted on here; every
        // other topic passes through unchanged.
        String topic = info.getTopic();
        if (TextUtils.isEmpty(topic)) return;
        int errorType = info.getErrorType();
        // A non-zero errorType on SYSTEM_DEFAULT becomes a failure message with arg1 0 and the
        // errorType in arg2. The return keeps an error from also reaching the success switch.
        if (errorType != 0) {
            switch (topic) {
                case "SYSTEM_DEFAULT":
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_RESET, 0, errorType));
                    break;
            }
            return;
        }
        switch (topic) {
            case "SYSTEM_DEFAULT": //恢复出厂
                // arg1 = 1 marks success and arg2 = 0 adds no error text.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_RESET, 1, 0));
                break;
        }
    }
}
