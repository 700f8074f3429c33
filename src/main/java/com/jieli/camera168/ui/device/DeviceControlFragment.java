/*
 * Hosts the device screen, which has three tabs: live stream, device videos and device photos.
 * Each tab is shown as a child fragment in one container. switchSubFragment is the single path for
 * changing tabs, reached from tab clicks, from onResume and from child messages. It reuses the
 * current child or a child found by tag before creating a new one, and falls back to the live tab
 * when the card is offline. It then registers the message listener on the shown child and restyles
 * the tabs. The chosen tab is kept in mTable but reset to live whenever the fragment stops. Any
 * connection state other than connected sends the activity back to its device list.
 */
package com.jieli.camera168.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.base.IChildMessageListener;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;

/**
 * 设备操作主界面
 */
public class DeviceControlFragment extends BaseFragment {

    /**
     * These tab ids are used in switchSubFragment, updateTabStatus and judgeTableId. judgeTableId
     * returns -1 when no tab matches, and switchSubFragment ignores that value.
     */
    public static final int TABLE_LIVE = 0;
    public static final int TABLE_VIDEO = 1;
    public static final int TABLE_PICTURE = 2;

    /**
     * Set from the attaching context, so the host must be a MainActivity or the cast fails.
     * onCreate fills it from getActivity() if it is still null.
     */
    private MainActivity mActivity;
    /**
     * Holds the current tab. onResume restores it and onStop clears it to TABLE_LIVE, so leaving
     * the screen and coming back opens the live tab.
     */
    private int mTable = TABLE_LIVE;
    private TextView mSwitchModeBtn;
    private TextView mLiveTab;
    private TextView mVideoTab;
    private TextView mPictureTab;

    public static DeviceControlFragment newInstance() {
        return new DeviceControlFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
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
        View view = inflater.inflate(R.layout.fragment_device_control, container, false);
        initView(view);
        enableClientCallback();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the remembered tab on every resume. Because the lookup finds the child
        // already in the container, resuming does not add a second copy.
        switchSubFragment(mTable);
    }


    @Override
    public void onStop() {
        super.onStop();
        mTable = TABLE_LIVE;
    }

