/*
 * Switches the app between two languages shown as two radio buttons: button 0 stands for language
 * code 1 and button 1 for code 5, with the cached code read and saved through SystemHelper.
 * Tapping a button calls changeAppLanguage, which applies the locale, caches the code, broadcasts
 * the change and goes back. A device path also exists. changeDeviceLanguage posts a start message
 * and sends the code to the device, and the device's LANGUAGE notification, handled by
 * handleCmdEvent, posts a stop message. Messages reach mOnMessageCallback through a HandlerManage
 * filter registered once in initHandler and removed in onDetach. A successful stop applies the
 * code locally.
 */
package com.jieli.camera168.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jieli.camera168.R;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.CustomActions;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 语言模式
 */
public class LanguageFragment extends BaseFragment {

    /**
     * These are the arg1 values of the result message: start sets SystemHelper's language-changing
     * flag, and stop clears it and handles the outcome.
     */
    private static final int STATUS_START = 0x00;
    private static final int STATUS_STOP = STATUS_START + 1;

    /**
     * Obtained from HandlerManage once, when the class is initialised; the registered filter is
     * keyed on this code.
     */
    private static final int MSG_RESULT_CHANGE_LANGUAGE = HandlerManage.getFreeMessageCode();
    private CommonActivity mActivity;

    private RadioGroup mLanguageGroup; //语言选项

    private SystemHelper mSystemHelper;
    /**
     * The shared main handler; every result message is sent to it with MSG_RESULT_CHANGE_LANGUAGE.
     */
    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;

