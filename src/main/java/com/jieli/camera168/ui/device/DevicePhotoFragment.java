/*
 * Shows the device's pictures in a two-column staggered grid that fills in pages of up to six from
 * the list held by JSonManager. The first page loads after a 400 ms delay, or at once through
 * prepare, and each pull-up loads the next page. Timing goes through the application's main
 * handler. Three message codes reserved from HandlerManage are routed by a filter registered in
 * initHandler to mOnMessageCallback, which stops the refresh spinner, selects and forwards a
 * tapped item, or does the first load. DeviceFilesManager changes clear the grid or append new
 * pictures, and a long press asks for confirmation before queuing a download with
 * MediaTaskManager.
 */
package com.jieli.camera168.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.MediaTaskInfo;
import com.jieli.camera168.thread.MediaTask;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.JSonManager;
import com.jieli.camera168.tool.MediaTaskManager;
import com.jieli.camera168.tool.OnDeviceFileChangeListener;
import com.jieli.camera168.tool.OnResponseListener;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.adapter.DeviceFileCoverAdapter;
import com.jieli.camera168.ui.adapter.OnItemClickListener;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.dialog.OnViewClickListener;
import com.jieli.camera168.ui.widget.refreshView.OnRefreshListener;
import com.jieli.camera168.ui.widget.refreshView.PullRefreshLayout;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;

import java.util.List;

public class DevicePhotoFragment extends BaseFragment {


    /**
     * Codes are reserved from HandlerManage so they do not clash with other users of the shared
     * main handler; the filter built in initHandler delivers only these three to this fragment.
     */
    private static final int MSG_STOP_REFRESH_PHOTO = HandlerManage.getFreeMessageCode();
    private static final int MSG_LOADING_PHOTO_THUMB = HandlerManage.getFreeMessageCode();
    private static final int MSG_FIRST_LOADING = HandlerManage.getFreeMessageCode();
    private MainActivity mActivity;


    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;

    private List<FileInfo> mCurrentPhotoList;

    private RecyclerView gvPhotoGrid;
    private DeviceFileCoverAdapter mAdapter;

    private PullRefreshLayout mRefreshLayout;

    private DeviceFilesManager mDeviceFilesManager;

    private CommonDialog mDownloadTipsDialog;

