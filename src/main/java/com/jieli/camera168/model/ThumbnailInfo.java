/*
 * Extends FileInfo with a save location string and a cache timestamp, both plain fields reached
 * through accessors.
 */
package com.jieli.camera168.model;

/**
 * 缩略图文件信息
 */
public class ThumbnailInfo extends FileInfo {
    private String saveUrl;
    private long cacheThumbTimestamp;//缓存时间

    public long getCacheThumbTimestamp() {
        return cacheThumbTimestamp;
    }

    public void setCacheThumbTimestamp(long cacheThumbTimestamp) {
        this.cacheThumbTimestamp = cacheThumbTimestamp;
    }

    public void setSaveUrl(String saveUrl) {
        this.saveUrl = saveUrl;
    }

    public String getSaveUrl() {
        return saveUrl;
    }
}
