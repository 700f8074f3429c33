/*
 * Lets the user choose the front and rear camera recording quality on the connected device and
 * sends the choice to it. A radio selection goes through changeRecordLevel. If the device is
 * recording, a confirm dialog stores the pending index and stops recording first, and the
 * VIDEO_CTRL notification with status "0" then continues into setRecordParams. Device
 * notifications in handleCmdCallback check the reported width and height against the pending
 * index, update DeviceSettingInfo and post a STATE_STOP result. MSG_SYNC_DEVICE_STATUS redraws
 * both radio groups from the device description and settings, and both message codes reach
 * mOnMessageCallback through a filter on the shared main handler.
 */
package com.jieli.camera168.ui.settings.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceDesc;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.dialog.OnViewClickListener;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 录制质量设置
 */
public class DeviceRecordSettingsFragment extends BaseFragment {
    /**
     * Codes come from HandlerManage when the class loads; the filter built in initHandler routes
     * exactly these two codes to mOnMessageCallback.
     */
    private static final int MSG_SET_RECORD_PARAM_STATE = HandlerManage.getFreeMessageCode();
    private static final int MSG_SYNC_DEVICE_STATUS = HandlerManage.getFreeMessageCode();

    /**
     * Argument keys put on the dialog in showNotifyDialog and read back by its confirm listener.
     */
    private static final String KEY_SELECTED_POSITION = "selected_pos";
    private static final String KEY_CAMERA_TYPE = "camera_type";

    /**
     * Values for arg1 of MSG_SET_RECORD_PARAM_STATE; with STATE_STOP, arg2 is 1 for success and 0
     * for failure.
     */
    private static final int STATE_ERROR = 0;
    private static final int STATE_START = 1;
    private static final int STATE_STOP = 2;

    private LinearLayout mFrontLayout;
    private RadioGroup mFrontRadioGroup;
    private LinearLayout mRearLayout;
    private RadioGroup mRearRadioGroup;
    private CommonDialog mNotifyDialog;

    private CommonActivity mActivity;
    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;

    /**
     * Pending child index per camera, -1 meaning no change in flight; reset to -1 whenever
     * STATE_STOP or STATE_ERROR is handled.
     */
    private int changeFrontRecordIndex = -1;
    private int changeRearRecordIndex = -1;
    /**
     * Set once the device accepts the stop-recording command, and gates the VIDEO_CTRL
     * continuation in handleCmdCallback.
     */
    private boolean isStopRecording = false;

