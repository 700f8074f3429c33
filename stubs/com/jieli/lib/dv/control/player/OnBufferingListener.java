/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) OnBufferingListener: written for this project. */
package com.jieli.lib.dv.control.player;

/** Buffering of a playback stream, on the main thread: 1 = waiting for data, 0 = data flows. */
public interface OnBufferingListener {
    void onBuffering(int state);
}
