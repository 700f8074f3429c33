/*
 * Shows a full-screen launch page that gates entry to MainActivity on runtime permissions and on
 * GPS being enabled. onCreate registers a message filter on the shared main handler, then builds a
 * PermissionManager whose callback drives the rest. On success with GPS on, a message is posted
 * with a one-second delay, and its arrival opens MainActivity and closes this page. A refused
 * permission instead shows a dialog leading to the app's permission settings, and GPS being off
 * shows a dialog that either opens location settings or exits the process. onResume and
 * onRequestPermissionsResult forward to the PermissionManager, and onDestroy dismisses both
 * dialogs and unregisters the filter.
 */
package com.jieli.camera168.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jieli.camera168.R;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.PermissionManager;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.jieli.camera168.ui.widget.dialog.OnViewClickListener;
import com.jieli.camera168.util.JL_Log;

/**
 * 启动页
 */
public class LauncherActivity extends AppCompatActivity  {
    private static final String TAG = LauncherActivity.class.getSimpleName();
    /**
     * Delay in milliseconds between permissions passing and the switch to MainActivity.
     */
    private static final int LAUNCHER_TIME = 1000;

    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;
    /**
     * Codes come from HandlerManage at class load, so they do not clash with other users of the
     * shared main handler.
     */
    private static final int MSG_TO_MAIN_ACTIVITY = HandlerManage.getFreeMessageCode();
    private static final int MSG_TO_PRODUCT_ACTIVITY = HandlerManage.getFreeMessageCode();
    private int CHECK_GPS_CODE = 8118;

