/* Stand-in for the JieLi media codec library's (com.jieli.media.codec) MediaMeta: written for this project. */
package com.jieli.media.codec.bean;

/** Describes a picture made by the codec: the path it was asked for, its size and duration (s). */
public class MediaMeta {
    private final String path;
    private final int width;
    private final int height;
    private final int duration;

    public MediaMeta(String path, int width, int height, int duration) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDuration() {
        return duration;
    }
}
