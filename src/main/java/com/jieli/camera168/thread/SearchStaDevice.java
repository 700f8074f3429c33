/*
 * Searches the network for devices through Discovery, repeating a search every 3 seconds until the
 * timeout runs out, stopThread() is called or discovery reports an error. Each reported address
 * becomes a DeviceInfo. Found devices, errors and thread states are all posted to the main looper
 * before they reach the listeners.
 */
package com.jieli.camera168.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.tool.IActionListener;
import com.jieli.camera168.util.JL_Log;
import com.jieli.lib.dv.control.mssdp.Discovery;

/**
 * mss搜索设备
 */
public class SearchStaDevice extends Thread {
    private static final String TAG = "SearchStaDevice";
    /**
     * Volatile because stopThread() and the discovery error callback clear it from other threads
     * while run() polls it.
     */
    private volatile boolean isSearching;
    /**
     * Seconds counted so far; each search round adds 3.
     */
    private int timeCount = 0;
    private IThreadActivityListener mThreadListener;
    private IActionListener<DeviceInfo> mListener;
    private Discovery mDiscovery;
    private Handler mHandler;
    private int mTimeout;
    private static final int DEFAULT_TIMEOUT = 20 * 1000;

    /**
     * 构造函数
     *
     * @param timeout  超时时间，小于3000毫秒时使用默认值，单位：ms
     * @param listener 搜索结果回调 主线程
     */
    public SearchStaDevice(int timeout, IActionListener<DeviceInfo> listener) {
        super(SearchStaDevice.class.getSimpleName());
        if (timeout < 3 * 1000) {
            timeout = DEFAULT_TIMEOUT;
        }
        // Kept in whole seconds: 20000 ms becomes 20 and 3500 ms becomes 3.
        mTimeout = timeout / 1000;
        mListener = listener;
        mDiscovery = Discovery.newInstance();
        mDiscovery.registerOnDiscoveryListener(mOnDiscoveryListener);
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setThreadListener(IThreadActivityListener l) {
        this.mThreadListener = l;
    }

    /**
     * 是否正在搜索中
     *
     * @return true: 正在搜索中 false: 搜索停止
     */
    public boolean isSearching() {
        return isSearching;
    }

    @Override
    public synchronized void start() {
        isSearching = true;
        super.start();
        callbackThreadState(4081);
    }

    /**
     * 停止搜索
     */
    public synchronized void stopThread() {
        isSearching = false;
    }

    @Override
    public void run() {
        callbackThreadState(4082);
        // Example: with mTimeout 20 the count goes 3, 6, ..., 18, 21, so seven rounds (about 21 s)
        // run before it reaches the limit; with mTimeout 3 a single round runs.
        while (isSearching) {
            mDiscovery.setFilter(true);
            mDiscovery.doDiscovery();
            // Ten 300 ms sleeps make one 3 s round, and the flag is checked between sleeps, so a
            // stop takes effect within about 300 ms.
            for (int i = 0; i < 10; i++) {
                if (!isSearching) {
                    break;
                }
                SystemClock.sleep(300);
            }
            if (!isSearching) {
                break;
            }
            timeCount += 3;
            if (timeCount >= mTimeout) {
                break;
            }
        }
        // Runs on every exit path; it unregisters the listener and releases the Discovery
        // instance.
        release();
        callbackThreadState(4084);
    }

    private void release() {
        isSearching = false;
        timeCount = 0;
        mDiscovery.unregisterOnDiscoveryListener(mOnDiscoveryListener);
        mDiscovery.release();
    }

    private Discovery.OnDiscoveryListener mOnDiscoveryListener = new Discovery.OnDiscoveryListener() {
        @Override
        public void onDiscovery(String remoteAddress, String content) {
            JL_Log.i(TAG, "OnDiscoveryListener::onDiscovery >> remoteAddress = " + remoteAddress + "\n, content : " + content);
            // Empty addresses are skipped; both the name and the IP are set to the remote address.
            if (!TextUtils.isEmpty(remoteAddress)) {
                final DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setName(remoteAddress);
                deviceInfo.setIP(remoteAddress);
                deviceInfo.setWorkStatus(1);
                callbackDiscoveryDevice(deviceInfo);
            }
        }

        @Override
        public void onError(int code, String message) {
            callbackError(code, message);
            // An error ends the search; the loop sees the cleared flag at its next check.
            stopThread();
        }

    };

    /**
     * mHandler is bound to the main looper, so the listener is called on the main thread.
     */
    private void callbackDiscoveryDevice(final DeviceInfo deviceInfo) {
        if (deviceInfo == null)
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSuccess(deviceInfo);
                }
            }
        });
    }

    private void callbackError(final int code, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(new JL_Error(code, message));
                }
            }
        });
    }


    /**
     * Posted rather than called directly, so the 4081 sent from start() can reach the listener
     * after run() has begun, while states still arrive in the order they were posted.
     */
    private void callbackThreadState(final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mThreadListener != null) {
                    mThreadListener.onActivityStatus(state);
                }
            }
        });
    }
}