    /**
     * Messages are dropped once the fragment is no longer added, since the refresh layout and
     * adapter it touches belong to its view.
     */
    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded() || isDetached() || msg == null) return;
            int what = msg.what;
            if (what == MSG_STOP_REFRESH_PHOTO) {
                mRefreshLayout.onRefreshComplete();
            } else if (MSG_LOADING_PHOTO_THUMB == what) {

                // arg1 carries the adapter position set in onItemClick; the item is highlighted
                // before it is handed on.
                mAdapter.selectItem(msg.arg1);
                tryToLoadingThumb(msg.arg1);
            } else if (MSG_FIRST_LOADING == what) {
                loadMorePictures(0);
            }
        }
    };

    private OnRefreshListener onRefreshListener = new OnRefreshListener() {
        @Override
        public void onPullUpRefresh() {
            // The adapter's item count is the offset, so each pull extends the list by up to six
            // more; with no list yet, loading starts from the beginning.
            if (mCurrentPhotoList != null) {
                loadMorePictures(mAdapter.getItemCount());
            } else {
                JL_Log.e(tag, "mCurrentVideoList is null");
                loadMorePictures(0);
            }
            // Any earlier pending stop is replaced, so the spinner closes 2 s after the latest
            // pull even when loading finds nothing.
            mHandler.removeMessages(MSG_STOP_REFRESH_PHOTO);
            mHandler.sendEmptyMessageDelayed(MSG_STOP_REFRESH_PHOTO, 2000);
        }
    };

    private OnItemClickListener<FileInfo> onItemClickListener = new OnItemClickListener<FileInfo>() {
        @Override
        public void onItemClick(View view, int position, FileInfo fileInfo) {
            // Removing the pending message and re-posting after 300 ms debounces taps: of several
            // quick taps, only the last position is selected and forwarded.
            mHandler.removeMessages(MSG_LOADING_PHOTO_THUMB);
            Message message = Message.obtain();
            message.what = MSG_LOADING_PHOTO_THUMB;
            message.arg1 = position;
            mHandler.sendMessageDelayed(message, 300);
        }

        @Override
        public void onItemLongClick(View v, int position) {
            // A download is offered only when the adapter returns an item for that position.
            Object item = mAdapter.getItem(position);
            if (item != null) {
                showDownloadTipsDialog(item);
            }
        }
    };

    private OnResponseListener<Message> mDownloadResultListener = new OnResponseListener<Message>() {
        @Override
        public void response(Message result) {
            // Only MediaTask.MSG_RESULT messages are read for a result code in arg1; any other
            // message is just logged.
            if (result.what != MediaTask.MSG_RESULT) {
                JL_Log.w(tag, "result what=" + result.what);
                return;
            }
            // arg1 values 1 and 2 both count as a finished download; any other code is only
            // logged.
            switch (result.arg1) {
                case 1:
                case 2:
                    // The toast is posted through the main handler so it is shown on the main
                    // thread; its text comes from the application, as the fragment may have been
                    // detached by then.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToastLong(MainApplication.getApplication().getString(R.string.download_ok));
                        }
                    });
                    break;
                default:
                    JL_Log.w(tag, "result arg1=" + result.arg1);
                    break;
            }
        }
    };

    private OnDeviceFileChangeListener mOnDeviceFileChangeListener = new OnDeviceFileChangeListener() {
        @Override
        public void onFileChange(String path, int op, FileInfo fileInfo) {
            JL_Log.i(tag, "onFileChange: op=" + op);
            // Only op codes 3 and 1 are acted on; any other is logged and ignored.
            if (3 == op) {
                // file list reset: drop what is shown
                if (mAdapter != null) {
                    // Clearing mCurrentPhotoList lets the next prepare or onActivityCreated
                    // schedule a fresh first load.
                    mCurrentPhotoList = null;
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                }
            } else if (1 == op) {
                updateNewFile(fileInfo);
            }
        }
    };


    public static DevicePhotoFragment newInstance() {
        return new DevicePhotoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other context fails this cast.
        this.mActivity = (MainActivity) context;
        mDeviceFilesManager = DeviceFilesManager.getInstance();
        // The listener is registered here and removed in onDetach, so file changes can arrive
        // before the view exists; that is why the handlers check mAdapter first.
        mDeviceFilesManager.registerOnDeviceFileChangeListener(mOnDeviceFileChangeListener);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mActivity == null) {
            mActivity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_photo, container, false);
        initView(view);
        enableClientCallback();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is kept when the view is recreated, so items already loaded are reattached
        // to the new RecyclerView.
        if (mAdapter == null) {
            mAdapter = new DeviceFileCoverAdapter();
        }
        gvPhotoGrid.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        gvPhotoGrid.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(onItemClickListener);
        // The delayed first load is posted only when nothing has been loaded; prepare can trigger
        // it sooner.
        if (mCurrentPhotoList == null)
            mHandler.sendEmptyMessageDelayed(MSG_FIRST_LOADING, 400);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed on pause, and the field is cleared, so the next long press
        // builds a new one.
        dismissDownloadTipsDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering the filter stops the shared main handler from routing these codes to a
        // detached fragment.
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
        mDeviceFilesManager.unregisterOnDeviceFileChangeListener(mOnDeviceFileChangeListener);

    }

    @Override
    public void initView(View view) {
        if (getActivity() == null) return;
        gvPhotoGrid = view.findViewById(R.id.device_photo_grid_view);
        mRefreshLayout = view.findViewById(R.id.refresh_photo_layout);
        mRefreshLayout.setOnRefreshListener(onRefreshListener);
        initHandler();
    }

    @Override
    public void initHandler() {
        // The guard keeps the filter from being registered twice when the view is recreated.
        if (mHandler == null) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_STOP_REFRESH_PHOTO);
            mHandlerFilter.addMessageCode(MSG_LOADING_PHOTO_THUMB);
            mHandlerFilter.addMessageCode(MSG_FIRST_LOADING);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    // Shows the list up to at most 6 more items past startOffset
    private void loadMorePictures(int startOffset) {
        // subList always starts at 0, so mCurrentPhotoList holds the whole prefix shown so far.
        // With 20 pictures and startOffset 12, size is 8, which is more than 6, giving items 0 to
        // 17. With startOffset 18, size is 2, giving items 0 to 19.
        List<FileInfo> originList = JSonManager.getInstance().getPictureInfoList();
        if (originList == null || originList.size() <= 0) {
            JL_Log.e(tag, "loadMorePictures:data list is null");
            // An empty source still stops the spinner after 1 s and tells the user there is
            // nothing more.
            mHandler.sendEmptyMessageDelayed(MSG_STOP_REFRESH_PHOTO, 1000);
            ToastUtil.showToastLong(getString(R.string.no_more_data));
            return;
        }

        int totalSize = originList.size();
        int size = totalSize - startOffset;
        JL_Log.w(tag, "loadMorePictures: total size : " + totalSize + ", startOffset = " + startOffset + ", difference=" + size);
        // A negative size, where the offset is past the end of the list, matches neither branch
        // and changes nothing.
        if (size > 0) {
            if (size > 6) {
                mCurrentPhotoList = originList.subList(0, startOffset + 6);

            } else {
                mCurrentPhotoList = originList.subList(0, startOffset + size);
            }
            JL_Log.w(tag, "loadMorePictures: dataList size : " + mCurrentPhotoList.size());
            mAdapter.addData(mCurrentPhotoList);
            mAdapter.notifyDataSetChanged();
        } else if (size == 0) {
            JL_Log.e(tag, "loadMorePictures: difference is zero");
            mHandler.sendEmptyMessageDelayed(MSG_STOP_REFRESH_PHOTO, 1000);
            ToastUtil.showToastLong(getString(R.string.no_more_data));
        }
    }

    /**
     * Forwards the chosen item to an enclosing LiveStreamingFragment; a null item is ignored.
     */
    private void tryToLoadingThumb(int position) {
        Object item = mAdapter.getItem(position);
        if (item != null) {
            // Only the copy nested in LiveStreamingFragment has a time ruler to move.
            if (getParentFragment() instanceof LiveStreamingFragment) {
                ((LiveStreamingFragment) getParentFragment()).enterWorkModeFromDeviceFile((FileInfo) item);
            }
        }
    }

    /**
     * Lets the caller start the first load at once rather than after the 400 ms delay. The pending
     * delayed message is removed so the first page is not loaded twice.
     */
    public void prepare() {
        if (mCurrentPhotoList == null) {
            JL_Log.i(tag, " prepare ");
            mHandler.removeMessages(MSG_FIRST_LOADING);
            mHandler.sendEmptyMessage(MSG_FIRST_LOADING);
        }
    }

    /**
     * Does nothing before the adapter is created in onActivityCreated.
     */
    public void setSelectState(int position) {
        if (mAdapter != null) {
            mAdapter.selectItem(position);
        }
    }

    public void updateNewFile(FileInfo fileInfo) {
        // Videos are skipped because this grid shows only pictures; the adapter refresh is posted
        // 200 ms later rather than done at once.
        if (fileInfo != null && mAdapter != null && !fileInfo.isVideo()) {
            JL_Log.i(tag, "updateNewFile:" + fileInfo.getPath());
            mAdapter.addNewData(fileInfo);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            }, 200);
        }
    }

    private void showDownloadTipsDialog(final Object item) {
        // The dialog is built lazily and its confirm listener captures the item passed in.
        // dismissDownloadTipsDialog nulls the field, so each long press builds a dialog bound to
        // its own item.
        if (mDownloadTipsDialog == null) {
            mDownloadTipsDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .width(0.75f)
                    .height(0.3f)
                    .title(getString(R.string.tips))
                    .content(getString(R.string.sure_to_download))
                    .left(getString(R.string.cancel))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment dialog) {
                            dismissDownloadTipsDialog();
                        }
                    })
                    .right(getString(R.string.confirm))
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment dialog) {
                            dismissDownloadTipsDialog();
                            if (item == null) return;

                            MediaTaskInfo mediaTaskInfo = new MediaTaskInfo();
                            // The task carries this fragment's result listener, which toasts
                            // through the main handler when the download finishes.
                            mediaTaskInfo.setInfo((FileInfo) item);
                            mediaTaskInfo.setOp(MediaTask.OP_DOWNLOAD);
                            mediaTaskInfo.setListener(mDownloadResultListener);
                            MediaTaskManager.getInstance().tryToStartTask(mediaTaskInfo);

                        }
                    })
                    .build();
        }
        // The isShow check keeps repeated long presses from showing the same dialog twice.
        if (!mDownloadTipsDialog.isShow()) {
            mDownloadTipsDialog.show(getFragmentManager(), "download_tips_dialog");
        }
    }

    private void dismissDownloadTipsDialog() {
        if (mDownloadTipsDialog != null && mDownloadTipsDialog.isShow()) {
            mDownloadTipsDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so the next dialog never
        // keeps an older item.
        mDownloadTipsDialog = null;
    }

}
