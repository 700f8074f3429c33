/*
 * Shows the device's switch settings (parking monitoring, time watermark, boot prompt, video
 * recording, RTSP) as a list and forwards each toggle to the connected device. initView registers
 * a filter on the shared main handler and posts a list refresh; updateFunctionView then builds one
 * switch item per entry of the settings string array, reading the cached DeviceSettingInfo for the
 * connected address. A toggle goes through mOnSwitchListener to a send method, and the device's
 * reply arrives in handleCmdCallback, which posts MSG_SET_PARAM so the toast and any redraw happen
 * in mOnMessageCallback. RTSP is the exception: it is only saved locally through SystemHelper.
 */
package com.jieli.camera168.ui.settings.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.model.SettingsItem;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.settings.SettingsCommonAdapter;
import com.jieli.camera168.ui.widget.SwitchButton;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备高级设置
 */
public class DeviceAdvancedSettingsFragment extends BaseFragment {
    /**
     * Both codes are taken once, when the class loads, so this fragment's messages can be told
     * apart from other users of the same main handler.
     */
    private static final int MSG_SET_PARAM                  = HandlerManage.getFreeMessageCode();
    private static final int MSG_UPDATE_FUNCTION_LIST       = HandlerManage.getFreeMessageCode();

    /**
     * Set in onAttach and used to change the top bar and to leave the screen; stays null until the
     * fragment is attached.
     */
    private CommonActivity mActivity;

    private RecyclerView mRecyclerView;
    private SettingsCommonAdapter mAdapter;
    private Handler mHandler;

    /**
     * Non-null only while registered; initHandler creates it once and onDetach unregisters and
     * clears it, so a later attach registers a fresh one.
     */
    private HandlerManage.HandlerFilter mHandlerFilter;

