/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) OnRealTimeListener: written for this project. */
package com.jieli.lib.dv.control.player;

/**
 * Receives the live stream of a {@link RealtimeStream}. Frames arrive on the stream's thread;
 * {@link #onStateChanged} and {@link #onError} on the main thread.
 */
public interface OnRealTimeListener {
    /** A video frame: type 1, format 0 = JPEG / 1 = H.264, pts in ms, seq counts frames. */
    void onVideo(int type, int format, byte[] frame, long pts, long seq);

    /** An audio buffer: type 2, format 0 = PCM 16 bit mono. */
    void onAudio(int type, int format, byte[] buf, long pts, long seq);

    /** 1 = opening, 2 = receiving, 5 = closed. */
    void onStateChanged(int state);

    void onError(int code, String msg);
}
