/*
 * Holds the settings of a time ruler's marks as plain mutable fields with getters and setters: the
 * view's length, how many seconds one screen spans, the key and minimum mark intervals in seconds,
 * and a date format string. Nothing is checked, so any value, including zero or null, is stored as
 * given.
 */
package com.jieli.camera168.ui.widget.timeRuler;

/**
 * @ClassName: TimeRulerMark
 * @Description: Time Ruler's Mark Information
 */
public class TimeRulerMark {
    private int mViewLength;
    private int mOneScreenInSec;
    private int keyMarkInSec;
    private int minMarkInSec;

    private String dateFormat;
    private float pxPerSecond;

    public int getViewLength() {
        return mViewLength;
    }

    public void setViewLength(int viewLength) {
        this.mViewLength = viewLength;
    }

    public int getOneScreenInSec() {
        return mOneScreenInSec;
    }

    public void setOneScreenInSec(int oneScreenInSec) {
        mOneScreenInSec = oneScreenInSec;
    }

    public int getKeyMarkInSec() {
        return keyMarkInSec;
    }

    public void setKeyMarkInSec(int keyMarkInSec) {
        this.keyMarkInSec = keyMarkInSec;
    }

    public int getMinMarkInSec() {
        return minMarkInSec;
    }

    public void setMinMarkInSec(int minMarkInSec) {
        this.minMarkInSec = minMarkInSec;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
