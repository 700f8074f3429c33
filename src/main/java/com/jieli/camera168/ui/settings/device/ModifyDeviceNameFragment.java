/*
 * Lets the user rename the device's Wi-Fi access point: the edit box holds only the part after
 * WifiHelper.WIFI_PREFIX, and saving sends the prefix plus that text together with the stored
 * password. A TextWatcher strips spaces and newlines, keeps the typed part within 31 minus the
 * prefix length in UTF-8 bytes, and shows the count in a tip line. Device replies reach
 * onCmdCallback and become MSG_UPDATE_UI messages whose arg1 picks a UI status, and
 * mOnMessageCallback handles them on the main handler. A rename goes through MODIFY_START, a
 * successful send that sets isChangeSSID, an AP_SSID_INFO notification read as MODIFY_STOP, and
 * ten seconds later REBOOT, which disconnects and goes back.
 */
package com.jieli.camera168.ui.settings.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import com.jieli.camera168.util.WifiHelper;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改设备名fragment
 */
public class ModifyDeviceNameFragment extends BaseFragment {
    /**
     * Any MSG_UPDATE_UI sent with sendEmptyMessage has arg1 0, so it lands on this status: it
     * clears isChangeSSID and closes both dialogs.
     */
    private static final int UI_STATUS_ERROR = 0x00;
    private static final int UI_STATUS_UPDATE = 0x01;
    private static final int UI_STATUS_MODIFY_START = 0x02;
    private static final int UI_STATUS_MODIFY_STOP = 0x03;
    private static final int UI_STATUS_REBOOT = 0x04;
    /**
     * This is the single message code handled here; the filter registered in initHandler is keyed
     * to it and the status travels in arg1.
     */
    private static final int MSG_UPDATE_UI = HandlerManage.getFreeMessageCode();

    private CommonActivity mActivity;
    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;
    private CommonDialog mNotifyDialog, mWaitingDialog;

    //view
    private TextView mPrefixTv, mTipTv;
    private EditText mEditDevName;

