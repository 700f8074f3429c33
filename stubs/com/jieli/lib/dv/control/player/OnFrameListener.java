/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) OnFrameListener: written for this project. */
package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.PictureInfo;

/** Receives covers and thumbnails of a {@link VideoThumbnail}, on its thread. */
public interface OnFrameListener {
    void onFrame(byte[] frame, PictureInfo info);
}
