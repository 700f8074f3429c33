package com.jieli.camera168;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import camera.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the starter: the phone's Wi-Fi (networks in range, joining one,
 * the gateway at 127.0.0.1), starting the services and activities the app asks for, and the
 * stand-in camera. The app itself runs through its own code.
 */
public class AppHost {
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE};

    public StandInCamera camera;
    /** Networks in range: SSID -> password ("" for an open one). */
    public final Map<String, String> networks = new HashMap<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /** The saved network last enabled by the app (Robolectric may reuse an id for a new one). */
    private WifiConfiguration lastEnabled;
    private DhcpInfo dhcp;
    private String joined;

    public static AppHost create() {
        return new AppHost();
    }

    /** Clears the app's static singletons so the next test starts like a fresh process. */
    private static void resetSingletons() {
        // Each name is resolved under com.jieli.camera168. Any class that cannot be found fails
        // the reset.
        String[] names = {"tool.ClientManager", "tool.SystemHelper", "tool.DeviceInfoManager",
                "tool.DeviceFilesManager", "tool.HandlerManage", "tool.MediaTaskManager", "tool.ThumbLoader",
                "tool.JSonManager", "util.WifiHelper", "util.ActivityManager", "util.ScanFilesHelper"};
        for (String name : names) {
            try {
                Class<?> cls = Class.forName("com.jieli.camera168." + name);
                for (Field f : cls.getDeclaredFields()) {
                    // Only static fields of the class's own type, the instance fields, are
                    // cleared. Other statics keep their values.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == cls) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public AppHost startCamera(File card) throws Exception {
        camera = new StandInCamera(card);
        camera.start();
        return this;
    }

    public Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public WifiManager wifiManager() {
        return (WifiManager) app().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public ShadowWifiManager wifi() {
        return shadowOf(wifiManager());
    }

    /** Wi-Fi on, these networks in range (SSID, capabilities), the phone on none of them yet. */
    public AppHost wifiInRange(String... ssidAndCaps) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come in SSID and capabilities pairs. A trailing unpaired value is ignored.
        for (int i = 0; i + 1 < ssidAndCaps.length; i += 2) {
            ScanResult r = new ScanResult();
            r.SSID = ssidAndCaps[i];
            r.BSSID = "02:00:00:00:00:0" + i / 2;
            r.capabilities = ssidAndCaps[i + 1];
            results.add(r);
        }
        wifiManager().setWifiEnabled(true);
        wifi().setScanResults(results);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.gateway = 0x0100007f;
        dhcp.serverAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        wifi().setDhcpInfo(dhcp);
        // Kept so serveWifi can tell when reconnect() has replaced the DHCP info.
        this.dhcp = dhcp;
        return this;
    }

    /** The phone joins a network: connection info plus the system's broadcast. */
    public void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi().setConnectionInfo(info);
        joined = ssid;
        // The app hears of the join through this broadcast as well as through the connection info
        // set above.
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        intent.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        app().sendBroadcast(intent);
    }

    /**
     * When the app enables a saved network, the phone joins it if it is in range with that password;
     * a network enabled again is served again (Robolectric's reconnect() puts in new DHCP info).
     */
    private void serveWifi() {
        Pair<Integer, Boolean> enabled = wifi().getLastEnabledNetwork();
        if (enabled == null) return;
        for (WifiConfiguration config : wifiManager().getConfiguredNetworks()) {
            // Only the network last enabled is served, and only once, unless reconnect() has since
            // replaced the DHCP info.
            if (config.networkId != enabled.first || (config == lastEnabled && wifiManager().getDhcpInfo() == dhcp)) continue;
            lastEnabled = config;
            // Robolectric's reconnect() has already put the phone on it, whatever the key, with a
            // gateway in the wrong byte order: undo that, keeping the phone's network settings;
            // the phone joins only with the right key.
            WifiInfo before = ShadowWifiInfo.newInstance();
            if (joined != null) shadowOf(before).setSSID(joined);
            wifi().setConnectionInfo(before);
            wifi().setDhcpInfo(dhcp);
            // Quotes are stripped on both sides. An open network's null key becomes "", which
            // matches its "" password.
            String ssid = config.SSID == null ? "" : config.SSID.replace("\"", "");
            String key = config.preSharedKey == null ? "" : config.preSharedKey.replace("\"", "");
            if (key.equals(networks.get(ssid))) {
                joinWifi(ssid);
            } else if (networks.containsKey(ssid)) {
                Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
                intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
                app().sendBroadcast(intent);
            }
        }
    }

    /** Starts the app as Android does: launcher with permissions granted and location on. */
    public <T extends Activity> T launch(Class<T> expected) {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Everything the app may ask for is granted up front, so no permission dialog blocks the
        // test.
        shadowApp.grantPermissions(PERMISSIONS);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<?> launcher = Robolectric.buildActivity(
                com.jieli.camera168.ui.LauncherActivity.class).setup();
        activities.add(launcher);
        // waitFor raises any timeout to 30 s real time, so 5000 here means 30 s.
        return next(expected, 5000);
    }

    /** Waits for the app to start an activity of that class and starts it. */
    public <T extends Activity> T next(Class<T> cls, long timeoutMs) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (intent != null) {
                // Every started intent is consumed, so starts of other activities are dropped
                // while waiting.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, timeoutMs);
        // The activity is built from the app's own intent, so its extras arrive.
        ActivityController<T> controller = Robolectric.buildActivity(cls, found[0]).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Starts the camera with this card and puts the phone on its hotspot. */
    public void joinCameraHotspot(File card) throws Exception {
        startCamera(card);
        networks.put(camera.getApSsid(), camera.getApPwd());
        wifiInRange(camera.getApSsid(), "[WPA2-PSK-CCMP][ESS]");
        joinWifi(camera.getApSsid());
    }

    /**
     * Starts the app with the phone on the camera's hotspot and taps the camera in the device
     * list, until the device-control screen shows.
     */
    public com.jieli.camera168.ui.MainActivity launchConnected(File card) throws Exception {
        joinCameraHotspot(card);
        com.jieli.camera168.ui.MainActivity main = launch(com.jieli.camera168.ui.MainActivity.class);
        connectFirstDevice(main);
        return main;
    }

    /** Taps the first camera the device list shows (the list may be remade), until the device-control screen shows. */
    public void connectFirstDevice(Activity main) {
        // Waits until the list is shown and has at least one row. The view is looked up again each
        // time, since the list may be remade.
        waitFor(() -> main.findViewById(R.id.device_list_view) != null && main.findViewById(R.id.device_list_view).isShown()
                && ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.device_list_view)).getChildCount() > 0, 5000);
        ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.device_list_view)).getChildAt(0).performClick();
        waitFor(() -> main.findViewById(R.id.device_control_view) != null
                && main.findViewById(R.id.device_control_view).isShown(), 20000);
    }

    /**
     * Runs the main looper (advancing its clock by step) while real threads work, until done. The
     * timeout is real time, at least 30 s, since a loaded machine slows the camera's threads.
     */
    public void waitFor(BooleanSupplier done, long timeoutMs) {
        // Real-time deadline. The looper clock moves 100 ms on each pass whatever the wall clock
        // does.
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 30000);
        while (true) {
            pump(100);
            // Checked only after a pump, so the looper always advances at least once.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    /** One step: the main looper's clock moves by ms, started services run, Wi-Fi joins. */
    public void pump(long ms) {
        // Posted work runs first, so any network enabled by it is served in the same step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        serveWifi();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Services started from main-thread work, or from serveWifi's broadcasts, are created
            // and started here.
            startService(intent);
        }
        // Runs what the services and broadcasts have just posted.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : activities) {
            // a finished activity is destroyed, as Android does
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /** Lets time pass: ms of looper time, each step also given to real threads. */
    public void run(long ms) {
        // Rounds up to whole 100 ms steps. Example: 250 gives 3 steps, so 300 ms of looper time.
        for (long t = 0; t < ms; t += 100) {
            pump(100);
            sleep(10);
        }
    }

    private void startService(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            Class<?> cls = Class.forName(component.getClassName());
            Service service = services.get(cls);
            // One instance per service class, created on the first start and reused after, as
            // Android does.
            if (service == null) {
                service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                services.put(cls, service);
            }
            // The start id passed is the number of services created so far.
            service.onStartCommand(intent, 0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops what the test started: the app's link, services, activities and the camera. */
    public void shutdown() {
        // A failure closing the link must not stop the rest of the teardown.
        try {
            com.jieli.camera168.tool.ClientManager.getInstance().closeClient();
        } catch (RuntimeException ignored) {
        }
        for (Service service : services.values()) service.onDestroy();
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        if (camera != null) camera.stop();
        // Singletons are cleared last, after everything that might still use them has stopped.
        resetSingletons();
    }

    /** The visible texts of a screen, in layout order. */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window never laid out is sized to 1080×1920, since a bitmap cannot have zero size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, so the target folder must already exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The window of the dialog shown under this tag in the activity, or null while none shows. */
    public static View dialog(android.support.v4.app.FragmentActivity activity, String tag) {
        android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (!(f instanceof android.support.v4.app.DialogFragment)) return null;
        android.app.Dialog dialog = ((android.support.v4.app.DialogFragment) f).getDialog();
        // Null when no fragment has that tag, when the fragment is not a dialog, or when its
        // dialog is not showing.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /**
     * Draws the activity's window once, as the screen's next frame would (the time ruler places
     * itself under the cursor while drawing).
     */
    public static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // At least 1×1, since a window not yet laid out has zero size and a bitmap cannot be
        // empty.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
    }
}
