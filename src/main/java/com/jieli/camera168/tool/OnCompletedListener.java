/*
 * Generic callback handing back one result of type T when done.
 */
package com.jieli.camera168.tool;

public interface OnCompletedListener<T> {
    void onCompleted(T t);
}
