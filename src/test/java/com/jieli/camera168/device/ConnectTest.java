/*
 * Robolectric tests of finding and connecting to a camera that AppHost runs: the hotspot list and
 * its refreshes, joining with a password, router-mode discovery, the access step, the heartbeat
 * timeout, pushed device state, and disconnecting. setUp creates a fresh AppHost and tearDown
 * shuts it down, and each test starts its own camera through startCamera or launchConnected.
 * Checks read the view tree and the app's singletons SystemHelper, ClientManager and
 * DeviceInfoManager. Most steps wait with host.waitFor until a condition holds within a limit,
 * because results arrive some time after the action that causes them.
 */
package com.jieli.camera168.device;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jieli.camera168.AppHost;
import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.service.CommunicationService;
import com.jieli.camera168.ui.widget.dialog.InputPasswordDialog;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.WifiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Finding and connecting a camera (issue 3): from the app's start, against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectTest {
    /**
     * Capability string in the format Android scan results use for a WPA2 network; it is used for
     * every secured network the tests put in range.
     */
    private static final String SECURED = "[WPA2-PSK-CCMP][ESS]";
    private AppHost host;

    @Before
    public void setUp() {
        // A new AppHost for every test; tearDown shuts it down again.
        host = AppHost.create();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Starts the camera and returns its hotspot's name; the phone knows its password. */
    private String startCamera() throws Exception {
        host.startCamera(new File("target/camera-card"));
        host.networks.put(host.camera.getApSsid(), host.camera.getApPwd());
        return host.camera.getApSsid();
    }

    private RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.device_list_view);
    }

    /** The rows the device list shows, -1 when it is not shown. */
    private int rows(MainActivity main) {
        RecyclerView list = list(main);
        // -1 tells "list hidden" apart from "list shown but empty" (0). The disconnect test waits
        // for rows >= 0 to see the list again, and later for exactly 0 after Wi-Fi goes off.
        return list != null && list.isShown() ? list.getChildCount() : -1;
    }

    private boolean controlShown(MainActivity main) {
        // Null when the control layout has not been inflated; isShown is also false when any
        // ancestor is hidden.
        View control = main.findViewById(R.id.device_control_view);
        return control != null && control.isShown();
    }

    /** Types a password into the dialog the tap opened and confirms it. */
    private InputPasswordDialog enterPassword(MainActivity main, String pwd) {
        // A one-element array lets the lambda store the dialog it finds, because a lambda may only
        // capture effectively final locals.
        final InputPasswordDialog[] dialog = new InputPasswordDialog[1];
        // The wait needs both the fragment and its view, because a DialogFragment can be added
        // before its view exists.
        host.waitFor(() -> (dialog[0] = (InputPasswordDialog) main.getSupportFragmentManager()
                .findFragmentByTag(InputPasswordDialog.class.getSimpleName())) != null
                && dialog[0].getView() != null, 5000);
        ((EditText) dialog[0].getView().findViewById(R.id.edit_password)).setText(pwd);
        // The returned dialog lets the caller check whether the dialog stayed open, as the
        // wrong-password test does after a 4-character entry.
        dialog[0].getView().findViewById(R.id.tv_confirm).performClick();
        host.pump(100);
        return dialog[0];
    }

    /**
     * A pull-down drag on the list, as a finger does it, until the spinner has settled. Robolectric
     * runs view animations without calling View.onAnimationEnd, as Android's drawing does: done here.
     */
    private void pullDown(ViewGroup layout) throws Exception {
        // All events share the down time t, and each event time moves forward with y, up to t+1000
        // for the UP.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Down at y 100, then moves at 120, 180 and so on to 660 (10 moves, since 720 exceeds
        // 700), and an up at 700: a drag of 600 pixels downward.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int y = 120; y <= 700; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 700, 0));
        // The loop skips children with no animation but does not stop at the first animating one,
        // so every animating child gets its end call.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View spinner = layout.getChildAt(i);
            if (spinner.getAnimation() == null) continue;
            host.waitFor(() -> spinner.getAnimation() == null, 5000);
            // View.onAnimationEnd is protected, so it is looked up on View.class and made
            // accessible before it can be invoked from here.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        }
    }

    @Test
    public void hotspotModeListsRefreshesAndJoinsTheCamera() throws Exception {
        String ssid = startCamera();
        host.wifiInRange(ssid, SECURED, "HomeNet", SECURED);
        MainActivity main = host.launch(MainActivity.class);
        RecyclerView list = list(main);
        // HomeNet is also secured and in range, yet the list must read exactly ssid + " |", so
        // only the camera is listed.
        host.waitFor(() -> AppHost.describe(list).equals(ssid + " |"), 5000);
        // a camera switched on later shows at the 30 s refresh, and is gone after a pull once off
        host.wifiInRange(ssid, SECURED, WifiHelper.WIFI_PREFIX + "OTHER", "[ESS]");
        host.pump(30000);
        host.waitFor(() -> list.getChildCount() == 2, 5000);
        // Once it is out of range again, the pull must bring the list back to 1 row without
        // waiting for the next 30 s refresh.
        host.wifiInRange(ssid, SECURED);
        pullDown(main.findViewById(R.id.device_list_refresh_layout));
        host.waitFor(() -> list.getChildCount() == 1, 5000);
        AppHost.screenshot(main, "connect-hotspot-list");

        // The tap opens the password dialog; the camera's password leads to the control view
        // within 20000, and SystemHelper then caches the SSID and the password.
        list.getChildAt(0).performClick();
        enterPassword(main, host.camera.getApPwd());
        host.waitFor(() -> controlShown(main), 20000);
        assertEquals(ssid, SystemHelper.getInstance().getCacheWifiSSID());
        assertEquals(host.camera.getApPwd(), SystemHelper.getInstance().getCacheWifiPwd());
        // The camera is reached on the loopback address in these tests, so that is the client's
        // connected address.
        assertEquals("127.0.0.1", ClientManager.getInstance().getClientConnectedIpAddress());
        AppHost.screenshot(main, "connect-control");
    }

    @Test
    public void wrongWifiPasswordForgetsTheNetwork() throws Exception {
        String ssid = startCamera();
        host.wifiInRange(ssid, SECURED);
        MainActivity main = host.launch(MainActivity.class);
        RecyclerView list = list(main);
        host.waitFor(() -> list.getChildCount() == 1, 5000);
        list.getChildAt(0).performClick();
        // under 8 characters: refused in the dialog, which stays open
        InputPasswordDialog dialog = enterPassword(main, "1234");
        // The toast is password_over_limit, and isShow on the returned dialog shows that the
        // dialog stayed up.
        assertEquals(main.getString(R.string.password_over_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShow());
        // A long enough password that the camera rejects clears the cached SSID. contains is used
        // on saved SSIDs because they are stored wrapped in quotes, as config() below builds them.
        enterPassword(main, "wrong-password");
        host.waitFor(() -> SystemHelper.getInstance().getCacheWifiSSID().isEmpty(), 5000);
        for (WifiConfiguration config : host.wifiManager().getConfiguredNetworks()) {
            assertFalse(config.SSID.contains(ssid));
        }
        // Running 1000 more gives any late connect attempt time to show; the client must still be
        // disconnected and the list visible.
        host.run(1000);
        assertFalse(ClientManager.getInstance().isClientConnected());
        assertTrue(list.isShown());
        // the next tap asks for the password again
        list.getChildAt(0).performClick();
        enterPassword(main, host.camera.getApPwd());
        host.waitFor(() -> controlShown(main), 20000);
    }

    @Test
    public void routerModeListsDiscoveredCameraAndConnectsToIt() throws Exception {
        SystemHelper.getInstance().setDeviceSearchMode(1);
        host.startCamera(new File("target/camera-card"));
        host.wifiInRange("HomeNet", SECURED);
        host.joinWifi("HomeNet");
        MainActivity main = host.launch(MainActivity.class);
        RecyclerView list = list(main);
        host.waitFor(() -> list.getChildCount() > 0, 10000);
        assertEquals("127.0.0.1 |", AppHost.describe(list));
        AppHost.screenshot(main, "connect-router-list");
        // In this mode the tap goes to the control view with no password dialog in between.
        list.getChildAt(0).performClick();
        host.waitFor(() -> controlShown(main), 20000);
        assertEquals("127.0.0.1", ClientManager.getInstance().getClientConnectedIpAddress());
    }

    @Test
    public void accessSyncsClockDownloadsDescriptionAndOpensControl() throws Exception {
        MainActivity main = host.launchConnected(new File("target/camera-card"));
        String ip = ClientManager.getInstance().getClientConnectedIpAddress();
        // A non-null date on the camera shows that the app set the camera's clock while
        // connecting.
        assertNotNull(host.camera.getDate());
        assertNotNull(DeviceInfoManager.getInstance().getDeviceDesc(ip));
        // The description file sits in a "version" folder on a path built from the package name;
        // length() is 0 for a missing file, so this also checks that it exists.
        String dir = FileUtil.splicingFilePath(MainApplication.getApplication().getPackageName(), "version", null, null);
        assertTrue(new File(dir, "dev_desc.txt").length() > 0);
        assertTrue(controlShown(main));
    }

    @Test
    public void refusedAccessClosesTheLinkAndStaysOnTheList() throws Exception {
        String ssid = startCamera();
        // Access is refused before the phone joins the camera's hotspot, so the tap reaches the
        // camera but must not open the control view.
        host.camera.setAccessAllowed(false);
        host.wifiInRange(ssid, SECURED);
        host.joinWifi(ssid);
        MainActivity main = host.launch(MainActivity.class);
        RecyclerView list = list(main);
        host.waitFor(() -> list.getChildCount() == 1, 5000);
        list.getChildAt(0).performClick();
        // Connection state 3 is waited for as the end of the refused attempt, and run(1000) then
        // leaves time for any screen change before the checks.
        host.waitFor(() -> ClientManager.getInstance().getConnectionState() == 3, 10000);
        host.run(1000);
        assertFalse(controlShown(main));
        assertTrue(list.isShown());
    }

    @Test
    public void heartbeatKeepsTheLinkAndTimesOutWhenTheCameraStops() throws Exception {
        MainActivity main = host.launchConnected(new File("target/camera-card"));
        // Set right after connecting, so the 9-second wait below runs longer than the allowance of
        // 6 unanswered keep-alives.
        host.camera.setKeepAliveInterval(6);
        // a second screen: Settings, then About
        main.findViewById(R.id.tab_settings).performClick();
        String title = main.getString(R.string.about);
        View[] about = new View[1];
        // The settings rows are scanned on each try until one whose text starts with the About
        // title appears; at first the list may have no children or not exist yet.
        host.waitFor(() -> {
            RecyclerView settings = main.findViewById(R.id.settings_view);
            for (int i = 0; settings != null && i < settings.getChildCount(); i++) {
                if (AppHost.describe(settings.getChildAt(i)).startsWith(title)) about[0] = settings.getChildAt(i);
            }
            return about[0] != null;
        }, 5000);
        about[0].performClick();
        // The About row must open CommonActivity within 5000, giving a second screen above
        // MainActivity.
        CommonActivity common = host.next(CommonActivity.class, 5000);
        // keep-alives every second, 6 may go unanswered: answered ones keep the link past that
        long end = System.currentTimeMillis() + 9000;
        host.waitFor(() -> System.currentTimeMillis() > end, 20000);
        assertTrue(ClientManager.getInstance().isClientConnected());
        // Once the camera stops, the timeout must close CommonActivity and show
        // connection_timeout, while MainActivity stays and the client is disconnected.
        host.camera.stop();
        host.waitFor(() -> common.isFinishing(), 20000);
        assertEquals(main.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertFalse(ClientManager.getInstance().isClientConnected());
    }

    @Test
    public void pushedStateLandsInDeviceInfo() throws Exception {
        host.launchConnected(new File("target/camera-card"));
        String ip = ClientManager.getInstance().getClientConnectedIpAddress();
        DeviceInfoManager manager = DeviceInfoManager.getInstance();
        // Waits until settings exist for this address and report storage above 0, since the camera
        // pushes its state some time after the connect.
        host.waitFor(() -> manager.getDeviceSettingInfo(ip) != null
                && manager.getDeviceSettingInfo(ip).getTotalStorage() > 0, 5000);
        DeviceSettingInfo settings = manager.getDeviceSettingInfo(ip);
        assertTrue(manager.isCardOnLine(ip));
        // These are the values the camera reports: total storage 15000, record state 2, photo
        // quality index 1, with mic, date stamp and rear view all on.
        assertEquals(15000, settings.getTotalStorage());
        assertNotNull(manager.getUUID(ip));
        assertEquals(2, settings.getRecordState());
        assertTrue(settings.isVideoMic());
        assertEquals(1, settings.getPhotoQualityIndex());
        assertTrue(settings.isVideoDate());
        assertTrue(settings.isExistRearView());
        assertEquals(host.camera.getApSsid(), manager.getDeviceInfo(ip).getApSSID());
        // Taking the card out must set isCardOnLine to false within 5000.
        host.camera.setCardPresent(false);
        host.waitFor(() -> !manager.isCardOnLine(ip), 5000);
    }

    @Test
    public void disconnectLeavesTheCameraAndWifiSwitchClearsAndRescans() throws Exception {
        MainActivity main = host.launchConnected(new File("target/camera-card"));
        host.camera.setKeepAliveInterval(6);
        String ssid = host.camera.getApSsid();
        // networks the phone saved before: the camera's and the home one
        host.networks.put("HomeNet", "home-pass");
        host.wifiManager().addNetwork(config(ssid, host.camera.getApPwd()));
        int homeId = host.wifiManager().addNetwork(config("HomeNet", "home-pass"));
        // Command 2 is sent to CommunicationService with no data. The checks that follow show a
        // disconnect: the client is closed, HomeNet is enabled and joined, and the camera's
        // configuration is removed.
        CommunicationService.sendServiceCmd(main, 2, null, 0);
        // rows >= 0 waits for the device list to be shown again, whatever its number of rows.
        host.waitFor(() -> rows(main) >= 0, 10000);
        assertFalse(ClientManager.getInstance().isClientConnected());
        // The first value of the last-enabled pair is the network id that was enabled.
        assertEquals(homeId, (int) host.wifi().getLastEnabledNetwork().first);
        // getSSID returns the name wrapped in quotes, so it goes through formatSSID before the
        // comparison with plain HomeNet.
        assertEquals("HomeNet", WifiHelper.formatSSID(host.wifiManager().getConnectionInfo().getSSID()));
        for (WifiConfiguration config : host.wifiManager().getConfiguredNetworks()) {
            assertFalse(config.SSID.contains(ssid));
        }

        // back on the list, the 30 s refresh runs again
        host.wifiInRange(ssid, SECURED, WifiHelper.WIFI_PREFIX + "OTHER", SECURED);
        host.pump(30000);
        host.waitFor(() -> rows(main) == 2, 5000);
        host.wifiManager().setWifiEnabled(false);
        // The state broadcast is sent by hand after the switch; with Wi-Fi off the list must stay
        // shown but empty, which is 0 and not -1.
        wifiStateBroadcast(WifiManager.WIFI_STATE_DISABLED);
        host.waitFor(() -> rows(main) == 0, 5000);
        host.wifiManager().setWifiEnabled(true);
        wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
        // After Wi-Fi comes back, pump(3000) plus up to 5000 of waiting must bring both rows back.
        host.pump(3000);
        host.waitFor(() -> rows(main) == 2, 5000);
        // the closed link's heartbeat is gone: no timeout after its 6 s
        long end = System.currentTimeMillis() + 9000;
        host.waitFor(() -> System.currentTimeMillis() > end, 20000);
        // showedToast looks through every toast shown so far, so a timeout toast at any point in
        // the test would fail this check.
        assertFalse(ShadowToast.showedToast(main.getString(R.string.connection_timeout)));
    }

    @Test
    public void pullReplacesThePendingRefreshInsteadOfAddingOne() throws Exception {
        String ssid = startCamera();
        host.wifiInRange(ssid, SECURED);
        MainActivity main = host.launch(MainActivity.class);
        RecyclerView list = list(main);
        host.waitFor(() -> list.getChildCount() == 1, 5000);
        // The pull comes 15 s into the 30 s cycle, so a refresh left pending would fire 15 s after
        // the pull.
        host.pump(15000);
        SwipeRefreshLayout layout = main.findViewById(R.id.device_list_refresh_layout);
        pullDown(layout);
        host.waitFor(() -> !layout.isRefreshing(), 5000);
        // a camera switched on after the pull shows 30 s after the pull, not at the replaced refresh
        host.wifiInRange(ssid, SECURED, WifiHelper.WIFI_PREFIX + "OTHER", "[ESS]");
        // 20 s after the pull is past the old refresh's mark (15 + 20 = 35) but before the pull's
        // own 30 s, so the list must still hold 1 row.
        host.pump(20000);
        assertEquals(1, list.getChildCount());
        // 15 s more makes 35 s since the pull, past its 30 s refresh, so the new camera now shows.
        host.pump(15000);
        host.waitFor(() -> list.getChildCount() == 2, 5000);
    }

    private static WifiConfiguration config(String ssid, String pwd) {
        WifiConfiguration config = new WifiConfiguration();
        // SSID and key are wrapped in double quotes, the form WifiConfiguration uses for a text
        // SSID and a passphrase.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pwd + "\"";
        return config;
    }

    private void wifiStateBroadcast(int state) {
        // Sends WIFI_STATE_CHANGED_ACTION with the new state in its extra through the application,
        // the form the system uses to report a Wi-Fi switch.
        Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_WIFI_STATE, state);
        host.app().sendBroadcast(intent);
    }
}
