/*
 * Lists the scanner's videos in a two-column grid and performs edit-mode commands sent by a parent
 * RecordFragment. After the activity is created, it registers its listener with the parent and
 * loads the video list into a CoverFlowAdapter. Parent messages choose, through arg1, between
 * entering or leaving edit mode, deleting, select-all and sharing; sharing accepts exactly one
 * video. A grid tap toggles selection in edit mode, otherwise it starts VideoActivity for the
 * tapped file. The list, the adapter and mSelectedSet are updated together so that the empty hint
 * and the top-bar count stay consistent.
 */
package com.jieli.camera168.ui.record;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.thread.FileScanner;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.VideoActivity;
import com.jieli.camera168.ui.adapter.CoverFlowAdapter;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.base.IChildMessageListener;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ScanFilesHelper;
import com.jieli.camera168.util.ToastUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * 回看模块 - 视频
 * */
public class RecordVideoFragment extends BaseFragment {
    //ui
    private GridView rvPictureView;//视频列表
    private TextView tvNoFile; //提示没有数据

    //data
    private CoverFlowAdapter mAdapter;
    private List<FileInfo> mAllDataList; //所有数据列表
    /**
     * Videos ticked in edit mode; each one's selected flag is changed together with its membership
     * here.
     */
    private HashSet<FileInfo> mSelectedSet = new HashSet<>();

    /**
     * Stays null unless the parent is a RecordFragment; callers check before using it.
     */
    private RecordFragment mParentFragment; //父类Fragment

    public RecordVideoFragment(){

    }

    public static RecordVideoFragment newInstance(){
        return new RecordVideoFragment();
    }

    /**
     * Inflation and grid wiring only; loading waits for onActivityCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cover, container, false);
        initView(view);
        return view;
    }

    /**
     * The listener is registered with the parent before resetAdapter fills the grid that initView
     * prepared.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment parentFragment = getParentFragment();
        if(parentFragment != null && parentFragment instanceof RecordFragment){
            mParentFragment = (RecordFragment) parentFragment;
            mParentFragment.setChildMessageListener(onChildMessageListener);
        }
        resetAdapter();
    }

    @Override
    public void initView(View view) {
        rvPictureView = view.findViewById(R.id.picture_list);
        tvNoFile = view.findViewById(R.id.no_file_tv);

        rvPictureView.setNumColumns(2);
        rvPictureView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * A new adapter is built each time from the scanner's current video list, and the empty hint
     * follows that list.
     */
    private void resetAdapter(){
        mAllDataList = FileScanner.getInstance().getVideoList();
        mAdapter = new CoverFlowAdapter();
        mAdapter.addData(mAllDataList);
        rvPictureView.setAdapter(mAdapter);
        updateNoFileUI();
    }

    /**
     * Removes the item from mAllDataList and refreshes the hint; the adapter copy is removed by
     * the caller.
     */
    private void updateDeleteUI(FileInfo fileInfo){
        if(fileInfo != null && mAllDataList != null){
            mAllDataList.remove(fileInfo);
        }
        updateNoFileUI();
    }

    /**
     * Updates the MainActivity top bar only while in edit mode, showing the selected label and the
     * set size, for example the label plus ": 2" for two videos.
     */
    @Override
    public void updateTopBar() {
        if (getActivity() == null) return;
        if(mAdapter.getEditMode()) {
            String selectText = getString(R.string.selected) + ": " + mSelectedSet.size();
            ((MainActivity) getActivity()).updateTopBar(selectText, R.string.select_all, null, -1,
                    null, getString(R.string.exit), null);
        }
    }

    /**
     * The hint is visible for a null or empty list and hidden otherwise.
     */
    private void updateNoFileUI(){
        boolean isEmpty = mAllDataList == null || mAllDataList.size() <= 0;
        enableViewUI(tvNoFile, isEmpty);
    }

    /**
     * Requires the parent to be both in edit mode and all-selected.
     */
    private boolean isSelectAll(){
        return mParentFragment != null && mParentFragment.isSelectAll() && mParentFragment.isEditMode();
    }

    /**
     * Skips the parent update when its flag already has the requested value.
     */
    private void changeSelectListStatus(boolean isSelectAll){
        if(mParentFragment == null || mParentFragment.isSelectAll() == isSelectAll)return;
        mParentFragment.setSelectAll(isSelectAll);
        mParentFragment.updateSelectionText();
    }

    /**
     * Leaving edit mode unticks and forgets all selections. Entering is turned into leaving when
     * the adapter is empty: a toast appears and false is passed to the adapter and the parent.
     */
    private void changeEditModeStatus(boolean isEdit){
        if(mAdapter != null) {
            if (!isEdit) { //退出编辑
                if (mSelectedSet.size() > 0) {
                    for (FileInfo item : mSelectedSet) {
                        item.setSelected(false);
                    }
                    mSelectedSet.clear();
                }
            } else {//进入编辑
                if (mAdapter.isEmpty()) {
                    ToastUtil.showToastShort(R.string.no_file);
                    isEdit = false;
                    updateNoFileUI();
                }
            }
            mAdapter.setEditMode(isEdit);
            if (mParentFragment != null) {
                mParentFragment.updateEditUi(isEdit);
            }
        } else {
            JL_Log.e(tag, "adapter null");
        }
    }

