/*
 * Hosts a single sub-screen chosen by a string tag, so one activity can show any of the settings,
 * storage, about, photo-view or video-player fragments. Callers use gotoSubFragment, which packs
 * the tag and an optional Bundle into the launch Intent. onCreate reads both back and passes them
 * to switchSubFragment, which reuses or creates the fragment and places it in the common
 * container. Hosted fragments can then call updateTopBar to configure the shared title bar, and
 * setCustomBackPress to take over the back key before the activity finishes itself.
 */
package com.jieli.camera168.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.ui.base.BaseActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.browse.PhotoViewFragment;
import com.jieli.camera168.ui.record.VideoPlayerFragment;
import com.jieli.camera168.ui.settings.AboutFragment;
import com.jieli.camera168.ui.settings.AppAdvancedSettingsFragment;
import com.jieli.camera168.ui.settings.AppStorageManageFragment;
import com.jieli.camera168.ui.settings.DownloadSettingsFragment;
import com.jieli.camera168.ui.settings.LanguageFragment;
import com.jieli.camera168.ui.settings.device.DeviceAdvancedSettingsFragment;
import com.jieli.camera168.ui.settings.device.DevicePhotoSettingsFragment;
import com.jieli.camera168.ui.settings.device.DeviceRecordSettingsFragment;
import com.jieli.camera168.ui.settings.device.DeviceStorageManageFragment;
import com.jieli.camera168.ui.settings.device.DeviceSwitchModeFragment;
import com.jieli.camera168.ui.settings.device.ModifyDeviceNameFragment;
import com.jieli.camera168.ui.settings.device.ModifyDevicePwdFragment;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.JL_Log;

public class CommonActivity extends BaseActivity {

    /**
     * Shortcut for opening a sub-screen that needs no arguments; the Bundle is passed as null, so
     * no "bundle_data" extra is written.
     */
    public static void gotoSubFragment(Context context, String fragment_tag) {
        gotoSubFragment(context, fragment_tag, null);
    }

