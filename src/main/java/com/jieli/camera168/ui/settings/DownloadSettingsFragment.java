/*
 * Lets the user pick a download quality from radio buttons, using each button's position in the
 * group as the quality index stored by SystemHelper. onResume checks the button that matches the
 * stored index, and the check listener writes a changed index back. Both paths leave the screen
 * with a not-connected toast when the device client is disconnected. So does a non-zero state from
 * onConnectState.
 */
package com.jieli.camera168.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jieli.camera168.R;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.util.ToastUtil;

/**
 * 下载设置
 */
public class DownloadSettingsFragment extends BaseFragment {
    /**
     * Host activity, set in onAttach, with a getActivity fallback in onCreate; used for the top
     * bar and back navigation.
     */
    private CommonActivity mActivity;
    private RadioGroup mRadioGroup;

    public static DownloadSettingsFragment newInstance() {
        return new DownloadSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == mActivity) {
            mActivity = (CommonActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_settings, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a CommonActivity; any other host throws
        // ClassCastException here.
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-synced on every resume so the selection matches the stored value, or the screen is
        // left if the device is disconnected.
        syncDeviceStatus();
    }

    @Override
    public void updateTopBar() {
        if (null == mActivity) return;
        mActivity.updateTopBar(getString(R.string.download), R.drawable.bg_back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null message leaves the screen without a toast.
                backToSettings(null);
            }
        }, 0, null);
    }

    @Override
    public void initView(View view) {
        mRadioGroup = view.findViewById(R.id.download_quality_layout);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    @Override
    protected void onConnectState(int state) {
        // 0 表示已连接
        if (state != 0) {
            backToSettings(getString(R.string.device_not_connect));
        }
    }

    /**
     * 返回设置
     *
     * @param msg 提示
     */
    private void backToSettings(String msg) {
        // A null or empty message means leave silently.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showToastShort(msg);
        }
        if (mActivity != null) {
            mActivity.onBackPressed();
        }
    }

    /**
     * 同步设备状态
     */
    private void syncDeviceStatus() {
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        int downloadQuality = SystemHelper.getInstance().getDownloadQuality();
        // Stored values outside 0..childCount-1 leave the selection unchanged, e.g. -1, or 3 when
        // the group has three buttons. Checking a button fires the listener, which then returns
        // because the index equals the stored one.
        if (downloadQuality >= 0 && downloadQuality < mRadioGroup.getChildCount()) {
            ((RadioButton) mRadioGroup.getChildAt(downloadQuality)).setChecked(true);
        }
    }

    /************************************************************************************************************
     ******************************************* Radio group listener *******************************************
     ************************************************************************************************************/

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Checked first, so a tap while disconnected leaves the screen without saving.
            if (!mClientManager.isClientConnected()) {
                backToSettings(getString(R.string.device_not_connect));
                return;
            }
            int currQualityIndex = SystemHelper.getInstance().getDownloadQuality();
            // The checked button's position in the group is the quality index. An unknown id makes
            // findViewById return null, and indexOfChild then returns -1.
            int index = group.indexOfChild(group.findViewById(checkedId));
            if (index < 0 || index >= group.getChildCount()) return; //异常，直接退出
            // Also skips the callback fired by syncDeviceStatus, whose index equals the stored
            // one.
            if (currQualityIndex == index) return; //已经设置过，直接退出
            SystemHelper.getInstance().setDownloadQuality(index);
        }
    };
}
