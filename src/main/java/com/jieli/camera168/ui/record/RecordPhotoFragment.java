/*
 * Lists the scanner's pictures in a two-column grid and carries out edit-mode actions for a parent
 * RecordFragment. Once the activity is created, the fragment registers its message listener with
 * the parent and then loads the list into a CoverFlowAdapter. The parent sends messages whose arg1
 * chooses the action: enter or leave edit mode, delete, select all or share. A grid tap either
 * toggles an item's selection, keeping mSelectedSet and the parent's select-all flag in step, or
 * opens PhotoViewFragment at the tapped position. mAllDataList, the adapter and mSelectedSet are
 * changed together so that the empty hint and the selected count stay correct.
 */
package com.jieli.camera168.ui.record;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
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
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.adapter.CoverFlowAdapter;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.base.IChildMessageListener;
import com.jieli.camera168.ui.browse.PhotoViewFragment;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ScanFilesHelper;
import com.jieli.camera168.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 回看模块 - 图片
 * */
public class RecordPhotoFragment extends BaseFragment {
    //ui
    private GridView rvPictureView;//图片列表
    private TextView tvNoFile; //提示没有图片

    //data
    private CoverFlowAdapter mAdapter;
    private List<FileInfo> mAllDataList; //所有数据列表
    /**
     * Items ticked in edit mode; each item's own selected flag is set and cleared alongside its
     * membership here.
     */
    private HashSet<FileInfo> mSelectedSet = new HashSet<>();

    /**
     * Set only when the parent is a RecordFragment; every use checks it for null first.
     */
    private RecordFragment mParentFragment; //父类Fragment

    public RecordPhotoFragment(){

    }

    public static RecordPhotoFragment newInstance(){
        return new RecordPhotoFragment();
    }

    /**
     * Only inflates the view and wires the grid; the data is loaded later in onActivityCreated,
     * once the parent link exists.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cover, container, false);
        initView(view);
        return view;
    }

    /**
     * The listener is registered before the adapter is built; resetAdapter relies on the grid that
     * initView created.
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
     * Builds a new adapter from the scanner's current picture list, replacing any earlier one, and
     * then shows or hides the empty hint based on that same list.
     */
    private void resetAdapter(){
        mAllDataList = FileScanner.getInstance().getPictureList();
        mAdapter = new CoverFlowAdapter();
        mAdapter.addData(mAllDataList);
        rvPictureView.setAdapter(mAdapter);
        updateNoFileUI();
    }

    /**
     * Removes a deleted item from mAllDataList and refreshes the empty hint; the caller removes
     * the item from the adapter separately.
     */
    private void updateDeleteUI(FileInfo fileInfo){
        if(fileInfo != null && mAllDataList != null){
            mAllDataList.remove(fileInfo);
        }
        updateNoFileUI();
    }

    /**
     * Does nothing outside edit mode. In edit mode it writes the selected label plus the set size
     * into the host MainActivity's top bar, so three chosen items give the label followed by ":
     * 3".
     */
    @Override
    public void updateTopBar() {
        if (getActivity() == null) return;
        if(mAdapter.getEditMode()) {
            String selectText = getString(R.string.selected) + ": " + mSelectedSet.size();
            ((MainActivity) getActivity()).updateTopBar(selectText, R.string.select_all, null,
                    -1, null, getString(R.string.exit), null);
        }
    }

    /**
     * Shows the hint when the list is null or empty; enableViewUI skips the call when the
     * visibility already matches.
     */
    private void updateNoFileUI(){
        boolean isEmpty = mAllDataList == null || mAllDataList.size() <= 0;
        enableViewUI(tvNoFile, isEmpty);
    }

    /**
     * True only while the parent is in edit mode and also flagged as all-selected.
     */
    private boolean isSelectAll(){
        return mParentFragment != null && mParentFragment.isSelectAll() && mParentFragment.isEditMode();
    }

    /**
     * Passes the flag to the parent and refreshes its selection text only when the value actually
     * changes, so repeated calls cost nothing.
     */
    private void changeSelectListStatus(boolean isSelectAll){
        if(mParentFragment == null || mParentFragment.isSelectAll() == isSelectAll)return;
        mParentFragment.setSelectAll(isSelectAll);
        mParentFragment.updateSelectionText();
    }

    /**
     * Leaving edit mode unticks every selected item and empties the set. Entering with an empty
     * adapter is refused with a toast, and isEdit is forced to false, so the adapter and the
     * parent are both told false and stay out of edit mode.
     */
    private void changeEditModeStatus(boolean isEdit){
        if(mAdapter != null) {
            if (!isEdit) { //退出编辑
                if(mSelectedSet.size() > 0){
                    for (FileInfo item : mSelectedSet) {
                        item.setSelected(false);
                    }
                    mSelectedSet.clear();
                }
            } else {//进入编辑
                if(mAdapter.isEmpty()){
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
     * Handles commands from the parent; a message with any other what value is ignored, and arg1
     * selects the action.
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
                    // A file counts as deleted only if it exists, is a regular file and delete
                    // succeeds; only then is it removed from the scanner helper, the list and the
                    // adapter. Items that fail stay selected.
                    if (mSelectedSet != null && mSelectedSet.size() > 0) {
                        // Deleted items are collected here and removed after the loop, because
                        // removing from mSelectedSet while iterating over it would break the
                        // iteration.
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
                        // Once nothing is left, edit mode ends, and ending it also clears the
                        // selection.
                        if(mAdapter != null && mAdapter.isEmpty()){
                            changeEditModeStatus(false);
                        }
                        // Only failed items remain selected; for example, three selected with one
                        // failure leaves a set of one.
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
                        // msg.obj must hold a Boolean for this unboxing.
                        final boolean isSelectAll = (boolean) msg.obj;
                        // Every item is ticked or unticked and added to the set; when deselecting,
                        // the set is then cleared, so it ends empty, and when selecting it ends
                        // holding the whole list.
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
                    // Shares all selected picture paths in a single call; the list follows HashSet
                    // iteration order, which is not the grid order.
                    if(mSelectedSet != null){
                        int selectSize = mSelectedSet.size();
                        if(selectSize > 0){
                            if(mParentFragment != null) {
                                Iterator<FileInfo> iterator = mSelectedSet.iterator();
                                List<String> pathList = new ArrayList<>();
                                while (iterator.hasNext()) {
                                    pathList.add(iterator.next().getPath());
                                }
                                mParentFragment.shareImages(pathList);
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
            // Taps on a null item are ignored.
            if(recordInfo == null) return;

            // In edit mode a tap toggles the item. If the set's size then equals the list size,
            // the parent's select-all turns on; with 4 pictures, the fourth selection sets it. Any
            // deselect while select-all is on turns it off.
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
                // Outside edit mode, opens the photo viewer with the whole list and the tapped
                // index, but only when the index falls within the list.
                int count = mAllDataList != null? mAllDataList.size() : 0;
                if(count > 0 && position < count) {
                    Bundle bundle = new Bundle();
                    // The full list is cast to an ArrayList of Parcelable items and passed under
                    // the key path_list, so the viewer can page through it.
                    bundle.putParcelableArrayList("path_list", (ArrayList<? extends Parcelable>) mAllDataList);
                    bundle.putInt("position", position);
                    CommonActivity.gotoSubFragment(getActivity(), PhotoViewFragment.class.getSimpleName(), bundle);
                }
            }
        }
    };
}
