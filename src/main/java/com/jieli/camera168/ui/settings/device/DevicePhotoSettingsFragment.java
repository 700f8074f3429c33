/*
 * Lets the user pick the device's photo quality from a radio group and confirms the change with
 * the device. onResume calls syncDeviceStatus to check the button at the index stored in the
 * cached device info; a user pick that differs from it is sent through changePhotoQuality. Once
 * the send is accepted, the chosen index is held in changePhotoQualityIndex until a PHOTO_QUALITY
 * notification arrives in onCmdCallback, which compares the reported value with it. The result
 * goes through MSG_SET_PHOTO_QUALITY to mOnMessageCallback, which shows a toast, resyncs the radio
 * group on failure and clears the pending index.
 */
package com.jieli.camera168.ui.settings.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备图片设置
 */
public class DevicePhotoSettingsFragment extends BaseFragment {
    /**
     * The only message this fragment's filter accepts; arg1 1 means success, while
     * sendEmptyMessage leaves arg1 at 0, meaning failure.
     */
    private static final int MSG_SET_PHOTO_QUALITY     = HandlerManage.getFreeMessageCode();

    private CommonActivity mActivity;

    private RadioGroup mRadioGroup;
    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;

    /**
     * Radio index sent to the device and awaiting confirmation, or -1 when nothing is pending;
     * while it is -1, successful PHOTO_QUALITY notifications are ignored.
     */
    private int changePhotoQualityIndex = -1;
    public static DevicePhotoSettingsFragment newInstance() {
        return new DevicePhotoSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mActivity == null){
            mActivity = (CommonActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_photo_settings, container, false);
        initView(view);
        enableClientCallback();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the radio group matches the cached device state, and leaves the
        // screen if the device is no longer connected.
        syncDeviceStatus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mHandlerFilter != null){
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void updateTopBar() {
        if(mActivity != null){
            mActivity.updateTopBar(getString(R.string.photo_quality),
                    R.drawable.bg_back_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backToSettings(null);
                        }
                    }, 0, null);
        }
    }

    @Override
    public void initView(View view) {
        mRadioGroup = view.findViewById(R.id.device_photo_quality_layout);
        // The listener is set before any sync, so setChecked in syncDeviceStatus also calls it; it
        // returns early there because the index equals the stored one.
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        initHandler();
    }

    @Override
    public void initHandler() {
        if(mHandlerFilter == null){
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_SET_PHOTO_QUALITY);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    @Override
    protected void onConnectState(int state) {
        if(state != 0){
            backToSettings(getString(R.string.device_not_connect));
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo info) {
        String topic = info.getTopic();
        if(TextUtils.isEmpty(topic)) return;
        int errorType = info.getErrorType();
        Map param = info.getParams();
        // An empty map lets a notification with no params fall through to the empty-value check
        // instead of failing on a null map.
        if(param == null) param = new HashMap<>();
        // A device error on this topic is always reported as a failure, whether or not a change is
        // pending.
        if(errorType != 0){
            switch (topic){
                case "PHOTO_QUALITY":
                    mHandler.sendEmptyMessage(MSG_SET_PHOTO_QUALITY);
                    break;
            }
            return;
        }
        switch (topic){
            case "PHOTO_QUALITY":
                String quality = (String)param.get("qua");
                // Only a non-empty, digits-only value is parsed; a missing or empty "qua" is ignored.
                if (!TextUtils.isEmpty(quality) && TextUtils.isDigitsOnly(quality)) {
                    int index = Integer.valueOf(quality);
                    // Example: pending index 2 and "qua" of "2" reports success; "qua" of "1"
                    // reports failure, and the handler rechecks the radio button at the stored
                    // index.
                    if (changePhotoQualityIndex > -1) {
                        if(index == changePhotoQualityIndex){
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PHOTO_QUALITY, 1, 0));
                        }else {
                            mHandler.sendEmptyMessage(MSG_SET_PHOTO_QUALITY);
                        }
                    }
                }
                break;
        }

    }

    /**
     * Whatever the outcome, the pending index is cleared so the next notification is not matched
     * against an old request.
     */
    private final HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            if(isDetached() || !isAdded() || msg == null) return;
            if(msg.what == MSG_SET_PHOTO_QUALITY){
                boolean isSuccess = msg.arg1 == 1;
                if(isSuccess) {
                    ToastUtil.showToastShort(getString(R.string.set_ok));
                }else{
                    ToastUtil.showToastShort(getString(R.string.set_failed));
                    // Resyncing rechecks the radio button at the index stored in the cached info,
                    // undoing the user's pick.
                    syncDeviceStatus();
                }
                changePhotoQualityIndex = -1;
            }
        }
    };

    private void backToSettings(String tips){
        // Clears any pending change so a late notification is not treated as the answer to it.
        changePhotoQualityIndex = -1;
        if (!TextUtils.isEmpty(tips)) {
            ToastUtil.showToastShort(tips);
        }
        if(mActivity != null){
            mActivity.onBackPressed();
        }
    }

    /**
     * Returns quietly when the stored index is outside the radio group's children, for example -1,
     * leaving the current check as it is.
     */
    private void syncDeviceStatus(){
        if(!mClientManager.isClientConnected()){
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        String address = mClientManager.getClientConnectedIpAddress();
        int photoQualityIndex = mDeviceInfoManager
                .getDeviceSettingInfo(address).getPhotoQualityIndex();
        if(photoQualityIndex < 0 || photoQualityIndex >= mRadioGroup.getChildCount()) return;
        RadioButton button = (RadioButton) mRadioGroup.getChildAt(photoQualityIndex);
        button.setChecked(true);
    }

    /**
     * Maps the checked button to its position among the group's children; a pick equal to the
     * stored index, or a view not found among the children, sends nothing.
     */
    private final RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(!mClientManager.isClientConnected()){
                backToSettings(getString(R.string.device_not_connect));
                return;
            }
            String address = mClientManager.getClientConnectedIpAddress();
            DeviceSettingInfo info = mDeviceInfoManager
                    .getDeviceSettingInfo(address);
            int currQualityIndex = info.getPhotoQualityIndex();
            int index = mRadioGroup.indexOfChild(mRadioGroup.findViewById(checkedId));
            if(index < 0 || index >= mRadioGroup.getChildCount() || currQualityIndex == index) return;
            changePhotoQuality(index);
        }
    };

    /**
     * The pending index is recorded only when the device accepts the command with reply 1; any
     * other reply leaves the screen while the fragment is still added.
     */
    private void changePhotoQuality(final int index){
        if(index < 0) return;
        if(!mClientManager.isClientConnected()){
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        mClientManager.setPhotoQuality(index, new SendResponse<Integer>() {
            @Override
            public void onResponse(Integer result) {
                if(1 != result && isAdded()){
                    backToSettings(getString(R.string.send_cmd_failed));
                } else {
                    changePhotoQualityIndex = index;
                }
            }
        });
    }
}
