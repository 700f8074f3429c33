/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) OnDownloadListener: written for this project. */
package com.jieli.lib.dv.control.player;

/** Progress of a download through a {@link PlaybackStream} (mode 3), on the stream's thread. */
public interface OnDownloadListener {
    void onStart();

    /** Fraction downloaded, 0..1. */
    void onProgress(float progress);

    /** A frame of the recording: type 1 video, 2 audio. */
    void onReceived(int type, byte[] data);

    void onStop();

    void onError(int code, String msg);
}
