/*
 * Drives the app's own settings screens end to end under Robolectric and checks what each one
 * stores or changes elsewhere in the app. Every test starts from a new AppHost, reaches its screen
 * through CameraSettingsTest's openSetting, finds rows by their label with row, and answers
 * dialogs with confirm. Tests that need the camera either start connected with launchConnected or
 * only join its hotspot with joinCameraHotspot; the storage test launches with no camera at all.
 * The host is shut down after each test, and the TemporaryFolder rule supplies the folder used as
 * the camera's card.
 */
package com.jieli.camera168.settings;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.jieli.camera168.AppHost;
import com.jieli.camera168.R;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.tool.ThumbLoader;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.util.Constant;
import com.jieli.camera168.util.FileUtil;
import com.jieli.lib.dv.control.utils.VersionHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import static com.jieli.camera168.settings.CameraSettingsTest.confirm;
import static com.jieli.camera168.settings.CameraSettingsTest.openSetting;
import static com.jieli.camera168.settings.CameraSettingsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's own settings, from the app's start (connected to the stand-in camera where the row
 * shows only then).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = AppHost.create();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Resolves a string in English through a context built from a copy of the app's configuration,
     * so the app's current locale is left as it is; the language test uses it to know the text
     * expected after the switch.
     */
    private String inEnglish(int res) {
        Configuration config = new Configuration(host.app().getResources().getConfiguration());
        config.setLocale(Locale.ENGLISH);
        return host.app().createConfigurationContext(config).getString(res);
    }

    @Test
    public void languageSwitchRebuildsTheScreensInTheOtherLanguage() throws Exception {
        // A one-slot array holds the most recently created activity, because the anonymous
        // callback can only write through an effectively final local; the language switch
        // recreates MainActivity, and this is how the test gets hold of the new instance.
        final Activity[] created = new Activity[1];
        ((Application) host.app()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                created[0] = a;
            }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        MainActivity main = host.launchConnected(tmp.newFolder("card"));
        CommonActivity screen = openSetting(host, main, R.string.language);
        RadioGroup group = screen.findViewById(R.id.language_radio_layout);
        // On a fresh start the first language option is the checked one.
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        assertTrue(AppHost.describe(main.findViewById(R.id.settings_view)).contains(main.getString(R.string.factory_reset)));
        // If the default text already equalled the English one, the later English checks would
        // pass without any switch having happened.
        assertFalse(main.getString(R.string.factory_reset).equals(inEnglish(R.string.factory_reset)));

        group.getChildAt(1).performClick();
        // Waits until the settings screen is finishing and a MainActivity other than the first has
        // been created, showing that the switch rebuilt the main screen rather than only
        // relabelling it.
        host.waitFor(() -> screen.isFinishing() && created[0] instanceof MainActivity && created[0] != main, 10000);
        assertEquals(5, SystemHelper.getInstance().getCacheLanguageCode());
        MainActivity again = (MainActivity) created[0];
        // The settings tab is tapped on the new instance, and the wait holds until its factory
        // reset row carries the English text.
        again.findViewById(R.id.tab_settings).performClick();
        host.waitFor(() -> again.findViewById(R.id.settings_view) != null
                && row(again.findViewById(R.id.settings_view), inEnglish(R.string.factory_reset)) != null, 10000);
        // Checks that the description of the whole window starts with the English settings title,
        // so the page header follows the switch too.
        assertTrue(AppHost.describe(again.getWindow().getDecorView()).startsWith(inEnglish(R.string.my_settings)));
        // the application's own resources follow too (toasts from the service use them)
        assertEquals(inEnglish(R.string.language), host.app().getString(R.string.language));
        // Prints the path of the screenshot AppHost saves under the name settings-english.
        System.out.println("PNG: " + AppHost.screenshot(again, "settings-english"));
    }

    @Test
    public void appStorageShowsThePhoneAndClearsTheThumbnailCaches() throws Exception {
        // Robolectric's StatFs shadow reports 4096-byte blocks, so 8<<20 blocks in all with 3<<20
        // available give 32 GiB total and 12 GiB free, and the chart below shows 12 GiB free and
        // 20 GiB used.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 3 << 20, 3 << 20);
        // Two 1024-byte files in a .thumbnail folder under the app's folder make a 2048-byte cache
        // on disk.
        String appDir = Constant.ROOT_PATH + File.separator + host.app().getPackageName();
        File thumbs = new File(appDir, "camera-uuid/FMedia/.thumbnail");
        assertTrue(thumbs.mkdirs());
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(thumbs, name))) {
                out.write(new byte[1024]);
            }
        }
        MainActivity main = host.launch(MainActivity.class);
        // A bitmap is also put in ThumbLoader's cache under a timestamp key, so the clean can be
        // shown to empty the in-memory cache as well as the disk.
        ThumbLoader.getInstance().saveCacheBitmap(1700000000000L, Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));

        CommonActivity screen = openSetting(host, main, R.string.app_storage_manager);
        List<PieEntry> slices = ((PieChart) screen.findViewById(R.id.app_pie_chart)).getData().getDataSet().getEntries();
        // Slice 0 is the free space and slice 1 the used space, both in bytes.
        assertEquals(12L << 30, (long) slices.get(0).getY());
        assertEquals(20L << 30, (long) slices.get(1).getY());
        RecyclerView list = screen.findViewById(R.id.app_storage_view);
        assertTrue(AppHost.describe(row(list, screen.getString(R.string.storage_path))).contains(appDir));
        assertTrue(AppHost.describe(row(list, screen.getString(R.string.clean_cache))).contains(FileUtil.getFormatSize(2048)));
        System.out.println("PNG: " + AppHost.screenshot(screen, "app-storage"));

        // The clean asks first under show_clear_dialog; after confirming, the whole thumbnail
        // folder is gone, the cached bitmap is null and the row shows the formatted size of 0.
        row(list, screen.getString(R.string.clean_cache)).performClick();
        confirm(host, screen, "show_clear_dialog");
        assertFalse(thumbs.exists());
        assertNull(ThumbLoader.getInstance().getCacheBitmap(1700000000000L));
        assertTrue(AppHost.describe(row(list, screen.getString(R.string.clean_cache))).contains(FileUtil.getFormatSize(0)));
    }

    @Test
    public void hardCodecSwitchIsStoredAndTheLivePlayerUsesIt() throws Exception {
        // The phone only joins the camera's hotspot here, so the live view starts later from the
        // tap in the device list.
        host.joinCameraHotspot(tmp.newFolder("card"));
        MainActivity main = host.launch(MainActivity.class);
        CommonActivity screen = openSetting(host, main, R.string.app_advanced_settings);
        RecyclerView list = screen.findViewById(R.id.app_advanced_settings_view);
        android.widget.CompoundButton hardCodec = row(list, screen.getString(R.string.using_hard_codec))
                .findViewById(R.id.item_settings_one_switch_btn);
        // Hard decoding is on by default, and a single click turns it off in SystemHelper with no
        // separate save step.
        assertTrue(hardCodec.isChecked());
        hardCodec.performClick();
        assertFalse(SystemHelper.getInstance().isUseHardCodec());
        screen.onBackPressed();

        // then the camera is tapped in the device list: its live view is played without the hardware decoder
        main.findViewById(R.id.tab_device).performClick();
        // The device list is rebuilt when its tab returns, so the host is pumped before the view
        // is looked up; an earlier lookup could hold a view that is then replaced.
        host.pump(100); // the device list shown again is remade
        RecyclerView devices = main.findViewById(R.id.device_list_view);
        host.waitFor(() -> devices.getChildCount() > 0, 10000);
        devices.getChildAt(0).performClick();
        // IjkMediaPlayer logs its options; the wait only needs any line mentioning mediacodec,
        // then the value must appear as 0 and never as 1.
        host.waitFor(() -> ShadowLog.getLogsForTag("IjkMediaPlayer").stream().anyMatch(l -> l.msg.contains("mediacodec")), 30000);
        assertTrue(ShadowLog.getLogsForTag("IjkMediaPlayer").stream().anyMatch(l -> l.msg.endsWith(":mediacodec=0")));
        assertFalse(ShadowLog.getLogsForTag("IjkMediaPlayer").stream().anyMatch(l -> l.msg.endsWith(":mediacodec=1")));
    }

    @Test
    public void downloadQualityIsStoredForTheClipDownload() throws Exception {
        MainActivity main = host.launchConnected(tmp.newFolder("card"));
        CommonActivity screen = openSetting(host, main, R.string.download);
        RadioGroup group = screen.findViewById(R.id.download_quality_layout);
        // Index 1 is preselected; choosing index 0 stores 0 at once.
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        group.getChildAt(0).performClick();
        // LiveStreamingFragment's clip download reads this value: 0 keeps the chosen camera's file
        assertEquals(0, SystemHelper.getInstance().getDownloadQuality());
    }

    @Test
    public void aboutShowsTheVersionsAndTheCameraFirmware() throws Exception {
        MainActivity main = host.launchConnected(tmp.newFolder("card"));
        CommonActivity screen = openSetting(host, main, R.string.about);
        RecyclerView list = screen.findViewById(R.id.about_view);
        // describe gives each text of the row followed by " |", so the exact comparison pins both
        // the label and the value shown: 1.0.0 for the app, VersionHelper's name for the SDK, and
        // the camera's reported firmware.
        assertEquals(screen.getString(R.string.current_app_version) + " | 1.0.0 |",
                AppHost.describe(row(list, screen.getString(R.string.current_app_version))));
        assertEquals(screen.getString(R.string.sdk_version) + " | " + VersionHelper.getSdkVersionName(screen) + " |",
                AppHost.describe(row(list, screen.getString(R.string.sdk_version))));
        assertEquals(screen.getString(R.string.firmware_version) + " | stand-in 1.0 |",
                AppHost.describe(row(list, screen.getString(R.string.firmware_version))));
    }
}