    public static DeviceAdvancedSettingsFragment newInstance() {
        return new DeviceAdvancedSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallback for when onAttach has not filled mActivity; getActivity() may still return
        // null, which every use of mActivity checks for.
        if(mActivity == null){
            mActivity = (CommonActivity)getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_advanced_settings, container, false);
        initView(view);
        // Called after initView so that mHandler is already set when device callbacks start
        // calling handleCmdCallback, which posts through it.
        enableClientCallback();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mHandlerFilter != null){
            // Without this the shared handler would keep delivering messages to a fragment that is
            // no longer attached.
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void updateTopBar() {
        if(mActivity != null){
            mActivity.updateTopBar(getString(R.string.advanced_settings),
                    R.drawable.bg_back_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null tip means no toast; the screen is simply popped.
                            backToSettings(null);
                        }
                    }, 0, null);
        }
    }

    @Override
    public void initView(View view) {
        if(getActivity() == null) return;
        mRecyclerView = view.findViewById(R.id.device_settings_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(true);
        initHandler();
        // The list is built when the handler runs the message, not inline, which is the same path
        // the failure case uses for a delayed redraw.
        mHandler.sendEmptyMessage(MSG_UPDATE_FUNCTION_LIST);
    }

    @Override
    public void initHandler() {
        // Guards against registering a second filter when the view is recreated; onDetach removes
        // the filter.
        if(mHandlerFilter == null){
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter();
            mHandlerFilter.addMessageCode(MSG_SET_PARAM);
            mHandlerFilter.addMessageCode(MSG_UPDATE_FUNCTION_LIST);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    /**
     * Rebuilds every row from scratch on each call; switch states come from the device info cached
     * for the current IP address, so after a failed set the redraw shows the last stored value
     * rather than what the user toggled.
     */
    private void updateFunctionView(){
        if(getActivity() == null) return;
        String[] arrays = getResources().getStringArray(R.array.device_settings_list);
        List<SettingsItem> items = new ArrayList<>();
        String address = mClientManager.getClientConnectedIpAddress();
        // May be null when nothing is cached for this address; every device-backed switch then
        // shows as off.
        DeviceSettingInfo info = DeviceInfoManager.getInstance().getDeviceSettingInfo(address);
        for (String name : arrays) {
            SettingsItem item = new SettingsItem();
            item.setName(name);
            item.setHideIcon(true);
            item.setType(1);
            item.setOnSwitchListener(mOnSwitchListener);
            // Rows are matched by their localized display text, so an array entry that equals none
            // of these strings gets a row with no value set.
            if(getString(R.string.parking_monitoring).equals(name)){
                item.setValue(info != null && info.isVideoParCar());
            }else if(getString(R.string.time_the_watermark).equals(name)){
                item.setValue(info != null && info.isVideoDate());
            }else if(getString(R.string.boot_prompt).equals(name)){
                item.setValue(info != null && info.isOpenBootSound());
            }else if(getString(R.string.video_recording).equals(name)){
                item.setValue(info != null && info.isVideoMic());
            }else if(getString(R.string.rtsp_function).equals(name)){
                // RTSP state comes from local app settings, not from the device.
                item.setValue(SystemHelper.getInstance().isOpenRTSP());
            }
            items.add(item);
        }

        // The adapter is created once and only fed new data afterwards; it is set on the
        // RecyclerView each time anyway.
        if(mAdapter == null){
            mAdapter = new SettingsCommonAdapter(items);
        } else {
            mAdapter.setNewData(items);
        }
        mRecyclerView.setAdapter(mAdapter);
    }
    @Override
    protected void onConnectState(int state) {
        // Any state other than 0 is treated as a lost connection and leaves this screen with a
        // toast.
        if(state != 0){
            backToSettings(getString(R.string.device_not_connect));
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo info) {
        handleCmdCallback(info);
    }

    /**
     * Runs on the main handler, so UI work here is on the main thread; only the two codes added in
     * initHandler reach it.
     */
    private final HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can still arrive after the fragment is gone, and getString would fail
            // without an attached context.
            if(isDetached() || !isAdded() || msg == null) return;
            if(msg.what == MSG_SET_PARAM){
                boolean isSuccess = msg.arg1 == 1;
                if(isSuccess) {
                    ToastUtil.showToastShort(getString(R.string.set_ok));
                }else{
                    ToastUtil.showToastShort(getString(R.string.set_failed));
                    // After a failed set the list is redrawn from the cached info 100 ms later,
                    // returning the switch to its stored position.
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_FUNCTION_LIST, 100);
                }
            } else if(msg.what == MSG_UPDATE_FUNCTION_LIST){
                updateFunctionView();
            }
        }
    };

    private void backToSettings(String tips){
        if (!TextUtils.isEmpty(tips)) {
            ToastUtil.showToastShort(tips);
        }
        if(mActivity != null){
            mActivity.onBackPressed();
        }
    }

    /**
     * Sends 1 for on and 0 for off. Any reply other than 1 leaves the screen, but only while the
     * fragment is still added; success is reported later through handleCmdCallback.
     */
    private void parkingMonitoring(boolean isCheck){
        if(!mClientManager.isClientConnected()){
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        mClientManager.setVideoParkCar((isCheck ? 1 : 0), new SendResponse<Integer>() {
            @Override
            public void onResponse(Integer result) {
                // Example: a reply of 0 while the screen is showing gives the send_cmd_failed
                // toast and pops the screen.
                if(1 != result && isAdded()){
                    backToSettings(getString(R.string.send_cmd_failed));
                }
            }
        });
    }

    private void timeWaterMark(boolean isCheck){
        if(!mClientManager.isClientConnected()){
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        mClientManager.setTimeWatermark(isCheck, new SendResponse<Integer>() {
            @Override
            public void onResponse(Integer result) {
                if(1 != result && isAdded()){
                    backToSettings(getString(R.string.send_cmd_failed));
                }
            }
        });
    }

    private void bootSound(boolean isCheck){
        if(!mClientManager.isClientConnected()){
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        mClientManager.toggleBootSound(isCheck, new SendResponse<Integer>() {
            @Override
            public void onResponse(Integer result) {
                if(1 != result && isAdded()){
                    backToSettings(getString(R.string.send_cmd_failed));
                }
            }
        });
    }

    private void soundRecording(boolean isCheck){
        if(!mClientManager.isClientConnected()){
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        mClientManager.setVideoMic(isCheck, new SendResponse<Integer>() {
            @Override
            public void onResponse(Integer result) {
                if(1 != result && isAdded()){
                    backToSettings(getString(R.string.send_cmd_failed));
                }
            }
        });
    }

    /**
     * Dispatches by the row's display name, the same strings updateFunctionView matched, so the
     * names here and there must stay in step.
     */
    private final SettingsItem.OnSwitchListener mOnSwitchListener = new SettingsItem.OnSwitchListener() {
        @Override
        public void onSwitchListener(SwitchButton sw, SettingsItem<Boolean> item, boolean isCurrOpen) {
            if(item == null) return;
            String name = item.getName();
            if(getString(R.string.parking_monitoring).equals(name)){
                parkingMonitoring(isCurrOpen);
            }else if(getString(R.string.time_the_watermark).equals(name)){
                timeWaterMark(isCurrOpen);
            }else if(getString(R.string.boot_prompt).equals(name)){
                bootSound(isCurrOpen);
            }else if(getString(R.string.video_recording).equals(name)){
                soundRecording(isCurrOpen);
            }else if(getString(R.string.rtsp_function).equals(name)){
                setRTSPOpen(isCurrOpen);
            }
        }
    };

    /**
     * No device command and no connection check: the choice is stored locally and success is
     * reported right away.
     */
    private void setRTSPOpen(boolean isOpen){
        SystemHelper.getInstance().saveRTSPSettings(isOpen);
        ToastUtil.showToastShort(getString(R.string.set_ok));
    }

    /**
     * Turns a device notification into MSG_SET_PARAM with arg1 1 for success or 0 for failure.
     * Only the four settings topics handled here are reported; all other topics are ignored.
     */
    private void handleCmdCallback(NotifyInfo info){
        String topic = info.getTopic();
        if(TextUtils.isEmpty(topic)) return;
        int errorType = info.getErrorType();
        // A non-zero error type on one of these topics means the device rejected the set; arg1 0
        // makes the handler show the failure toast and redraw.
        if(errorType != 0){
            switch (topic){
                case "VIDEO_PAR_CAR":
                case "VIDEO_DATE":
                case "BOARD_VOICE":
                case "VIDEO_MIC":
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PARAM, 0, 0));
                    break;
            }
            return;
        }

        // An error-free notification on a settings topic counts as a successful set.
        switch (topic){
            case "VIDEO_PAR_CAR":
            case "VIDEO_DATE":
            case "BOARD_VOICE":
            case "VIDEO_MIC":
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PARAM, 1, 0));
                break;
        }
    }

}
