/*
 * Shows the device's videos as a two-column grid of covers, loaded in pages of up to six from the
 * list JSonManager holds. The refresh button does the first load and gives way to the
 * pull-to-refresh layout; pulling up then loads the next page. Each load asks DeviceFilesManager
 * for covers not yet saved locally, while a loading dialog waits for the cover callbacks or a
 * 10-second timeout. Taps and the end of a refresh travel as two message codes on the shared main
 * handler, routed back through the filter registered in initHandler. A file-change listener, held
 * from onAttach to onDetach, clears the grid or appends new videos.
 */
package com.jieli.camera168.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.JSonManager;
import com.jieli.camera168.tool.OnCoverListener;
import com.jieli.camera168.tool.OnDeviceFileChangeListener;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.adapter.DeviceFileCoverAdapter;
import com.jieli.camera168.ui.adapter.OnItemClickListener;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.refreshView.OnRefreshListener;
import com.jieli.camera168.ui.widget.refreshView.PullRefreshLayout;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.model.MediaInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备-视频
 */
public class DeviceVideoFragment extends BaseFragment {

    /**
     * 显示缩略图的View
     */
    private RecyclerView gvVideoGrid;
    private Button mVideoRefreshBtn;
    /**
     * Its visibility also marks the loaded state: it becomes visible only after the refresh
     * button's first load succeeds, and the file-change listener appends new files only while it
     * is visible.
     */
    private PullRefreshLayout mRefreshLayout;

    /**
     * 视频列表适配器
     */
    private DeviceFileCoverAdapter mVideoAdapter;

    private DeviceFilesManager mDeviceFilesManager;

    //停止刷新的延时
    private static final int MSG_STOP_REFRESH_VIDEO = HandlerManage.getFreeMessageCode();
    //回放视频
    private static final int MSG_LOADING_VIDEO_THUMB = HandlerManage.getFreeMessageCode();

    /**
     * Prefix of JSonManager's video list shown so far; null until the first successful load and
     * again after the listener clears the grid, which makes the next pull-up start from offset 0.
     */
    private List<FileInfo> mCurrentVideoList;

    private CommonDialog mVideoLoadingDialog;
    /**
     * Posted for 10 seconds by the refresh button so the loading dialog closes even if no cover
     * callback arrives; removed again whenever the dialog is dismissed.
     */
    private LoadingVideoTimeout mLoadingVideoTimeout;

    private HandlerManage.HandlerFilter mHandlerFilter;
    private Handler mHandler;
    private MainActivity mActivity;

