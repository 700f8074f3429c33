/*
 * Base fragment that caches the application and the client, device-info and handler singletons in
 * onCreate, refreshes the top bar on every resume and can subscribe to client events.
 * enableClientCallback registers one EventCallback that forwards connection-state changes, passes
 * each notification with a non-empty topic to onCmdCallback, and turns SD_STATUS and TF_CAP
 * notifications into onCardStatusChange calls; subclasses override the empty hooks to react. The
 * callback is unregistered in onDetach. Messages for a parent go through callbackMessage to an
 * IChildMessageListener, and changeFragment swaps child fragments inside this fragment.
 */
package com.jieli.camera168.ui.base;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.EventCallback;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {
    protected String tag = this.getClass().getSimpleName();
    private Bundle bundle;
    protected MainApplication mApplication;
    protected ClientManager mClientManager;
    protected DeviceInfoManager mDeviceInfoManager;
    protected HandlerManage mHandlerManage;
    protected IChildMessageListener mIChildMessageListener;
    protected volatile boolean isEnableCallback = false;//是否启用监听回调 true:启用；false:禁用


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = MainApplication.getApplication();
        mClientManager = ClientManager.getInstance();
        mDeviceInfoManager = DeviceInfoManager.getInstance();
        mHandlerManage = HandlerManage.getInstance();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Subclasses refresh their top bar here on every resume; the base method is empty.
        updateTopBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        disabledClientCallback();
    }

    /**
     * 获取bundle数据
     *
     * @return bundle
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * 设置bundle数据
     *
     * @param bundle 数据
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * 开启客户端消息回调
     */
    public void enableClientCallback() {
        mClientManager.registerEventCallback(mEventCallback);
        isEnableCallback = true;
    }

    /**
     * 禁用客户端回调
     */
    public void disabledClientCallback() {
        // The flag makes repeated calls, including the one from onDetach, unregister only once per
        // enable.
        if (isEnableCallback) {
            isEnableCallback = false;
            mClientManager.unregisterEventCallback(mEventCallback);
        }
    }


    public void setChildMessageListener(IChildMessageListener listener) {
        this.mIChildMessageListener = listener;
    }


    protected void callbackMessage(Message message) {
        // Messages are dropped silently when no parent listener is set or the message is null.
        if (mIChildMessageListener != null && message != null) {
            mIChildMessageListener.onChildMessageCallback(message);
        }
    }

    public void initHandler() {
    }

    public void initView(View v) {
    }


    public void updateTopBar() {

    }


    /**
     * 客户端消息监听
     */
    private EventCallback mEventCallback = new EventCallback() {
        @Override
        public void onStateChanged(Integer status) {
            super.onStateChanged(status);
            onConnectState(status);
        }

        @Override
        public void onNotify(NotifyInfo info) {
            super.onNotify(info);
            if (info == null) return;
            String topic = info.getTopic();
            // Notifications without a topic reach no hook, not even onCmdCallback.
            if (TextUtils.isEmpty(topic)) return;
            onCmdCallback(info);
            Map<String, String> params = info.getParams();
            // An empty map replaces missing params so the lookups below need no null check.
            if (params == null) {
                params = new HashMap<>();
            }
            int errorType = info.getErrorType();
            // A nonzero error type on SD_STATUS or TF_CAP reports status 0, the same value sent
            // when the card is not online; other topics are ignored here.
            if (errorType != 0) {
                switch (topic) {
                    case "SD_STATUS":
                    case "TF_CAP"://TF卡容量
                        onCardStatusChange(0);
                        break;
                    default:
                        break;
                }
            } else {
                switch (topic) {
                    case "SD_STATUS"://TF卡状态
                        String online = params.get("online");
                        // Only the exact string "1" counts as online, giving 1; a missing or any
                        // other value gives 0. TF_CAP without an error sends no card status.
                        if ("1".equals(online)) {
                            onCardStatusChange(1);
                        } else {
                            onCardStatusChange(0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    protected void onCmdCallback(NotifyInfo info) {
    }

    protected void onConnectState(int status) {
    }

    protected void onCardStatusChange(int cardStatusChange) {

    }

    public void onErrorEvent(JL_Error err) {
    }

    /**
     * 更换Fragment
     *
     * @param id       视图id
     * @param fragment Fragment
     * @param tag      标记
     */
    public void changeFragment(int id, Fragment fragment, String tag) {
        if (fragment != null) {
            FragmentManager manager = getChildFragmentManager();
            // The fragment currently in container id; if it is the same instance, nothing is
            // committed.
            Fragment lastFragment = getChildFragmentManager().findFragmentById(id);
            FragmentTransaction trans = manager.beginTransaction();
            if (lastFragment != fragment) {
                if (!TextUtils.isEmpty(tag)) {
                    trans.replace(id, fragment, tag);
                } else {
                    trans.replace(id, fragment);
                }
                if (lastFragment != null) {
                    trans.remove(lastFragment);
                }
                // Back-stacked and committed allowing state loss, as in the activity's fragment
                // helpers.
                trans.addToBackStack(null);
                trans.commitAllowingStateLoss();
            }
        }
    }

    /**
     * 更换Fragment
     *
     * @param id       视图id
     * @param fragment Fragment
     */
    public void changeFragment(int id, Fragment fragment) {
        changeFragment(id, fragment, null);
    }
}