    private void enableViewUI(View view, boolean isShow){
        int visibility = isShow ? View.VISIBLE : View.GONE;
        if(view != null && view.getVisibility() != visibility){
            view.setVisibility(visibility);
        }
    }

    /**
     * Messages with any other what value are dropped; arg1 decides what the parent wants.
     */
    private IChildMessageListener onChildMessageListener = new IChildMessageListener() {
        @Override
        public void onChildMessageCallback(Message msg) {
            // 只处理父页面发给子页面的消息
            if(msg == null || msg.what != 20577) return;
            switch (msg.arg1) {
                case 161: // 进入编辑模式
                    changeEditModeStatus(true);
                    break;
                case 162://退出编辑模式
                    changeEditModeStatus(false);
                    break;
                case 164://删除文件
                    // Only files that exist, are regular files and delete successfully are removed
                    // from the helper, the list and the adapter; failed ones remain selected.
                    if (mSelectedSet != null && mSelectedSet.size() > 0) {
                        // Successes are removed from mSelectedSet after the loop, since changing
                        // the set while iterating over it would break the iteration.
                        HashSet<FileInfo> tmpSet = new HashSet<>();
                        for (FileInfo item : mSelectedSet) {
                            File file = new File(item.getPath());
                            boolean isDelete = file.exists() && file.isFile() && file.delete();
                            if (isDelete) {
                                ScanFilesHelper.getInstance().updateToDeleteFile(item.getPath());
                                tmpSet.add(item);
                                if(mAdapter != null){
                                    updateDeleteUI(item);
                                    mAdapter.remove(item);
                                }
                            } else {
                                JL_Log.e(tag, "Delete failure");
                            }
                        }
                        // An emptied grid ends edit mode, which also clears the selection.
                        if(mAdapter != null && mAdapter.isEmpty()){
                            changeEditModeStatus(false);
                        }
                        // Leaves just the failures selected; two selected with both deleted leaves
                        // an empty set.
                        mSelectedSet.removeAll(tmpSet);
                        if(mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        updateTopBar();
                    } else {
                        ToastUtil.showToastShort(getString(R.string.please_select_a_file));
                    }
                    break;
                case 165: //全选
                    if(mSelectedSet != null && mAllDataList != null) {
                        // Unboxing needs msg.obj to be a Boolean.
                        final boolean isSelectAll = (boolean) msg.obj;
                        // All items are flagged and added; deselecting then clears the set, so it
                        // ends empty, while selecting leaves it holding every video.
                        for (FileInfo item : mAllDataList) {
                            item.setSelected(isSelectAll);
                            mSelectedSet.add(item);
                        }
                        if(!isSelectAll){
                            mSelectedSet.clear();
                        }
                        updateTopBar();
                        if(mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 167: //分享
                    if(mSelectedSet != null){
                        int selectSize = mSelectedSet.size();
                        if(selectSize > 0){
                            // Exactly one video can be shared; two or more selected give a toast
                            // instead, and none selected gives the please-select toast.
                            if(selectSize == 1){
                                FileInfo videoInfo = mSelectedSet.iterator().next();
                                if(mParentFragment != null) mParentFragment.shareVideo(videoInfo.getPath());
                            } else {
                                ToastUtil.showToastShort(getString(R.string.only_support_one_sharing));
                            }
                        } else {
                            ToastUtil.showToastShort(getString(R.string.please_select_a_file));
                        }
                    }
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileInfo recordInfo = (FileInfo) mAdapter.getItem(position);
            if(recordInfo == null) return;

            // A tap toggles the item. Selecting the last unselected video, such as the fifth of
            // five, turns the parent's select-all on, and deselecting while select-all is on turns
            // it off.
            if(mAdapter.getEditMode()){
                recordInfo.setSelected(!recordInfo.isSelected());
                if(recordInfo.isSelected()) {
                    mSelectedSet.add(recordInfo);
                    changeSelectListStatus(mSelectedSet != null && mAllDataList != null && mSelectedSet.size() == mAllDataList.size());
                } else {
                    mSelectedSet.remove(recordInfo);
                    if(isSelectAll()) {
                        changeSelectListStatus(false);
                    }
                }
                updateTopBar();
                mAdapter.notifyDataSetChanged();
            } else {
                // Outside edit mode, plays the tapped file by path and name, only while the
                // fragment is attached to an activity.
                if(getActivity()!= null){
                    VideoActivity.intentTo(getActivity(), recordInfo.getPath(), recordInfo.getName());
                }
            }
        }
    };
}
