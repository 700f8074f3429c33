package com.jieli.camera168.thread;

import android.os.Handler;

import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.ui.service.CommunicationService;
import com.jieli.camera168.util.JL_Log;
import com.jieli.lib.dv.control.connect.response.SendResponse;

/**
 * 心跳任务
 * <p>
 * Every period it sends a keep-alive to the device and counts one miss; each CTP_KEEP_ALIVE from
 * the device resets the count (resetTimeoutCount). When missCount keep-alives are left unanswered
 * it sends CommunicationService.MSG_HEARTBEAT_CONNECTION_TIMEOUT to the handler and stops.
 * Nothing is sent until setPeriodAndTimeout has been called.
 */
public class HeartbeatTask extends Thread {
    private static final String TAG = "HeartbeatTask";
    private final Handler mHandler;
    private final Object mLock = new Object();
    private volatile boolean isRunning;
    /** 心跳周期（秒），-1 表示尚未设置 */
    private volatile int mPeriod = -1;
    private volatile int mMissCount;
    private volatile int mTimeoutCount;

    public HeartbeatTask(Handler handler) {
        super(TAG);
        mHandler = handler;
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts so run() does not leave its loop at once.
        isRunning = true;
        super.start();
    }

    /**
     * @param period    心跳周期，单位秒；0 按 1 秒处理
     * @param missCount 允许丢失的心跳次数
     */
    public void setPeriodAndTimeout(int period, int missCount) {
        mPeriod = period;
        mMissCount = missCount;
    }

    public void resetTimeoutCount() {
        mTimeoutCount = 0;
    }

    public boolean isHeartbeatTaskRunning() {
        return isRunning;
    }

    public void stopRunning() {
        isRunning = false;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    @Override
    public void run() {
        JL_Log.i(TAG, "heartbeat start");
        while (isRunning) {
            int period = mPeriod;
            // Polls every 200 ms until setPeriodAndTimeout supplies a period.
            if (period < 0) {
                waitFor(200);
                continue;
            }
            // For example, a period of 3 waits 3000 ms, and 0 is treated as 1000 ms.
            waitFor(Math.max(period, 1) * 1000L);
            // stopRunning wakes the wait early, and nothing is sent after that.
            if (!isRunning) break;
            // missCount 0 or less never times out. The check runs before counting, so period 2
            // with missCount 3 and no replies times out about 8 s after the first wait.
            if (mMissCount > 0 && mTimeoutCount >= mMissCount) {
                JL_Log.e(TAG, "heartbeat timeout, missed " + mTimeoutCount);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(CommunicationService.MSG_HEARTBEAT_CONNECTION_TIMEOUT);
                }
                break;
            }
            // Counted before sending, so a failed send still counts as a miss.
            mTimeoutCount++;
            ClientManager.getInstance().keepAlive(new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code != 1) {
                        JL_Log.w(TAG, "keep alive send failed");
                    }
                }
            });
        }
        // Also cleared after a timeout, so isHeartbeatTaskRunning reports false.
        isRunning = false;
        JL_Log.i(TAG, "heartbeat stop");
    }

    private void waitFor(long ms) {
        synchronized (mLock) {
            // Checked under the lock that stopRunning notifies on, so a stop can never slip in
            // between the check and the wait.
            if (!isRunning) return;
            try {
                mLock.wait(ms);
            } catch (InterruptedException e) {
                // An interrupt ends the loop the same way stopRunning does.
                isRunning = false;
            }
        }
    }
}
