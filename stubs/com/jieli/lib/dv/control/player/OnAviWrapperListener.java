/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) OnAviWrapperListener: written for this project. */
package com.jieli.lib.dv.control.player;

/** States of a {@link AviWrapper}, on the writing thread: 1 = output path, 2 = file saved (path). */
public interface OnAviWrapperListener {
    void onStateChanged(int state, String msg);

    void onError(int code, String msg);
}
