/*
 * Drives each camera settings screen from the settings tab of an app already connected to the
 * camera behind host.camera, and checks the camera's own state, toasts and dialogs to see what
 * changed. setUp connects before every test and tearDown shuts the host down, so every test starts
 * from a new AppHost and card folder. The static helpers openSetting, row, confirm, dialogText and
 * waitToast are also used by AppSettingsTest; they poll with host.waitFor instead of assuming a
 * change has landed, since the app and camera answer asynchronously. Several tests follow the
 * camera through a restart and check which network the phone ends on.
 */
package com.jieli.camera168.settings;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.jieli.camera168.AppHost;
import com.jieli.camera168.R;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.JSonManager;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.device.DeviceListAdapter;
import com.jieli.camera168.ui.widget.SwitchButton;
import com.jieli.camera168.util.WifiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The camera's settings, from the app's start connected to the stand-in camera: each screen opens
 * from the settings tab, and the camera's own state shows what changed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSettingsTest {
    /**
     * Capability string given to wifiInRange for each network in the scan, so every one of them
     * shows as a WPA2-PSK network.
     */
    private static final String CAPS = "[WPA2-PSK-CCMP][ESS]";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHost host = AppHost.create();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test begins already connected, with a new temporary folder as the camera's card.
        main = host.launchConnected(tmp.newFolder("card"));
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Taps the settings tab, then the row with this name; returns the screen it opens. */
    static CommonActivity openSetting(AppHost host, MainActivity main, int nameRes) {
        main.findViewById(R.id.tab_settings).performClick();
        // The settings list is filled after the tab is shown, so the wait covers both the list
        // existing and the named row being laid out; clicking straight after the tab tap could
        // find no row.
        host.waitFor(() -> main.findViewById(R.id.settings_view) != null
                && row(main.findViewById(R.id.settings_view), main.getString(nameRes)) != null, 10000);
        row(main.findViewById(R.id.settings_view), main.getString(nameRes)).performClick();
        // host.next waits for the next CommonActivity to start, and the extra 300 ms run lets its
        // content load before callers read its views.
        CommonActivity screen = host.next(CommonActivity.class, 10000);
        host.run(300);
        return screen;
    }

    /** The list row whose first text is this name, or null. */
    static View row(RecyclerView list, String name) {
        // Only children currently attached to the RecyclerView are searched, so a row scrolled out
        // of view gives null; the " |" after the name keeps a label from matching a longer label
        // that begins with it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.describe(list.getChildAt(i)).startsWith(name + " |")) return list.getChildAt(i);
        }
        return null;
    }

    /** Waits for the dialog under this tag and taps its right (confirm) button. */
    static void confirm(AppHost host, FragmentActivity activity, String tag) {
        host.waitFor(() -> AppHost.dialog(activity, tag) != null, 10000);
        // The right button is the confirm side; the 200 ms run lets the click's work begin before
        // the caller checks its results.
        AppHost.dialog(activity, tag).findViewById(R.id.dialog_right_btn).performClick();
        host.run(200);
    }

    static String dialogText(FragmentActivity activity, String tag) {
        View dialog = AppHost.dialog(activity, tag);
        // Gives "" when the dialog is absent, so conditions such as dialogText(...).contains(...)
        // can be polled before the dialog appears without failing on null.
        return dialog == null ? "" : AppHost.describe(dialog);
    }

    static void waitToast(AppHost host, Context context, int res) {
        // Compares with the latest toast only, so an earlier toast with the same text that has
        // since been replaced does not count.
        host.waitFor(() -> context.getString(res).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private SwitchButton switchOf(RecyclerView list, int nameRes) {
        return row(list, main.getString(nameRes)).findViewById(R.id.item_settings_one_switch_btn);
    }

    private boolean appSeesRecording() {
        ClientManager client = ClientManager.getInstance();
        // The app sees recording when the status DeviceInfoManager keeps for the connected
        // camera's IP is 1; tests wait on this after host.camera.startRecording so the app knows
        // of the recording before they act.
        return DeviceInfoManager.getInstance().getRecordStatus(client.getClientConnectedIpAddress()) == 1;
    }

    @Test
    public void photoQualityIsSetOnTheCamera() {
        CommonActivity screen = openSetting(host, main, R.string.photo_quality);
        RadioGroup group = screen.findViewById(R.id.device_photo_quality_layout);
        // Index 1 is the starting photo quality; choosing index 2 must reach the camera as "2" in
        // the qua field of PHOTO_QUALITY before the set_ok toast counts.
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        group.getChildAt(2).performClick();
        host.waitFor(() -> "2".equals(host.camera.getSetting("PHOTO_QUALITY", "qua")), 10000);
        waitToast(host, screen, R.string.set_ok);
        assertTrue(((RadioButton) group.getChildAt(2)).isChecked());
    }

    @Test
    public void recordResolutionFollowsSupportAndStopsRecordingFirst() {
        CommonActivity screen = openSetting(host, main, R.string.setting_record_quality);
        RadioGroup front = screen.findViewById(R.id.record_quality_front_radio_group);
        RadioGroup rear = screen.findViewById(R.id.record_quality_rear_radio_group);
        // the camera records 720p front and 480p rear; its rear supports 480p and 720p only
        assertTrue(((RadioButton) front.getChildAt(1)).isChecked());
        assertTrue(front.getChildAt(2).isShown());
        assertTrue(((RadioButton) rear.getChildAt(0)).isChecked());
        assertTrue(rear.getChildAt(1).isShown());
        assertFalse(rear.getChildAt(2).isShown());

        // Front changes go to VIDEO_PARAM and rear ones to PULL_VIDEO_PARAM; index 2 on the front
        // sets width 1920.
        front.getChildAt(2).performClick();
        host.waitFor(() -> "1920".equals(host.camera.getSetting("VIDEO_PARAM", "w")), 10000);
        waitToast(host, screen, R.string.set_ok);

        // With the camera recording and the app aware of it, a rear change first asks under
        // stop_recording_dialog; after confirming, the camera has stopped and holds width 1280.
        host.camera.startRecording();
        host.waitFor(this::appSeesRecording, 10000);
        rear.getChildAt(1).performClick();
        confirm(host, screen, "stop_recording_dialog");
        host.waitFor(() -> "1280".equals(host.camera.getSetting("PULL_VIDEO_PARAM", "w")), 10000);
        assertFalse(host.camera.isRecording());
        assertTrue(((RadioButton) rear.getChildAt(1)).isChecked());
    }

    @Test
    public void advancedSwitchesAreSentAndAFailurePutsTheSwitchBack() {
        CommonActivity screen = openSetting(host, main, R.string.advanced_settings);
        RecyclerView list = screen.findViewById(R.id.device_settings_view);
        int[] names = {R.string.parking_monitoring, R.string.time_the_watermark, R.string.boot_prompt,
                R.string.video_recording};
        // Each row's camera topic and field, in the order of names; the loop checks that every
        // switch starts in the camera's state, then flips it and waits for the camera to hold the
        // opposite value.
        String[][] values = {{"VIDEO_PAR_CAR", "par"}, {"VIDEO_DATE", "dat"}, {"BOARD_VOICE", "bvo"}, {"VIDEO_MIC", "mic"}};
        for (int i = 0; i < names.length; i++) {
            SwitchButton sw = switchOf(list, names[i]);
            String[] v = values[i];
            assertEquals(host.camera.getSetting(v[0], v[1]), sw.isChecked() ? "1" : "0");
            String wanted = sw.isChecked() ? "0" : "1";
            sw.performClick();
            host.waitFor(() -> wanted.equals(host.camera.getSetting(v[0], v[1])), 10000);
        }

        // After the loop parking monitoring is on with its field at "1"; once the camera refuses
        // the topic, the click turns the switch off at once, set_failed shows, the switch returns
        // to on within 3 s and the camera still reports "1".
        host.camera.refuse("VIDEO_PAR_CAR");
        switchOf(list, R.string.parking_monitoring).performClick();
        assertFalse(switchOf(list, R.string.parking_monitoring).isChecked());
        waitToast(host, screen, R.string.set_failed);
        host.waitFor(() -> switchOf(list, R.string.parking_monitoring).isChecked(), 3000);
        assertEquals("1", host.camera.getSetting("VIDEO_PAR_CAR", "par"));

        // The RTSP switch is checked through SystemHelper, not through the camera's settings.
        switchOf(list, R.string.rtsp_function).performClick();
        assertTrue(SystemHelper.getInstance().isOpenRTSP());
    }

    @Test
    public void formatStopsRecordingErasesTheCardAndClearsCaches() {
        // Waits for the app's file list so the storage chart has a used part to show.
        host.waitFor(() -> !JSonManager.getInstance().getInfoList().isEmpty(), 10000);
        CommonActivity screen = openSetting(host, main, R.string.device_storage_manage);
        PieChart chart = screen.findViewById(R.id.device_stroage_pie_chart);
        List<PieEntry> before = chart.getData().getDataSet().getEntries();
        // The two slices add up to 15000 within 0.5, and slice 1, the used part, is above zero.
        assertEquals(15000f, before.get(0).getY() + before.get(1).getY(), 0.5f);
        assertTrue(before.get(1).getY() > 0);

        host.camera.startRecording();
        host.waitFor(this::appSeesRecording, 10000);
        // Formatting while recording asks first under stop_recording_dialog; success empties both
        // the card and the app's list, and the chart is polled because its data may be null while
        // it is rebuilt, until the used slice reaches 0.
        row(screen.findViewById(R.id.device_function_view), screen.getString(R.string.format)).performClick();
        confirm(host, screen, "stop_recording_dialog");
        waitToast(host, screen, R.string.format_success);
        assertTrue(host.camera.getFiles().isEmpty());
        assertTrue(JSonManager.getInstance().getInfoList().isEmpty());
        host.waitFor(() -> chart.getData() != null && chart.getData().getDataSet().getEntries().get(1).getY() == 0, 10000);

        // the recording this screen stopped comes back; a later stop keeps its file
        host.waitFor(host.camera::isRecording, 10000);
        ClientManager.getInstance().recordVideo(false, null);
        host.waitFor(() -> !host.camera.getFiles().isEmpty(), 10000);
        host.run(1500);
        assertFalse(host.camera.getFiles().isEmpty());
        // a format with nothing recording starts no recording
        row(screen.findViewById(R.id.device_function_view), screen.getString(R.string.format)).performClick();
        host.waitFor(() -> host.camera.getFiles().isEmpty(), 10000);
        host.run(1500);
        assertFalse(host.camera.isRecording());
    }

    @Test
    public void wifiNameRulesThenRebootAndTheAppLeavesTheCamera() {
        String cameraSsid = host.camera.getApSsid();
        // HomeNet gets a password and is in range beside the camera; both networks are saved on
        // the phone so the end of the test can see which saved networks remain.
        host.networks.put("HomeNet", "home-pass");
        host.wifiInRange(cameraSsid, CAPS, "HomeNet", CAPS);
        saveNetwork(cameraSsid, host.camera.getApPwd());
        saveNetwork("HomeNet", "home-pass");

        CommonActivity screen = openSetting(host, main, R.string.device_name);
        TextView prefix = screen.findViewById(R.id.device_name_prefix_tv);
        EditText edit = screen.findViewById(R.id.device_name_edit_view);
        View save = screen.findViewById(R.id.top_bar_right_tv);
        // The field holds the SSID without WifiHelper.WIFI_PREFIX, which is shown in its own view.
        assertEquals(WifiHelper.WIFI_PREFIX + edit.getText(), cameraSsid);
        assertEquals(WifiHelper.WIFI_PREFIX, prefix.getText().toString());

        // An empty name is refused with a toast before any dialog opens.
        edit.setText("");
        save.performClick();
        assertEquals(screen.getString(R.string.ssid_not_allow_empty), ShadowToast.getTextOfLatestToast());
        edit.setText("abcdefghijklmnopqrstuvwxyz0123456789");
        // The whole SSID is limited to 31 UTF-8 bytes; MyCarCam later becomes JL_CAM_MyCarCam, so
        // the prefix is 7 bytes and the 36 ASCII characters are cut to 24.
        assertEquals(31, (prefix.getText() + edit.getText().toString()).getBytes(StandardCharsets.UTF_8).length);
        // At the limit an inserted character is refused and the text stays the same 24 characters.
        edit.getText().insert(3, "X");
        assertEquals("abcdefghijklmnopqrstuvwx", edit.getText().toString());
        // Each of these characters is 3 UTF-8 bytes, so the 25 of them (75 bytes) are cut to fit
        // the same 31-byte limit.
        edit.setText("行车记录仪".repeat(5));
        assertTrue((prefix.getText() + edit.getText().toString()).getBytes(StandardCharsets.UTF_8).length <= 31);
        // Spaces are dropped as they are typed.
        edit.setText("My Car Cam");
        assertEquals("MyCarCam", edit.getText().toString());

        save.performClick();
        // Saving asks under notify_dialog; after confirming, the camera takes the prefixed name, a
        // waiting dialog shows the reboot message, and the phone ends disconnected and on HomeNet.
        confirm(host, screen, "notify_dialog");
        host.waitFor(() -> "JL_CAM_MyCarCam".equals(host.camera.getApSsid()), 10000);
        host.waitFor(() -> dialogText(screen, "waiting_dialog").contains(screen.getString(R.string.reboot_device_tip)), 10000);
        host.waitFor(() -> !ClientManager.getInstance().isClientConnected()
                && "\"HomeNet\"".equals(host.wifiManager().getConnectionInfo().getSSID()), 30000);
        // Every saved network whose SSID has the camera prefix has been removed from the phone.
        for (WifiConfiguration config : host.wifiManager().getConfiguredNetworks()) {
            assertFalse(config.SSID, config.SSID.contains(WifiHelper.WIFI_PREFIX));
        }
    }

    private void saveNetwork(String ssid, String pwd) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes plain-text SSID and preSharedKey values inside double quotes.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pwd + "\"";
        host.wifiManager().addNetwork(config);
    }

    @Test
    public void wifiPasswordRulesThenTheCameraTakesTheNewOne() {
        CommonActivity screen = openSetting(host, main, R.string.device_password);
        EditText pwd = screen.findViewById(R.id.device_new_pwd_edit);
        EditText check = screen.findViewById(R.id.device_check_pwe_edit);
        View save = screen.findViewById(R.id.top_bar_right_tv);
        // Each case is the new password, its repeat and the name of the expected string resource:
        // a mismatch, the short "abc" and the camera's current password are each refused with
        // their toast and no notify_dialog.
        String[][] mistakes = {{"abcdefgh", "abcdefgX", "password_not_match"}, {"abc", "abc", "password_over_limit"},
                {host.camera.getApPwd(), host.camera.getApPwd(), "password_no_change"}};
        for (String[] m : mistakes) {
            pwd.setText(m[0]);
            check.setText(m[1]);
            save.performClick();
            // getIdentifier turns the resource name into its id.
            int res = screen.getResources().getIdentifier(m[2], "string", screen.getPackageName());
            assertEquals(screen.getString(res), ShadowToast.getTextOfLatestToast());
            assertTrue(AppHost.dialog(screen, "notify_dialog") == null);
        }
        // A valid matching pair goes through notify_dialog, reaches the camera and leads to the
        // reboot message.
        pwd.setText("newpass99");
        check.setText("newpass99");
        save.performClick();
        confirm(host, screen, "notify_dialog");
        host.waitFor(() -> "newpass99".equals(host.camera.getApPwd()), 10000);
        host.waitFor(() -> dialogText(screen, "waiting_dialog").contains(screen.getString(R.string.reboot_device_tip)), 10000);
    }

    @Test
    public void routerModeSendsTheNetworkAndThePhoneJoinsIt() {
        // Office has a password but is not in range; the scan holds the camera and HomeNet, and
        // the spinner shows HomeNet first and one more entry, two in all.
        host.networks.put("Office", "office-pass");
        host.wifiInRange(host.camera.getApSsid(), CAPS, "HomeNet", CAPS);
        CommonActivity screen = openSetting(host, main, R.string.switch_sta_mode);
        Spinner spinner = screen.findViewById(R.id.switch_mode_wifi_selector);
        EditText pwd = screen.findViewById(R.id.switch_mode_wifi_pwd_edit);
        View submit = screen.findViewById(R.id.switch_sta_btn);
        assertEquals(2, spinner.getCount());
        assertEquals("HomeNet", spinner.getItemAtPosition(0));

        // Five characters is too short and is refused with password_over_limit.
        pwd.setText("short");
        submit.performClick();
        assertEquals(screen.getString(R.string.password_over_limit), ShadowToast.getTextOfLatestToast());

        // a network not in the list is typed in
        spinner.setSelection(1);
        // Selecting the second entry opens input_dialog, and its confirmed text becomes the
        // network sent with the typed password.
        host.waitFor(() -> AppHost.dialog(screen, "input_dialog") != null, 10000);
        View dialog = AppHost.dialog(screen, "input_dialog");
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("Office");
        dialog.findViewById(R.id.tv_confirm).performClick();
        host.run(300);
        pwd.setText("office-pass");
        submit.performClick();
        // The camera holds Office and its password as its station settings; the app then sets
        // device search mode 1 and the phone joins Office.
        host.waitFor(() -> "Office".equals(host.camera.getStaSsid()) && "office-pass".equals(host.camera.getStaPwd()), 10000);
        host.waitFor(() -> SystemHelper.getInstance().getDeviceSearchMode() == 1
                && "\"Office\"".equals(host.wifiManager().getConnectionInfo().getSSID()), 30000);

        // the camera restarted on the router: the device list finds it there, and a tap connects to it
        RecyclerView devices = main.findViewById(R.id.device_list_view);
        // The device list must show the camera with work status 1 on the router network; the 60 s
        // wait covers the camera's restart.
        host.waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getItemCount() > 0
                && ((DeviceListAdapter) devices.getAdapter()).getItem(0).getWorkStatus() == 1, 60000);
        host.connectFirstDevice(main);
        assertTrue(ClientManager.getInstance().isClientConnected());
    }

    @Test
    public void factoryResetRebootsTheCameraAndReturnsToTheDeviceList() {
        // Photo quality is first moved to 0 so the reset is seen as the camera's return to "1".
        CommonActivity photo = openSetting(host, main, R.string.photo_quality);
        ((RadioGroup) photo.findViewById(R.id.device_photo_quality_layout)).getChildAt(0).performClick();
        host.waitFor(() -> "0".equals(host.camera.getSetting("PHOTO_QUALITY", "qua")), 10000);
        photo.onBackPressed();

        RecyclerView list = main.findViewById(R.id.settings_view);
        // The reset row sits on the main settings list, so its dialog belongs to MainActivity
        // rather than a CommonActivity.
        row(list, main.getString(R.string.factory_reset)).performClick();
        confirm(host, main, "reset_dialog");
        host.waitFor(() -> "1".equals(host.camera.getSetting("PHOTO_QUALITY", "qua")), 10000);
        // After the reset the app shows the reboot message, sets device search mode back to 0, and
        // ends disconnected with the device list on screen.
        host.waitFor(() -> dialogText(main, "waiting_dialog").contains(main.getString(R.string.reboot_device_tip)), 10000);
        assertEquals(0, SystemHelper.getInstance().getDeviceSearchMode());
        host.waitFor(() -> !ClientManager.getInstance().isClientConnected()
                && main.findViewById(R.id.device_list_view) != null
                && main.findViewById(R.id.device_list_view).isShown(), 30000);
    }
}