    public static DeviceVideoFragment newInstance() {
        return new DeviceVideoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        JL_Log.d(tag, "onAttach ");
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mActivity = (MainActivity) context;
        mDeviceFilesManager = DeviceFilesManager.getInstance();
        // Paired with the unregister in onDetach, so the listener lives as long as the attachment
        // rather than the view; its body null-checks the adapter and refresh layout for calls that
        // arrive before they exist.
        mDeviceFilesManager.registerOnDeviceFileChangeListener(mOnDeviceFileChangeListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JL_Log.d(tag, "onCreate ");
        if (mActivity == null) {
            mActivity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JL_Log.d(tag, "onCreateView ");
        View view = inflater.inflate(R.layout.fragment_device_video,
                container, false);
        initView(view);
        enableClientCallback();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        JL_Log.d(tag, " onActivityCreated");
        if (mLoadingVideoTimeout == null) {
            mLoadingVideoTimeout = new LoadingVideoTimeout(this);
        }
        if (mVideoAdapter == null) {
            mVideoAdapter = new DeviceFileCoverAdapter();
        }
        gvVideoGrid.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        gvVideoGrid.setAdapter(mVideoAdapter);
        mVideoAdapter.setOnItemClickListener(onItemClickListener);

        //刷新按钮的点击事件
        mVideoRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the first page from offset 0. On success the 10-second timeout is armed
                // before the dialog shows, and the button is swapped for the pull-up layout; on
                // failure the button stays visible so the user can try again.
                if (loadMoreVideos(0)) {
                    mHandler.postDelayed(mLoadingVideoTimeout, 10 * 1000);
                    showVideoLoadingDialog();
                    mVideoRefreshBtn.setVisibility(View.GONE);
                    mRefreshLayout.setVisibility(View.VISIBLE);
                } else {
                    mVideoRefreshBtn.setVisibility(View.VISIBLE);
                    mRefreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        JL_Log.d(tag, "onResume ");
    }

    @Override
    public void onStop() {
        super.onStop();
        JL_Log.d(tag, "onStop ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JL_Log.d(tag, "onDestroyView ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JL_Log.d(tag, "onDestroy ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        JL_Log.d(tag, "onDetach ");
        dismissVideoLoadingDialog();
        // Unregistering the filter stops the shared main handler from routing the two message
        // codes back to this fragment.
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
        mDeviceFilesManager.unregisterOnDeviceFileChangeListener(mOnDeviceFileChangeListener);
    }

    @Override
    public void initView(View view) {
        if (getActivity() == null) return;
        gvVideoGrid = view.findViewById(R.id.device_video_grid_view);
        mRefreshLayout = view.findViewById(R.id.refresh_video_layout);
        mRefreshLayout.setOnRefreshListener(onRefreshListener);
        mVideoRefreshBtn = view.findViewById(R.id.refresh_device_video);
        initHandler();
    }

    @Override
    public void initHandler() {

        // Guarded on mHandler so repeated view creation registers the filter only once.
        if (mHandler == null) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_STOP_REFRESH_VIDEO);
            mHandlerFilter.addMessageCode(MSG_LOADING_VIDEO_THUMB);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }

    }

    /**
     * 新增视频文件时，更新数据源
     */
    public void updateNewFile(FileInfo fileInfo) {
        if (null != fileInfo) {
            JL_Log.i(tag, "updateNewFile:" + fileInfo.getPath());
            // A non-video file, or one that arrives before the adapter exists, is only logged.
            if (mVideoAdapter != null && fileInfo.isVideo()) {
                mVideoAdapter.addNewData(fileInfo);
                List<FileInfo> videoList = new ArrayList<>(1);
                videoList.add(fileInfo);
                // Only the new file's cover is requested, wrapped in a one-element list.
                requestDeviceVideoCover(videoList);
            } else {
                JL_Log.w(tag, "Not a video");
            }
        } else {
            JL_Log.e(tag, "updateNewFile: fileInfo is null");
        }
    }

    /**
     * 从视频列表加载更多数据
     */
    private boolean loadMoreVideos(int startOffset) {
        // Pages by growing a prefix: mCurrentVideoList runs from index 0 to startOffset plus at
        // most six items. With 20 videos and startOffset 6, dx is 14 and the prefix is subList(0,
        // 12); with 8 videos and offset 6, dx is 2 and the prefix is subList(0, 8). Returns true
        // only when items were loaded.
        List<FileInfo> videoList = JSonManager.getInstance().getVideoInfoList();
        if (null != videoList && videoList.size() > 0) {
            final int size = videoList.size();
            JL_Log.w(tag, "-loadMoreData- total size : " + size + ", startOffset = " + startOffset);
            final int dx = size - startOffset;
            if (dx > 0) {
                if (dx > 6) {
                    mCurrentVideoList = videoList.subList(0, startOffset + 6);
                } else {
                    mCurrentVideoList = videoList.subList(0, startOffset + dx);
                }
                JL_Log.w(tag, "-loadMoreData- mCurrentVideoList size:" + mCurrentVideoList.size() + ", difference=" + dx);
                mVideoAdapter.addData(mCurrentVideoList);
                if (null != mCurrentVideoList) {
                    // Covers are requested for the whole prefix; requestDeviceVideoCover filters
                    // out files whose cover already exists locally.
                    requestDeviceVideoCover(mCurrentVideoList);
                }
                return true;
            } else if (dx == 0) {
                JL_Log.e(tag, " difference is zero");
                // Ends the pull-up spinner after one second when nothing more exists;
                // onPullUpRefresh replaces this message with its own two-second one.
                mHandler.sendEmptyMessageDelayed(MSG_STOP_REFRESH_VIDEO, 1 * 1000);
                ToastUtil.showToastLong(getString(R.string.no_more_data));
            }
        } else {
            JL_Log.e(tag, "data list is null");
            mHandler.sendEmptyMessageDelayed(MSG_STOP_REFRESH_VIDEO, 1 * 1000);
            ToastUtil.showToastLong(getString(R.string.no_more_data));
        }
        return false;
    }

    /**
     * Only the copy nested in LiveStreamingFragment has a time ruler to move.
     */
    private void tryToLoadingThumb(int position) {
        // The item is cast to FileInfo and handed to the parent; under any other parent a tap only
        // selects the item.
        Object obj = mVideoAdapter.getItem(position);
        if (obj != null && getParentFragment() instanceof LiveStreamingFragment) {
            ((LiveStreamingFragment) getParentFragment()).enterWorkModeFromDeviceFile((FileInfo) obj);
        }
    }

    public void setSelectState(int position) {
        if (mVideoAdapter != null) {
            mVideoAdapter.selectItem(position);
        }
    }

    //向设备请求本地尚未保存的视频封面
    private void requestDeviceVideoCover(List<FileInfo> fileInfoList) {
        List<String> fileCoverList = new ArrayList<>();
        for (FileInfo fileInfo : fileInfoList) {
            // Collects the device path of each file whose local copy is missing; the existence
            // check uses getLocalPath, but getPath is what is sent to the device.
            if (!FileUtil.checkFileExist(fileInfo.getLocalPath())) {
                fileCoverList.add(fileInfo.getPath());
            } else {
                JL_Log.i(tag, "fileInfo has save ->" + fileInfo.getLocalPath());
            }
        }
        JL_Log.i(tag, "requestMulitCover: " + fileCoverList.size());
        // With nothing to fetch, no cover callback will come, so the grid is redrawn here
        // directly.
        if (fileCoverList.size() <= 0) {
            mVideoAdapter.notifyDataSetChanged();
            return;
        }
        // The grid is redrawn only in onStop, since onCoverSuccess just logs, so covers appear
        // together when the request ends; failures and errors close the dialog without redrawing.
        mDeviceFilesManager.requestMulitCover(fileCoverList, new OnCoverListener() {
            @Override
            public void onStart(int type) {
                JL_Log.i(tag, "onStart=" + type);
            }

            @Override
            public void onCoverSuccess(byte[] data, int type, MediaInfo mediaInfo) {
                JL_Log.i(tag, "onCoverSuccess=" + mediaInfo.getPath());
            }

            @Override
            public void onCoverFailed(String filePath, int type, MediaInfo mediaInfo, JL_Error error) {
                JL_Log.w(tag, "onCoverFailed=" + type);
                dismissVideoLoadingDialog();

            }

            @Override
            public void onStop(int type) {
                JL_Log.w(tag, "onStop=" + type);
                mVideoAdapter.notifyDataSetChanged();
                dismissVideoLoadingDialog();
            }

            @Override
            public void onError(int type, JL_Error error) {
                JL_Log.e(tag, "onError=" + type + ", msg=" + error);
                dismissVideoLoadingDialog();
            }
        });
    }

    /**
     * 加载视频缩略图时显示
     */
    private void showVideoLoadingDialog() {
        // Built once and reused until dismissVideoLoadingDialog nulls it; the user cannot cancel
        // it, and it is sized 0.75 by 0.3.
        if (mVideoLoadingDialog == null) {
            mVideoLoadingDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .width(0.75f).height(0.3f)
                    .showProgressBar(true)
                    .content(getString(R.string.pull_up_loading_label))
                    .build();
        }
        // The isShow check keeps overlapping loads from showing the same dialog twice.
        if (!mVideoLoadingDialog.isShow()) {
            mVideoLoadingDialog.show(getFragmentManager(), "loading_thumb_dialog");
        }
    }

    private void dismissVideoLoadingDialog() {
        if (mVideoLoadingDialog != null && mVideoLoadingDialog.isShow()) {
            mVideoLoadingDialog.dismiss();
        }
        // Dropped after dismissal, so the next show builds a new dialog.
        mVideoLoadingDialog = null;
        if (mLoadingVideoTimeout != null) {
            // Cancels the pending timeout so it cannot run after the dialog has already closed.
            mHandler.removeCallbacks(mLoadingVideoTimeout);
        }
    }

    /**
     * 上拉加载更多
     */
    private OnRefreshListener onRefreshListener = new OnRefreshListener() {
        @Override
        public void onPullUpRefresh() {
            if (mCurrentVideoList != null) {
                // The offset for the next page is the adapter's current item count, not the length
                // of mCurrentVideoList.
                loadMoreVideos(mVideoAdapter.getItemCount());
            } else {
                JL_Log.e(tag, "mCurrentVideoList is null");
                loadMoreVideos(0);
            }
            // Removing first drops any one-second stop message that loadMoreVideos just queued, so
            // the spinner always stops two seconds after the pull.
            mHandler.removeMessages(MSG_STOP_REFRESH_VIDEO);
            mHandler.sendEmptyMessageDelayed(MSG_STOP_REFRESH_VIDEO, 2 * 1000);

        }
    };

    /**
     * 点击事件
     */
    private OnItemClickListener<FileInfo> onItemClickListener = new OnItemClickListener<FileInfo>() {
        @Override
        public void onItemClick(View view, int position, FileInfo fileInfo) {
            //预览视频
            mHandler.removeMessages(MSG_LOADING_VIDEO_THUMB);
            // Debounces taps: any pending tap message is removed above and the new position is
            // delivered after 300 ms, so taps less than 300 ms apart act once, on the last
            // position.
            Message message = Message.obtain();
            message.what = MSG_LOADING_VIDEO_THUMB;
            message.arg1 = position;
            mHandler.sendMessageDelayed(message, 300);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message message) {
            // Messages that arrive once the fragment is no longer added, or is detached, are
            // dropped before any view or parent fragment is touched.
            if (!isAdded() || isDetached() || message == null) return;
            int typeCode = message.what;
            if (MSG_STOP_REFRESH_VIDEO == typeCode) {
                mRefreshLayout.onRefreshComplete();
            } else if (MSG_LOADING_VIDEO_THUMB == typeCode) {
                int position = message.arg1;
                mVideoAdapter.selectItem(position);
                tryToLoadingThumb(position);
            }
        }
    };

    /**
     * Loading视频缩略图超时时间
     */
    static class LoadingVideoTimeout implements Runnable {
        /**
         * Weak so the 10-second post on the main handler does not keep a destroyed fragment
         * reachable.
         */
        private WeakReference<DeviceVideoFragment> mDeviceVideoFragmentRef;

        LoadingVideoTimeout(DeviceVideoFragment deviceVideoFragment) {
            mDeviceVideoFragmentRef = new WeakReference<>(deviceVideoFragment);
        }

        @Override
        public void run() {
            if (mDeviceVideoFragmentRef.get() != null) {
                mDeviceVideoFragmentRef.get().dismissVideoLoadingDialog();
            }
        }
    }

    private OnDeviceFileChangeListener mOnDeviceFileChangeListener = (path, op, fileInfo) -> {
        JL_Log.i(tag, "onFileChange: op=" + op);
        // Only op 3 and op 1 change anything; any other op is just logged.
        if (3 == op) {
            //删除全部
            if (mVideoAdapter != null) {
                // Clearing also nulls mCurrentVideoList, so the next pull-up restarts from offset
                // 0.
                mVideoAdapter.clear();
                mCurrentVideoList = null;
                mVideoAdapter.notifyDataSetChanged();
            }

        } else {
            if (1 == op) {
                //新增文件
                if (mRefreshLayout != null && mRefreshLayout.getVisibility() == View.VISIBLE) {
                    // New files are added only after the grid has been loaded through the refresh
                    // button, which is when the refresh layout becomes visible.
                    updateNewFile(fileInfo);
                }
            }
        }
    };

}
