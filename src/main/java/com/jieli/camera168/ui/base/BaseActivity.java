/*
 * Base for the app's activities: while an activity is started it keeps a Wi-Fi and connectivity
 * broadcast receiver registered on the application context, and it holds a set of
 * IActivityListener objects that can be added and removed at any time. notifyActivityMessage
 * delivers one Message to every listener later on the main handler, iterating a copy so listeners
 * may unregister during delivery. The listener set is cleared and dropped in onDestroy. Helpers
 * swap fragments into a container, either by replace or by hiding the old one and showing the new
 * one.
 */
package com.jieli.camera168.ui.base;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.ui.receiver.WifiBroadcastReceiver;
import com.jieli.camera168.util.CommonUtil;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Holds the concrete subclass's simple name, not "BaseActivity".
     */
    protected String tag = this.getClass().getSimpleName();


    private WifiBroadcastReceiver mWifiBroadcastReceiver;

    /**
     * Created lazily on the first register; null until then and again after onDestroy.
     */
    private Set<IActivityListener> mActivityListeners;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts reach the receiver only between
        // start and stop.
        registerBroadCastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadCastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivityListeners != null) {
            mActivityListeners.clear();
            mActivityListeners = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CommonUtil.attachBaseContext(newBase));
    }

    /**
     * 更换Fragment
     *
     * @param id       视图id
     * @param fragment Fragment
     * @param tag      标记
     */
    public void changeFragment(int id, Fragment fragment, String tag) {
        // Skips work once the activity is finishing or destroyed, where a fragment commit would
        // fail.
        if (fragment == null || isFinishing() || isDestroyed())
            return;
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            FragmentTransaction trans = manager.beginTransaction();
            if (!TextUtils.isEmpty(tag)) {
                trans.replace(id, fragment, tag);
            } else {
                trans.replace(id, fragment);
            }
            // Each replace goes on the back stack, so Back returns to the previous fragment
            // instead of leaving the activity.
            trans.addToBackStack(null);
            // Allows the switch even after onSaveInstanceState; the change can then be lost if the
            // activity is recreated.
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * 更换Fragment：对之前的Fragment隐藏
     *
     * @param id       视图id
     * @param lastF    之前的Fragment
     * @param fragment 要显现的Fragment
     * @param tag      Fragment标记
     */
    public void changeFragment(int id, Fragment lastF, Fragment fragment, String tag) {
        if (fragment == null || isFinishing()) return;
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            FragmentTransaction trans = manager.beginTransaction();
            // The fragment is added only the first time; later calls just hide the old one and
            // show this one, so both instances and their state stay alive.
            if (!fragment.isAdded()) {
                if (!TextUtils.isEmpty(tag)) {
                    trans.add(id, fragment, tag);
                } else {
                    trans.add(id, fragment);
                }
            }
            if (lastF != null) {
                trans.hide(lastF);
            }
            trans.addToBackStack(null);
            trans.show(fragment);
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * 更换Fragment
     *
     * @param id       视图id
     * @param fragment Fragment
     */
    public void changeFragment(int id, Fragment fragment) {
        // A null tag makes the replace untagged.
        changeFragment(id, fragment, null);
    }

    /**
     * 注册广播接收器
     */
    private void registerBroadCastReceiver() {
        // onStop always nulls the receiver, so each start builds a new one.
        if (mWifiBroadcastReceiver == null) {
            mWifiBroadcastReceiver = new WifiBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, which is why the unregister below must also use
        // that context.
        MainApplication.getApplication().registerReceiver(mWifiBroadcastReceiver, filter);
    }

    /**
     * 注销广播接收器
     */
    private void unregisterBroadCastReceiver() {
        if (mWifiBroadcastReceiver != null) {
            MainApplication.getApplication().unregisterReceiver(mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }
    }

    /**
     * 注册Activity的监听器
     *
     * @param listener 监听器
     */
    public void registerActivityListener(IActivityListener listener) {
        // The HashSet ignores duplicates, so registering the same listener twice still delivers
        // each message once.
        if (listener != null) {
            if (mActivityListeners == null) {
                mActivityListeners = new HashSet<>();
            }
            mActivityListeners.add(listener);
        }
    }

    /**
     * 移除Activity的监听器
     *
     * @param listener 监听器
     */
    public void unregisterActivityListener(IActivityListener listener) {
        if (listener != null && mActivityListeners != null) {
            mActivityListeners.remove(listener);
        }
    }

    /**
     * 发送消息给Activity的监听器
     *
     * @param msg 消息
     */
    public void notifyActivityMessage(final Message msg) {
        if (msg == null || mActivityListeners == null) return;
        // Delivery is deferred by posting to HandlerManage's main handler, so listeners never run
        // inside this call.
        HandlerManage.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked again because onDestroy may have dropped the set between posting and
                // running.
                if (mActivityListeners == null) return;
                // Iterates a copy so a listener that unregisters itself causes no
                // ConcurrentModificationException.
                Set<IActivityListener> listeners = new HashSet<>(mActivityListeners);
                for (IActivityListener listener : listeners) {
                    listener.onActivityMessage(msg);
                }
            }
        });
    }
}
