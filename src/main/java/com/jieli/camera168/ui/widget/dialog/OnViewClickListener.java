/*
 * A callback interface that receives a clicked view together with a DialogFragment.
 */
package com.jieli.camera168.ui.widget.dialog;

import android.support.v4.app.DialogFragment;
import android.view.View;

public interface OnViewClickListener {
    void onClick(View view, DialogFragment dialog);
}
