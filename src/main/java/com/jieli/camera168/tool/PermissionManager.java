/*
 * Asks for a fixed set of runtime permissions on behalf of one activity and reports the outcome
 * through OnPermissionStateCallback. The activity calls onResume from its own onResume and passes
 * its permission results to onRequestResult. isRequesting keeps the two from asking again while
 * the system dialog is open.
 */
package com.jieli.camera168.tool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jieli.camera168.util.JL_Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限管理：在 onResume 中检查并申请权限，全部授予时回调 onSuccess（每次恢复都检查，
 * 以便从设置页返回后继续），被永久拒绝时回调 onFailed 并附带本应用的设置页 Intent。
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";
    /**
     * Results that carry any other request code belong to other requests and are ignored.
     */
    private static final int REQUEST_CODE = 0x1234;

    private final String[] mPermissions;
    private final Activity mActivity;
    private OnPermissionStateCallback mCallback;
    private boolean isRequesting;

    public interface OnPermissionStateCallback {
        void onSuccess();

        /**
         * @param permission     被永久拒绝的权限
         * @param settingsIntent 打开本应用设置页的 Intent
         */
        void onFailed(String permission, Intent settingsIntent);
    }

    public PermissionManager(String[] permissions, Activity activity) {
        mPermissions = permissions;
        mActivity = activity;
    }

    public void setOnPermissionStateCallback(OnPermissionStateCallback callback) {
        mCallback = callback;
    }

    /**
     * 检查权限，未授予的发起申请
     */
    public void onResume() {
        // The system permission dialog pauses and resumes the activity, so without this guard each
        // resume would start a new request.
        if (isRequesting) return;
        List<String> denied = getDeniedPermissions();
        if (denied.isEmpty()) {
            notifySuccess();
        } else {
            request(denied);
        }
    }

    /**
     * 权限申请结果
     */
    public void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        isRequesting = false;
        List<String> denied = new ArrayList<>();
        // The first permission refused with no rationale to show, which is how a "don't ask again"
        // refusal appears, ends the pass with onFailed, and the rest are not checked. Permissions
        // refused with a rationale are collected and asked for again at once.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                    JL_Log.w(TAG, "permission denied permanently: " + permissions[i]);
                    if (mCallback != null) {
                        mCallback.onFailed(permissions[i], getSettingsIntent());
                    }
                    return;
                }
                denied.add(permissions[i]);
            }
        }
        // Empty result arrays leave denied empty, so success then rests on the recheck. If
        // something is still missing, nothing is requested here and the next onResume asks again.
        if (denied.isEmpty() && getDeniedPermissions().isEmpty()) {
            notifySuccess();
        } else if (!denied.isEmpty()) {
            request(denied);
        }
    }

    private List<String> getDeniedPermissions() {
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void request(List<String> permissions) {
        JL_Log.i(TAG, "requestPermissions: " + permissions);
        isRequesting = true;
        ActivityCompat.requestPermissions(mActivity, permissions.toArray(new String[0]), REQUEST_CODE);
    }

    private void notifySuccess() {
        if (mCallback != null) {
            mCallback.onSuccess();
        }
    }

    private Intent getSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mActivity.getPackageName(), null));
        // NEW_TASK lets the settings screen be started from a context other than an activity as
        // well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
