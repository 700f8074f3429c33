/*
 * Tracks live activities in a list fed by lifecycle callbacks: an activity is added when it is
 * created and removed when it is destroyed. init() must register the callbacks with the
 * Application before the list fills. The finish methods work on a copy of the list, because
 * finishing leads to destroy callbacks that change it.
 */
package com.jieli.camera168.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 栈管理：通过生命周期回调记录所有存活的 Activity
 */
public class ActivityManager {
    private static final String TAG = "ActivityManager";
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile ActivityManager instance;
    /**
     * Every access locks on the list itself.
     */
    private final List<Activity> mActivityStack = new ArrayList<>();

    private final Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (mActivityStack) {
                mActivityStack.add(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (mActivityStack) {
                mActivityStack.remove(activity);
            }
        }
    };

    private ActivityManager() {
    }

    public static void init(Application application) {
        // Each call registers the callbacks again, and each registration would then add the same
        // activity once more.
        application.registerActivityLifecycleCallbacks(getInstance().mLifecycleCallbacks);
    }

    public static ActivityManager getInstance() {
        if (instance == null) {
            synchronized (ActivityManager.class) {
                if (instance == null) {
                    instance = new ActivityManager();
                }
            }
        }
        return instance;
    }

    /**
     * 结束所有 Activity
     */
    public void popAllActivity() {
        for (Activity activity : snapshot()) {
            // Activities already finishing are skipped, so finish() is not called on them twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 结束除指定类名（getSimpleName）外的所有 Activity
     */
    public void popActivityOnlyMain(String simpleName) {
        for (Activity activity : snapshot()) {
            // Matching is by simple name, so every instance of that class stays open.
            if (!activity.getClass().getSimpleName().equals(simpleName) && !activity.isFinishing()) {
                JL_Log.i(TAG, "finish " + activity.getClass().getSimpleName());
                activity.finish();
            }
        }
    }

    private List<Activity> snapshot() {
        synchronized (mActivityStack) {
            // The copy is taken under the lock, and callers loop over it without holding the lock.
            return new ArrayList<>(mActivityStack);
        }
    }
}
