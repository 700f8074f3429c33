/*
 * Callback for item taps and long presses; only taps carry the item.
 */
package com.jieli.camera168.ui.adapter;

import android.view.View;

public interface OnItemClickListener<T> {
    void onItemClick(View view, int position, T t);

    void onItemLongClick(View view, int position);
}
