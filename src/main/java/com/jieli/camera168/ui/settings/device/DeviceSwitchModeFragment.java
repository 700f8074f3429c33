/*
 * Lets the user pick a scanned Wi-Fi network or type an SSID, enter a password, and ask the
 * connected camera to switch into STA mode on that network. A submit click runs changeStaMode
 * (validation), then switchSTAMode, which posts UI_STATUS_MODIFY_START and sends the account
 * through mClientManager. The device's STA_SSID_INFO notification reaches handleCmdEvent through
 * onCmdCallback and is posted back to the main handler as UI_STATUS_MODIFY_STOP. The handler then
 * schedules a phone Wi-Fi switch after 5 s and a reboot step after REBOOT_TIMEOUT, which leaves
 * the page. isSwitchStaMode and the handler's message queue are the state these steps share, and
 * onConnectState reads that queue to decide whether to leave early.
 */
package com.jieli.camera168.ui.settings.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.jieli.camera168.R;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.service.CommunicationService;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.dialog.InputSSIDDialog;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.camera168.util.WifiHelper;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.utils.Code;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备切换STA模式页面
 */
public class DeviceSwitchModeFragment extends BaseFragment {
    //注册切换WIFI模式命令
    private static final int MSG_SWITCH_STA_MODE = HandlerManage.getFreeMessageCode();

    //注册切换WIFI命令
    private static final int MSG_SWITCH_WIFI = HandlerManage.getFreeMessageCode();

    //状态:错误
    private static final int UI_STATUS_ERROR = 0;

    //状态:开启修改
    private static final int UI_STATUS_MODIFY_START = 1;

    //状态:修改结束
    private static final int UI_STATUS_MODIFY_STOP = 2;

    //状态：设备重启中
    private static final int UI_STATUS_REBOOT = 3;
    /**
     * Milliseconds between the device confirming the new STA settings and the UI_STATUS_REBOOT
     * step: 10000 ms is 10 s, while the phone's own Wi-Fi switch is posted at 5 s, so it fires
     * halfway through this wait.
     */
    private static final int REBOOT_TIMEOUT = 10000;

    /**
     * Host activity, taken from the context in onAttach with getActivity as a fallback in
     * onCreate; it drives the top bar and back navigation, and each use is null-checked.
     */
    private CommonActivity mActivity;
    /**
     * Main-thread handler from HandlerManage; it carries the status messages and the delayed Wi-Fi
     * switch, and onConnectState reads its pending queue.
     */
    private Handler mHandler;
    /**
     * Routes both message codes to mOnMessageCallback; a non-null value means it is registered, so
     * initHandler registers only once and onDetach unregisters and clears it.
     */
    private HandlerManage.HandlerFilter mHandlerFilter;
    private WifiHelper mWifiHelper;

    private Spinner mWifiSpinner;
    private EditText mEditWifiPwd;
    private ImageView mHidePwdIv;
    private CheckBox mSaveConfigureBtn;
    private Button mSubmitBtn;
    private InputSSIDDialog mInputSSIDDialog;
    private CommonDialog mWaitingDialog;
    /**
     * Set once the device accepts setSTAAccount; handleCmdEvent acts on a successful STA_SSID_INFO
     * only while it is true, and every handler step clears it again.
     */
    private boolean isSwitchStaMode;

