/*
 * Shows a dialog fragment whose title, text, progress bar, two buttons, size and cancelability all
 * come from a Builder that build() attaches to a new instance. onCreateView reads the Builder once
 * to fill in the views and hide the unused ones, and onActivityCreated sizes the window as
 * fractions of the screen. The Builder keeps a link to the last dialog it built, so content() can
 * change the shown text while that dialog's view exists. onDestroyView drops the text view to end
 * that link.
 */
package com.jieli.camera168.ui.widget.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.ui.base.BaseDialog;

/**
 * 通用对话框：标题、内容、进度条和左右两个按钮，由Builder配置。
 * The configuration lives in the Builder, not in the arguments, because callers keep their own
 * data in setArguments. Unset parts are hidden. Buttons do not dismiss the dialog by themselves.
 */
public class CommonDialog extends BaseDialog {
    /**
     * Set only by Builder.build(). It is null when the fragment was made any other way, and then
     * the defaults of an empty Builder apply.
     */
    private Builder mBuilder;
    /**
     * Held so Builder.content() can update the text after the view is shown. It is null before
     * onCreateView and after onDestroyView.
     */
    private TextView mContentTv;

    public static Builder builder() {
        return new Builder();
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog stays cancelable unless a Builder turned this off, so with no Builder it can
        // be dismissed by back or by an outside touch.
        setCancelable(mBuilder == null || mBuilder.cancel);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_common, container, false);
        // A final copy, so the click listeners below read the same Builder. With no Builder every
        // part stays hidden.
        final Builder builder = mBuilder == null ? new Builder() : mBuilder;
        TextView titleTv = view.findViewById(R.id.dialog_title);
        mContentTv = view.findViewById(R.id.dialog_content);
        TextView leftBtn = view.findViewById(R.id.dialog_left_btn);
        TextView rightBtn = view.findViewById(R.id.dialog_right_btn);
        setText(titleTv, builder.title);
        // Zero means no color was set, so the layout's own title color is kept.
        if (builder.titleColor != 0) titleTv.setTextColor(builder.titleColor);
        setText(mContentTv, builder.content);
        setText(leftBtn, builder.left);
        setText(rightBtn, builder.right);
        view.findViewById(R.id.dialog_progress).setVisibility(builder.showProgressBar ? View.VISIBLE : View.GONE);
        // The button row is hidden only when both button texts are null or empty.
        view.findViewById(R.id.dialog_btn_layout).setVisibility(
                TextUtils.isEmpty(builder.left) && TextUtils.isEmpty(builder.right) ? View.GONE : View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only forwards the view and this dialog to the listener, so dismissing is
                // left to the listener.
                if (builder.leftClickListener != null) builder.leftClickListener.onClick(v, CommonDialog.this);
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.rightClickListener != null) builder.rightClickListener.onClick(v, CommonDialog.this);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null && mBuilder != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager.LayoutParams lp = window.getAttributes();
            // A positive width is a fraction of the screen width: 0.8 on a 1080 px wide screen
            // gives 864 px. Zero or less wraps the content. Height works the same way against the
            // screen height.
            lp.width = mBuilder.width > 0 ? (int) (dm.widthPixels * mBuilder.width) : WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = mBuilder.height > 0 ? (int) (dm.heightPixels * mBuilder.height) : WindowManager.LayoutParams.WRAP_CONTENT;
            window.getDecorView().getRootView().setBackgroundColor(Color.TRANSPARENT);
            window.setAttributes(lp);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, content() only stores the text, and the next onCreateView shows it.
        mContentTv = null;
    }

    /**
     * Sets the text and hides the view when the text is null or empty, so unset parts take no
     * space.
     */
    private static void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public static class Builder {
        /**
         * The last dialog built from this Builder, which content() uses for live updates.
         */
        private CommonDialog dialog;
        private boolean cancel = true;
        private String title;
        private int titleColor;
        private String content;
        private float width;
        private float height;
        private String left;
        private String right;
        private OnViewClickListener leftClickListener;
        private OnViewClickListener rightClickListener;
        private boolean showProgressBar;

        public Builder cancel(boolean cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int color) {
            this.titleColor = color;
            return this;
        }

        /**
         * 设置内容；对话框已显示时直接更新显示的内容
         */
        public Builder content(String content) {
            this.content = content;
            if (dialog != null && dialog.mContentTv != null) {
                setText(dialog.mContentTv, content);
            }
            return this;
        }

        public Builder width(float width) {
            this.width = width;
            return this;
        }

        public Builder height(float height) {
            this.height = height;
            return this;
        }

        public Builder left(String left) {
            this.left = left;
            return this;
        }

        public Builder right(String right) {
            this.right = right;
            return this;
        }

        public Builder leftClickListener(OnViewClickListener listener) {
            this.leftClickListener = listener;
            return this;
        }

        public Builder rightClickListener(OnViewClickListener listener) {
            this.rightClickListener = listener;
            return this;
        }

        public Builder showProgressBar(boolean show) {
            this.showProgressBar = show;
            return this;
        }

        public CommonDialog build() {
            // Each call makes a new dialog. The Builder then updates only the newest one, and all
            // dialogs built from it share its settings.
            dialog = new CommonDialog();
            dialog.mBuilder = this;
            return dialog;
        }
    }
}
