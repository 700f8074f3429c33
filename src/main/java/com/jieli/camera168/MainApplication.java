/*
 * Android application entry point that keeps itself as a static instance when created. It then
 * initializes the activity-tracking, Wi-Fi and file-scanning helpers with its context and applies
 * the cached app language. The language is applied again on every configuration change.
 */
package com.jieli.camera168;

import android.app.Application;
import android.content.res.Configuration;

import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.util.ActivityManager;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.ScanFilesHelper;
import com.jieli.camera168.util.WifiHelper;

public class MainApplication extends Application {
    private static MainApplication mApplication;

    /**
     * Returns null until onCreate has run, because the field is set only there.
     */
    public static synchronized MainApplication getApplication() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        init();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeAppLanguage();
    }

    private void init() {
        ActivityManager.init(this);
        WifiHelper.init(this);
        ScanFilesHelper.init(this);
        changeAppLanguage();
    }

    /**
     * 改变App的语言区域显示
     */
    public void changeAppLanguage() {
        // The cached language code is an int and is passed on as its decimal string; for example,
        // 1 becomes "1".
        int languageCode = SystemHelper.getInstance().getCacheLanguageCode();
        CommonUtil.changeAppLanguage(getApplicationContext(), String.valueOf(languageCode));
    }

}