    /**
     * A null context returns silently and nothing opens. The extra keys "fragment_tag" and
     * "bundle_data" must match those read in onCreate. FLAG_ACTIVITY_NEW_TASK lets this be called
     * from a non-Activity context, such as the application context.
     */
    public static void gotoSubFragment(Context context, String fragment_tag, Bundle bl) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CommonActivity.class);
        intent.putExtra("fragment_tag", fragment_tag);
        if (bl != null) {
            intent.putExtra("bundle_data", bl);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Optional back-key handler set by a hosted fragment; while it is null, back always finishes
     * the activity.
     */
    private CustomBackPress mCustomBackPress;

    public void setCustomBackPress(CustomBackPress customBackPress) {
        this.mCustomBackPress = customBackPress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // A missing or empty tag leaves the container empty, because switchSubFragment ignores it.
        Intent intent = getIntent();
        if (null != intent) {
            String fragment_tag = intent.getStringExtra("fragment_tag");
            Bundle bl = intent.getBundleExtra("bundle_data");
            switchSubFragment(fragment_tag, bl);
        }
    }

    @Override
    public void onBackPressed() {
        // The handler returns true to consume the key. When it returns false or is unset, the
        // activity reports RESULT_OK and closes.
        if (mCustomBackPress == null || !mCustomBackPress.onBack()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Variant with no right-hand text; passing null text hides that view and removes the title's
     * side padding.
     */
    public void updateTopBar(String title, int resIdLeft,
                             View.OnClickListener listenerLeft,
                             int resIdRight,
                             View.OnClickListener listenerRight) {
        updateTopBar(title, resIdLeft, listenerLeft, resIdRight, listenerRight, null, null);
    }

    /**
     * A resource id above zero shows the matching icon, and zero or less hides it. Listeners are
     * only attached when non-null, so passing null keeps whatever listener a view already had
     * rather than clearing it. An empty title hides the title view.
     */
    public void updateTopBar(String title, int resIdLeft,
                             View.OnClickListener listenerLeft,
                             int resIdRight,
                             View.OnClickListener listenerRight,
                             String rightTextContent, View.OnClickListener listenerRightText) {
        final TextView mLeftTv = findViewById(R.id.top_bar_left_tv);
        final ImageView mRightImg = findViewById(R.id.top_bar_right_img);
        final TextView mTitle = findViewById(R.id.top_bar_center_tv);
        final TextView mRightTv = findViewById(R.id.top_bar_right_tv);

        if (resIdLeft > 0) {
            mLeftTv.setBackgroundResource(resIdLeft);
            mLeftTv.setVisibility(View.VISIBLE);
        } else {
            mLeftTv.setVisibility(View.GONE);
        }

        if (resIdRight > 0) {
            mRightImg.setImageResource(resIdRight);
            mRightImg.setVisibility(View.VISIBLE);
        } else {
            mRightImg.setVisibility(View.GONE);
        }

        if (listenerLeft != null) {
            mLeftTv.setOnClickListener(listenerLeft);
        }

        if (listenerRight != null) {
            mRightImg.setOnClickListener(listenerRight);
        }

        if (TextUtils.isEmpty(title)) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }
        if (TextUtils.isEmpty(rightTextContent)) {
            mRightTv.setText("");
            mRightTv.setVisibility(View.GONE);
            // With no right text, the padding is dp2px of 0, so the title gets no side padding.
            int rightMargin = CommonUtil.dp2px(getApplicationContext(), 0);
            mTitle.setPadding(rightMargin, 0, rightMargin, 0);
        } else {
            mRightTv.setText(rightTextContent);
            mRightTv.setVisibility(View.VISIBLE);
            // When right text is shown, 55 dp of padding is applied to both sides of the title,
            // not just the right. Equal padding keeps the title centred while stopping it from
            // running under the text button.
            int rightMargin = CommonUtil.dp2px(getApplicationContext(), 55);
            mTitle.setPadding(rightMargin, 0, rightMargin, 0);
        }
        if (listenerRightText != null) {
            mRightTv.setOnClickListener(listenerRightText);
        }
    }

    /**
     * Each known tag is compared with a fragment class's simple name. The lookup order is: the
     * fragment already in the container if it has the right type, then one the FragmentManager
     * holds under this tag, and otherwise a new instance. An unknown tag is only logged and leaves
     * the container as it is.
     */
    private void switchSubFragment(String fragment_tag, Bundle bl) {
        if (!TextUtils.isEmpty(fragment_tag)) {
            Fragment fragment = null;
            // Checked first so that a repeated request for the screen already on show reuses it
            // instead of replacing it.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.common_container);
            if (fragment_tag.equals(AppStorageManageFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof AppStorageManageFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = AppStorageManageFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(LanguageFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof LanguageFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = LanguageFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(AppAdvancedSettingsFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof AppAdvancedSettingsFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = AppAdvancedSettingsFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(AboutFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof AboutFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = AboutFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(ModifyDeviceNameFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof ModifyDeviceNameFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = ModifyDeviceNameFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(ModifyDevicePwdFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof ModifyDevicePwdFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = ModifyDevicePwdFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(DevicePhotoSettingsFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof DevicePhotoSettingsFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = DevicePhotoSettingsFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(DeviceRecordSettingsFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof DeviceRecordSettingsFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = DeviceRecordSettingsFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(DeviceAdvancedSettingsFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof DeviceAdvancedSettingsFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = DeviceAdvancedSettingsFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(DeviceStorageManageFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof DeviceStorageManageFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = DeviceStorageManageFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(DeviceSwitchModeFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof DeviceSwitchModeFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null) {
                        fragment = DeviceSwitchModeFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else if (fragment_tag.equals(PhotoViewFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof PhotoViewFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    // Unlike the other branches, a new PhotoViewFragment is only made when a
                    // Bundle was supplied. Without one, fragment stays null and nothing is shown
                    // unless the manager already held one under this tag.
                    if (fragment == null && bl != null) {
                        fragment = PhotoViewFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            }else if (fragment_tag.equals(VideoPlayerFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof VideoPlayerFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null ) {
                        fragment = VideoPlayerFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            }else if (fragment_tag.equals(DownloadSettingsFragment.class.getSimpleName())) {
                if (currentFragment == null || !(currentFragment instanceof DownloadSettingsFragment)) {
                    fragment = getSupportFragmentManager().findFragmentByTag(fragment_tag);
                    if (fragment == null ) {
                        fragment = DownloadSettingsFragment.newInstance();
                    }
                } else {
                    fragment = currentFragment;
                }
            } else {
                JL_Log.e(fragment_tag, "Not found fragment");
            }
            if (fragment != null) {
                // The Bundle reaches the fragment twice: as its standard arguments and through
                // BaseFragment.setBundle. A fragment that is not a BaseFragment makes the cast
                // throw; this is caught and printed, and the arguments stay set.
                if (bl != null) {
                    fragment.setArguments(bl);
                    try {
                        ((BaseFragment) fragment).setBundle(bl);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
                // Skips the swap when the chosen fragment is already the one in the container;
                // otherwise the change is delegated to changeFragment with the tag as its key.
                if (currentFragment != fragment) {
                    changeFragment(R.id.common_container, fragment, fragment_tag);
                }
            }
        }

    }

    /**
     * Lets a hosted fragment intercept back presses; register it with setCustomBackPress.
     */
    public interface CustomBackPress {

        /**
         * @return true:Not back native method, false:take back native method
         */
        boolean onBack();
    }
}
