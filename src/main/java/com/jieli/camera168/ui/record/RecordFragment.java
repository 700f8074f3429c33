/*
 * Hosts the recording gallery: a container that swaps between a video list and a photo list child
 * fragment and drives an edit mode for selecting, deleting and sharing files. Clicks on the tabs,
 * the activity's top bar texts and the activity's delete and share buttons become messages with
 * what 20577 and a command in arg1, sent through callbackMessage. The public methods updateEditUi,
 * updateSelectionText, setSelectAll, shareImages and shareVideo let other code push state back
 * into this UI. The top bar texts, bottom bar and edit layout belong to the hosting activity and
 * are looked up from it, and onAttach casts the context to MainActivity.
 */
package com.jieli.camera168.ui.record;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;
import com.roughike.bottombar.BottomBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 录像Fragment类
 */

public class RecordFragment extends BaseFragment {

    /**
     * Tab identifiers stored in mTable and in the record_table argument and accepted by
     * switchSubFragment and updateTabStatus.
     */
    private static final int TABLE_CLIPS = 1;
    private static final int TABLE_PICTURE = 2;

    /**
     * Changes only through updateEditUi, which ignores calls that would not change it.
     */
    private boolean isEditMode = false;
    private int mTable = TABLE_CLIPS;
    private TextView mClipsTab;
    private TextView mPictureTab;
    private MainActivity mActivity;
    /**
     * These views come from the activity layout, not this fragment's layout, and stay null if
     * initView runs with no activity.
     */
    private TextView tvSelect, tvSelectAll, tvTitle;
    private BottomBar bottomBar;
    private LinearLayout editLayout;
    private boolean isSelectAll;
    /**
     * One listener serves the two tabs, the activity's delete and share buttons, and the top bar
     * left and right texts handed over in updateTopBar.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) return;
            switch (v.getId()) {
                case R.id.top_bar_left_tv://全选
                    JL_Log.i(tag, "isSelectAll=" + isSelectAll);
                    // The label is chosen from the old value before flipping it: if isSelectAll
                    // was false, the text becomes deselect_all and true is sent as msg.obj with
                    // command 165.
                    if (isSelectAll) {
                        tvSelectAll.setText(R.string.select_all);
                    } else {
                        tvSelectAll.setText(R.string.deselect_all);
                    }
                    isSelectAll = !isSelectAll;
                    sendFileOperation(165, isSelectAll);
                    break;
                case R.id.top_bar_right_tv:
                    // The click never sets isEditMode itself; it only sends 162 or 161, and the
                    // flag changes when updateEditUi is called.
                    if (isEditMode) { //退出编辑模式
                        sendFileOperation(162);
                        break;
                    }
                    //进入编辑模式
                    sendFileOperation(161);
                    break;
                case R.id.delete_file_btn://删除文件
                    sendFileOperation(164);
                    break;
                case R.id.share_file_btn://分享文件
                    // While a client connection is reported, the tap only shows a toast and no
                    // share command is sent.
                    if (ClientManager.getInstance().isClientConnected()) {
                        ToastUtil.showToastLong(getString(R.string.make_sure_phone_can_access_internet));
                        break;
                    }
                    sendFileOperation(167);
                    break;
                case R.id.record_table_clips://视频界面
                    // Switching tabs while editing first sends 162, before the child fragment is
                    // replaced.
                    if (isEditMode) {
                        sendFileOperation(162);
                    }
                    switchSubFragment(TABLE_CLIPS);
                    break;
                case R.id.record_table_picture://图片界面
                    if (isEditMode) {
                        sendFileOperation(162);
                    }
                    switchSubFragment(TABLE_PICTURE);
                    break;
                default:
                    break;
            }
        }
    };

    public RecordFragment() {
        // Required empty public constructor
    }

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a MainActivity.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_record_container, container, false);
        initView(contentView);
        return contentView;
    }

    /**
     * 初始化控件
     */
    @Override
    public void initView(View contentView) {
        mClipsTab = contentView.findViewById(R.id.record_table_clips);
        mPictureTab = contentView.findViewById(R.id.record_table_picture);
        // Activity views and button listeners are bound only when an activity is present;
        // otherwise the related fields stay null.
        if (getActivity() != null) {
            tvSelect = getActivity().findViewById(R.id.top_bar_right_tv);
            bottomBar = getActivity().findViewById(R.id.main_bottom_bar);
            editLayout = getActivity().findViewById(R.id.file_operation_layout);
            tvSelectAll = getActivity().findViewById(R.id.top_bar_left_tv);
            tvTitle = getActivity().findViewById(R.id.top_bar_center_tv);
            getActivity().findViewById(R.id.delete_file_btn).setOnClickListener(mOnClickListener);
            getActivity().findViewById(R.id.share_file_btn).setOnClickListener(mOnClickListener);
        }
        mClipsTab.setOnClickListener(mOnClickListener);
        mPictureTab.setOnClickListener(mOnClickListener);
        // Colours the tab held in mTable at this point, which is the field default or the last
        // selected tab, because the arguments are read later in onActivityCreated.
        updateTabStatus(mTable);
    }

