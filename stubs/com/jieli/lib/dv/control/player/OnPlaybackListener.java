/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) OnPlaybackListener: written for this project. */
package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.MediaInfo;

/**
 * Receives a playback stream of a {@link PlaybackStream}. {@link #onStateChanged} and
 * {@link #onError} arrive on the main thread, the rest on the stream's thread.
 */
public interface OnPlaybackListener {
    /** A (new) recording starts; its path is the device path. */
    void onUpdate(MediaInfo info);

    void onAudio(int writeIndex, int audioSize, byte[] pcm, long timestamp, long duration);

    /** A video frame: timestamp in epoch ms, duration of the frame in ms. */
    void onVideo(int type, int size, byte[] frame, long timestamp, long duration);

    /** 1 = ready, 2 = playing, 4 = paused, 5 = stopped or finished. */
    void onStateChanged(int state);

    void onError(int code, String msg);
}
