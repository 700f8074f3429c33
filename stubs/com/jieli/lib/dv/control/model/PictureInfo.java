/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) PictureInfo: written for this project. */
package com.jieli.lib.dv.control.model;

/**
 * A cover or content thumbnail of a camera video: the video's path and size, the time of the
 * frame (epoch ms) and whether it is the last frame of the request.
 */
public class PictureInfo extends MediaInfo {
    private long time;
    private boolean last;

    public PictureInfo() {
    }

    /** Time of the frame in epoch milliseconds. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    @Override
    public PictureInfo clone() {
        try {
            return (PictureInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "PictureInfo{" + super.toString() + ", time=" + time + ", last=" + last + "}";
    }
}
