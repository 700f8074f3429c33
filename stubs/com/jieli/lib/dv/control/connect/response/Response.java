/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) Response: written for this project. */
package com.jieli.lib.dv.control.connect.response;

/**
 * Generic result callback.
 */
public interface Response<T> {
    void onResponse(T t);
}
