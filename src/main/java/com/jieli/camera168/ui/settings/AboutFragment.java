package com.jieli.camera168.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.SettingsItem;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.lib.dv.control.utils.VersionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app, SDK and, when connected, firmware versions, in the order given by the about_list
 * array.
 */
public class AboutFragment extends BaseFragment {
    private CommonActivity mActivity;
    private RecyclerView mRecyclerView;

    private SettingsCommonAdapter mAdapter;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is a CommonActivity; any other host throws ClassCastException here.
        this.mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mActivity == null) {
            mActivity = (CommonActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume so the firmware row follows the current connection state.
        updateVersionView();
    }

    @Override
    public void updateTopBar() {
        if(mActivity != null) {
            mActivity.updateTopBar(getString(R.string.about),R.drawable.bg_back_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mActivity != null) mActivity.onBackPressed();
                }
            }, 0, null);
        }
    }

    @Override
    public void initView(View view) {
        if(getActivity() == null) return;
        mRecyclerView = view.findViewById(R.id.about_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(true);
    }

    private void updateVersionView() {
        if(getActivity() == null) return;
        String[] list = getResources().getStringArray(R.array.about_list);
        boolean isConnected = mClientManager.isClientConnected();
        List<SettingsItem> settingsItems = new ArrayList<>();
        for (String name : list) {
            SettingsItem<String> item = new SettingsItem<>();
            item.setName(name);
            item.setHideIcon(true);
            // Rows are matched by their localized titles, so the array entries must equal these
            // strings exactly.
            if(getString(R.string.current_app_version).equals(name)) {
                item.setType(0);
                item.setValue(CommonUtil.getAppVersionName(MainApplication.getApplication()));
            } else if(getString(R.string.sdk_version).equals(name)) {
                item.setType(2);
                item.setValue(VersionHelper.getSdkVersionName(MainApplication.getApplication()));
            } else if(getString(R.string.firmware_version).equals(name)) {
                if(isConnected) {
                    item.setType(2);
                    item.setValue(mDeviceInfoManager.getDeviceDesc(mClientManager.getClientConnectedIpAddress()).getFirmware_version());
                } else {
                    // Without a connection there is no device to ask, so the firmware row is
                    // dropped.
                    item = null;
                }
            }
            if(item != null)
                settingsItems.add(item);
        }
        if (mAdapter == null) {
            mAdapter = new SettingsCommonAdapter(settingsItems);
        } else {
            mAdapter.setNewData(settingsItems);
        }
        // Reattached every time, whether the adapter was just created or reused with new data.
        mRecyclerView.setAdapter(mAdapter);
    }
}
