/*
 * Collects a line of text under a title that newInstance passes in through the arguments. On
 * confirm, the trimmed text goes to the listener. On cancel, the listener's onCancel is called and
 * the dialog closes. Both callbacks are posted to a main-thread Handler created in onCreate, so
 * they run after the click handler returns. Confirm does not close the dialog, so the listener or
 * the caller must dismiss it. The window is centred and sized from the screen metrics.
 */
package com.jieli.camera168.ui.widget.dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.ui.base.BaseDialog;

/**
 * 输入SSID界面
 */
public class InputSSIDDialog extends BaseDialog {

    public static final String DIALOG_TITLE = "title";

    private EditText mEditContent;

    private TextView mCancelBtn;
    private TextView mConfirmBtn;
    private TextView mTitleTv;
    private OnContentChangeListener mOnContentChangeListener;
    private String mTextTitle;
    /**
     * This is created in onCreate. The notify methods post through it, so they depend on onCreate
     * having run.
     */
    private Handler mHandler;

    public static InputSSIDDialog newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);

        InputSSIDDialog fragment = new InputSSIDDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        View view = inflater.inflate(R.layout.dialog_input_content, container,false);
        initView(view);
        // This has to follow initView so that mTitleTv exists when the title is set.
        updateView();
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // 100 by 50 pixels is kept only when the orientation is neither landscape nor portrait.
        params.width = 100;
        params.height = 50;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses heightPixels for both dimensions. For example, 1080 gives 864 by 648.
            params.width =  dm.heightPixels * 4 / 5;
            params.height = dm.heightPixels * 3 / 5;
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses widthPixels, so 720 gives 576 by 432.
            params.width =  dm.widthPixels * 4 / 5;
            params.height = dm.widthPixels * 3 / 5;
        }
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().getDecorView().getRootView().setBackgroundColor(Color.TRANSPARENT);
        getDialog().getWindow().setAttributes(params);
    }

    private void initView(View view) {
        mEditContent = view.findViewById(R.id.edit_content);
        mConfirmBtn = view.findViewById(R.id.tv_confirm);
        mCancelBtn = view.findViewById(R.id.tv_cancel);
        mTitleTv = view.findViewById(R.id.tv_title);
        mConfirmBtn.setOnClickListener(mOnClickListener);
        mCancelBtn.setOnClickListener(mOnClickListener);
    }

    private void updateView() {
        if (getArguments() != null) {
            // When arguments exist, this replaces any title set earlier through updateTitle,
            // possibly with null.
            mTextTitle = getArguments().getString(DIALOG_TITLE, null);
        }
        updateTitle(mTextTitle);
    }

    public void updateTitle(String title) {
        mTextTitle = title;
        if (mTitleTv != null) {
            mTitleTv.setText(mTextTitle);
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mConfirmBtn == v){
                // Confirm leaves the dialog open. Only cancel dismisses it here.
                handleConfirmEvent();
            }else if (mCancelBtn == v){
                notifyOnCancel();
                // dismiss runs before the posted onCancel, so the listener sees the dialog already
                // closing.
                dismiss();
            }
        }
    };

    private void handleConfirmEvent() {
        // The text is trimmed but not otherwise validated, so an empty string can reach the
        // listener.
        notifyContentChange(mEditContent.getText().toString().trim());
    }

    public void setOnContentChangeListener(OnContentChangeListener listener) {
        mOnContentChangeListener = listener;
    }

    private void notifyContentChange(final String content){
        if (mOnContentChangeListener != null) {
            // Posting defers the callback to a later main-loop turn instead of calling it inside
            // the click.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again because it may have been replaced or cleared
                    // between post and run. If it was cleared, the callback is dropped.
                    if (mOnContentChangeListener != null) {
                        mOnContentChangeListener.onContentResult(content);
                    }
                }
            });
        }
    }

    private void notifyOnCancel() {
        if (mOnContentChangeListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnContentChangeListener != null) {
                        mOnContentChangeListener.onCancel();
                    }
                }
            });
        }
    }

    /**
     * onContentResult receives the trimmed text, and onCancel fires only from the cancel button.
     */
    public interface OnContentChangeListener {
        void onContentResult(String ssid);

        void onCancel();
    }
}