    public static DeviceSwitchModeFragment newInstance() {
        return new DeviceSwitchModeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CommonActivity, otherwise this cast throws ClassCastException.
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mActivity == null) {
            mActivity = (CommonActivity) getActivity();
        }
        mWifiHelper = WifiHelper.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_device_switch_mode, container, false);
        // initView runs before callbacks are enabled because it creates mHandler, which
        // onConnectState and handleCmdEvent dereference.
        initView(contentView);
        enableClientCallback();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume so it follows the latest scan results.
        updateWifiSpinner();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialogs are dismissed before the filter is removed, so no dialog is left attached
        // to a detached fragment.
        dismissSsidDialog();
        dismissWaitingDialog();
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void updateTopBar() {
        if (mActivity != null) {
            mActivity.updateTopBar(getString(R.string.switch_sta_mode), R.drawable.bg_back_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backToSettings(null);
                        }
                    }, 0, null);
        }
    }

    @Override
    public void initView(View parentView) {
        mWifiSpinner = parentView.findViewById(R.id.switch_mode_wifi_selector);
        mEditWifiPwd = parentView.findViewById(R.id.switch_mode_wifi_pwd_edit);
        mHidePwdIv = parentView.findViewById(R.id.show_or_hide_pwd);
        mSaveConfigureBtn = parentView.findViewById(R.id.save_sta_msg);
        mSubmitBtn = parentView.findViewById(R.id.switch_sta_btn);

        initHandler();

        mHidePwdIv.setOnClickListener(mOnClickListener);
        mSubmitBtn.setOnClickListener(mOnClickListener);
    }

    @Override
    public void initHandler() {
        if (mHandlerFilter == null) {
            // The shared main handler is stored here because later steps post to it directly as
            // well as through the filter.
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_SWITCH_STA_MODE);
            // One filter matches both codes, so a single callback handles status changes and the
            // delayed Wi-Fi switch.
            mHandlerFilter.addMessageCode(MSG_SWITCH_WIFI);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    @Override
    protected void onConnectState(int state) {
        // Any state other than 0 is treated as a lost connection and leaves the page, unless the
        // device is rebooting into STA mode: the pending Wi-Fi switch and reboot steps run first.
        if (0 != state && !mHandler.hasMessages(MSG_SWITCH_STA_MODE)) {
            backToSettings(getString(R.string.device_not_connect));
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo notifyInfo) {
        handleCmdEvent(notifyInfo);
    }

    private void updateWifiSpinner() {
        if (null == getActivity()) return;

        // Scan results come from getNonSpecifiedSSIDList with WIFI_PREFIX; null entries are
        // skipped and each SSID goes through formatSSID before display.
        List<ScanResult> list = mWifiHelper.getNonSpecifiedSSIDList(WifiHelper.WIFI_PREFIX);
        List<String> ssidList = new ArrayList<>();
        if (null != list && list.size() > 0) {
            for (ScanResult scanResult : list) {
                if (scanResult != null) {
                    ssidList.add(WifiHelper.formatSSID(scanResult.SSID));
                }
            }
        }
        // The not_found_wifi entry is always appended last, so the list is never empty and its
        // final item opens manual SSID entry; for example, two scanned networks sit at positions 0
        // and 1 and the entry at 2.
        ssidList.add(getString(R.string.not_found_wifi));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_wifi, ssidList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    //划出选项的样式
        mWifiSpinner.setDropDownVerticalOffset(CommonUtil.dp2px(getActivity(), 40));        //选项窗口距离顶部距离

        //加载适配器
        mWifiSpinner.setAdapter(adapter);
        // The listener is attached after the adapter; when the scan finds nothing, the
        // not_found_wifi entry is the only item.
        mWifiSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
    }

    /**
     * 设置显示\隐藏密码UI
     *
     * @param show true:显示，false:隐藏
     */
    private void showOrHidePwdUI(boolean show) {
        if (show) {
            mEditWifiPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEditWifiPwd.requestFocus();
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text.
            mEditWifiPwd.setSelection(mEditWifiPwd.getText().length());
            mHidePwdIv.setImageResource(R.drawable.dbg_show_pwd_selector);
        } else {
            mEditWifiPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEditWifiPwd.requestFocus();
            mEditWifiPwd.setSelection(mEditWifiPwd.getText().length());
            mHidePwdIv.setImageResource(R.mipmap.ic_hide_pwd);
        }
    }

    private void backToSettings(String toast) {
        if (!TextUtils.isEmpty(toast)) {
            ToastUtil.showToastShort(toast);
        }
        if (null != mActivity) {
            // Leaving goes through the activity's back handling rather than removing the fragment
            // directly.
            mActivity.onBackPressed();
        }
    }

    /**
     * 重置Spinner
     */
    private void resetSpinner() {
        // If the not_found_wifi entry is selected, selection returns to position 0; when that
        // entry is the only item, position 0 is itself, so nothing visibly changes.
        String selectedWifi = (String) mWifiSpinner.getSelectedItem();
        if (!TextUtils.isEmpty(selectedWifi)
                && getString(R.string.not_found_wifi).equals(selectedWifi)) {
            mWifiSpinner.setSelection(0);
        }
    }

    /**
     * 展示输入SSID弹框页面
     */
    private void showInputSsidDialog() {
        if (null == getActivity()) return;
        if (mInputSSIDDialog == null) {
            mInputSSIDDialog = InputSSIDDialog.newInstance(getString(R.string.input_new_wifi_ssid));
            mInputSSIDDialog.setOnContentChangeListener(mOnContentChangeListener);
        }
        // Showing is skipped while the dialog is already visible, so repeated selections of the
        // entry do not stack dialogs.
        if (!mInputSSIDDialog.isShow() && !isDetached()) {
            mInputSSIDDialog.show(getFragmentManager(), "input_dialog");
        }
    }

    /**
     * 关闭输入SSID弹框界面
     */
    private void dismissSsidDialog() {
        if (mInputSSIDDialog != null) {
            if (mInputSSIDDialog.isShow()) {
                mInputSSIDDialog.dismiss();
            }
            // Clearing the reference makes the next showInputSsidDialog build a new dialog and
            // attach the listener again.
            mInputSSIDDialog = null;
        }
    }

    /**
     * 展示等待提示
     */
    private void showWaitingDialog(String content) {
        if (null == getActivity()) return;
        if (mWaitingDialog == null) {
            mWaitingDialog = new CommonDialog.Builder().cancel(false).width(0.75f).height(0.3f)
                    .showProgressBar(true).content(content).build();
        }
        // The text is set on every call so a reused dialog shows the new content, but an already
        // visible dialog is not shown again.
        mWaitingDialog.getBuilder().content(content);
        if (!mWaitingDialog.isShow() && !isDetached()) {
            mWaitingDialog.show(getActivity().getSupportFragmentManager(), "waiting_dialog");
        }
    }

    /**
     * 关闭等待提示
     */
    private void dismissWaitingDialog() {
        if (mWaitingDialog != null) {
            if (mWaitingDialog.isShow()) {
                mWaitingDialog.dismiss();
            }
            // Cleared so the next showWaitingDialog builds a new dialog.
            mWaitingDialog = null;
        }
    }

    /**
     * 修改STA模式
     */
    private void changeStaMode() {
        String ssid = (String) mWifiSpinner.getSelectedItem();
        String pwd = mEditWifiPwd.getText().toString().trim();
        boolean isSave = mSaveConfigureBtn.isChecked();
        // A missing selection or the not_found_wifi entry is rejected, and the spinner is moved
        // off that entry.
        if (TextUtils.isEmpty(ssid) || getString(R.string.not_found_wifi).equals(ssid)) {
            ToastUtil.showToastShort(getString(R.string.content_not_empty));
            resetSpinner();
            return;
        }
        // An empty password passes; otherwise the trimmed length must be 8 to 31: "12345678"
        // passes and a 32-character password is rejected.
        if (!TextUtils.isEmpty(pwd) && (pwd.length() < 8 || pwd.length() >= 32)) {
            ToastUtil.showToastShort(getString(R.string.password_over_limit));
            return;
        }
        switchSTAMode(ssid, pwd, isSave);
    }

    /**
     * 切换STA模式
     *
     * @param ssid 设备STA模式下的WIFI名称
     * @param pwd  设备STA模式下的WIFI密码
     * @param isSave 是否保存
     */
    private void switchSTAMode(final String ssid, final String pwd, final boolean isSave) {
        // Without a live client the page leaves at once instead of waiting for a reply that cannot
        // come.
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        // The waiting dialog is posted before the command is sent, so it is queued ahead of any
        // reply.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SWITCH_STA_MODE, UI_STATUS_MODIFY_START, 0));
        mClientManager.setSTAAccount(ssid, pwd, isSave, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                // A response of 1 means the device accepted the account and the flow waits for
                // STA_SSID_INFO; any other value leaves with a failure toast while the fragment is
                // still added.
                if (1 != integer && isAdded()) {
                    backToSettings(getString(R.string.send_cmd_failed));
                } else {
                    isSwitchStaMode = true;
                }
            }
        });
    }

    /**
     * A successful STA_SSID_INFO, with errorType 0 and only while isSwitchStaMode is set, becomes
     * UI_STATUS_MODIFY_STOP carrying the device's ssid and pwd. A failed one becomes
     * UI_STATUS_ERROR with errorType in arg2 whatever the flag. Other topics are ignored, and a
     * null params map is replaced by an empty one so lookups return null.
     */
    private void handleCmdEvent(NotifyInfo notifyInfo) {
        String topic = notifyInfo.getTopic();
        if (TextUtils.isEmpty(topic)) return;
        int errorType = notifyInfo.getErrorType();
        Map<String, String> params = notifyInfo.getParams();
        if (params == null) params = new HashMap<>();
        switch (errorType) {
            case 0:
                switch (topic) {
                    case "STA_SSID_INFO":
                        if (isSwitchStaMode) {
                            String ssid = params.get("ssid");
                            String pwd = params.get("pwd");
                            Message message = mHandler.obtainMessage();
                            message.what = MSG_SWITCH_STA_MODE;
                            message.arg1 = UI_STATUS_MODIFY_STOP;
                            Bundle bundle = new Bundle();
                            bundle.putString("ssid", ssid);
                            bundle.putString("pwd", pwd);
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                        }
                        break;
                }
                break;
            default:
                switch (topic) {
                    case "STA_SSID_INFO":
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SWITCH_STA_MODE, UI_STATUS_ERROR , errorType));
                        break;
                }
                break;
        }
    }

    /**
     * 消息处理器回调
     */
    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the fragment is removed are dropped, because every branch
            // touches views, dialogs or getString.
            if (!isAdded() || isDetached()) return;
            if (msg == null) return;
            if (msg.what == MSG_SWITCH_STA_MODE) {
                switch (msg.arg1) {
                    case UI_STATUS_MODIFY_START:
                        showWaitingDialog(getString(R.string.dialog_wait));
                        break;
                    // Confirmation from the device: the Wi-Fi switch is queued for 5 s and the
                    // reboot step for REBOOT_TIMEOUT, so the pending MSG_SWITCH_STA_MODE keeps
                    // onConnectState from leaving while the device drops the link.
                    case UI_STATUS_MODIFY_STOP:
                        isSwitchStaMode = false;
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            Message message = mHandler.obtainMessage();
                            message.what = MSG_SWITCH_WIFI;
                            message.setData(bundle);
                            mHandler.sendMessageDelayed(message, 5 * 1000);
                        }
                        dismissWaitingDialog();
                        // Dismissing first forces a new dialog with the reboot text, since
                        // showWaitingDialog will not show again a dialog that is already visible.
                        showWaitingDialog(getString(R.string.reboot_device_tip));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SWITCH_STA_MODE, UI_STATUS_REBOOT, 0), REBOOT_TIMEOUT);
                        break;
                    case UI_STATUS_REBOOT:
                        isSwitchStaMode = false;
                        dismissWaitingDialog();
                        dismissSsidDialog();
                        // Command 2 is sent to CommunicationService once the reboot wait has
                        // passed, and the page leaves, since the link may already be gone.
                        CommunicationService.sendServiceCmd(mApplication, 2, null, 0);
                        backToSettings(null);
                        break;
                    // Error text: a nonzero arg2 is described through Code.getCodeDescription, a
                    // String in obj replaces it, and with arg2 0 and no obj no toast appears;
                    // handleCmdEvent always passes a nonzero errorType, so its errors are always
                    // shown.
                    case UI_STATUS_ERROR:
                        isSwitchStaMode = false;
                        dismissWaitingDialog();
                        int code = msg.arg2;
                        String msgStr = code != 0 ? getString(R.string.set_failed) + ":" + Code.getCodeDescription(code) : "";
                        if (msg.obj != null && msg.obj instanceof String) {
                            msgStr = getString(R.string.set_failed) + ":" + msg.obj;
                        }
                        if (!TextUtils.isEmpty(msgStr)) {
                            ToastUtil.showToastShort(msgStr);
                        }
                        break;
                }
            } else if (msg.what == MSG_SWITCH_WIFI) {
                // Runs 5 s after confirmation: device search mode is set to 1, then the phone
                // joins the SSID the device reported, with the password defaulting to an empty
                // string when absent.
                isSwitchStaMode = false;
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    String ssid = bundle.getString("ssid");
                    String pwd = bundle.getString("pwd", "");
                    SystemHelper.getInstance().setDeviceSearchMode(1);
                    mWifiHelper.connectWifi(mApplication, ssid, pwd);
                }
            }
        }
    };

    /**
     * 点击事件监听器
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isDetached() || null == v) return;
            if (v == mHidePwdIv) {
                //显示或隐藏密码
                boolean isShowPwd = !(mEditWifiPwd.getTransformationMethod() instanceof PasswordTransformationMethod);
                showOrHidePwdUI(!isShowPwd);
            } else if (v == mSubmitBtn) {
                changeStaMode();
            }
        }
    };

    /**
     * Spinner监听器
     */
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String value = (String) parent.getItemAtPosition(position);
            if (TextUtils.isEmpty(value)) return;
            // Picking the not_found_wifi entry opens the manual SSID dialog instead of choosing a
            // network.
            if (getString(R.string.not_found_wifi).equals(value)) {
                showInputSsidDialog();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With no selection left, resetSpinner is called to move off the not_found_wifi entry.
            resetSpinner();
        }
    };

    /**
     * 输入SSID变化监听器
     */
    private InputSSIDDialog.OnContentChangeListener mOnContentChangeListener = new InputSSIDDialog.OnContentChangeListener() {
        @Override
        public void onContentResult(String result) {
            // An empty result or one longer than 32 characters is refused and the spinner is moved
            // off the not_found_wifi entry.
            if (TextUtils.isEmpty(result)) {
                ToastUtil.showToastShort(getString(R.string.content_not_empty));
                resetSpinner();
                return;
            }
            if (result.length() > 32) {
                ToastUtil.showToastShort(getString(R.string.content_over_limit));
                resetSpinner();
                return;
            }
            // The typed SSID goes into the list before the placeholder and is selected, so
            // changeStaMode submits it.
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) mWifiSpinner.getAdapter();
            // The typed SSID goes in just before the not_found_wifi entry and is then selected:
            // with two scanned networks the count is 3, the new entry lands at 2, the count
            // becomes 4, and selecting 2 picks it while the not_found_wifi entry moves to 3.
            adapter.insert(result, adapter.getCount() - 1);
            mWifiSpinner.setSelection(adapter.getCount() - 2);
            dismissSsidDialog();
        }

        @Override
        public void onCancel() {
            // Cancelling the dialog moves the spinner off the not_found_wifi entry so a later
            // submit does not send it.
            resetSpinner();
        }
    };

}
