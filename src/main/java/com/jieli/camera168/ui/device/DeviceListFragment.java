/*
 * Shows the camera devices the phone can reach and lets the user pick one to connect. Devices come
 * from one of two sources. The first is a Wi-Fi scan filtered by a name prefix. In search mode 1
 * they instead come from a SearchStaDevice thread, whose results arrive one at a time as
 * MSG_SEARCH_DEVICE messages. Both message codes reach this fragment through a filter on the
 * shared main handler. So onResume, onStop, pull-to-refresh, item clicks and the Wi-Fi check all
 * steer one MSG_SEARCH_DEVICE_LIST cycle by removing and re-posting that message. The hosting
 * MainActivity forwards Wi-Fi state changes, and isRefreshing ties the swipe spinner to whichever
 * refresh path completes.
 */
package com.jieli.camera168.ui.device;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.thread.IThreadActivityListener;
import com.jieli.camera168.thread.SearchStaDevice;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.IActionListener;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.base.IActivityListener;
import com.jieli.camera168.ui.widget.CommonDecoration;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.WifiHelper;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseFragment {
    /**
     * Codes are taken from HandlerManage when the class loads. initHandler adds them to this
     * fragment's filter, which decides which messages on the shared main handler reach
     * mOnMessageCallback.
     */
    private static final int MSG_SEARCH_DEVICE_LIST = HandlerManage.getFreeMessageCode();
    private static final int MSG_SEARCH_DEVICE = HandlerManage.getFreeMessageCode();
    /**
     * 30 * 1000 ms gives 30 seconds between automatic refreshes; handleMessage passes it to
     * sendEmptyMessageDelayed after each refresh.
     */
    private static final int SCAN_DEVICE_LIST_INTERVAL = 30 * 1000;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mDeviceListView;
    private DeviceListAdapter mAdapter;
    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;
    private MainActivity mActivity;
    private TextView mSwitchModeBtn;
    /**
     * Set by a swipe and cleared when the list is next rebuilt or the search thread finishes;
     * while it is true, further swipes are ignored.
     */
    private boolean isRefreshing = false;
    private SystemHelper mSystemHelper;
    /**
     * Can be non-null without a running search, so startSearchStaDevice also checks isSearching
     * before reusing it.
     */
    private SearchStaDevice mSearchStaDevice;
    /**
     * Non-null while a Wi-Fi poll is pending, so a second "Wi-Fi on" message does not start a
     * second poll.
     */
    private CheckWifiStatus mCheckWifiStatus;

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means any host other than MainActivity throws ClassCastException here.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_list, container, false);
        // initView also creates mHandler through initHandler, which onResume later relies on.
        initView(rootView);
        enableClientCallback();
        if (null != mActivity) {
            // Activity messages go to mIActivityListener, which reacts to Wi-Fi state changes.
            mActivity.registerActivityListener(mIActivityListener);
        }
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSystemHelper = SystemHelper.getInstance();
        // Falls back to getActivity when onAttach has not set mActivity.
        if (null == mActivity) {
            mActivity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the periodic device refresh; the handler re-posts this message every
        // SCAN_DEVICE_LIST_INTERVAL, so one send here keeps the cycle going until onStop removes
        // it. A cycle still pending from before a pause without stop is removed first.
        mHandler.removeMessages(MSG_SEARCH_DEVICE_LIST);
        mHandler.sendEmptyMessage(MSG_SEARCH_DEVICE_LIST);
    }

    @Override
    public void onStop() {
        // Ending the search first stops its thread from posting more devices while the fragment is
        // stopped.
        stopSearchStaDevice();
        mHandler.removeMessages(MSG_SEARCH_DEVICE_LIST);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (null != mHandlerFilter) {
            // Afterwards the shared main handler no longer hands these codes to this fragment;
            // mHandler itself is the shared handler and stays as it is.
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void initView(View parentView) {
        mSwipeRefreshLayout = parentView.findViewById(R.id.device_list_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.black),
                getResources().getColor(android.R.color.darker_gray),
                getResources().getColor(android.R.color.black),
                getResources().getColor(android.R.color.background_light));
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mDeviceListView = parentView.findViewById(R.id.device_list_view);
        mDeviceListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mDeviceListView.addItemDecoration(new CommonDecoration(getActivity(),
                LinearLayoutManager.VERTICAL,
                getResources().getColor(R.color.text_white),
                CommonUtil.dp2px(getActivity(), 1)));
        mDeviceListView.setHasFixedSize(true);
        initHandler();
        // Gives the RecyclerView an adapter with an empty list before the first refresh arrives.
        updateDeviceList(null, false);
    }

    @Override
    public void updateTopBar() {
        JL_Log.e(tag, "updateTopBar");
        if (null != mActivity) {
            mActivity.updateTopBar(getString(R.string.my_device), -1, null, -1, null, null, null);
        }
    }

    @Override
    public void initHandler() {
        // Guard so a second onCreateView does not register a second filter for the same codes.
        if (null == mHandler) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter();
            mHandlerFilter.addMessageCode(MSG_SEARCH_DEVICE_LIST);
            mHandlerFilter.addMessageCode(MSG_SEARCH_DEVICE);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    /**
     * With isAdd true the devices are appended to the rows; otherwise they replace them. A null
     * list becomes an empty replacement, so updateDeviceList(null, true) clears the rows. The
     * first call creates the adapter from the list and ignores isAdd. Every call ends a pending
     * swipe spinner.
     */
    private void updateDeviceList(List<DeviceInfo> infoList, boolean isAdd) {
        if (null == infoList) {
            infoList = new ArrayList<>();
            isAdd = false;
        }
        if (null == mAdapter) {
            mAdapter = new DeviceListAdapter(infoList);
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        } else {
            if (isAdd) {
                mAdapter.addData(infoList);
            } else {
                mAdapter.setNewData(infoList);
            }
        }
        mDeviceListView.setAdapter(mAdapter);
        if (isRefreshing) {
            isRefreshing = false;
            mSwipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * Clears the rows at once, then takes one of two paths. Mode 1 starts a network search whose
     * results arrive later through MSG_SEARCH_DEVICE. Any other mode lists SSIDs matching
     * WifiHelper.WIFI_PREFIX as DeviceInfo entries and replaces the rows in one step.
     */
    private void refreshDeviceList() {
        if (null != mAdapter) {
            mAdapter.getData().clear();
            mAdapter.notifyDataSetChanged();
        }
        // Mode 1: search devices on the local network instead of scanning Wi-Fi SSIDs
        if (1 == SystemHelper.getInstance().getDeviceSearchMode()) {
            startSearchStaDevice(mSearchStaDeviceListener);
        } else {
            List<DeviceInfo> deviceInfos = CommonUtil.convertToDeviceInfoList(WifiHelper.getInstance().getSpecifiedSSIDList(WifiHelper.WIFI_PREFIX));
            updateDeviceList(deviceInfos, false);
        }
    }

    private void connectDevice(DeviceInfo deviceInfo) {
        // With a client open, the connection is closed only when the chosen device is not the
        // connected one. Either way MainActivity.connectDevice does the connecting.
        if (mClientManager.isClientConnected()) {
            if (!DeviceListAdapter.checkDeviceConnected(deviceInfo)) {
                mClientManager.closeClient();
            }
            mActivity.connectDevice(deviceInfo);
        } else {
            mActivity.connectDevice(deviceInfo);
        }
    }

    @Override
    protected void onConnectState(int connectState) {
        super.onConnectState(connectState);
    }

    @Override
    protected void onCmdCallback(NotifyInfo info) {
        super.onCmdCallback(info);
    }

    private void startSearchStaDevice(IActionListener<DeviceInfo> listener) {
        // A running search is left alone, so a refresh during a search does not start a second
        // thread; the swipe spinner then stays until that thread finishes.
        if (null != mSearchStaDevice && mSearchStaDevice.isSearching()) {
            JL_Log.i(tag, "startSearchStaDevice :: It is running.");
            return;
        }
        if (null == mSearchStaDevice || !mSearchStaDevice.isSearching()) {
            mSearchStaDevice = new SearchStaDevice(0, listener);
            // The listener clears mSearchStaDevice on finish, so the next refresh starts a new
            // thread, and it ends the spinner if a swipe started it.
            mSearchStaDevice.setThreadListener(new IThreadActivityListener() {
                @Override
                public void onActivityStatus(int status) {
                    // 4084: search thread has finished
                    if (status == 4084) {
                        mSearchStaDevice = null;
                        if (isRefreshing) {
                            isRefreshing = false;
                            mSwipeRefreshLayout.setRefreshing(isRefreshing);
                        }
                    }
                }
            });
            mSearchStaDevice.start();
        }
    }

    private void stopSearchStaDevice() {
        if (null != mSearchStaDevice) {
            // Clearing the field at once lets the next start create a new thread even while the
            // old one is still stopping.
            mSearchStaDevice.stopThread();
            mSearchStaDevice = null;
        }
    }

    /**
     * Compares by IP only. A null device, a null or empty list, or a device without an IP gives
     * false, so a device with no IP can be added again on each report.
     */
    private boolean isContainsList(DeviceInfo device, List<DeviceInfo> devices) {
        boolean isContains = false;
        if (null != device && null != devices && devices.size() > 0) {
            String ip = device.getIP();
            if (!TextUtils.isEmpty(ip)) {
                for (DeviceInfo _device : devices) {
                    if (ip.equals(_device.getIP())) {
                        isContains = true;
                    }
                }
            }
        }
        return isContains;
    }

    /************************************************* OnListener   *******************************************************************/

    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment leaves its activity are dropped; because
            // nothing is re-posted then, the periodic cycle ends too.
            if (!isAdded() || isDetached() || null == msg) {
                return;
            }
            if (msg.what == MSG_SEARCH_DEVICE_LIST) {
                // Each MSG_SEARCH_DEVICE_LIST refreshes and schedules the next one, keeping one
                // pending; callers that want an earlier refresh remove the pending message before
                // posting their own.
                refreshDeviceList();
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH_DEVICE_LIST, SCAN_DEVICE_LIST_INTERVAL);
            } else if (msg.what == MSG_SEARCH_DEVICE) {
                DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                // Adds only a non-null device whose IP is not listed yet. With no adapter, isAdd
                // is false, so the device becomes the first row of a new adapter.
                if (null != deviceInfo && (null == mAdapter || !isContainsList(deviceInfo, mAdapter.getData()))) {
                    boolean isAdd = (null != mAdapter);
                    List<DeviceInfo> infoList = new ArrayList<>();
                    infoList.add(deviceInfo);
                    updateDeviceList(infoList, isAdd);
                }
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            JL_Log.i(tag, "--onRefresh ... isRefreshing : " + isRefreshing);
            // Ignores repeated pulls while a refresh is already running. The 100 ms delay posts
            // the refresh through the handler instead of running it inside the gesture callback;
            // it takes the place of the pending periodic refresh, which it schedules again.
            if (!isRefreshing) {
                isRefreshing = true;
                mHandler.removeMessages(MSG_SEARCH_DEVICE_LIST);
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH_DEVICE_LIST, 100);
            }
        }
    };

    private BaseQuickAdapter.OnItemClickListener mOnItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            JL_Log.d(tag, "-onItemClick- position : " + position);
            if (null != mAdapter) {
                DeviceInfo item = mAdapter.getItem(position);
                if (null != item) {
                    // Stops the periodic refresh and the search so the list is not cleared or
                    // rebuilt during connecting; the cycle starts again at the next onResume.
                    mHandler.removeMessages(MSG_SEARCH_DEVICE_LIST);
                    stopSearchStaDevice();
                    connectDevice(item);
                }
            }
        }
    };

    private IActionListener<DeviceInfo> mSearchStaDeviceListener = new IActionListener<DeviceInfo>() {

        @Override
        public void onSuccess(DeviceInfo device) {
            // Called from the search thread; the list update is handed to the main handler,
            // which skips devices already listed there, on the thread that changes the rows.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SEARCH_DEVICE, device));
        }

        @Override
        public void onError(JL_Error error) {
            // The found rows stay, and the next periodic refresh starts a new search because the
            // field is null.
            stopSearchStaDevice();
        }
    };

    private IActivityListener mIActivityListener = new IActivityListener() {
        @Override
        public void onActivityMessage(Message msg) {
            if (null == msg) {
                return;
            }
            if (msg.what == MainActivity.MSG_CHECK_WIFI_STATUS) {
                // arg1: 0 = Wi-Fi turned off, 1 = Wi-Fi turned on
                switch (msg.arg1) {
                    case 0: {
                        // The rows are cleared only if Wi-Fi is still off when the message is
                        // handled.
                        if(!WifiHelper.getInstance().isWifiOpen()){
                            if (null != mAdapter) {
                                mAdapter.getData().clear();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case 1: {
                        // A single poll starts unless one is already pending.
                        if(null == mCheckWifiStatus){
                            mCheckWifiStatus = new CheckWifiStatus();
                            mHandler.post(mCheckWifiStatus);
                        }
                        break;
                    }
                }
            }
        }
    };

    private class CheckWifiStatus implements Runnable {
        /**
         * Counts checks that found Wi-Fi off. With 2 s spacing, checks run at 0, 2, 4 and 6 s; the
         * fourth failure makes number 4, which is past 3, and the poll stops.
         */
        int number = 0;
        @Override
        public void run() {
            boolean isWifiOpen = WifiHelper.getInstance().isWifiOpen();
            JL_Log.i(tag, "CheckWifiStatus :: number = " + number + ",isWifiOpen = " + isWifiOpen);
            if (isWifiOpen) {
                mCheckWifiStatus = null;
                // Requests fresh scan results, and the list refresh is pushed 2 s out, so SSIDs
                // are read after the scan has had that time.
                WifiHelper.getInstance().startScan();
                // The refresh takes the place of the pending periodic one; with none pending (the
                // fragment is stopped) onResume refreshes instead.
                if (mHandler.hasMessages(MSG_SEARCH_DEVICE_LIST)) {
                    mHandler.removeMessages(MSG_SEARCH_DEVICE_LIST);
                    mHandler.sendEmptyMessageDelayed(MSG_SEARCH_DEVICE_LIST, 2000);
                }
            } else {
                number++;
                if (number <= 3) {
                    mHandler.postDelayed(this, 2000);
                } else {
                    mCheckWifiStatus = null;
                }
            }
        }
    }
}
