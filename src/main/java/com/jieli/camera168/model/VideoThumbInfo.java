/*
 * Plain holder for one cached video thumbnail: a timestamp, a type and the local path it was saved
 * to. Fields keep their Java defaults of 0, 0 and null until set.
 */
package com.jieli.camera168.model;

/**
 * 视频缩略图信息：时间戳（缓存键）、类型和本地保存路径
 */
public class VideoThumbInfo {
    private long timestamp;
    private int type;
    private String saveUrl;

    public VideoThumbInfo() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSaveUrl() {
        return saveUrl;
    }

    public void setSaveUrl(String saveUrl) {
        this.saveUrl = saveUrl;
    }
}
