package com.jieli.camera168;

import com.jieli.camera168.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): the stand-in camera runs, the phone sees its hotspot, and the app
 * starts as Android starts it. Prints what the first screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.create().startCamera(new File("target/camera-card"));
        // The phone is given the hotspot's password before the app starts, so joining the camera
        // asks for none.
        host.networks.put(host.camera.getApSsid(), host.camera.getApPwd());
        host.wifiInRange(host.camera.getApSsid(), "[WPA2-PSK-CCMP][ESS]");
        MainActivity main = host.launch(MainActivity.class);
        // Two seconds of app time let the first screen finish its work before it is printed and
        // captured.
        host.run(2000);
        System.out.println("SCREEN: " + AppHost.describe(main.getWindow().getDecorView()));
        System.out.println("PNG: " + AppHost.screenshot(main, "start"));
        host.shutdown();
    }
}
