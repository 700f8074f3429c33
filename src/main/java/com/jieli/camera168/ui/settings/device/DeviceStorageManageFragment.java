/*
 * Shows the connected device's card storage as a total-capacity label and a remaining/used pie
 * chart, and lists storage actions whose "format" entry wipes the card. Storage refreshes go
 * through the shared main handler: onResume and TF_CAP notifications post MSG_SYNC_DEVICE_STATUS,
 * and the registered filter routes it to mOnMessageCallback, which redraws from the cached
 * DeviceSettingInfo for the connected IP. Formatting is chained across send responses and device
 * notifications: a click checks the record status, optionally asks to stop recording, waits for
 * VIDEO_CTRL status "0", sends the format, and handles the FORMAT result through MSG_FORMAT_CARD.
 * The isStopRecording and isRestartRecording flags carry that sequence across these callbacks, and
 * a lost card or connection closes the screen.
 */
package com.jieli.camera168.ui.settings.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.model.SettingsItem;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.JSonManager;
import com.jieli.camera168.tool.ThumbLoader;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.settings.SettingsCommonAdapter;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.dialog.OnViewClickListener;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>设备存储管理设置Fragment</p>
 * @see CommonActivity
 */
public class DeviceStorageManageFragment extends BaseFragment {
    /**
     * Both codes are taken from HandlerManage when the class loads, so every instance of this
     * fragment shares the same two values and the same filter codes.
     */
    private static final int MSG_FORMAT_CARD = HandlerManage.getFreeMessageCode();
    private static final int MSG_SYNC_DEVICE_STATUS = HandlerManage.getFreeMessageCode();
    private CommonActivity mActivity;
    private TextView mTotalCapacityTv;
    private PieChart mChart;
    private RecyclerView mRecyclerView;
    private SettingsCommonAdapter mAdapter;
    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;
    private CommonDialog mNotifyDialog;
    /**
     * Set true only after the device accepts a stop command sent from this screen. Only then does
     * VIDEO_CTRL status "0" start a format, and MSG_FORMAT_CARD handling clears it.
     */
    private boolean isStopRecording = false;
    /**
     * Carries the stop flag past the format result, so the next TF_CAP notification restarts
     * recording exactly once.
     */
    private boolean isRestartRecording = false;
    /**
     * 消息回调
     */
    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment has left its activity are dropped, because
            // getString and the toasts below need an attached context.
            if (isDetached() || !isAdded() || null == msg) {
                return;
            }
            // message codes are assigned at runtime, so they cannot be switch labels
            if (msg.what == MSG_FORMAT_CARD) {
                // arg1 is 1 only for the FORMAT success post; the error paths use
                // sendEmptyMessage, which leaves arg1 at 0.
                boolean isSuccess = msg.arg1 == 1;
                if (isSuccess) {
                    ToastUtil.showToastShort(getString(R.string.format_success));
                    // After a format, the cached file lists, thumbnails and Glide images no longer
                    // match the card's content, so all of them are emptied.
                    JSonManager.getInstance().clearData();//清空json
                    ThumbLoader.getInstance().clearLruCache();
                    Glide.get(MainApplication.getApplication()).clearMemory();
                    // Glide's disk cache must be cleared off the main thread, while clearMemory
                    // above must run on it, hence the separate thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.get(MainApplication.getApplication()).clearDiskCache();
                        }
                    }).start();
                    // The reply comes back as a TF_CAP notification, which triggers the redraw and
                    // any pending recording restart.
                    requestTFCard();//更新TF卡容量
                } else {
                    ToastUtil.showToastShort(getString(R.string.format_fail));
                }
                // This resets on both outcomes, so a later VIDEO_CTRL status "0" cannot start a
                // second format. Recording that this screen stopped is restarted on the next TF_CAP.
                isRestartRecording = isStopRecording;
                isStopRecording = false;
            } else if (msg.what == MSG_SYNC_DEVICE_STATUS) {
                syncDeviceStatus();
            }
        }
    };
    /**
     * RecyclerView点击监听
     */
    private BaseQuickAdapter.OnItemClickListener mOnItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // A click that arrives before the adapter exists is ignored.
            if (null == mAdapter) {
                return;
            }
            SettingsItem settingsItem = mAdapter.getItem(position);
            if (null == settingsItem) {
                return;
            }
            String name = settingsItem.getName();
            // Items are matched by their display text, the same string resource that
            // updateFunctionView tests, so only the format entry reacts to clicks.
            if (getString(R.string.format).equals(name)) {
                formatCard();
            }
        }
    };

    public static DeviceStorageManageFragment newInstance() {
        return new DeviceStorageManageFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CommonActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to getActivity when onAttach has not set the reference.
        if (null == mActivity) {
            mActivity = ((CommonActivity) getActivity());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_device_storage_manage, container, false);
        // initView registers the handler filter here, before onResume posts its first sync message
        // to mHandler.
        initView(contentView);
        enableClientCallback();//注册客户端回调
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Storage is re-read on every resume through the handler, so the read runs inside the
        // callback that first checks the fragment is still attached.
        mHandler.sendEmptyMessage(MSG_SYNC_DEVICE_STATUS);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the dialog and unregistering the filter stops any handler callback from
        // reaching this fragment after detach.
        dismissNotifyDialog();
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void updateTopBar() {
        if (mActivity != null) {
            mActivity.updateTopBar(getString(R.string.device_storage_manage), R.drawable.bg_back_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing null leaves the screen without a toast.
                    backToSettings(null);
                }
            }, 0, null);
        }
    }

    @Override
    public void initView(View contentView) {
        if (null == getActivity()) {
            return;
        }
        mTotalCapacityTv = contentView.findViewById(R.id.device_total_capacity_tv);
        mChart = contentView.findViewById(R.id.device_stroage_pie_chart);
        mRecyclerView = contentView.findViewById(R.id.device_function_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));
        mRecyclerView.setHasFixedSize(true);
        initHandler();
        initChart();
        updateFunctionView();
    }

    /**
     * Registration happens only once per attach. onDetach unregisters the filter and clears it,
     * so a later onCreateView registers it again.
     */
    @Override
    public void initHandler() {
        if (null == mHandlerFilter) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter(MSG_FORMAT_CARD);
            mHandlerFilter.addMessageCode(MSG_SYNC_DEVICE_STATUS);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    private void updateTotalCapacity(long totalCapacity) {
        if (null != getActivity()) {
            mTotalCapacityTv.setText(formatDeviceStorage(totalCapacity));
        }
    }

    private void initChart() {
        // Rotation -90 puts the first slice's start at the top, user rotation is off, and the Y
        // animation runs for 1400 ms.
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(0, 10, 0, 0);
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDrawHoleEnabled(false);
        mChart.setRotationAngle(-90);
        mChart.setRotationEnabled(false);
        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        Legend legend = mChart.getLegend();
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
    }

    /**
     * Both values are in MB, the unit formatDeviceStorage assumes. The entry order (rest, used)
     * must match the order of the two colours added below.
     */
    private void setData(float rest, float used) {
        mChart.clear();
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        entries.add(new PieEntry(rest, getString(R.string.remaining_storage)));
        entries.add(new PieEntry(used, getString(R.string.used_storage)));
        PieDataSet dataSet = new PieDataSet(entries, "");
        // A zero selection shift keeps a touched slice from sliding out of the pie.
        dataSet.setSelectionShift(0f);
        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(getResources().getColor(R.color.bg_pie_chart_rest));
        colors.add(getResources().getColor(R.color.bg_pie_chart_used));
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Slice values use the same MB/GB text as the total label; a value below 0.01
                // formats to an empty string, so an empty slice shows no number.
                return formatDeviceStorage(value);
            }
        });
        data.setValueTextSize(10.f);
        data.setValueTextColor(getResources().getColor(R.color.text_white));
        // Size 0 hides entry names on the slices, leaving the names only in the legend.
        mChart.setEntryLabelTextSize(0);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);
        mChart.getLegend().setTextColor(getResources().getColor(R.color.text_white));
        mChart.invalidate();
    }

    /**
     * 更新功能列表
     */
    private void updateFunctionView() {
        if (null == getActivity()) {
            return;
        }
        // The list comes from a string array. Only the entry equal to the format string gets type
        // 0; every other item keeps SettingsItem's default type.
        String[] arr = getResources().getStringArray(R.array.device_storage_manage_list);
        List<SettingsItem> items = new ArrayList<>();
        for (String s : arr) {
            SettingsItem item = new SettingsItem();
            item.setName(s);
            if (getString(R.string.format).equals(s)) {
                item.setType(0);
            }
            items.add(item);
        }
        // The adapter survives view recreation: setNewData swaps its items, and it is attached
        // again to the newly inflated RecyclerView.
        if (null == mAdapter) {
            mAdapter = new SettingsCommonAdapter(items);
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        } else {
            mAdapter.setNewData(items);
        }
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onCardStatusChange(int isOnline) {
        // A status of 0 closes the screen with the card-offline toast; any other value is ignored.
        if (isOnline == 0) {
            backToSettings(getString(R.string.sdcard_offline));
        }
    }

    @Override
    protected void onConnectState(int currentState) {
        // Every state other than 0 is treated as a lost connection and closes the screen.
        if (currentState != 0) {
            backToSettings(getString(R.string.device_not_connect));
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo info) {
        handleCmdData(info);
    }

    private void backToSettings(String msg) {
        // A null or empty message returns without a toast.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showToastShort(msg);
        }
        if (null != mActivity) {
            mActivity.onBackPressed();
        }
    }

    /**
     * Values over 1024 are shown in GB with two decimals, so 2048 gives "2.00GB". Values from 0.01
     * up to exactly 1024 are cast to int, so 500.7 gives "500MB" and 1024 gives "1024MB". The
     * decimal separator follows the default locale.
     */
    private String formatDeviceStorage(float storage) {
        if (storage > 1024) {
            return String.format(Locale.getDefault(), "%.2f", storage / 1024) + "GB";
        } else if (storage < 0.01f) {
            return "";
        } else {
            return (int) storage + "MB";
        }
    }

    /**
     * 同步设备存储信息
     */
    private void syncDeviceStatus() {
        // Without a connection, the screen closes instead of drawing stale data.
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        String ip = mClientManager.getClientConnectedIpAddress();
        // Device info is cached per IP; when nothing is cached for this IP, the label and chart
        // keep whatever they showed before.
        DeviceSettingInfo settingInfo = DeviceInfoManager.getInstance().getDeviceSettingInfo(ip);
        if (null != settingInfo) {
            int left = settingInfo.getLeftStorage();
            int total = settingInfo.getTotalStorage();
            // For example, total 30000 and left 12000 show "29.30GB" and slices of 12000 remaining
            // and 18000 used.
            updateTotalCapacity(total);
            setData(left, total - left);
        }
    }

    private void showNotifyDialog() {
        // The dialog is built once and reused until dismissNotifyDialog clears it. cancel(false)
        // forces the user to choose one of the two buttons.
        if (null == mNotifyDialog) {
            mNotifyDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .title(getString(R.string.dialog_warning))
                    .titleColor(getResources().getColor(R.color.text_red))
                    .content(getString(R.string.stop_recording_tip))
                    .left(getString(R.string.cancel))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            dismissNotifyDialog();
                        }
                    })
                    .right(getString(R.string.confirm))
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            // Confirm only sends the stop command; the format itself waits for the
                            // VIDEO_CTRL notification with status "0".
                            setDeviceRecording(false);
                            dismissNotifyDialog();
                        }
                    }).build();
        }
        // The isShow check keeps a repeated click from showing the same dialog twice.
        if (!mNotifyDialog.isShow()) {
            mNotifyDialog.show(getFragmentManager(), "stop_recording_dialog");
        }
    }

    private void dismissNotifyDialog() {
        if (null != mNotifyDialog) {
            if (mNotifyDialog.isShow()) {
                mNotifyDialog.dismiss();
            }
            // Clearing the reference makes the next showNotifyDialog build a fresh dialog.
            mNotifyDialog = null;
        }
    }

    /**
     * isStart == true starts recording, false stops it. A reply other than 1 means the command
     * was not sent, and the screen leaves. isStopRecording is set only after a successful stop.
     */
    private void setDeviceRecording(boolean isStart) {
        mClientManager.recordVideo(isStart, new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                if (1 != result && isAdded()) {
                    backToSettings(getString(R.string.send_cmd_failed));
                } else {
                    // An accepted stop sets the flag to true; an accepted start clears it.
                    isStopRecording = !isStart;
                }
            }
        });
    }

    private void formatCard() {
        if (!mClientManager.isClientConnected()) {
            backToSettings(getString(R.string.device_not_connect));
            return;
        }
        String ip = mClientManager.getClientConnectedIpAddress();
        // A status of 1 leads to the stop-recording dialog; any other value formats at once.
        int recordStatus = mDeviceInfoManager.getRecordStatus(ip);
        if (recordStatus == 1) {
            showNotifyDialog();
        } else {
            tryToFormat();
        }
    }

    private void tryToFormat() {
        // The response only tells whether the command was sent; the format result arrives later as
        // a FORMAT notification.
        mClientManager.formatTFCard(new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                if (1 != result && isAdded()) {
                    backToSettings(getString(R.string.send_cmd_failed));
                }
            }
        });
    }

    private void requestTFCard() {
        // Only the sending of the request is checked here; the capacity itself arrives as a TF_CAP
        // notification.
        mClientManager.requestTFCardCapacity(new SendResponse() {
            @Override
            public void onResponse(Integer result) {
                if (1 != result && isAdded()) {
                    backToSettings(getString(R.string.send_cmd_failed));
                }
            }
        });
    }

    /**
     * Drives the format flow from device notifications. On success, TF_CAP refreshes the view and
     * restarts the recording that this screen stopped, VIDEO_CTRL with status "0" starts the format only after this screen
     * stopped recording itself, and FORMAT reports success. On error, a failed stop or a failed
     * format both post MSG_FORMAT_CARD with arg1 0, which shows the failure toast.
     */
    private void handleCmdData(NotifyInfo info) {
        String topic = info.getTopic();
        // A notification without a topic is ignored.
        if (TextUtils.isEmpty(topic)) {
            return;
        }
        int error = info.getErrorType();
        Map<String, String> params = info.getParams();
        // A missing parameter map is replaced by an empty one, so params.get below returns null
        // instead of throwing.
        if (null == params) {
            params = new HashMap<>();
        }
        if (error == 0) {
            switch (topic) {
                case "TF_CAP":
                    // The refresh is posted with a 100 ms delay through the handler, so it runs in
                    // the attached-checked callback.
                    mHandler.sendEmptyMessageDelayed(MSG_SYNC_DEVICE_STATUS, 100);
                    // Recording that this screen stopped is restarted once the capacity after
                    // formatting has arrived, closing the stop, format, refresh, restart sequence.
                    if (isRestartRecording) {
                        isRestartRecording = false;
                        setDeviceRecording(true);
                    }
                    break;
                case "VIDEO_CTRL": {
                    String recordStatus = params.get("status");
                    // Status "0" while this screen has no stop pending falls through to the
                    // failure log below, as does any status other than "0" or "1".
                    if ("0".equals(recordStatus) && isStopRecording) {//处理停止录像
                        tryToFormat();
                    } else if ("1".equals(recordStatus)) {//处理开始录像
                        JL_Log.i(tag, "Start recording OK");
                    } else {
                        JL_Log.e(tag, "Stop/start recording failed");
                    }
                }
                break;

                case "FORMAT":
                    // arg1 1 selects the success branch: toast, cache clearing and the capacity
                    // request.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_FORMAT_CARD, 1, 0));//格式化卡成功
                    break;
            }
        } else {
            switch (topic) {
                case "VIDEO_CTRL":
                    // A VIDEO_CTRL error counts as a format failure only while a stop from this
                    // screen is pending. The failure post also moves that flag into
                    // isRestartRecording.
                    if (isStopRecording) {//处理停止录像失败
                        mHandler.sendEmptyMessage(MSG_FORMAT_CARD);
                    }
                    break;

                case "FORMAT":
                    // The empty message carries arg1 0, which shows the format-failed toast.
                    mHandler.sendEmptyMessage(MSG_FORMAT_CARD);//格式化出错
                    break;
            }
        }
    }
}
