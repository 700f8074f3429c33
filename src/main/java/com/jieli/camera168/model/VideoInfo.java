/*
 * Describes one audio or video file: name, path, creation date string, start and end times, frame
 * rate, duration, lock flag, type, capture flag and time offset. Capture times build up in two
 * lists, left and right, instead of being replaced. toString renders selected fields as "key" :
 * value lines.
 */
package com.jieli.camera168.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 音视频文件信息
 */
public class VideoInfo {
    /**
     * The strings start empty rather than null, so toString skips them until they are set.
     */
    private String fileName = "";
    private String filePath = "";
    private String createDate = "";
    private Calendar startTime;
    private Calendar endTime;
    //帧率
    private int rate;
    private int duration = 0;
    private boolean isLocked = false;
    private int type = 0;
    private boolean isCapture = false;
    private int timeOffset = 0;

    /**
     * Both lists are created with the object, so their getters never return null. The getters
     * return the live lists, so changes made by callers show up here.
     */
    private List<Calendar> leftCaptureTime = new ArrayList<>();
    private List<Calendar> rightCaptureTime = new ArrayList<>();

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Protected, unlike the other getters, so only subclasses and classes in this package can read
     * the rate, while setRate is public.
     */
    protected int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setIsCapture(boolean isCapture) {
        this.isCapture = isCapture;
    }

    public boolean getIsCapture() {
        return isCapture;
    }

    /**
     * Appends instead of replacing and ignores null. Calling it with times A, then null, then B
     * leaves [A, B].
     */
    public void setLeftCaptureTime(Calendar captureTime) {
        if (null != captureTime) {
            leftCaptureTime.add(captureTime);
        }
    }

    public List<Calendar> getLeftCaptureTime() {
        return leftCaptureTime;
    }

    /**
     * Same append-and-skip-null rule as setLeftCaptureTime, applied to the right list.
     */
    public void setRightCaptureTime(Calendar captureTime) {
        if (null != captureTime) {
            rightCaptureTime.add(captureTime);
        }
    }

    public List<Calendar> getRightCaptureTime() {
        return rightCaptureTime;
    }

    @Override
    public String toString() {
        // With fileName "a.mp4", duration 10 and everything else at its default, the result is the
        // name line, then duration 10, isLocked false, type 0, frame rate 0 and is capture false.
        // There are no braces and no comma after the last pair, and start and end times,
        // timeOffset and the capture lists are never printed.
        String infoStr = "";

        if (!TextUtils.isEmpty(fileName)) {
            infoStr += "\"name\" : " + "\"" + fileName + "\",\n";
        }

        if (!TextUtils.isEmpty(filePath)) {
            infoStr += "\"path\" : " + "\"" + filePath + "\",\n";
        }

        if (!TextUtils.isEmpty(createDate)) {
            infoStr += "\"create date\" : " + "\"" + createDate + "\",\n";
        }
        infoStr += "\"duration\" : " + duration + ",\n";
        infoStr += "\"isLocked\" : " + isLocked + ",\n";
        infoStr += "\"type\" : " + type + ",\n";
        infoStr += "\"frame rate\" : " + rate + ",\n";
        infoStr += "\"is capture\" : " + isCapture;
        return infoStr;
    }
}
