/*
 * Lets the user enter and confirm a new password for the connected device's hotspot and sends it
 * to the device. The save button runs changeDeviceApPwd, which checks both entries and opens a
 * confirmation dialog. Confirming calls requestChangeApPwd, which shows a waiting dialog and sends
 * the account through mClientManager. Device notifications reach onCmdCallback and become
 * MSG_UPDATE_UI messages whose arg1 selects a UI status; mOnMessageCallback then applies that
 * status on the main handler. isChangePwd joins the two halves: after the change is acknowledged,
 * the next AP_SSID_INFO notification starts the reboot wait instead of just refreshing the stored
 * password.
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
import android.widget.EditText;

import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.service.CommunicationService;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.dialog.OnViewClickListener;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改设备热点密码
 */
public class ModifyDevicePwdFragment extends BaseFragment {

    //更新界面消息
    private static final int MSG_UPDATE_UI = HandlerManage.getFreeMessageCode();

    //更新界面状态
    private static final int UI_STATUS_ERROR = 0;
    /**
     * Status codes carried in arg1 of MSG_UPDATE_UI. sendEmptyMessage leaves arg1 at 0, so every
     * empty MSG_UPDATE_UI sent in this class is read as UI_STATUS_ERROR. That is how
     * backToSettings and the failure paths clear the flag and the dialogs.
     */
    private static final int UI_STATUS_UPDATE = UI_STATUS_ERROR + 1;
    private static final int UI_STATUS_MODIFY_START = UI_STATUS_ERROR + 2;
    private static final int UI_STATUS_MODIFY_STOP = UI_STATUS_ERROR + 3;
    private static final int UI_STATUS_REBOOT = UI_STATUS_ERROR + 4;

    /**
     * Host activity, set in onAttach or else in onCreate; it is used for the top bar and for going
     * back.
     */
    private CommonActivity mActivity;
    private EditText mEditCheckPwd;
    private EditText mEditNewPwd;
    //等待对话框
    private CommonDialog mWaitingDialog;
    //警告对话框
    private CommonDialog mNotifyDialog;
    //设备AP热点密码
    private String deviceApPwd;
    //是否修改密码标志
    private boolean isChangePwd;
    /**
     * Main handler from mHandlerManage and the filter that routes MSG_UPDATE_UI to
     * mOnMessageCallback. Both are set in initHandler, so every method that posts through mHandler
     * needs onCreateView to have run first.
     */
    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;