    /**
     * Permissions handed to PermissionManager. Each one except RECORD_AUDIO is matched by a case
     * in showToPermissionSettingDialog.
     */
    private String[] mPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE};
    private PermissionManager mPermissionManager;
    private CommonDialog mNotifyDialog;
    private CommonDialog mNotifyGpsDialog;

    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message message) {
            // isFinishing guards the delayed message: if the page was closed during the one-second
            // wait, MainActivity is not started.
            if (!isFinishing() && null != message) {
                if (message.what == MSG_TO_MAIN_ACTIVITY) {
                    toMainActivity();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launcher);
        initHandler();//初始化Handler消息
        checkPermissionIsGain();//检查授权
    }

    /**
     * The filter makes the shared handler send only this activity's two codes to
     * mOnMessageCallback. The null check stops a repeat call from registering twice.
     */
    private void initHandler() {
        if (null == mHandler) {
            mHandler = HandlerManage.getInstance().getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter();
            mHandlerFilter.addMessageCode(MSG_TO_MAIN_ACTIVITY);
            mHandlerFilter.addMessageCode(MSG_TO_PRODUCT_ACTIVITY);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            HandlerManage.getInstance().registerHandlerFilter(mHandlerFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the permission-settings dialog is up, the manager is not resumed. Once the user
        // taps through to settings, dismissNotifyDialog clears the field, so coming back runs the
        // check again.
        if(mNotifyDialog != null && mNotifyDialog.isShow()){
            return;
        }
        // mPermissionManager is created in onCreate, which always runs before onResume, so it is
        // non-null here.
        mPermissionManager.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request can arrive with both arrays empty; that result is
        // dropped rather than counted as a refusal.
        if (permissions.length <=0 && grantResults.length <= 0) {
            return;
        }
        mPermissionManager.onRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissNotifyDialog();
        dismissNotifyGPSDialog();
        // Unregistering stops the shared handler from calling back into this destroyed activity,
        // for example when a delayed MSG_TO_MAIN_ACTIVITY is still pending.
        if (null != mHandlerFilter) {
            HandlerManage.getInstance().unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    private void checkPermissionIsGain() {
        mPermissionManager = new PermissionManager(mPermissions, this);
        mPermissionManager.setOnPermissionStateCallback(new PermissionManager.OnPermissionStateCallback() {
            @Override
            public void onSuccess() {
                JL_Log.e(TAG, "onSuccess ");
                // GPS is checked only after every permission is granted. If the location service
                // is missing, the check is skipped and launch proceeds.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if(locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    showNotifyGPSDialog();
                }else {
                    mHandler.sendEmptyMessageDelayed(MSG_TO_MAIN_ACTIVITY, LAUNCHER_TIME);
                }
            }

            @Override
            public void onFailed(String permission, Intent intent) {
                JL_Log.e(TAG, "showToPermissionSettingDialog ");
                showToPermissionSettingDialog(permission, intent);
            }
        });
    }

    private void toMainActivity(){
        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a prompt naming the refused permission and the path Settings > App management > app
     * name > Permission management. A permission with no matching case reaches the default branch
     * and returns, so no dialog appears. For example, CHANGE_WIFI_STATE and ACCESS_WIFI_STATE
     * share one WIFI message.
     */
    private void showToPermissionSettingDialog(String permission, final Intent intent) {
        StringBuilder builder = new StringBuilder();
        builder.append("为了能正常的使用软件，请");
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                builder.append("允许读写联系人");
                break;
            case Manifest.permission.RECORD_AUDIO:
                builder.append("允许使用麦克风");
                break;
            case Manifest.permission.READ_PHONE_STATE:
                builder.append("允许读取手机信息");
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                builder.append("允许获取定位信息");
                break;
            case Manifest.permission.CAMERA:
                builder.append("允许使用摄像头");
                break;
            case Manifest.permission.CHANGE_WIFI_STATE:
            case Manifest.permission.ACCESS_WIFI_STATE:
                builder.append("允许使用WIFI");
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                builder.append("允许文件读写");
                break;
            case Manifest.permission.WRITE_SETTINGS:
                builder.append("允许使用修改手机设置");
                break;
            default:
                return;
        }
        builder.append("操作路径为：");
        builder.append("设置>应用管理>");
        builder.append(getString(R.string.app_name));
        builder.append(">权限管理");
        // The dialog is built once and reused. A later failure only swaps the content text through
        // its builder, so the button actions keep the settings Intent captured on the first build.
        if (null == mNotifyDialog) {
            mNotifyDialog = CommonDialog.builder()
                    .title(getString(R.string.tips))
                    .content(builder.toString())
                    .left(getString(R.string.cancel))
                    .right(getString(R.string.to_setting))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            // Cancel closes the launch page without going on to MainActivity.
                            finish();
                        }
                    })
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            // Opens the settings screen supplied by PermissionManager, then clears
                            // the dialog so onResume checks again on return.
                            startActivity(intent);
                            dismissNotifyDialog();
                        }
                    })
                    .build();
        } else {
            JL_Log.e(TAG, builder.toString());
            if (mNotifyDialog.getBuilder() != null) {
                mNotifyDialog.getBuilder().content(builder.toString());
            }
        }
        if (!mNotifyDialog.isShow()) {
            JL_Log.e(TAG, builder.toString());
            mNotifyDialog.show(getSupportFragmentManager(), "request_permission");
        }
    }

    private void dismissNotifyDialog() {
        if (null != mNotifyDialog) {
            // The dialog is not dismissed once the activity is destroyed, but the reference is
            // always cleared so the next show builds a fresh dialog.
            if (mNotifyDialog.isShow() && !isDestroyed()) {
                mNotifyDialog.dismiss();
            }
            mNotifyDialog = null;
        }
    }

    private void showNotifyGPSDialog(){
        if(mNotifyGpsDialog == null){
            mNotifyGpsDialog = CommonDialog.builder()
                    .title(getString(R.string.tips))
                    .content(getString(R.string.open_gpg_tip))
                    .left(getString(R.string.exit))
                    .right(getString(R.string.to_setting))
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            // Exit both finishes the page and ends the whole process with
                            // System.exit(0).
                            dismissNotifyGPSDialog();
                            finish();
                            System.exit(0);
                        }
                    })
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            dismissNotifyGPSDialog();
                            // The dialog is cleared before leaving, so a later showNotifyGPSDialog
                            // builds a new one. Location settings are opened with CHECK_GPS_CODE
                            // as the request code.
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), CHECK_GPS_CODE);
                        }
                    })
                    .build();
        }
        if(!mNotifyGpsDialog.isShow()){
            mNotifyGpsDialog.show(getSupportFragmentManager(), "notify_gps_dialog");
        }
    }

    /**
     * Same pattern as dismissNotifyDialog: dismiss only when it is showing and the activity is
     * alive, then always clear the reference.
     */
    private void dismissNotifyGPSDialog(){
        if (null != mNotifyGpsDialog) {
            if (mNotifyGpsDialog.isShow() && !isDestroyed()) {
                mNotifyGpsDialog.dismiss();
            }
            mNotifyGpsDialog = null;
        }
    }

}