    @Override
    public void updateTopBar() {
        if (mActivity != null) {
            // Captures the right-hand top-bar text view. That view shows the search mode name from
            // SystemHelper and has a click listener with an empty body.
            mSwitchModeBtn = mActivity.findViewById(R.id.top_bar_right_tv);
            // Tapping the add-device icon opens the device list.
            mActivity.updateTopBar(getString(R.string.my_device), -1, null,
                    R.mipmap.ic_add_dev, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mActivity) {
                                mActivity.toDeviceList();
                            }
                        }
                    },
                    SystemHelper.getInstance().getDeviceSearchModeName(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
        }
    }

    @Override
    public void initView(View view) {
        // Returns early when detached, which leaves the tab views unset.
        if (getActivity() == null) return;
        mLiveTab = view.findViewById(R.id.device_control_tab_live);
        mVideoTab = view.findViewById(R.id.device_control_tab_video);
        mPictureTab = view.findViewById(R.id.device_control_tab_picture);
        mLiveTab.setOnClickListener(mOnClickListener);
        mVideoTab.setOnClickListener(mOnClickListener);
        mPictureTab.setOnClickListener(mOnClickListener);
    }

    /**
     * Returns the remembered tab, which reads TABLE_LIVE after onStop.
     */
    public int getCurrentMode() {
        return mTable;
    }

    /**
     * Stores the tab, then highlights exactly one of the three labels with the orange oval and
     * orange text. The other two get white text and no background. Any other value only updates
     * mTable.
     */
    private void updateTabStatus(int table) {
        this.mTable = table;
        switch (table) {
            case TABLE_LIVE: {
                mLiveTab.setBackgroundResource(R.drawable.bg_orange_oval);
                mLiveTab.setTextColor(getResources().getColor(R.color.text_orange));
                mVideoTab.setBackground(null);
                mVideoTab.setTextColor(getResources().getColor(R.color.text_white));
                mPictureTab.setBackground(null);
                mPictureTab.setTextColor(getResources().getColor(R.color.text_white));
            }
            break;
            case TABLE_VIDEO: {
                mLiveTab.setBackground(null);
                mLiveTab.setTextColor(getResources().getColor(R.color.text_white));
                mVideoTab.setBackgroundResource(R.drawable.bg_orange_oval);
                mVideoTab.setTextColor(getResources().getColor(R.color.text_orange));
                mPictureTab.setBackground(null);
                mPictureTab.setTextColor(getResources().getColor(R.color.text_white));
            }
            break;
            case TABLE_PICTURE: {
                mLiveTab.setBackground(null);
                mLiveTab.setTextColor(getResources().getColor(R.color.text_white));
                mVideoTab.setBackground(null);
                mVideoTab.setTextColor(getResources().getColor(R.color.text_white));
                mPictureTab.setBackgroundResource(R.drawable.bg_orange_oval);
                mPictureTab.setTextColor(getResources().getColor(R.color.text_orange));
            }
            break;
        }
    }

    private void switchSubFragment(int table) {
        if (getActivity() == null) return;
        // Negative values, such as -1 from judgeTableId, change nothing, not even the tab styling.
        if (table >= 0) {
            Fragment subFragment = null;
            // Finds the child now shown in the container by its id. If that child is not the
            // wanted type, it looks for one tagged with the class's simple name, and only if both
            // lookups fail does it create a new instance.
            Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.device_control_view);
            switch (table) {
                case TABLE_LIVE: {
                    if (currentFragment != null && currentFragment instanceof LiveStreamingFragment) {
                        subFragment = currentFragment;
                    } else {
                        subFragment = getChildFragmentManager().findFragmentByTag(LiveStreamingFragment.class.getSimpleName());
                        if (subFragment == null) {
                            subFragment = LiveStreamingFragment.newInstance();
                        }
                    }
                }
                break;
                case TABLE_VIDEO: {
                    // Video and picture tabs need the card to be online for the connected IP;
                    // otherwise a toast is shown and the live tab is shown instead.
                    if (mDeviceInfoManager.isCardOnLine(mClientManager.getClientConnectedIpAddress())) {
                        if (currentFragment != null && currentFragment instanceof DeviceVideoFragment) {
                            subFragment = currentFragment;
                        } else {
                            subFragment = getChildFragmentManager().findFragmentByTag(DeviceVideoFragment.class.getSimpleName());
                            if (subFragment == null) {
                                subFragment = DeviceVideoFragment.newInstance();
                            }
                        }
                    } else {
                        ToastUtil.showToastShort(getString(R.string.card_offline_error));
                        // The nested call shows the live tab and restyles the tabs itself; the
                        // live branch has no card check, so the recursion stops there. Returning
                        // here keeps this call from then marking the offline tab as selected.
                        switchSubFragment(TABLE_LIVE);
                        return;
                    }
                }
                break;
                case TABLE_PICTURE: {
                    if (mDeviceInfoManager.isCardOnLine(mClientManager.getClientConnectedIpAddress())) {
                        if (currentFragment != null && currentFragment instanceof DevicePhotoFragment) {
                            subFragment = currentFragment;
                        } else {
                            subFragment = getChildFragmentManager().findFragmentByTag(DevicePhotoFragment.class.getSimpleName());
                            if (subFragment == null) {
                                subFragment = DevicePhotoFragment.newInstance();
                            }
                        }
                    } else {
                        ToastUtil.showToastShort(getString(R.string.card_offline_error));
                        switchSubFragment(TABLE_LIVE);
                        return;
                    }
                }
                break;
            }
            // The listener is set on every switch, including when the same child is kept, so a
            // child found by tag or newly created also reports to this fragment. The cast requires
            // each child to extend BaseFragment.
            if (subFragment != null) {
                JL_Log.i(tag, "currentFragment : " + currentFragment + ",fragment : " + subFragment);
                // Replaces the child only when the target differs, so tapping the active tab does
                // not rebuild it. The old child's onStop is called directly after changeFragment.
                if (currentFragment != subFragment) {
                    changeFragment(R.id.device_control_view, subFragment, tag);
                    if (null != currentFragment) {
                        currentFragment.onStop();
                    }
                }
                ((BaseFragment) subFragment).setChildMessageListener(mIChildMessageListener);
            }
            // Also runs when no case matched and subFragment is null. For a non-negative value
            // with no case, this only sets mTable.
            updateTabStatus(table);
        }
    }

    /**
     * Maps each tab label to its table id. Taps go through switchSubFragment, so the card-online
     * check applies to them as well.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                switch (view.getId()) {
                    case R.id.device_control_tab_live: {
                        switchSubFragment(TABLE_LIVE);
                    }
                    break;
                    case R.id.device_control_tab_video: {
                        switchSubFragment(TABLE_VIDEO);
                    }
                    break;
                    case R.id.device_control_tab_picture: {
                        switchSubFragment(TABLE_PICTURE);
                    }
                    break;
                }
            }
        }
    };

    private IChildMessageListener mIChildMessageListener = new IChildMessageListener() {
        @Override
        public void onChildMessageCallback(Message msg) {
            if (msg == null) return;
            switch (msg.what) {
                // change-fragment request from a child fragment
                case 20576: {
                    // The destination arrives as a fragment class simple name under
                    // fragment_tag_dst, and judgeTableId maps it to a tab. The source tag is only
                    // logged. An unknown name gives -1, which is ignored.
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String srcClassTag = bundle.getString("fragment_tag_src");
                        String dstClassTag = bundle.getString("fragment_tag_dst");
                        JL_Log.i(tag, "MSG_CHANGE_FRAGMENT :: srcTag = " + srcClassTag + ", dstTag = " + dstClassTag);
                        if (!TextUtils.isEmpty(dstClassTag)) {
                            int tableId = judgeTableId(dstClassTag);
                            switchSubFragment(tableId);
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Maps a child's class simple name to its tab id, for example "DeviceVideoFragment" to
     * TABLE_VIDEO. Any other string, including null, gives -1.
     */
    private int judgeTableId(String classTag) {
        if (LiveStreamingFragment.class.getSimpleName().equals(classTag)) {
            return TABLE_LIVE;
        } else if (DeviceVideoFragment.class.getSimpleName().equals(classTag)) {
            return TABLE_VIDEO;
        } else if (DevicePhotoFragment.class.getSimpleName().equals(classTag)) {
            return TABLE_PICTURE;
        } else {
            return -1;
        }
    }

    @Override
    protected void onConnectState(int connectState) {
        // any state other than connected returns to the device list
        if (connectState != 0) {
            // mActivity is null until onAttach, so callbacks that arrive before then are ignored.
            if (mActivity != null) mActivity.toDeviceList();
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo notifyInfo) {
        super.onCmdCallback(notifyInfo);
    }

}
