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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.camera168.R;
import com.jieli.camera168.model.SettingsItem;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.widget.SwitchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for app-level options; only the hard codec switch does anything right now.
 */
public class AppAdvancedSettingsFragment extends BaseFragment {
    private CommonActivity mActivity;
    private RecyclerView mRecyclerView;
    private SettingsCommonAdapter mAdapter;

    private SystemHelper mSystemHelper;

    private BaseQuickAdapter.OnItemClickListener mOnItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        }
    };
    private SettingsItem.OnSwitchListener mOnSwitchListener = new SettingsItem.OnSwitchListener() {
        @Override
        public void onSwitchListener(SwitchButton switchButton, SettingsItem<Boolean> item, boolean isChecked) {
            // A toggle after detachment is ignored, since getString needs an attached fragment.
            if (item == null || getActivity() == null) return;
            String name = item.getName();
            // Matched by localized title, the same way the row was built in updateFunctionView.
            if (getString(R.string.using_hard_codec).equals(name)) {
                // Saved through the shared SystemHelper so the choice outlasts this screen.
                mSystemHelper.setUseHardCodec(isChecked);
            }
        }
    };

    public static AppAdvancedSettingsFragment newInstance() {
        return new AppAdvancedSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mActivity == null) {
            mActivity = (CommonActivity) getActivity();
        }
        // Must be set before onCreateView, because initView reads the stored hard codec value.
        mSystemHelper = SystemHelper.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_advanced_settings, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void updateTopBar() {
        if (mActivity != null) {
            mActivity.updateTopBar(getString(R.string.app_advanced_settings), R.drawable.bg_back_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null) mActivity.onBackPressed();
                }
            }, 0, null);
        }
    }

    @Override
    public void initView(View view) {
        if (getActivity() == null) return;
        mRecyclerView = view.findViewById(R.id.app_advanced_settings_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(true);
        // Built once per view creation, not in onResume, so the switch state comes from
        // SystemHelper at that moment.
        updateFunctionView();
    }

    private void updateFunctionView() {
        if (getActivity() == null) return;
        String[] settingsList = getResources().getStringArray(R.array.app_advanced_settings_list);
        List<SettingsItem> settingsItems = new ArrayList<>();
        for (String name : settingsList) {
            SettingsItem<Boolean> item = new SettingsItem<>();
            item.setName(name);
            item.setHideIcon(true);
            // Only this row gets type 1 and a switch listener; other titles in the array show as
            // plain entries.
            if (getString(R.string.using_hard_codec).equals(name)) {
                item.setType(1);
                item.setValue(mSystemHelper.isUseHardCodec());
                item.setOnSwitchListener(mOnSwitchListener);
            }
            settingsItems.add(item);
        }
        if (mAdapter == null) {
            mAdapter = new SettingsCommonAdapter(settingsItems);
            // The item click listener is attached only when the adapter is first created, and a
            // reused adapter keeps it.
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        } else {
            mAdapter.setNewData(settingsItems);
        }
        mRecyclerView.setAdapter(mAdapter);
    }
}
