/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) OnProgressListener: written for this project. */
package com.jieli.lib.dv.control.player;

/** Progress of a playback preview, on the main thread: one tick per second of the recording. */
public interface OnProgressListener {
    void onStart();

    void onProgress(int progress);

    void onFinish();
}
