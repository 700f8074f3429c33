/* Stand-in for the camera maker's SDK class com.jieli.lib.dv.control.mssdp.Discovery: written for this project. */
package com.jieli.lib.dv.control.mssdp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.util.JL_Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Finds cameras on the phone's Wi-Fi network: each doDiscovery() sends a UDP query to the
 * network's broadcast address (from WifiManager.getDhcpInfo()) on port {@link #DISCOVERY_PORT};
 * every camera answers the sender, and each answer is reported as
 * onDiscovery(camera address, answer text) from the receiving thread.
 */
public class Discovery {
    private static final String TAG = "Discovery";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    public static final int DISCOVERY_PORT = 3889;
    public static final String QUERY = "{\"cmd\":\"discover\"}";
    public static final int ERROR_NO_NETWORK = 1;
    public static final int ERROR_IO = 2;

    private final Set<OnDiscoveryListener> mListeners = new CopyOnWriteArraySet<>();
    private final Set<String> mReported = new HashSet<>();
    private volatile boolean isFilter;
    private DatagramSocket mSocket;

    public interface OnDiscoveryListener {
        void onDiscovery(String remoteAddress, String content);

        void onError(int code, String message);
    }

    public static Discovery newInstance() {
        return new Discovery();
    }

    public void registerOnDiscoveryListener(OnDiscoveryListener listener) {
        if (listener != null) mListeners.add(listener);
    }

    public void unregisterOnDiscoveryListener(OnDiscoveryListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @param filter true: report each camera address only once
     */
    public void setFilter(boolean filter) {
        isFilter = filter;
    }

    public void doDiscovery() {
        InetAddress target = getBroadcastAddress();
        if (target == null) {
            notifyError(ERROR_NO_NETWORK, "no Wi-Fi network");
            return;
        }
        try {
            DatagramSocket socket = openSocket();
            byte[] query = QUERY.getBytes(UTF8);
            socket.send(new DatagramPacket(query, query.length, target, DISCOVERY_PORT));
            JL_Log.d(TAG, "query sent to " + target.getHostAddress());
        } catch (IOException e) {
            notifyError(ERROR_IO, String.valueOf(e.getMessage()));
        }
    }

    public synchronized void release() {
        mListeners.clear();
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * ipAddress | ~netmask of the current Wi-Fi network, or null without one. DhcpInfo holds the
     * first octet in the lowest byte.
     */
    private static InetAddress getBroadcastAddress() {
        WifiManager wifiManager = (WifiManager) MainApplication.getApplication().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.ipAddress == 0) {
            return null;
        }
        int broadcast = dhcpInfo.ipAddress | ~dhcpInfo.netmask;
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            address[i] = (byte) (broadcast >> (i * 8));
        }
        try {
            return InetAddress.getByAddress(address);
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized DatagramSocket openSocket() throws IOException {
        if (mSocket == null) {
            final DatagramSocket socket = new DatagramSocket();
            socket.setBroadcast(true);
            mSocket = socket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(socket);
                }
            }, "Discovery-receiver").start();
        }
        return mSocket;
    }

    private void receive(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            String address = packet.getAddress().getHostAddress();
            String content = new String(packet.getData(), 0, packet.getLength(), UTF8);
            synchronized (mReported) {
                if (isFilter && !mReported.add(address)) {
                    continue;
                }
            }
            for (OnDiscoveryListener listener : mListeners) {
                listener.onDiscovery(address, content);
            }
        }
    }

    private void notifyError(int code, String message) {
        JL_Log.e(TAG, "error " + code + ": " + message);
        for (OnDiscoveryListener listener : mListeners) {
            listener.onError(code, message);
        }
    }
}
