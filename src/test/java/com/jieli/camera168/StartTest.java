/*
 * Robolectric tests of the app's first screens: the launcher moving on to the main screen, its
 * dialogs when a permission is refused or location is off, and the main screen's three bottom-bar
 * tabs. Each test builds its activity, steps the app with host.pump between actions, and then
 * checks what it sees. Dialogs are found by their fragment tags and checked through their text and
 * buttons. Activities the app opens are read from Robolectric's record of started intents.
 */
package com.jieli.camera168;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.jieli.camera168.ui.LauncherActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.widget.dialog.CommonDialog;
import com.roughike.bottombar.BottomBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own AppHost.
     */
    private final AppHost host = AppHost.create();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if no view under root has that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensMainAfterItsDelayWhenAllIsGranted() {
        // With every permission in AppHost.PERMISSIONS granted and the GPS provider on before the
        // launcher is built, neither the refusal dialog nor the GPS dialog is expected, only the
        // delayed start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHost.PERMISSIONS);
        shadowOf((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() runs create, start, postCreate, resume and visible, so the launcher's start-up
        // checks have already run when get() returns.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        host.pump(500);
        // peekNextStartedActivity leaves the record in place; after 500 nothing may have been
        // started yet.
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        // After a further 600, 1100 in all, MainActivity must have been started and the launcher
        // finished, so the launcher's delay lies between 500 and 1100.
        host.pump(600);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void refusedPermissionPointsToSettingsAndCancelCloses() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        // Reads back the permissions the launcher requested by itself during setup; there must be
        // 7 of them.
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        assertEquals(7, asked.length);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so setting
        // only index 0 to denied refuses exactly one of the seven.
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        // The callback is called directly with the launcher's own request code, acting as the
        // system's answer to the request.
        launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode, asked, results);
        host.pump(100);
        // The refusal dialog's right button must read to_setting and open this package's details
        // page in system settings.
        CommonDialog dialog = (CommonDialog) launcher.getSupportFragmentManager().findFragmentByTag("request_permission");
        View root = dialog.getView();
        assertEquals(launcher.getString(R.string.to_setting), text(root, R.id.dialog_right_btn));
        root.findViewById(R.id.dialog_right_btn).performClick();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + launcher.getPackageName(), settings.getDataString());

        // Pausing and resuming acts as a return from settings; the same one-denied result is then
        // fed in again to bring the dialog back.
        controller.pause().resume();
        launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode, asked, results);
        host.pump(100);
        dialog = (CommonDialog) launcher.getSupportFragmentManager().findFragmentByTag("request_permission");
        // The left button of the refusal dialog must finish the launcher.
        dialog.getView().findViewById(R.id.dialog_left_btn).performClick();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void locationOffShowsTheGpsDialogThatOpensLocationSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHost.PERMISSIONS);
        // All permissions are granted but GPS is off, so the launcher must show the dialog tagged
        // notify_gps_dialog and not move on.
        shadowOf((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        host.pump(100);
        CommonDialog dialog = (CommonDialog) launcher.getSupportFragmentManager().findFragmentByTag("notify_gps_dialog");
        View root = dialog.getView();
        assertEquals(launcher.getString(R.string.open_gpg_tip), text(root, R.id.dialog_content));
        assertEquals(launcher.getString(R.string.exit), text(root, R.id.dialog_left_btn));
        // The right button opens location settings with startActivityForResult, so its intent is
        // taken from the for-result record and not from the plain started list.
        root.findViewById(R.id.dialog_right_btn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());

        // Back from the settings with location on, the launcher goes on to the main screen.
        shadowOf((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS now on, pause and resume act as the return from settings; pumping 1100 covers
        // the launcher delay bracketed in the first test.
        controller.pause().resume();
        host.pump(1100);
        assertEquals(MainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainShowsTopBarAndSwitchesItsThreeTabs() throws Exception {
        host.joinCameraHotspot(new File("target/camera-card"));
        MainActivity main = host.launch(MainActivity.class);
        View root = main.getWindow().getDecorView();
        assertEquals(main.getString(R.string.my_device), text(root, R.id.top_bar_center_tv));
        // describe flattens the view tree into one string, so the tab labels must be the last text
        // on screen, in tab order, each followed by " | " and the last by " |".
        assertTrue(AppHost.describe(root).endsWith(main.getString(R.string.my_device) + " | "
                + main.getString(R.string.my_record) + " | " + main.getString(R.string.my_settings) + " |"));
        BottomBar bar = main.findViewById(R.id.main_bottom_bar);
        AppHost.screenshot(main, "main");

        // The BottomBar's children are its tabs in order: index 1 is the record tab, 2 is settings
        // and 0 is the device list, as the title checks after each click confirm.
        bar.getChildAt(1).performClick();
        host.pump(100);
        assertEquals(main.getString(R.string.my_record), text(root, R.id.top_bar_center_tv));
        assertTrue(main.findViewById(R.id.record_container).isShown());

        bar.getChildAt(2).performClick();
        host.pump(100);
        assertEquals(main.getString(R.string.my_settings), text(root, R.id.top_bar_center_tv));
        // isShown also checks the ancestors, so the record container must really be hidden once
        // another tab is active.
        assertFalse(main.findViewById(R.id.record_container).isShown());
        // These camera rows must be missing from the settings list while no camera is connected,
        // and present after connectFirstDevice below; contains is used because describe returns
        // the whole list as one string.
        String[] cameraRows = {main.getString(R.string.photo_quality), main.getString(R.string.setting_record_quality),
                main.getString(R.string.device_storage_manage), main.getString(R.string.switch_sta_mode),
                main.getString(R.string.language), main.getString(R.string.download)};
        String rows = AppHost.describe(main.findViewById(R.id.settings_view));
        for (String row : cameraRows) assertFalse(row, rows.contains(row));

        bar.getChildAt(0).performClick();
        host.pump(100);
        // Going back to tab 0 must leave a fragment tagged DeviceListFragment both added and
        // visible.
        Fragment list = main.getSupportFragmentManager().findFragmentByTag("DeviceListFragment");
        assertNotNull(list);
        assertTrue(list.isVisible());
        assertEquals(main.getString(R.string.my_device), text(root, R.id.top_bar_center_tv));

        // connected to the camera, the settings tab shown again has the camera's rows
        host.connectFirstDevice(main);
        // The settings tab is opened again after connecting, and each camera row must now appear
        // in it.
        bar.getChildAt(2).performClick();
        host.pump(100);
        String connectedRows = AppHost.describe(main.findViewById(R.id.settings_view));
        for (String row : cameraRows) assertTrue(row, connectedRows.contains(row));
    }
}