    public static LanguageFragment newInstance() {
        return new LanguageFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mActivity == null) {
            mActivity = (CommonActivity) getActivity();
        }
        mSystemHelper = SystemHelper.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);
        initView(view);
        enableClientCallback();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on each resume from the cached code.
        updateLanguageCode();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistered on detach, matching the once-per-attach registration in initHandler.
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void initView(View view) {
        mLanguageGroup = view.findViewById(R.id.language_radio_layout);
        mLanguageGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        initHandler();
    }

    @Override
    public void initHandler() {
        // Registration happens once per attach even though initView runs on every view creation.
        if (mHandlerFilter == null) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_RESULT_CHANGE_LANGUAGE);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    @Override
    public void updateTopBar() {
        if (mActivity == null) return;
        mActivity.updateTopBar(getString(R.string.language), R.drawable.bg_back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backSettings();
            }
        }, 0, null);
    }

    /**
     * 更新语言代码
     */
    private void updateLanguageCode() {
        int index = getUILanguageIndex(mSystemHelper.getCacheLanguageCode());
        // Any index other than 0 checks the second button. Checking fires the listener, which
        // returns because the index then matches the cached one.
        if (index == 0) {
            ((RadioButton) mLanguageGroup.getChildAt(0)).setChecked(true);
        } else {
            ((RadioButton) mLanguageGroup.getChildAt(1)).setChecked(true);
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo info) {
        handleCmdEvent(info);
    }

    /**
     * 返回设置
     */
    private void backSettings() {
        if (mActivity != null) {
            mActivity.onBackPressed();
        }
    }

    /**
     * 改变语言
     *
     * @param index 语言下标
     */
    private void changeLanguage(int index) {
        // Nothing happens when the requested index already matches the cached language.
        int cacheIndex = getUILanguageIndex(mSystemHelper.getCacheLanguageCode());
        if (cacheIndex == index) {
            JL_Log.w(tag, "cacheIndex == index, " + cacheIndex);
            return;
        }
        // When connected, the device is asked to switch, and the local change waits for its
        // notification. Otherwise the app language is changed after 300 ms on the main handler.
        if (mClientManager.isClientConnected()) {
            changeDeviceLanguage(index);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeAppLanguage(getDeviceLanguageIndex(index));
                }
            }, 300);
        }
    }

    /**
     * 修改应用语言
     *
     * @param languageCode 语言代码
     */
    private void changeAppLanguage(String languageCode) {
        // Steps run in order: the locale is applied, the code is cached as an integer, the calling
        // thread sleeps 200 ms, then the broadcast is sent and the screen is left. languageCode
        // must be numeric or Integer.valueOf throws NumberFormatException.
        CommonUtil.changeAppLanguage(mApplication, languageCode);
        mSystemHelper.saveCacheLanguageCode(Integer.valueOf(languageCode));
        SystemClock.sleep(200);
        //改变语言广播
        Intent intent = new Intent(CustomActions.ACTION_LANGUAGE_CHANGE);
        // Receivers get the code under "change_language" and is_handle set to false.
        intent.putExtra("change_language", languageCode);
        intent.putExtra("is_handle", false);
        mApplication.sendBroadcast(intent);

        backSettings();
    }

    /**
     * 改变设备语言
     *
     * @param index 语言下标
     */
    private void changeDeviceLanguage(int index) {
        // Rechecked here because the connection may have dropped. A stop with arg2 0 makes the
        // callback show the failure toast.
        if (!mClientManager.isClientConnected()) {
            JL_Log.w(tag, "changeDeviceLanguage :: Device not connect.");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_CHANGE_LANGUAGE, STATUS_STOP, 0));
            return;
        }
        // The start message raises the changing flag before the command goes out.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_CHANGE_LANGUAGE, STATUS_START, 0));
        // The UI index is mapped to a device code, e.g. index 1 → "5" → 5.
        mClientManager.setLanguage(Integer.valueOf(getDeviceLanguageIndex(index)),
                new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                        // Only a result other than 1 is handled here; success waits for the
                        // device's LANGUAGE notification.
                        if (1 != integer) {
                            // 发送失败时，返回结果给UI
                            JL_Log.w(tag, "changeDeviceLanguage :: send cmd failed.");
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_CHANGE_LANGUAGE, STATUS_STOP, 0));
                        }
                    }
                });
    }

    /**
     * 根据语言代码获取UI语言下标
     *
     * @param code 语言代码
     * @return UI语言下标
     */
    private int getUILanguageIndex(int code) {
        // Maps a cached code to a button: 5 → 1, and every other code, including 1 and negatives,
        // → 0.
        if (code < 0) return 0;
        if (code == 1) {
            return 0;
        } else if (code == 5) {
            return 1;
        }
        return 0;
    }

    /************************************************************************************************************
     *******************************************   Radio group listener   ****************************************
     ************************************************************************************************************/
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // indexOfChild gives -1 for an unknown id, which matches neither branch below.
            int index = mLanguageGroup.indexOfChild(mLanguageGroup.findViewById(checkedId));
            int cacheIndex = getUILanguageIndex(mSystemHelper.getCacheLanguageCode());
            // Skips the callback fired by updateLanguageCode, as well as repeat taps.
            if (index == cacheIndex) {
                JL_Log.w(tag, "No need to set! cacheIndex == index=" + cacheIndex);
                return;
            }
            // UI index 0 applies code 1 and index 1 applies code 5, the inverse of
            // getUILanguageIndex.
            if (index == 0) {
                //设置应用语言
                changeAppLanguage("1");
            } else if (index == 1) {
                //设置应用语言
                changeAppLanguage("5");
            }
        }
    };

    /**
     * 根据app语言下标获取设备语言下标
     *
     * @param index app端语言下标
     * @return 设备端语言下标
     */
    private String getDeviceLanguageIndex(int index) {
        // Any index other than 1 maps to code "1".
        return index == 1 ? "5" : "1";
    }

    /**
     * 处理命令事件
     *
     * @param info 通知信息
     */
    private void handleCmdEvent(NotifyInfo info) {
        String topic = info.getTopic();
        // Notifications without a topic are ignored.
        if (TextUtils.isEmpty(topic)) return;
        int errorType = info.getErrorType();
        Map<String, Object> params = info.getParams();
        // An empty map in place of null lets params.get below return null instead of throwing.
        if (null == params) {
            params = new HashMap<>();
        }
        // With errorType 0 the reported code is examined. Any other value on a LANGUAGE topic
        // posts a stop with arg2 0.
        switch (errorType) {
            case 0:
                switch (topic) {
                    case "LANGUAGE": {
                        String lagCode = (String) params.get("lag");
                        int code = CommonUtil.convertToInt(lagCode);
                        // The code is applied only when it is non-negative and differs from the
                        // cached one; e.g. cached 1 and device 5 posts a success stop carrying
                        // "5". An equal code posts arg2 0, which the callback shows as a failure
                        // toast.
                        if (code > -1 && code != SystemHelper.getInstance().getCacheLanguageCode()) { //需要设置
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_CHANGE_LANGUAGE, STATUS_STOP, 1, lagCode));
                        } else {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_CHANGE_LANGUAGE, STATUS_STOP, 0));
                        }
                    }
                    break;
                }
                break;
            default:
                switch (topic) {
                    case "LANGUAGE": {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_CHANGE_LANGUAGE, STATUS_STOP, 0));
                    }
                    break;
                }
                break;
        }
    }

    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after detach are dropped, because getString and the language
            // change need an attached fragment.
            if (!isAdded() || isDetached()) {
                return;
            }
            if (msg == null) return;
            int what = msg.what;
            if (MSG_RESULT_CHANGE_LANGUAGE == what) {
                int status = msg.arg1;
                switch (status) {
                    case STATUS_START:
                        mSystemHelper.setChangeLanguage(true);
                        break;
                    case STATUS_STOP:
                        mSystemHelper.setChangeLanguage(false);
                        // arg2 of 1 marks success, and the language code travels in obj as a
                        // String.
                        boolean isOk = msg.arg2 == 1;
                        if (isOk) {
                            String lagCode = (String) msg.obj;
                            if (!TextUtils.isEmpty(lagCode)) {
                                changeAppLanguage(lagCode);
                            }
                        } else {
                            // Every stop with arg2 0 ends here, including an unchanged code
                            // reported by the device.
                            ToastUtil.showToastShort(getString(R.string.set_failed));
                        }
                        break;
                }
            }
        }
    };
}
