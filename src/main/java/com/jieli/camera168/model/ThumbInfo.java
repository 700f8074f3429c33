/*
 * Describes one thumbnail request by device path and a video flag. equals and hashCode use only
 * the path, so in a hash set two requests for the same path count once even when videoFile
 * differs. A null path equals only another null path.
 */
package com.jieli.camera168.model;

/**
 * 缩略图请求信息：设备文件路径和是否视频；两个请求路径相同即相等
 */
public class ThumbInfo {
    private String path;
    private boolean videoFile;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isVideoFile() {
        return videoFile;
    }

    public void setVideoFile(boolean videoFile) {
        this.videoFile = videoFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ThumbInfo)) return false;
        ThumbInfo other = (ThumbInfo) o;
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
