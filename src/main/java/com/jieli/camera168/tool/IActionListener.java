/*
 * Generic result callback: onSuccess receives the typed result and onError receives a JL_Error.
 */
package com.jieli.camera168.tool;

import com.jieli.camera168.model.JL_Error;

public interface IActionListener<T> {
    void onSuccess(T t);

    void onError(JL_Error error);
}