    public static DeviceRecordSettingsFragment newInstance() {
        return new DeviceRecordSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a CommonActivity, otherwise attach throws
        // ClassCastException.
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to getActivity() when onAttach did not assign the field.
        if (null == mActivity) {
            mActivity = (CommonActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_record_settings, container, false);
        // initView runs initHandler, so mHandler is assigned before onResume posts to it.
        initView(view);
        enableClientCallback();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume redraws the selection from the cached device settings.
        mHandler.sendEmptyMessage(MSG_SYNC_DEVICE_STATUS);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // dismissNotifyDialog also drops the dialog reference, so a later show builds a new one.
        dismissNotifyDialog();
        if (null != mHandlerFilter) {
            // Unregistering stops the shared handler from calling into this fragment; nulling the
            // filter lets initHandler register again if the view is recreated.
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void updateTopBar() {
        if (mActivity != null) {
            mActivity.updateTopBar(getString(R.string.setting_record_quality),
                    R.drawable.bg_back_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null alert leaves without a toast.
                            backToSettings(null);
                        }
                    },
                    0,
                    null);
        }
    }

    @Override
    public void initView(View view) {
        mFrontLayout = view.findViewById(R.id.front_record_settings_layout);
        mFrontRadioGroup = view.findViewById(R.id.record_quality_front_radio_group);
        mRearLayout = view.findViewById(R.id.rear_record_settings_layout);
        mRearRadioGroup = view.findViewById(R.id.record_quality_rear_radio_group);

        initHandler();

        mFrontRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRearRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    @Override
    public void initHandler() {
        if (null == mHandlerFilter) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_SET_RECORD_PARAM_STATE);
            mHandlerFilter.addMessageCode(MSG_SYNC_DEVICE_STATUS);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    @Override
    protected void onConnectState(int state) {
        // Any non-zero state is treated as lost connection and returns to the previous screen.
        if (state != 0) {
            backToSettings(getString(R.string.device_not_connect));
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo info) {
        handleCmdCallback(info);
    }

    private void backToSettings(String alert) {
        // sendEmptyMessage leaves arg1 at 0, which is STATE_ERROR, so the handler clears pending
        // changes, closes the dialog and resyncs.
        mHandler.sendEmptyMessage(MSG_SET_RECORD_PARAM_STATE);
        if (!TextUtils.isEmpty(alert)) ToastUtil.showToastShort(alert);
        if (null != mActivity) mActivity.onBackPressed();
    }

    /**
     * 同步录制参数界面
     */
    private void syncDeviceStatus() {
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        String address = mClientManager.getClientConnectedIpAddress();
        DeviceDesc desc = mDeviceInfoManager.getDeviceDesc(address);
        DeviceSettingInfo info = mDeviceInfoManager.getDeviceSettingInfo(address);
        // Without a description or settings nothing is touched and the layouts keep their current
        // visibility.
        if (null == desc || null == info) return;
        if (info.isExistRearView()) {
            mRearLayout.setVisibility(View.VISIBLE);
            // Index of the checked child; when nothing is checked the id is -1, no view is found
            // and indexOfChild gives -1.
            int selectedIndex = mRearRadioGroup.indexOfChild(mRearRadioGroup.findViewById(mRearRadioGroup.getCheckedRadioButtonId()));
            int rearRecordIndex = info.getRearRecordLevel();
            JL_Log.i(tag, "syncDeviceStatus :: selectedIndex = " + selectedIndex + ", rearRecordIndex = " + rearRecordIndex);
            // The group is only rebuilt when the UI differs from the device. Buttons are only made
            // visible here, and any not listed keep their current visibility.
            if (selectedIndex != rearRecordIndex) {
                List<String> rearLevels = desc.getBehind_record_support();
                if (null == rearLevels || rearLevels.size() <= 0) {
                    mRearLayout.setVisibility(View.GONE);
                } else {
                    for (int i = 0; i < rearLevels.size(); i++) {
                        String l = rearLevels.get(i);
                        // Entries are child indices as digit strings. For example, "2" shows and
                        // possibly checks the third button, while non-digit or out-of-range
                        // entries are skipped.
                        if (!TextUtils.isEmpty(l) && TextUtils.isDigitsOnly(l)) {
                            int index = Integer.valueOf(l);
                            if (index > -1 && index < mRearRadioGroup.getChildCount()) {
                                mRearRadioGroup.getChildAt(index).setVisibility(View.VISIBLE);
                                // setChecked fires onCheckedChanged, but the checked index then
                                // equals the stored rear level, so no command is sent.
                                if (rearRecordIndex == index)
                                    ((RadioButton) mRearRadioGroup.getChildAt(index)).setChecked(true);
                            }
                        }
                    }
                }
            }
        } else {
            mRearLayout.setVisibility(View.GONE);
        }
        mFrontLayout.setVisibility(View.VISIBLE);
        // The same matching is done for the front group, but entries are parsed with
        // CommonUtil.convertToInt and kept only when in 0..childCount-1.
        int selectedIndex = mFrontRadioGroup.indexOfChild(mFrontRadioGroup.findViewById(mFrontRadioGroup.getCheckedRadioButtonId()));
        int frontRecordIndex = info.getFrontRecordLevel();
        JL_Log.i(tag, "syncDeviceStatus :: selectedIndex = " + selectedIndex + ", frontRecordIndex = " + frontRecordIndex);
        if (selectedIndex != frontRecordIndex) {
            List<String> frontLevelList = desc.getForward_record_support();
            if (null == frontLevelList || frontLevelList.size() <= 0) {
                mFrontLayout.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < frontLevelList.size(); i++) {
                    int level = CommonUtil.convertToInt(frontLevelList.get(i));
                    JL_Log.i(tag, "syncDeviceStatus :: level = " + level + ", count = " + mFrontRadioGroup.getChildCount());
                    if (level > -1 && level < mFrontRadioGroup.getChildCount()) {
                        mFrontRadioGroup.getChildAt(level).setVisibility(View.VISIBLE);
                        // As with the rear group, this programmatic check matches the stored front
                        // level and sends nothing.
                        if (frontRecordIndex == level)
                            ((RadioButton) mFrontRadioGroup.getChildAt(level)).setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * 改变录制分辨率
     *
     * @param cameraType 摄像头类型
     * @param index      录制等级
     */
    private void changeRecordLevel(int cameraType, int index) {
        // A negative index, meaning no child was found, is ignored.
        if (index < 0) return;
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        String address = mClientManager.getClientConnectedIpAddress();
        int state = mDeviceInfoManager.getRecordStatus(address); // 获取录制状态
        // Any status other than 1 is applied straight away without stopping anything.
        if (state == 1) { // 正在录像，需要停止录像才能设置
            showNotifyDialog(cameraType, index);
        } else {
            setRecordParams(cameraType, index);
        }
    }

    /**
     * 提示是否停止录制
     *
     * @param type  摄像头类型
     * @param index 录制等级
     */
    private void showNotifyDialog(int type, int index) {
        // The dialog is built once and reused until dismissNotifyDialog clears it. The listeners
        // read the arguments, so they always see the latest request.
        if (null == mNotifyDialog) {
            mNotifyDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .title(getString(R.string.dialog_warning))
                    .titleColor(getResources().getColor(R.color.text_red))
                    .content(getString(R.string.stop_recording_tip))
                    .left(getString(R.string.cancel))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment fragment) {
                            dismissNotifyDialog();
                            // Cancelling resyncs so the radio group falls back to the device's
                            // current level.
                            mHandler.sendEmptyMessage(MSG_SYNC_DEVICE_STATUS);
                        }
                    })
                    .right(getString(R.string.confirm))
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment fragment) {
                            Bundle bundle = mNotifyDialog.getArguments();
                            if (null != bundle) {
                                int camera = bundle.getInt(KEY_CAMERA_TYPE, -1);
                                int selectedIndex = bundle.getInt(KEY_SELECTED_POSITION, -1);
                                // Type 2 is the rear camera; every other value goes to the front
                                // index.
                                if (camera == 2) { // 后置摄像头
                                    changeRearRecordIndex = selectedIndex;
                                } else { // 前置摄像头
                                    changeFrontRecordIndex = selectedIndex;
                                }
                                // The settings are sent later, when handleCmdCallback sees
                                // VIDEO_CTRL report status "0".
                                stopDeviceRecording();
                            }
                            dismissNotifyDialog();
                        }
                    }).build();
        }
        // Arguments are replaced on every call, so the most recent selection wins even when the
        // dialog is already open.
        Bundle args = new Bundle();
        args.putInt(KEY_CAMERA_TYPE, type);
        args.putInt(KEY_SELECTED_POSITION, index);
        mNotifyDialog.setArguments(args);
        // Prevents showing the same dialog twice.
        if (!mNotifyDialog.isShow()) {
            mNotifyDialog.show(getFragmentManager(), "stop_recording_dialog");
        }
    }

    private void dismissNotifyDialog() {
        if (null == mNotifyDialog) return;
        if (mNotifyDialog.isShow()) {
            mNotifyDialog.dismiss();
        }
        mNotifyDialog = null;
    }

    /**
     * 停止设备录像
     */
    private void stopDeviceRecording() {
        mClientManager.recordVideo(false, new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                // A result of 1 is success. Any other result returns to settings while the
                // fragment is attached; after that the flag lets the VIDEO_CTRL notification
                // continue the change.
                if (1 != result && isAdded()) {
                    backToSettings(getString(R.string.send_cmd_failed));
                    return;
                }
                isStopRecording = true;
            }
        });
    }

    /**
     * 设置录制参数
     *
     * @param type  摄像头类型
     * @param index 录制等级
     */
    private void setRecordParams(int type, final int index) {
        // Clearing the flag keeps a later VIDEO_CTRL notification from starting the same change
        // again.
        isStopRecording = false;

        // The index is turned into a width/height pair, passed as the first two arguments below;
        // format and rate are kept from the stored settings.
        int[] resolution = CommonUtil.getRtsResolution(index);
        String address = mClientManager.getClientConnectedIpAddress();
        DeviceSettingInfo info = mDeviceInfoManager.getDeviceSettingInfo(address);
        // STATE_START is posted, but the handler takes no action for it.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_START, 0));
        // Type 2 sets the rear camera; any other type sets the front.
        if (type == 2) {
            int rearFormat = info.getRearFormat();
            mClientManager.setRearVideoParams(resolution[0], resolution[1], rearFormat, new SendResponse() {
                @Override
                public void onResponse(Integer result) {
                    if (1 != result && isAdded()) {
                        backToSettings(getString(R.string.send_cmd_failed));
                        return;
                    }
                    // The pending index is recorded only after the device accepts, so the
                    // PULL_VIDEO_PARAM notification has something to verify against.
                    changeRearRecordIndex = index;
                }
            });
        } else {
            int frontFormat = info.getFrontFormat();
            int frontRate = info.getFrontRate();
            mClientManager.setFrontVideoParams(resolution[0], resolution[1], frontFormat, frontRate, new SendResponse() {
                @Override
                public void onResponse(Integer result) {
                    if (1 != result && isAdded()) {
                        backToSettings(getString(R.string.send_cmd_failed));
                        return;
                    }
                    // Same for the front: VIDEO_PARAM verifies against this index.
                    changeFrontRecordIndex = index;
                }
            });
        }
    }

    /**
     * 事件回调
     *
     * @param info 事件信息
     */
    private void handleCmdCallback(NotifyInfo info) {
        String method = info.getTopic();
        if (TextUtils.isEmpty(method)) return;
        int errorType = info.getErrorType();
        Map<String, String> content = info.getParams();
        // An empty map keeps the lookups below from needing null checks.
        if (null == content) content = new HashMap<>();
        String address = mClientManager.getClientConnectedIpAddress();
        DeviceSettingInfo settingInfo = mDeviceInfoManager.getDeviceSettingInfo(address);
        // A failed command ends the matching pending change with a failure result (arg2 0), which
        // shows a toast and resyncs.
        if (errorType != 0) { // 命令发送失败
            switch (method) {
                // Rear-camera topics only matter while a rear change is pending.
                case "PULL_VIDEO_STATUS":
                case "PULL_VIDEO_PARAM":
                    if (changeRearRecordIndex > -1) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_STOP, 0));
                    }
                    break;
                case "VIDEO_CTRL": //返回停止错误
                    // A stop failure only matters during the stop-then-set sequence.
                    if (isStopRecording && (changeFrontRecordIndex > -1 || changeRearRecordIndex > -1)) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_STOP, 0));
                    }
                    break;
                case "VIDEO_PARAM": // 返回视频参数错误
                    if (changeFrontRecordIndex > -1) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_STOP, 0));
                    }
                    break;
                default:
                    break;
            }
        } else { // 命令发送成功，判断是否设置成功
            switch (method) {
                case "VIDEO_CTRL":
                    String recordStatus = content.get("status");
                    if ("0".equals(recordStatus)
                            && isStopRecording && (changeFrontRecordIndex > -1 || changeRearRecordIndex > -1)) { // 录像已停止，继续设置前后摄像头录制参数
                        int cameraType;
                        int selectedIndex;
                        // When both indices are pending, the front assignment overrides. For
                        // example, rear 1 and front 2 gives setRecordParams(1, 2), so only the
                        // front is sent.
                        if (changeRearRecordIndex > -1) {
                            cameraType = 2;
                            selectedIndex = changeRearRecordIndex;
                        } else {
                            cameraType = -1;
                            selectedIndex = -1;
                        }
                        if (changeFrontRecordIndex > -1) {
                            cameraType = 1;
                            selectedIndex = changeFrontRecordIndex;
                        }
                        // 设置录制参数
                        setRecordParams(cameraType, selectedIndex);
                    }
                    break;

                case "VIDEO_PARAM":
                    if (changeFrontRecordIndex > -1) {
                        String w = info.getParams().get("w");
                        String h = info.getParams().get("h");
                        int width = CommonUtil.convertToInt(w);
                        int height = CommonUtil.convertToInt(h);
                        // If either dimension cannot be parsed, no result is posted and the
                        // pending index stays.
                        if (width != -1 && height != -1) {
                            // The reported size is mapped back to a level. For example, pending 2
                            // and a size mapping to 2 stores the level in both fields and posts
                            // success; any other level posts failure.
                            int level = CommonUtil.adjustRtsResolution(width, height);
                            JL_Log.i(tag, "callback : level : " + level + ", changeFrontRecordIndex : " + changeFrontRecordIndex);
                            if (changeFrontRecordIndex == level) {
                                settingInfo.setFrontRecordLevel(level);
                                settingInfo.setFrontLevel(level);
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_STOP, 1));
                            } else {
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_STOP, 0));
                            }
                        }
                    }
                    break;

                case "PULL_VIDEO_PARAM":
                    if (changeRearRecordIndex > -1) {
                        String w = info.getParams().get("w");
                        String h = info.getParams().get("h");
                        int width = CommonUtil.convertToInt(w);
                        int height = CommonUtil.convertToInt(h);
                        if (width != -1 && height != -1) {
                            // Same check for the rear camera, using the PULL_VIDEO_PARAM size.
                            int level = CommonUtil.adjustRtsResolution(width, height);
                            if (changeRearRecordIndex == level) {
                                settingInfo.setRearRecordLevel(level);
                                settingInfo.setRearLevel(level);
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_STOP, 1));
                            } else {
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_STOP, 0));
                            }
                        }
                    }
                    break;

                case "PULL_VIDEO_STATUS":
                    boolean recording = "1".equals(content.get("status"));
                    // A non-recording status while a rear change is pending is reported as
                    // failure, with an extra resync after 1000 ms.
                    if (changeRearRecordIndex > -1 && !recording) {
                        mHandler.sendEmptyMessageDelayed(MSG_SYNC_DEVICE_STATUS, 1000);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECORD_PARAM_STATE, STATE_STOP, 0));
                    }
                    break;
            }
        }
    }

    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the fragment is detached or not added, since getString and
            // the views need it attached.
            if (isDetached() || !isAdded() || null == msg) return;
            if (msg.what == MSG_SET_RECORD_PARAM_STATE) {
                switch (msg.arg1) {
                    case STATE_START: // 开始响应
                        break;

                    case STATE_STOP:  // 响应结束
                        boolean result = msg.arg2 == 1;
                        if (result) {
                            ToastUtil.showToastShort(getString(R.string.set_ok));
                        } else {
                            ToastUtil.showToastShort(getString(R.string.set_failed));
                            // On failure the resync returns the radio selection to the level the
                            // device actually has.
                            mHandler.sendEmptyMessage(MSG_SYNC_DEVICE_STATUS);
                        }
                        // Clearing the pending state lets the next selection start from scratch.
                        isStopRecording = false;
                        changeFrontRecordIndex = -1;
                        changeRearRecordIndex = -1;
                        break;

                    // Also reached through backToSettings, which posts an empty message whose arg1
                    // is 0.
                    case STATE_ERROR:
                        isStopRecording = false;
                        changeFrontRecordIndex = -1;
                        changeRearRecordIndex = -1;
                        dismissNotifyDialog();
                        mHandler.sendEmptyMessage(MSG_SYNC_DEVICE_STATUS);
                        break;
                }
            } else if (msg.what == MSG_SYNC_DEVICE_STATUS) {
                syncDeviceStatus();
            }
        }
    };

    /**
     * RadioGroup切换监听
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (!mClientManager.isClientConnected()) {
                backToSettings(getString(R.string.device_not_connect));
                return;
            }
            String address = mClientManager.getClientConnectedIpAddress();
            DeviceSettingInfo info = mDeviceInfoManager.getDeviceSettingInfo(address);
            // The group decides the camera type passed on: 1 for front, 2 for rear.
            if (group == mFrontRadioGroup) { // 改变前置录制分辨率
                int frontRecordIndex = info.getFrontRecordLevel();
                int checkedIndex = mFrontRadioGroup.indexOfChild(mFrontRadioGroup.findViewById(checkedId));
                // A request is sent only when the selection differs from the stored level; this
                // also filters the programmatic checks made in syncDeviceStatus.
                if (checkedIndex >= 0 && checkedIndex < mFrontRadioGroup.getChildCount() && checkedIndex != frontRecordIndex) {
                    changeRecordLevel(1, checkedIndex);
                }
            } else if (group == mRearRadioGroup) { // 改变后置录像分辨率
                int rearRecordIndex = info.getRearRecordLevel();
                int checkedIndex = mRearRadioGroup.indexOfChild(mRearRadioGroup.findViewById(checkedId));
                if (checkedIndex >= 0 && checkedIndex < mRearRadioGroup.getChildCount() && checkedIndex != rearRecordIndex) {
                    changeRecordLevel(2, checkedIndex);
                }
            }
        }
    };
}
