/*
 * Base DialogFragment that, on start, dims the screen behind the dialog to half strength and
 * applies the MyDialogTheme window animation. An isShow flag makes show do nothing while the
 * dialog is already up; it is set after the add is committed and reset by dismiss or onDismiss.
 * Both show and dismiss allow state loss, so they still run after the host has saved state.
 */
package com.jieli.camera168.ui.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.jieli.camera168.R;

/**
 * Dialog 基类
 */
public abstract class BaseDialog extends DialogFragment {
    private boolean isShow = false;
    private Bundle mBundle;

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        //背景变暗
        params.dimAmount = 0.5f;
        //启用背景变暗
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        //动画
        params.windowAnimations = R.style.MyDialogTheme;
        window.setAttributes(params);
    }


    public boolean isShow() {
        return this.isShow;
    }

    @Override
    public void show(FragmentManager fragmentManager, String s) {
        if (isShow()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, s);
        transaction.commitAllowingStateLoss();
        isShow = true;
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
        isShow = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss is skipped when no activity is attached, but isShow is reset either way.
        if (getActivity() != null) {
            super.onDismiss(dialog);
        }
        isShow = false;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle bundle) {
        this.mBundle = bundle;
    }
}