    /**
     * Stores TABLE_CLIPS under record_table, which onActivityCreated reads back into mTable.
     */
    public static void setFragmentArguments(Fragment fragment) {
        Bundle args = new Bundle();
        args.putInt("record_table", TABLE_CLIPS);
        fragment.setArguments(args);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mTable = getArguments().getInt("record_table", TABLE_CLIPS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-runs switchSubFragment for mTable, which also reapplies the tab colours.
        switchSubFragment(mTable);
    }

    @Override
    public void updateTopBar() {
        if (mActivity == null) {
            mActivity = (MainActivity) getActivity();
        }
        // While in edit mode the top bar is left alone, so the labels set by updateEditUi stay in
        // place.
        if (mActivity != null && !isEditMode) {
            mActivity.updateTopBar(getString(R.string.my_record), -1, mOnClickListener, -1, null, getString(R.string.select), mOnClickListener);
        }
    }

    /**
     * Records the tab in mTable and gives it the orange oval and orange text while the other tab
     * goes white with no background; an unknown value only updates mTable.
     */
    private void updateTabStatus(int table) {
        mTable = table;
        switch (mTable) {
            case TABLE_CLIPS:
                mClipsTab.setBackgroundResource(R.drawable.bg_orange_oval);
                mClipsTab.setTextColor(getResources().getColor(R.color.text_orange));
                mPictureTab.setBackground(null);
                mPictureTab.setTextColor(getResources().getColor(R.color.text_white));
                break;
            case TABLE_PICTURE:
                mClipsTab.setBackground(null);
                mClipsTab.setTextColor(getResources().getColor(R.color.text_white));
                mPictureTab.setBackgroundResource(R.drawable.bg_orange_oval);
                mPictureTab.setTextColor(getResources().getColor(R.color.text_orange));
                break;
            default:
                break;
        }
    }

    public void updateEditUi(boolean isEditMode) {
        // A call with the current mode does nothing, so label resets and slide animations run only
        // on a real transition.
        if (getActivity() == null || this.isEditMode == isEditMode) return;
        this.isEditMode = isEditMode;
        if (!isEditMode) {
            // Leaving edit mode clears isSelectAll, hides the select-all text and restores the
            // Select label and the record title.
            isSelectAll = false;
            tvSelectAll.setVisibility(View.GONE);
            tvSelect.setText(getString(R.string.select));
            tvTitle.setText(getString(R.string.my_record));
        } else {
            tvSelectAll.setVisibility(View.VISIBLE);
            tvSelectAll.setText(R.string.select_all);
            tvSelect.setText(getString(R.string.exit));
            // The title starts at the selected string followed by ": 0", whatever was selected
            // before.
            String text = getString(R.string.selected) + ": " + 0;
            tvTitle.setText(text);
        }
        updateBottomBar(isEditMode);
    }

    private void sendFileOperation(int cmdType) {
        this.sendFileOperation(cmdType, null);
    }

    /**
     * Every command shares what 20577; the command goes in arg1 and optional data in obj, which is
     * the select-all flag for 165 and null for the other commands sent here.
     */
    private void sendFileOperation(int cmdType, Object data) {
        Message msg = Message.obtain();
        msg.what = 20577;
        msg.arg1 = cmdType;
        msg.obj = data;
        callbackMessage(msg);
    }

    private void updateBottomBar(boolean isEditMode) {
        if (getActivity() == null) return;
        if (isEditMode) {
            // Visibility is checked first, so the slide animation is attached only when the edit
            // layout actually appears or disappears.
            if (bottomBar != null && bottomBar.getVisibility() != View.GONE) {
                bottomBar.setVisibility(View.GONE);
            }
            if (editLayout != null && editLayout.getVisibility() != View.VISIBLE) {
                editLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom));
                editLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (editLayout != null && editLayout.getVisibility() != View.GONE) {
                editLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom));
                editLayout.setVisibility(View.GONE);
            }
            if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void switchSubFragment(int selected) {
        // Reads the child now in record_container; a new child is created only when the existing
        // one is of the wrong type, otherwise that same instance is reused.
        Fragment subFragment = getChildFragmentManager().findFragmentById(R.id.record_container);
        switch (selected) {
            case TABLE_CLIPS:
                if (!(subFragment instanceof RecordVideoFragment)) {
                    subFragment = RecordVideoFragment.newInstance();
                }
                break;
            case TABLE_PICTURE:
                if (!(subFragment instanceof RecordPhotoFragment)) {
                    subFragment = RecordPhotoFragment.newInstance();
                }
                break;
            default:
                // An unknown tab value returns before any fragment change or tab update.
                return;
        }
        changeFragment(R.id.record_container, subFragment);
        subFragment.onStop();
        updateTabStatus(selected);
    }

    public void shareImages(List<String> shareList) {
        // A null or empty list is logged and nothing is shared.
        if (shareList == null || shareList.size() <= 0) {
            JL_Log.e(tag, "Shared list is incorrect.");
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < shareList.size(); i++) {
            // Each path becomes a URI with the image MIME type, and all of them go out in one
            // ACTION_SEND_MULTIPLE chooser that grants read permission to the chosen app.
            Uri uri = FileUtil.getFileUri(mApplication, "image/*", new File(shareList.get(i)));
            uris.add(uri);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share)), 10);
    }

    public void shareVideo(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            JL_Log.e(tag, "Shared list is incorrect.");
            return;
        }
        JL_Log.i(tag, "path=" + filePath);
        // A single video is shared with ACTION_SEND and started without waiting for a result.
        Uri uri = FileUtil.getFileUri(mApplication, "video/*", new File(filePath));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 临时权限
        shareIntent.setType("video/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }


    /**
     * Refreshes the select-all label from isSelectAll without flipping it, unlike the click
     * handler.
     */
    public void updateSelectionText() {
        JL_Log.i(tag, "updateSelectionText:isSelectAll=" + isSelectAll);
        if (isSelectAll) {
            tvSelectAll.setText(R.string.deselect_all);
        } else {
            tvSelectAll.setText(R.string.select_all);
        }
    }

    public boolean isSelectAll() {
        return isSelectAll;
    }

    /**
     * Only sets the flag; the label changes when updateSelectionText is called afterwards.
     */
    public void setSelectAll(boolean selectAll) {
        isSelectAll = selectAll;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

}
