/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) MediaInfo: written for this project. */
package com.jieli.lib.dv.control.model;

/**
 * Describes a media stream or file of the camera: its device path, picture size, frame rate,
 * audio sample rate and duration in seconds.
 */
public class MediaInfo implements Cloneable {
    private String path;
    private int width;
    private int height;
    private int frameRate;
    private int sampleRate;
    private int duration;

    public MediaInfo() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Duration in seconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "MediaInfo{path='" + path + "', width=" + width + ", height=" + height + ", frameRate=" + frameRate
                + ", sampleRate=" + sampleRate + ", duration=" + duration + "}";
    }
}
