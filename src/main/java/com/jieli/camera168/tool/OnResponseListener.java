/*
 * Generic callback receiving one response value of type T.
 */
package com.jieli.camera168.tool;

public interface OnResponseListener<T> {
    void response(T t);
}
