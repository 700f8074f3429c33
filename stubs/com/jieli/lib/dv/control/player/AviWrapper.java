/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) AviWrapper: written for this project. */
package com.jieli.lib.dv.control.player;

import java.io.File;

/**
 * Records the live stream into files of at most the video duration each. Made with
 * {@link #create(String)} it loop-records into that folder, starting a new file
 * (REC_&lt;epoch ms&gt;.avi) whenever one is full; made with {@link #create()} and
 * {@link #setPath(String)} it writes that one file and stops when it is full. The container is the
 * same Motion-JPEG QuickTime file {@link MovWrapper} writes, whatever the name's extension.
 * States: 1 = output path, 2 = file saved (path). A write refused because the single file is full
 * ends the recording.
 */
public class AviWrapper {
    private String dirPath;
    private String path;
    private boolean created;
    private volatile boolean recording;
    private int videoDuration;
    private int frameRate;
    private int width;
    private int height;
    private int sampleRate;
    private int channels;
    private int bits;
    private OnAviWrapperListener listener;
    private MovWrapper segment;

    private final OnRecordListener segmentListener = new OnRecordListener() {
        @Override
        public void onStateChanged(int state, String msg) {
            OnAviWrapperListener l = listener;
            if (l != null) {
                l.onStateChanged(state, msg);
            }
        }

        @Override
        public void onError(int code, String msg) {
            OnAviWrapperListener l = listener;
            if (l != null) {
                l.onError(code, msg);
            }
        }
    };

    public AviWrapper() {
    }

    /** Loop recording into the given folder (made if missing). */
    public synchronized boolean create(String dirPath) {
        File dir = new File(dirPath);
        if (recording || (!dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        this.dirPath = dirPath;
        created = true;
        return true;
    }

    /** Recording into one file, named by {@link #setPath(String)}. */
    public synchronized boolean create() {
        if (recording) {
            return false;
        }
        dirPath = null;
        created = true;
        return true;
    }

    public synchronized void setPath(String path) {
        this.path = path;
    }

    /** Longest duration of each file in seconds; 0 or less = no limit. */
    public synchronized void setVideoDuration(int seconds) {
        videoDuration = seconds;
    }

    public synchronized void setOnRecordListener(OnAviWrapperListener listener) {
        this.listener = listener;
    }

    public synchronized boolean setAudioTrack(int sampleRate, int channels, int bits) {
        if (sampleRate <= 0 || channels <= 0 || bits != 16) {
            return false;
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
        return true;
    }

    public synchronized boolean configureVideo(int fps, int width, int height) {
        if (fps <= 0 || width <= 0 || height <= 0) {
            return false;
        }
        frameRate = fps;
        this.width = width;
        this.height = height;
        return true;
    }

    public synchronized boolean startRecording() {
        if (!created || recording || frameRate <= 0 || !openSegment()) {
            return false;
        }
        recording = true;
        return true;
    }

    public boolean isRecording() {
        return recording;
    }

    /** @param type 1 = video (JPEG), 2 = audio (PCM) */
    public synchronized boolean write(int type, byte[] data) {
        if (!recording) {
            return false;
        }
        if (type == RealtimeStream.TYPE_VIDEO && segment.isFull()) {
            segment.close();
            segment = null;
            if (dirPath == null || !openSegment()) {
                recording = false;
                return false;
            }
        }
        return segment.write(type, data);
    }

    /** Saves the current file and stops. */
    public synchronized void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        segment.close();
        segment = null;
    }

    public synchronized void destroy() {
        stopRecording();
        listener = null;
        created = false;
    }

    private boolean openSegment() {
        String out = dirPath != null
                ? new File(dirPath, "REC_" + System.currentTimeMillis() + ".avi").getPath() : path;
        if (out == null) {
            return false;
        }
        MovWrapper wrapper = new MovWrapper();
        wrapper.setFrameRate(frameRate);
        wrapper.setVideoDuration(videoDuration);
        wrapper.defaultWidth = width;
        wrapper.defaultHeight = height;
        if (sampleRate > 0) {
            wrapper.setAudioTrack(sampleRate, channels, bits);
        }
        wrapper.setOnRecordListener(segmentListener);
        if (!wrapper.create(out)) {
            return false;
        }
        segment = wrapper;
        return true;
    }
}
