/*
 * Shows a dialog that cannot be cancelled, with a file name and two progress bars on a 0–100
 * scale: one for downloading and one for conversion. The view fields stay null until onCreateView
 * inflates the layout. Before that, the update and reset methods do nothing, except
 * updateFileName, which stores the name so that initView can apply it later. setLayoutEnable shows
 * or hides each section independently. onActivityCreated sizes the window to four fifths of the
 * screen width and dims what is behind it.
 */
package com.jieli.camera168.ui.widget.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.jieli.camera168.R;
import com.jieli.camera168.ui.base.BaseDialog;

public class DownloadDialog extends BaseDialog {
    private RelativeLayout mDownloadLayout;
    private RelativeLayout mConvertLayout;
    private NumberProgressBar mDownloadProgressBar;
    private NumberProgressBar mConvertProgressBar;
    private TextView mFileNameTv;
    private String mFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and touches outside the dialog will not close it, so the owner has to
        // dismiss it explicitly.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.5f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // The width is four fifths of the screen width in pixels, using integer division, so a
            // 1080 px wide screen gives 864 px.
            lp.width = getScreenWidth() * 4 / 5;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Clearing the root view's background leaves only what the inflated layout draws
            // itself.
            window.getDecorView().getRootView().setBackgroundColor(Color.TRANSPARENT);
            window.setAttributes(lp);
        }
    }

    // 初始化控件
    private void initView(View view){
        mFileNameTv = view.findViewById(R.id.file_name_tv);
        mDownloadLayout = view.findViewById(R.id.download_layout);
        mDownloadProgressBar = view.findViewById(R.id.download_progress_bar);
        mConvertLayout = view.findViewById(R.id.convert_layout);
        mConvertProgressBar = view.findViewById(R.id.convert_progress_bar);

        // Both bars use a maximum of 100, so callers pass percentages.
        mDownloadProgressBar.setMax(100);
        mConvertProgressBar.setMax(100);

        // This applies any name that updateFileName stored before the view existed.
        mFileNameTv.setText(mFileName);
    }

    // 更新文件名称
    public void updateFileName(String fileName){
        // The name is kept in a field so that a call made before onCreateView still appears once
        // initView runs.
        mFileName = fileName;
        if(mFileNameTv != null){
            mFileNameTv.setText(mFileName);
        }
    }

    // 更新下载进度
    public void updateDownloadProgress(int progress){
        if(mDownloadProgressBar != null) {
            mDownloadProgressBar.setProgress(progress);
        }
    }

    // 重置下载进度UI
    public void resetDownloadUI(){
        if(mDownloadProgressBar != null){
            mDownloadProgressBar.setProgress(0);
        }
    }

    // 更新转码进度
    public void updateConvertProgress(int progress){
        if(mConvertProgressBar != null) {
            // The conversion bar is made visible on its first update, in case the layout starts
            // with it hidden.
            if(mConvertProgressBar.getVisibility() != View.VISIBLE){
                mConvertProgressBar.setVisibility(View.VISIBLE);
            }
            mConvertProgressBar.setProgress(progress);
        }
    }

    // 重置转码进度UI
    public void resetConvertUI(){
        if(mConvertProgressBar != null) {
            mConvertProgressBar.setProgress(0);
        }
    }

    public void setLayoutEnable(boolean downloadEnable, boolean convertEnable) {
        // Before the view is inflated, this returns and leaves visibility unchanged.
        if (mDownloadProgressBar == null || mConvertProgressBar == null) {
            return;
        }
        int visibility = mDownloadLayout.getVisibility();
        int matchVisibility = downloadEnable ? View.VISIBLE : View.GONE;
        // A bar is reset to 0 only when its section actually changes visibility. Repeating a call
        // with the same flags keeps the current progress.
        if (visibility != matchVisibility) {
            mDownloadProgressBar.setProgress(0);
            mDownloadLayout.setVisibility(matchVisibility);
        }
        visibility = mConvertLayout.getVisibility();
        matchVisibility = convertEnable ? View.VISIBLE : View.GONE;
        if (visibility != matchVisibility) {
            mConvertProgressBar.setProgress(0);
            mConvertLayout.setVisibility(matchVisibility);
        }
    }

    // 获取屏幕宽
    private int getScreenWidth(){
        // This returns 0 when no dialog has been created yet.
        if(getDialog() == null)
            return 0;
        DisplayMetrics dm = getDialog().getContext().getResources().getDisplayMetrics();

        return dm.widthPixels;
    }

    // 获取屏幕高
    private int getScreenHeight(){
        if(getDialog() == null)
            return 0;
        DisplayMetrics dm = getDialog().getContext().getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