    public static ModifyDevicePwdFragment newInstance() {
        return new ModifyDevicePwdFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a CommonActivity; any other host throws
        // ClassCastException here.
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == mActivity) {
            mActivity = (CommonActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_modify_device_pwd, container, false);
        initView(root);
        // Runs after initView, which creates mHandler, the handler that the callback methods post
        // to.
        enableClientCallback();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        //判断连接状态，获取设备Ap信息
        syncDeviceStatus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //取消修改密码标志
        isChangePwd = false;
        //清理警告对话框
        //清理等待对话框
        dismissNotifyDialog();
        dismissWaitingDialog();
        // Nulling the filter after unregistering it lets initHandler register a new one on the
        // next attach.
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void updateTopBar() {
        if (null == mActivity) return;
        // The back arrow leaves without a toast; the right-hand save button starts the checks in
        // changeDeviceApPwd.
        mActivity.updateTopBar(
                getString(R.string.device_password),
                R.drawable.bg_back_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToSettings(null);
                    }
                }, 0, null,
                getString(R.string.save), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeDeviceApPwd();
                    }
                });
    }

    @Override
    public void initView(View root) {
        if (null == getActivity()) return;
        mEditNewPwd = root.findViewById(R.id.device_new_pwd_edit);
        mEditCheckPwd = root.findViewById(R.id.device_check_pwe_edit);
        initHandler();
    }

    @Override
    public void initHandler() {
        // Done once per attach; the filter registered here is removed in onDetach.
        if (null == mHandlerFilter) {
            mHandler = mHandlerManage.getMainHandler();

            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_UPDATE_UI);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);

        }
    }

    @Override
    protected void onConnectState(int status) {
        // Any non-zero connection status counts as disconnected and leaves the screen with the
        // not-connected tip.
        if (status != 0) {
            backToSettings(getString(R.string.device_not_connect));
        }
    }

    @Override
    protected void onCmdCallback(final NotifyInfo info) {
        String action = info.getTopic();
        if (TextUtils.isEmpty(action)) return;

        int errorType = info.getErrorType();
        Map params = info.getParams();
        // Missing params are replaced by an empty map, so the gets below return null instead of
        // throwing.
        if (null == params) params = new HashMap<>();

        // On error only AP_SSID_INFO is handled. Its empty message runs as UI_STATUS_ERROR, which
        // clears isChangePwd and both dialogs, so a failed query during a change does not leave
        // the waiting dialog up.
        if (errorType != 0) {//错误码
            switch (action) {
                case "AP_SSID_INFO"://获取AP（热点）信息
                    mHandler.sendEmptyMessage(MSG_UPDATE_UI);
                    break;
                default:
                    break;
            }
            return;
        }

        String ssid;
        String pwd;
        switch (action) {
            case "AP_SSID_INFO"://获取AP（热点）信息
                ssid = (String) params.get("ssid");
                pwd = (String) params.get("pwd");
                //获取SSID后，修改发送消息更新界面
                int status = (isChangePwd ? UI_STATUS_MODIFY_STOP : UI_STATUS_UPDATE);
                // One notification serves two cases. With isChangePwd false it only refreshes
                // deviceApPwd (UI_STATUS_UPDATE). With it true it confirms the change and starts
                // the reboot wait (UI_STATUS_MODIFY_STOP). ssid and pwd travel in the Bundle so
                // mOnMessageCallback can read them on the main handler.
                Message result = mHandler.obtainMessage();
                result.what = MSG_UPDATE_UI;
                result.arg1 = status;
                Bundle bundle = new Bundle();
                bundle.putString("ssid", ssid);
                bundle.putString("pwd", pwd);
                result.setData(bundle);
                mHandler.sendMessage(result);
                break;
            default:
                break;
        }
    }

    /**
     * 返回设置界面
     *
     * @param msg 回退提示信息
     */
    private void backToSettings(String msg) {
        // This empty message resets state through UI_STATUS_ERROR before leaving, so no dialog or
        // flag is left over from this screen.
        mHandler.sendEmptyMessage(MSG_UPDATE_UI);
        if (!TextUtils.isEmpty(msg)) {// 提示信息是否为空
            ToastUtil.showToastShort(msg);
        }
        //回退到上一层
        if (null != mActivity) mActivity.onBackPressed();
    }

    /**
     * 检查连接状态，获取设备Ap信息
     */
    private void syncDeviceStatus() {
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }

        String address = mClientManager.getClientConnectedIpAddress();
        DeviceInfo deviceInfo = mDeviceInfoManager.getDeviceInfo(address);
        // The device is queried only when no SSID is cached. The SSID and password come back later
        // as an AP_SSID_INFO notification to onCmdCallback. The response here only reports whether
        // sending worked, and any code other than 1 counts as failure.
        if (TextUtils.isEmpty(deviceInfo.getApSSID())) {//获取Ap信息
            mClientManager.requestApInfo(new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    // isAdded is checked first because getString throws once the fragment is no
                    // longer attached.
                    if (1 != code && isAdded()) {
                        backToSettings(getString(R.string.send_cmd_failed));
                    }
                }
            });
        } else {
            // A cached null password becomes an empty string, so empty entries in both fields then
            // count as unchanged.
            deviceApPwd = deviceInfo.getApPwd() == null ? "" : deviceInfo.getApPwd();
        }
    }

    /**
     * 展示修改AP密码警告对话框
     */
    private void showNotifyDialog(String ssid, String pwd) {
        if (null == getActivity()) return;
        //初始化警告对话框
        if (null == mNotifyDialog) {
            // A new dialog is built whenever the previous one was dismissed, because
            // dismissNotifyDialog drops the reference.
            mNotifyDialog = new CommonDialog.Builder()
                    .title(getString(R.string.tips))
                    .cancel(false)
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
                            //修改设备热点密码
                            Bundle b = mNotifyDialog.getArguments();
                            if (b != null) {
                                // Only the confirm button sends the change; cancel just closes the
                                // dialog. The values come from the dialog's arguments, not from
                                // the parameters of showNotifyDialog.
                                requestChangeApPwd(b.getString("ssid"), b.getString("pwd"));
                            }
                            dismissNotifyDialog();
                        }
                    })
                    .build();
        }
        //传递参数
        Bundle args = new Bundle();
        // The arguments are set again on every call, so confirm always sends the values from the
        // latest save.
        args.putString("ssid", ssid);
        args.putString("pwd", pwd);
        mNotifyDialog.setArguments(args);
        //显示对话框
        if (!mNotifyDialog.isShow() && !isDetached())
            mNotifyDialog.show(getActivity().getSupportFragmentManager(), "notify_dialog");
    }

    /**
     * 隐藏警告对话框
     */
    private void dismissNotifyDialog() {
        if (null != mNotifyDialog) {
            if (mNotifyDialog.isShow())
                mNotifyDialog.dismiss();
            // Dropping the reference means the next show builds a new dialog, so a dismissed
            // DialogFragment is never shown again.
            mNotifyDialog = null;
        }
    }

    /**
     * 展示等待状态圆圈对话框
     *
     * @param message 等待文字信息
     */
    private void showWaitingDialog(String message) {
        if (null == getActivity()) return;
        if (null == mWaitingDialog) {
            mWaitingDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .width(0.75f)
                    .height(0.3f)
                    .showProgressBar(true)
                    .content(message)
                    .build();
        }
        // An existing dialog gets the new text through its builder; a newly built one already has
        // it.
        mWaitingDialog.getBuilder().content(message);
        // isShow stops the same dialog from being shown twice, and isDetached skips showing once
        // the fragment has left.
        if (!mWaitingDialog.isShow() && !isDetached())
            mWaitingDialog.show(getActivity().getSupportFragmentManager(), "waiting_dialog");
    }

    /**
     * 隐藏展示圆圈等待对话框
     */
    private void dismissWaitingDialog() {
        if (null != mWaitingDialog) {
            if (mWaitingDialog.isShow())
                mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    /**
     * 请求设置Ap热点密码
     *
     * @param ssid 设备Ap热点名称
     * @param pwd  设备Ap热点密码
     */
    private void requestChangeApPwd(String ssid, String pwd) {
        // An empty SSID, for example when none is cached yet, is not sent; the empty message
        // resets the UI instead.
        if (!TextUtils.isEmpty(ssid)) {
            // The waiting dialog is shown before the request is sent, so it stays up while the
            // device applies the change.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UI, UI_STATUS_MODIFY_START, 0));
            mClientManager.setApAccount(ssid, pwd, true, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    // On code 1 only the flag is set. The waiting dialog stays until the next
                    // AP_SSID_INFO notification is handled as UI_STATUS_MODIFY_STOP.
                    if (1 != code && isAdded()) {
                        backToSettings(getString(R.string.send_cmd_failed));
                        return;
                    }
                    //修改热点密码成功，等待重启
                    isChangePwd = true;
                }
            });
        } else {
            JL_Log.i(tag, "requestChangeApPwd :: param is error.");
            mHandler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    }

    /**
     * 修改Wifi密码处理事件
     */
    private void changeDeviceApPwd() {
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }

        // Both entries are trimmed, so leading or trailing spaces never count toward the match or
        // the length.
        String newPwdText = mEditNewPwd.getText().toString().trim();
        String checkPwdText = mEditCheckPwd.getText().toString().trim();
        int len = newPwdText.length();

        if (newPwdText.equals(checkPwdText)) {//密码匹配
            // deviceApPwd stays null until the AP info is known, so before that even an empty entry
            // counts as changed.
            if (newPwdText.equals(deviceApPwd)) {//密码没有变化
                //提示信息
                ToastUtil.showToastShortAndLog(getString(R.string.password_no_change));
            } else {
                boolean verify = true;
                // Allowed lengths are 0 or 8 to 31 characters. For example, 5 characters fails, 8
                // and 31 pass, and 32 fails.
                if (len != 0 && (len < 8 || len > 31)) {//密码长度超过限制
                    ToastUtil.showToastShortAndLog(getString(R.string.password_over_limit));
                    verify = false;
                }

                if (verify) {
                    //获取设备Ap名称,展示警告对话框
                    String address = mClientManager.getClientConnectedIpAddress();
                    // The SSID comes from the cached DeviceInfo. If it is still empty,
                    // requestChangeApPwd refuses to send.
                    DeviceInfo deviceInfo = mDeviceInfoManager.getDeviceInfo(address);
                    showNotifyDialog(deviceInfo.getApSSID(), newPwdText);
                }
            }
        } else {//两次密码输入没有匹配
            //提示密码不匹配
            ToastUtil.showToastShortAndLog(getString(R.string.password_not_match));
        }
    }

    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // These checks drop a message that arrives after the fragment has left, including the
            // delayed UI_STATUS_REBOOT message.
            if (isDetached() || !isAdded() || null == msg) return;
            if (msg.what == MSG_UPDATE_UI) {
                int status = msg.arg1;
                Bundle b = msg.getData();
                // getData creates an empty Bundle when none was set. An empty message therefore
                // leaves ssid null and pwd empty, and UI_STATUS_UPDATE then keeps the old
                // deviceApPwd.
                String ssid = null;
                String pwd = "";
                if (null != b) {
                    ssid = b.getString("ssid");
                    pwd = b.getString("pwd", "");
                }
                switch (status) {
                    case UI_STATUS_ERROR://错误
                        //取消修改密码标志
                        isChangePwd = false;
                        //清理警告对话框
                        dismissNotifyDialog();
                        //清理圆圈等待对话框
                        dismissWaitingDialog();
                        break;
                    case UI_STATUS_UPDATE://获取热点信息成功
                        // Only a reply that carries an SSID replaces deviceApPwd. A missing pwd
                        // key gives an empty password.
                        if (!TextUtils.isEmpty(ssid)) {
                            deviceApPwd = pwd;
                        }
                        break;
                    case UI_STATUS_MODIFY_START://开始修改热点信息
                        //跟新等待对话框
                        showWaitingDialog(getString(R.string.dialog_wait));
                        break;
                    // The device confirmed the new account. The wait dialog is dismissed and
                    // rebuilt with the reboot tip, because dismissing drops the reference. Then
                    // UI_STATUS_REBOOT is scheduled after 10 * 1000 ms, which is 10 seconds.
                    case UI_STATUS_MODIFY_STOP://修改热点信息停止
                        //取消修改修改密码标志
                        isChangePwd = false;
                        //清理等待对话框信息
                        dismissWaitingDialog();
                        //更新等待对话框重启信息
                        showWaitingDialog(getString(R.string.reboot_device_tip));
                        //定时更新界面为UI_STATUS_REBOOT
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_UI, UI_STATUS_REBOOT, 0), 10 * 1000);
                        break;
                    // Runs 10 seconds after UI_STATUS_MODIFY_STOP. It passes command 2 to
                    // CommunicationService, closes the waiting dialog and returns to the settings
                    // screen.
                    case UI_STATUS_REBOOT://重启后提示信息
                        //取消修改密码标志
                        isChangePwd = false;
                        CommunicationService.sendServiceCmd(mApplication, 2, null, 0);
                        //清理等待对话框
                        dismissWaitingDialog();
                        //返回设置界面
                        backToSettings(null);
                        break;
                    default:
                        break;
                }
            }
        }
    };

}
