/*
 * Serializable holder for a user's temporary operation settings: a timer mode plus four
 * millisecond times, namely a current position and left, right and center cut points. Being
 * Serializable, it can be stored in an Intent or Bundle as an extra.
 */
package com.jieli.camera168.model;

import java.io.Serializable;

/**
 * 用户操作临时配置
 */
public class UserOpConfigure implements Serializable {
    /**
     * Defaults to 0; the four time fields likewise start at 0 ms until set.
     */
    private int TimerMode = 0;
    /**
     * Setters store each value as given. No order between the left, center and right cut times is
     * enforced here, so callers must keep them consistent.
     */
    private long currentTimeMs, cutLeftTimeMs, cutRightTimeMs, cutCenterTimeMS;

    public int getTimerMode() {
        return TimerMode;
    }

    public void setTimerMode(int timerMode) {
        TimerMode = timerMode;
    }

    public long getCutCenterTimeMS() {
        return cutCenterTimeMS;
    }

    public void setCurrentTimeMs(long currentTimeMs) {
        this.currentTimeMs = currentTimeMs;
    }

    public long getCutLeftTimeMs() {
        return cutLeftTimeMs;
    }

    public void setCutLeftTimeMs(long cutLeftTimeMs) {
        this.cutLeftTimeMs = cutLeftTimeMs;
    }

    public long getCutRightTimeMs() {
        return cutRightTimeMs;
    }

    public void setCutRightTimeMs(long cutRightTimeMs) {
        this.cutRightTimeMs = cutRightTimeMs;
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }

    public void setCutCenterTimeMS(long cutCenterTimeMS) {
        this.cutCenterTimeMS = cutCenterTimeMS;
    }

    @Override
    public String toString() {
        return "UserOpConfigure{" +
                "TimerMode=" + TimerMode +
                ", currentTimeMs=" + currentTimeMs +
                ", cutLeftTimeMs=" + cutLeftTimeMs +
                ", cutRightTimeMs=" + cutRightTimeMs +
                ", cutCenterTimeMS=" + cutCenterTimeMS +
                '}';
    }
}
