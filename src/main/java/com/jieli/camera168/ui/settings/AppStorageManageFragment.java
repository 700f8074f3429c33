/*
 * Shows the app's storage screen: a pie chart of free versus used external storage, a total-size
 * label, and a list of rows built from a string array, three of which carry a value. initView
 * builds the list through updateFunctionView, then configures the chart and feeds it the two
 * sizes. Tapping the clean-cache row opens a confirm dialog. Confirming deletes the thumbnail
 * folders on disk, clears ThumbLoader's memory cache, and rebuilds the list so the cache row shows
 * the new size. The dialog lives in a field only while it is shown and is rebuilt each time it
 * opens.
 */
package com.jieli.camera168.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.jieli.camera168.R;
import com.jieli.camera168.model.SettingsItem;
import com.jieli.camera168.tool.ThumbLoader;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.dialog.OnViewClickListener;
import com.jieli.camera168.util.Constant;
import com.jieli.camera168.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用存储管理
 */
public class AppStorageManageFragment extends BaseFragment {

    /**
     * Host activity, taken in onAttach or, failing that, from getActivity in onCreate; used for
     * the top bar and back navigation.
     */
    private CommonActivity mActivity;
    private PieChart mChart;
    private RecyclerView mRecyclerView;
    private SettingsCommonAdapter mAdapter; //设置适配器
    /**
     * Built lazily by showClearCacheDialog and reset to null by dismissClearCacheDialog, so each
     * opening builds a fresh dialog.
     */
    private CommonDialog mClearCacheDialog; //清除缓存对话框