    /**
     * mInputStart and mInputCount hold the start and length of the text that was just inserted, as
     * reported by onTextChanged. afterTextChanged uses them to remove or trim that text.
     */
    private int mInputCount = 0;
    private int mInputStart = 0;
    /**
     * Set to true after setApAccount succeeds and read in onCmdCallback, so the next AP_SSID_INFO
     * is taken as the end of a rename rather than a plain refresh. It is volatile so that a write
     * on one thread is seen on another.
     */
    private volatile boolean isChangeSSID = false;

    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages go through a shared main handler and can arrive after the fragment has left
            // its activity, as the ten-second REBOOT message can. Without this check, getString
            // and the dialog code would run with no host.
            if (isDetached() || !isAdded()) return;
            if (msg == null) return;
            if (msg.what == MSG_UPDATE_UI) {
                int uiStatus = msg.arg1;
                Bundle bundle = msg.getData();
                String ssid = null;
                if (bundle != null) {
                    ssid = bundle.getString("ssid");
                }
                switch (uiStatus) {
                    case UI_STATUS_UPDATE:
                        if (!TextUtils.isEmpty(ssid)) {
                            updateEditNameText(ssid);
                        }
                        break;
                    case UI_STATUS_MODIFY_START:
                        showWaitingDialog(getString(R.string.dialog_wait));
                        break;
                    case UI_STATUS_MODIFY_STOP:
                        isChangeSSID = false;
                        dismissWaitingDialog();
                        showWaitingDialog(getString(R.string.reboot_device_tip));
                        // The reboot tip stays up for 10 * 1000 ms, then the REBOOT status
                        // disconnects and leaves the page.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_UI, UI_STATUS_REBOOT, 0), 10 * 1000L);
                        break;
                    case UI_STATUS_REBOOT:
                        isChangeSSID = false;
                        //断开连接
                        CommunicationService.sendServiceCmd(mApplication, 2, null, 0);
                        dismissWaitingDialog();
                        //返回上一页
                        backToSettings(null);
                        break;
                    case UI_STATUS_ERROR:
                        isChangeSSID = false;
                        // This also runs when backToSettings is called, so leaving the page never
                        // leaves a dialog up.
                        dismissNotifyDialog();
                        dismissWaitingDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mInputStart = start;
            mInputCount = count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String editable = s.toString();
            String str = stringFilter(editable);
            // setText fires this watcher again. On that second pass the text matches its filtered
            // form, so the else branch then checks the length and updates the tip.
            if (!editable.equals(str)) {
                mEditDevName.setText(str);
                //设置新的光标所在位置
                mEditDevName.setSelection(str.length());
            } else {
                int count = getCurLength(editable);
                int prefixLen = mPrefixTv.getText().length();
                int curInput = 0;
                try {
                    // This counts the typed text in UTF-8 bytes. It is compared with limitSize,
                    // which has already had the prefix taken off.
                    curInput = mEditDevName.getText().toString().getBytes("utf-8").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                int limitSize = 31 - prefixLen;
                if (curInput > limitSize) {
                    // When the byte total is over budget and the text is all ASCII (one byte a
                    // char), the end of the text just typed or pasted is cut so that limitSize
                    // chars remain. Otherwise, if the 3-per-non-ASCII estimate is over, the text
                    // just typed or pasted is removed, using the place and count from
                    // onTextChanged.
                    if (count == s.length()) {
                        // Example: with limitSize 20, 18 ASCII chars typed, and 5 pasted at the
                        // end, s has 23 chars, start 18, count 5 and end 23. The code deletes [20,
                        // 23), which keeps 20 chars and the first two pasted ones. The delete
                        // fires the watcher again, and that pass refreshes the tip.
                        int end = mInputStart + mInputCount;
                        s.delete(end - (s.length() - limitSize), end);
                    } else if (count > limitSize) {
                        s.delete(mInputStart, mInputStart + mInputCount);
                    }
                } else {
                    mTipTv.setText(R.string.device_name_input_limit);
                    mTipTv.setTextColor(getResources().getColor(R.color.text_press_gray));
                }
                try {
                    // The tip uses the same limit as the check above and shows the byte count
                    // after any trimming.
                    updateTip(limitSize, s.toString().getBytes("utf-8").length);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only plain spaces and newline characters are removed; tabs and other whitespace stay.
     */
    private String stringFilter(String str) {
        str = str.replaceAll(" ", "");
        str = str.replaceAll("\n", "");
        return str;
    }

    public static ModifyDeviceNameFragment newInstance() {
        return new ModifyDeviceNameFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CommonActivity, otherwise this cast throws ClassCastException.
        mActivity = (CommonActivity) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This covers the case where onAttach ran before an activity was available.
        if (mActivity == null) {
            mActivity = (CommonActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_modify_device_name, container, false);
        initView(contentView);
        enableClientCallback();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state is refreshed on every resume, so coming back to the page leaves it if the
        // connection is gone or fills it with the latest SSID.
        syncDeviceStatus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismissNotifyDialog();
        dismissWaitingDialog();
        if (mHandlerFilter != null) {
            // Unregistering stops later MSG_UPDATE_UI messages, such as a pending REBOOT, from
            // reaching this fragment's callback.
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void updateTopBar() {
        if (mActivity != null) {
            mActivity.updateTopBar(getString(R.string.device_name),
                    R.drawable.bg_back_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backToSettings(null);
                        }
                    },
                    0,
                    null,
                    getString(R.string.save),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mClientManager.isClientConnected()) {
                                backToSettings(getString(R.string.device_not_connect));
                                return;
                            }
                            // trim only touches the ends, but the watcher has already stripped
                            // inner spaces and newlines.
                            String newName = mEditDevName.getText().toString().trim();
                            if (!TextUtils.isEmpty(newName)) {
                                String ipAddr = mClientManager.getClientConnectedIpAddress();
                                DeviceInfo deviceInfo = mDeviceInfoManager.getDeviceInfo(ipAddr);
                                String ssid = deviceInfo.getApSSID();
                                String pwd = deviceInfo.getApPwd();
                                // The name shown in the box has no prefix, so the prefix is added
                                // again before comparing with the SSID stored for the connected
                                // IP. For example, if the box still shows the stored name, curSSID
                                // equals ssid and nothing is sent.
                                String curSSID = WifiHelper.WIFI_PREFIX + newName;
                                if (curSSID.equals(ssid)) {
                                    ToastUtil.showToastShortAndLog(getString(R.string.ssid_no_change));
                                } else {
                                    // The stored password is passed along unchanged, so only the
                                    // SSID changes.
                                    showNotifyDialog(curSSID, pwd);
                                }
                            } else {
                                ToastUtil.showToastShortAndLog(getString(R.string.ssid_not_allow_empty));
                            }
                        }
                    });
        }
    }

    @Override
    public void initView(View contentView) {
        mPrefixTv = contentView.findViewById(R.id.device_name_prefix_tv);
        mEditDevName = contentView.findViewById(R.id.device_name_edit_view);
        mTipTv = contentView.findViewById(R.id.tip_tv);
        // The handler filter must be registered before any status message is posted;
        // backToSettings and onCmdCallback use mHandler.
        initHandler();
        mPrefixTv.setText(WifiHelper.WIFI_PREFIX);

        //监听输入变化
        mEditDevName.addTextChangedListener(mTextWatcher);
    }

    @Override
    public void initHandler() {
        if (mHandlerFilter == null) {
            mHandler = mHandlerManage.getMainHandler();
            // The null check means the filter is registered once, even when the view is recreated.
            // onDetach clears it so the next attach registers it again.
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_UPDATE_UI);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    /**
     * 更新提交输入数限制提示
     */
    private void updateTip(int allowInput, int curInput) {
        String tip = String.format(getString(R.string.device_name_input_limit), allowInput, curInput);
        mTipTv.setText(tip);
    }

    /**
     * 更新设备名输入框
     */
    private void updateEditNameText(String ssid) {
        int prefixLen = WifiHelper.WIFI_PREFIX.length();
        // The SSID must be at least as long as the prefix, otherwise substring throws. The first
        // WIFI_PREFIX.length() chars are dropped without checking that they match.
        mEditDevName.setText(ssid.substring(prefixLen));
        int textLen = mEditDevName.getText().length();
        // setText triggers the watcher, which updates the tip, and the cursor is then moved to the
        // end.
        mEditDevName.setSelection(textLen);
    }

    /**
     * 同步最新的设备状态
     */
    private void syncDeviceStatus() {
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        String ip = mClientManager.getClientConnectedIpAddress();
        //获取记录的设备信息
        DeviceInfo deviceInfo = mDeviceInfoManager.getDeviceInfo(ip);
        // An empty cached SSID means the device has not reported one yet. It is then requested,
        // and the box is filled later when AP_SSID_INFO reaches onCmdCallback with status UPDATE.
        String ssid = deviceInfo.getApSSID();
        if (!TextUtils.isEmpty(ssid)) {
            updateEditNameText(ssid);
        } else {
            //从设备获取信息
            mClientManager.requestApInfo(new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    // Only a result code of 1 counts as success here. Any other code leaves the
                    // page, but only while the fragment is still added.
                    if (1 != code && isAdded()) {
                        backToSettings(getString(R.string.send_cmd_failed));
                    }
                }
            });
        }
        try {
            int prefixLen = mPrefixTv.getText().length();
            // The tip counts UTF-8 bytes, like the watcher. Example: for a five-char prefix and
            // "abc" in the box, it shows 26 allowed and 3 used.
            int allowInput = 31 - prefixLen;
            int curInput = mEditDevName.getText().toString().getBytes("utf-8").length;
            updateTip(allowInput, curInput);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取字符串实际长度（非ASCII字符占3）
     *
     * @param sequence 待计算的字符串
     * @return 字符串实际长度
     */
    private int getCurLength(CharSequence sequence) {
        // Chars below 128 count as one and every other char counts as three, so "ab" plus one
        // non-ASCII char gives 5. The watcher compares this with s.length() to tell whether the
        // text is all ASCII.
        int count = 0;
        if (sequence == null)
            return count;
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            if (c < 128) {
                count++;
            } else {
                count += 3;
            }
        }
        return count;
    }

    /**
     * 连接状态回调
     *
     * @param status 连接状态
     */
    @Override
    protected void onConnectState(int status) {
        // Any status other than 0 is treated as a lost connection and leaves the page.
        if (0 != status) {
            backToSettings(getString(R.string.device_not_connect));
        }
    }

    /**
     * 处理命令返回值或者通知
     *
     * @param info 通知类或者返回值类
     */
    @Override
    protected void onCmdCallback(NotifyInfo info) {
        String topic = info.getTopic();
        if (TextUtils.isEmpty(topic)) return;
        int errorType = info.getErrorType();
        Map params = info.getParams();
        if (null == params) {
            // An empty map makes the lookups below return null instead of throwing.
            params = new HashMap();
        }
        switch (errorType) {
            case 0:
                switch (topic) {
                    case "AP_SSID_INFO":
                        String ssid = (String) params.get("ssid");
                        String pwd = (String) params.get("pwd");
                        int status = UI_STATUS_UPDATE;
                        // isChangeSSID is true only after the device accepted setApAccount, so
                        // this notification confirms the rename and starts the reboot wait.
                        if (isChangeSSID) {
                            status = UI_STATUS_MODIFY_STOP;
                        }
                        Message message = mHandler.obtainMessage();
                        message.what = MSG_UPDATE_UI;
                        message.arg1 = status;
                        Bundle bundle = new Bundle();
                        bundle.putString("ssid", ssid);
                        // The password is bundled, but the message callback reads only "ssid".
                        bundle.putString("pwd", pwd);
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                        break;

                }
                break;
            default:
                switch (topic) {
                    case "AP_SSID_INFO":
                        // An error reply has no status in arg1, so it is handled as
                        // UI_STATUS_ERROR: dialogs close and the rename flag is cleared.
                        mHandler.sendEmptyMessage(MSG_UPDATE_UI);
                        break;
                }
                break;
        }
    }

    private void backToSettings(String toastMsg) {
        // The empty message runs as UI_STATUS_ERROR, which clears the flag and dismisses any open
        // dialogs before the activity goes back.
        mHandler.sendEmptyMessage(MSG_UPDATE_UI);
        if (!TextUtils.isEmpty(toastMsg)) {
            ToastUtil.showToastShort(toastMsg);
        }
        if (mActivity != null) {
            mActivity.onBackPressed();
        }
    }

    /**
     * 显示改名提示对话框
     *
     * @param ssid 将更改的ap ssid
     * @param pwd  新ap pwd
     */
    private void showNotifyDialog(String ssid, String pwd) {
        if (getActivity() == null) return;
        // The dialog is built once and reused until dismissNotifyDialog clears it. The confirm
        // handler reads the SSID and password from the arguments set below, so it always sends the
        // values from the latest save.
        if (mNotifyDialog == null) {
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
                            Bundle bundle = mNotifyDialog.getArguments();
                            if (bundle != null) {
                                String ssid = bundle.getString("ssid");
                                String pwd = bundle.getString("pwd");
                                requestChangeApSSID(ssid, pwd);
                            }
                            dismissNotifyDialog();
                        }
                    })
                    .build();
        }
        Bundle bundle = new Bundle();
        bundle.putString("ssid", ssid);
        bundle.putString("pwd", pwd);
        // The arguments are replaced on each call, including when the dialog already exists, so
        // confirm never sends the SSID from an earlier save.
        mNotifyDialog.setArguments(bundle);
        if (!mNotifyDialog.isShow() && !isDetached()) {
            mNotifyDialog.show(getActivity().getSupportFragmentManager(), "notify_dialog");
        }
    }

