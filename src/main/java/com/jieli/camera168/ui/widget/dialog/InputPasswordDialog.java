/*
 * Asks for a password under a title that newInstance passes in through the arguments. On confirm,
 * the trimmed input must be empty or between 8 and 31 characters. The listener then receives the
 * title and the password, and the dialog dismisses itself. The title is read from the arguments in
 * onActivityCreated, after init has bound the views in onCreateView. The window is centred and
 * sized from the screen metrics.
 */
package com.jieli.camera168.ui.widget.dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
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
import com.jieli.camera168.util.ToastUtil;

/**
 * 输入密码界面
 */
public class InputPasswordDialog extends BaseDialog {

    /**
     * This is the argument key under which newInstance stores the title and updateView reads it
     * back.
     */
    public static final String DIALOG_TITLE = "title";
    /**
     * Together with MAX_WIFI_PWD_LENGTH, this is an inclusive bound on the length of a non-empty
     * trimmed password.
     */
    private static final int MIN_WIFI_PWD_LENGTH = 8;
    private static final int MAX_WIFI_PWD_LENGTH = 31;

    private EditText mEditPassword;

    private TextView mCancelBtn;
    private TextView mConfirmBtn;
    private TextView mTitleTv;
    private OnInputCompletionListener mOnInputCompletionListener;
    private String mTextTitle;

    public static InputPasswordDialog newInstance(String title) {
        InputPasswordDialog fragment = new InputPasswordDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        View view = inflater.inflate(R.layout.dialog_input_password,container,false);
        init(view);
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
        // This runs after init has bound mTitleTv in onCreateView, so the title from the arguments
        // reaches the text view.
        updateView();
        // 100 by 50 pixels is kept only when the orientation is neither landscape nor portrait.
        params.width = 100;
        params.height = 50;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape sizes from heightPixels. For example, a height of 1080 gives a window of
            // 864 by 648.
            params.width =  dm.heightPixels * 4 / 5;
            params.height = dm.heightPixels * 3 / 5;
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait sizes from widthPixels, so a width of 720 gives 576 by 432.
            params.width =  dm.widthPixels * 4 / 5;
            params.height = dm.widthPixels * 3 / 5;
        }
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().getDecorView().getRootView().setBackgroundColor(Color.TRANSPARENT);
        getDialog().getWindow().setAttributes(params);
    }
    private void init(View view) {
        mEditPassword = view.findViewById(R.id.edit_password);
        mConfirmBtn = view.findViewById(R.id.tv_confirm);
        mCancelBtn = view.findViewById(R.id.tv_cancel);
        mTitleTv = view.findViewById(R.id.tv_title);
        mConfirmBtn.setOnClickListener(mOnClickListener);
        mCancelBtn.setOnClickListener(mOnClickListener);
    }

    private void updateView() {
        if (getArguments() != null) {
            // When arguments exist, this overwrites any title set earlier through updateTitle with
            // the argument value, which may be null.
            mTextTitle = getArguments().getString(DIALOG_TITLE, null);
        }
        updateTitle(mTextTitle);
    }

    public void updateTitle(String title) {
        mTextTitle = title;
        if(mTitleTv != null) {
            mTitleTv.setText(mTextTitle);
        }
    }

    /**
     * A single listener serves both buttons and tells them apart by reference. Any other view is
     * ignored.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mConfirmBtn == v){
                commitPassword();
            }else if (mCancelBtn == v){
                dismiss();
            }
        }
    };

    private void commitPassword() {
        // This returns without doing anything if the fragment is not attached to a context.
        if (getContext() == null) return;
        String pwd = mEditPassword.getText().toString().trim();
        // An empty entry skips the length check and is passed on as an empty string.
        if (TextUtils.isEmpty(pwd)) {
            pwd = "";
        } else {
            // For example, a 7-character entry shows a toast and keeps the dialog open, while an
            // 8-character entry is accepted.
            if (pwd.length() < MIN_WIFI_PWD_LENGTH || pwd.length() > MAX_WIFI_PWD_LENGTH ) {
                ToastUtil.showToastLong(getString(R.string.password_over_limit));
                return;
            }
        }
        if (mOnInputCompletionListener != null){
            // The first argument is the dialog title, which the interface calls ssid.
            mOnInputCompletionListener.onCompletion(mTextTitle, pwd);
        }
        // The dialog dismisses after a valid entry even if no listener is set.
        dismiss();
    }

    public void setOnInputCompletionListener(OnInputCompletionListener onInputCompletionListener) {
        mOnInputCompletionListener = onInputCompletionListener;
    }

    public interface OnInputCompletionListener {
        void onCompletion(String ssid, String password);
    }

}