    public static AppStorageManageFragment newInstance() {
        return new AppStorageManageFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a CommonActivity; any other host throws
        // ClassCastException here.
        mActivity = (CommonActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallback for when onAttach did not set the field.
        if (mActivity == null) {
            mActivity = (CommonActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_storage_manage, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void updateTopBar() {
        if (mActivity == null) return;
        // Title with a back button whose click pops this screen through the host activity.
        mActivity.updateTopBar(getString(R.string.app_storage_manager), R.drawable.bg_back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    mActivity.onBackPressed();
                }
            }
        }, 0, null);
    }

    @Override
    public void initView(View view) {
        if (getActivity() == null) return;
        mChart = view.findViewById(R.id.app_pie_chart);
        TextView appStorageTv = view.findViewById(R.id.app_storage_tv);
        mRecyclerView = view.findViewById(R.id.app_storage_view);

        // Vertical list. Fixed size tells RecyclerView that its own size does not change with the
        // adapter contents.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(true);

        // The list is built before the chart. Its cache row value is computed synchronously by
        // walking the thumbnail folders.
        updateFunctionView();
        appStorageTv.setText(FileUtil.getExternalMemorySize(getActivity()));

        //初始化表单
        initChart();
        //设置表单显示的数据
        setData(FileUtil.getAvailableExternalMemorySize(),
                FileUtil.getExternalMemorySize() - FileUtil.getAvailableExternalMemorySize());
    }

    /**
     * 设置功能视图
     */
    private void updateFunctionView() {
        // Each string in the array becomes one row. Only names equal to the size, path or
        // clean-cache strings get type 2 and a value; every other row keeps its defaults.
        String[] array = getResources().getStringArray(R.array.app_storage_manage_list);
        List<SettingsItem> settingsItems = new ArrayList<>();
        for (String name : array) {
            SettingsItem item = new SettingsItem();
            item.setName(name);              //名称
            item.setHideIcon(true);
            if (getString(R.string.storage_size).equals(name)) {
                item.setType(2);
                // The shown size is the fixed byte count 209715200 (200 × 1024 × 1024), not a
                // measured value.
                item.setValue(FileUtil.getFormatSize(209715200d));
            } else if (getString(R.string.storage_path).equals(name)) {
                item.setType(2);
                item.setValue(Constant.ROOT_PATH + File.separator + mApplication.getPackageName()); //缓存地址保存地址
            } else if (getString(R.string.clean_cache).equals(name)) {
                item.setType(2);
                // Recomputed on every call, so rebuilding the list after a clear refreshes this
                // figure.
                item.setValue(getCache());
            }
            settingsItems.add(item);
        }
        // The adapter and its click listener are created once; later calls only swap in the new
        // rows.
        if (null == mAdapter) {
            mAdapter = new SettingsCommonAdapter(settingsItems);
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        } else {
            mAdapter.setNewData(settingsItems);
        }
        // Set again on every call, including the rebuild after the cache is cleared.
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * 初始化图表
     */
    private void initChart() {
        // 不显示描述
        mChart.getDescription().setEnabled(false);
        //设置表单的内间距
        mChart.setExtraOffsets(0.f, 10.f, 0.f, 0.f);
        //设置拖动的阻力
        mChart.setDragDecelerationFrictionCoef(0.95f);
        //设置中间是否空心
        mChart.setDrawHoleEnabled(false);
        //设置旋转的角度
        mChart.setRotationAngle(-90);
        //是否可以旋转
        mChart.setRotationEnabled(false);
        //执行进入动画
        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        //获取表单下示例对象
        Legend legend = mChart.getLegend();
        //设置表单下示例对象的位置
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
    }

    /**
     * 设置表单显示的数据
     */
    private void setData(float remainingStorage, float usedStorage) {
        // Clears the previous data so that a repeated call replaces the slices instead of adding
        // to them.
        mChart.clear();

        //设置数据
        ArrayList<PieEntry> entries = new ArrayList<>();
        // Both values are byte counts passed as floats. Remaining comes first so it takes the
        // first colour, and used takes the second.
        PieEntry entry1 = new PieEntry(remainingStorage, getString(R.string.remaining_storage));
        PieEntry entry2 = new PieEntry(usedStorage, getString(R.string.used_storage));
        entries.add(entry1);
        entries.add(entry2);
        PieDataSet dataSet = new PieDataSet(entries, "");
        // A zero shift keeps a selected slice from moving outward.
        dataSet.setSelectionShift(0.f);

        //设置颜色
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.bg_pie_chart_rest));
        colors.add(getResources().getColor(R.color.bg_pie_chart_used));
        dataSet.setColors(colors);

        //设置数值显示的样式
        final PieData data = new PieData(dataSet);
        data.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Each value is cast back to a long byte count and rendered by the platform
                // Formatter, so slices show a readable size rather than raw bytes.
                return Formatter.formatFileSize(getActivity(), (long) value);
            }
        });
        data.setValueTextSize(10f);
        data.setValueTextColor(getResources().getColor(R.color.text_white));

        //设置中间标签数据不显示
        mChart.setEntryLabelTextSize(0f);

        mChart.setData(data);

        //设置表单下方示例对象的文本颜色
        Legend legend = mChart.getLegend();
        legend.setTextColor(getResources().getColor(R.color.text_white));

        //取消之前的所有标签高亮显示
        mChart.highlightValues(null);
        //刷新界面
        mChart.invalidate();
    }

    /**
     * 获取缓存大小
     *
     * @return 缓存大小
     */
    private String getCache() {
        // The same folder lookup is used by clearCache, so the reported size and the deletion
        // cover the same folders.
        List<String> directories = FileUtil.queryThumbDirPath(FileUtil.splicingFilePath(mApplication.getPackageName(),
                null, null, null));
        // A null or empty lookup reports a formatted zero size.
        if (null == directories || directories.size() <= 0) return FileUtil.getFormatSize(0L);
        long totalSize = 0;
        for (String path : directories) {
            File dir = new File(path);
            if (!dir.exists()) {
                continue;
            }
            // A folder that fails to measure is logged and skipped, so the total then covers only
            // the folders read successfully.
            try {
                totalSize += FileUtil.getFolderSize(dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return FileUtil.getFormatSize(totalSize);
    }

    /**
     * 清理缓存
     */
    private void clearCache() {
        List<String> directories = FileUtil.queryThumbDirPath(FileUtil.splicingFilePath(mApplication.getPackageName(),
                null, null, null));
        // With nothing to delete, the method also returns before clearing the memory cache.
        if (null == directories || directories.size() <= 0) {
            return;
        }
        for (String path : directories) {
            File dir = new File(path);
            if (!dir.exists()) {
                continue;
            }
            // Each existing folder is passed to FileUtil.deleteFile; missing folders were skipped
            // above.
            FileUtil.deleteFile(dir);
        }
        //清除内存缓存
        ThumbLoader.getInstance().clearLruCache();
    }

    /**
     * Item点击回调
     */
    private BaseQuickAdapter.OnItemClickListener mOnItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // The row is read from the field adapter rather than the callback argument; a null
            // adapter or null row ends the tap.
            if (null == mAdapter) return;
            SettingsItem item = mAdapter.getItem(position);
            if (null == item) return;
            String name = item.getName();
            // Only the clean-cache row opens the dialog, and only if its name differs from the
            // storage-path string. Taps on all other rows do nothing.
            if (!getString(R.string.storage_path).equals(name) && getString(R.string.clean_cache).equals(name)) {
                showClearCacheDialog();
            }
        }
    };

    /**
     * 显示清除缓存对话框
     */
    private void showClearCacheDialog() {
        // A new dialog is built whenever the field was cleared by a previous dismiss.
        if (null == mClearCacheDialog) {
            mClearCacheDialog = new CommonDialog.Builder()
                    .cancel(false)
                    .title(getString(R.string.tips))
                    .content(getString(R.string.clean_cache_content))
                    .width(0.75f)
                    .left(getString(R.string.cancel))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            dismissClearCacheDialog();
                        }
                    })
                    .right(getString(R.string.confirm))
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            // Files are deleted first so that the rebuilt list measures the
                            // emptied folders; the dialog is dismissed last.
                            clearCache();
                            updateFunctionView();
                            dismissClearCacheDialog();
                        }
                    })
                    .build();
        }
        // Prevents showing the same dialog twice on repeated taps.
        if (!mClearCacheDialog.isShow()) {
            mClearCacheDialog.show(getFragmentManager(), "show_clear_dialog");
        }
    }

    /**
     * 取消清除缓存对话框
     */
    private void dismissClearCacheDialog() {
        if (null != mClearCacheDialog) {
            if (mClearCacheDialog.isShow()) {
                mClearCacheDialog.dismiss();
            }
            // Cleared even when the dialog is not showing, so the next open builds a new one.
            mClearCacheDialog = null;
        }
    }
}
