/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) SendResponse: written for this project. */
package com.jieli.lib.dv.control.connect.response;

/**
 * Result of sending one command, delivered on the main thread: 1 = written to the camera,
 * anything else = not sent. The camera's answer arrives later as a notification.
 */
public interface SendResponse<T extends Integer> {
    void onResponse(T code);
}