    private void dismissNotifyDialog() {
        if (mNotifyDialog != null) {
            if (mNotifyDialog.isShow()) {
                mNotifyDialog.dismiss();
            }
            // Clearing the field means the next show builds a new dialog.
            mNotifyDialog = null;
        }
    }

    private void showWaitingDialog(String message) {
        if (getActivity() == null) return;
        if (mWaitingDialog == null) {
            mWaitingDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .width(0.75f)
                    .height(0.30f)
                    .showProgressBar(true)
                    .content(message)
                    .build();
        }
        // When the dialog already exists, only its builder's content is changed. MODIFY_STOP
        // dismisses it first, so the reboot tip always gets a freshly built dialog.
        mWaitingDialog.getBuilder().content(message);
        if (!mWaitingDialog.isShow() && !isDetached()) {
            mWaitingDialog.show(getActivity().getSupportFragmentManager(), "waiting_dialog");
        }
    }

    private void dismissWaitingDialog() {
        if (mWaitingDialog != null) {
            if (mWaitingDialog.isShow()) {
                mWaitingDialog.dismiss();
            }
            mWaitingDialog = null;
        }
    }

    /**
     * 请求修改设备ap信息
     *
     * @param ssid 将更改的ap ssid
     * @param pwd  新ap pwd
     */
    private void requestChangeApSSID(String ssid, String pwd) {
        if (!TextUtils.isEmpty(ssid)) {
            // The waiting dialog is posted before the command is sent, and the device's
            // AP_SSID_INFO notification later replaces it with the reboot tip.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UI, UI_STATUS_MODIFY_START, 0));
            mClientManager.setApAccount(ssid, pwd, true, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (1 != code && isAdded()) {
                        backToSettings(getString(R.string.send_cmd_failed));
                    } else {
                        // The flag is set only once the command is accepted. An AP_SSID_INFO that
                        // arrives before this is still treated as a plain update.
                        isChangeSSID = true;
                    }
                }
            });
        } else {
            JL_Log.i(tag, "requestChangeApSSID :: param is error.");
            // An empty SSID sends the empty message, that is UI_STATUS_ERROR, so nothing is left
            // waiting.
            mHandler.sendEmptyMessage(MSG_UPDATE_UI);
        }
    }
}
