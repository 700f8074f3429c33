/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) RealtimeStream: written for this project. */
package com.jieli.lib.dv.control.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jieli.lib.dv.control.model.MediaInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the camera's live stream: over TCP from the camera (net type 0,
 * {@link #create(int, String)}) or as UDP datagrams sent to a local port (net type 1,
 * {@link #create(int)}). Each message is one {@link Packet}. Frames go to the listeners on the
 * receiving thread; states (1 opening, 2 receiving, 5 closed) and errors on the main thread.
 * Error codes: 1 cannot connect, 2 no data within the socket timeout, 3 connection lost.
 */
public class RealtimeStream {
    private static final String TAG = "RealtimeStream";
    /** Frame types handed to listeners and recorders. */
    static final int TYPE_VIDEO = 1;
    static final int TYPE_AUDIO = 2;

    private final int netType;
    private final List<OnRealTimeListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean receiving;
    private volatile Socket socket;
    private volatile DatagramSocket datagramSocket;
    private volatile boolean useDeviceTimestamp = true;
    private volatile int frameRate;
    private volatile int sampleRate;
    private volatile int soTimeout;

    /**
     * @param netType 0 = TCP from the camera, 1 = UDP to a local port
     */
    public RealtimeStream(int netType) {
        this.netType = netType;
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        listeners.remove(listener);
    }

    public boolean isReceiving() {
        return receiving;
    }

    /** Connects to the camera's live port (net type 0) and starts receiving. */
    public boolean create(int port, String ip) {
        if (netType != 0 || ip == null || receiving) {
            return false;
        }
        return start(ip, port);
    }

    /** Listens on a local UDP port for the camera's datagrams (net type 1). */
    public boolean create(int port) {
        if (netType != 1 || receiving) {
            return false;
        }
        return start(null, port);
    }

    /** true: pts are the camera's frame times; false: pts are counted from the frame/sample rate. */
    public void useDeviceTimestamp(boolean use) {
        useDeviceTimestamp = use;
    }

    /**
     * The local RTP ports the app's SDP server announces to the player. This stand-in hands the
     * frames to the listeners only; the player stand-in does not read RTP, so nothing is relayed.
     */
    public void configure(int rtpVideoPort, int rtpAudioPort) {
        Log.d(TAG, "rtp ports video=" + rtpVideoPort + ", audio=" + rtpAudioPort + " (not relayed)");
    }

    public void setSoTimeout(int ms) {
        soTimeout = ms;
        try {
            // a socket still connecting gets the timeout from the receiving thread once connected
            Socket s = socket;
            if (s != null && s.isConnected()) {
                s.setSoTimeout(ms);
            }
            DatagramSocket d = datagramSocket;
            if (d != null) {
                d.setSoTimeout(ms);
            }
        } catch (IOException e) {
            Log.w(TAG, "setSoTimeout: " + e);
        }
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void close() {
        receiving = false;
        closeQuietly();
    }

    private boolean start(final String ip, final int port) {
        receiving = true;
        postState(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(ip, port);
            }
        }, TAG).start();
        return true;
    }

    private void receive(String ip, int port) {
        DataInputStream in = null;
        byte[] buffer = null;
        try {
            if (ip != null) {
                Socket s = new Socket();
                socket = s;
                s.connect(new InetSocketAddress(ip, port), 5000);
                s.setSoTimeout(soTimeout);
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            } else {
                DatagramSocket d = new DatagramSocket(null);
                datagramSocket = d;
                d.setReuseAddress(true);
                d.bind(new InetSocketAddress(port));
                d.setSoTimeout(soTimeout);
                buffer = new byte[65536];
            }
        } catch (IOException e) {
            if (receiving) {
                postError(1, "connect failed: " + e.getMessage());
            }
            finish();
            return;
        }
        long videoSeq = 0;
        long audioBytes = 0;
        try {
            while (receiving) {
                Packet p;
                if (in != null) {
                    p = Packet.read(in);
                } else {
                    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                    datagramSocket.receive(dp);
                    p = Packet.read(new DataInputStream(new ByteArrayInputStream(dp.getData(), 0, dp.getLength())));
                }
                if (p == null) {
                    break;
                }
                if (p.kind == 'V') {
                    if (videoSeq == 0) {
                        postState(2);
                    }
                    long pts = useDeviceTimestamp || frameRate <= 0 ? p.time : videoSeq * 1000 / frameRate;
                    int format = p.data.length > 1 && (p.data[0] & 0xff) == 0xff && (p.data[1] & 0xff) == 0xd8 ? 0 : 1;
                    for (OnRealTimeListener l : listeners) {
                        l.onVideo(TYPE_VIDEO, format, p.data, pts, videoSeq);
                    }
                    videoSeq++;
                } else if (p.kind == 'A') {
                    long pts = useDeviceTimestamp || sampleRate <= 0 ? p.time : audioBytes * 1000 / (sampleRate * 2L);
                    for (OnRealTimeListener l : listeners) {
                        l.onAudio(TYPE_AUDIO, 0, p.data, pts, audioBytes);
                    }
                    audioBytes += p.data.length;
                }
            }
        } catch (SocketTimeoutException e) {
            if (receiving) {
                postError(2, "no data for " + soTimeout + " ms");
            }
        } catch (IOException e) {
            if (receiving) {
                postError(3, "connection lost: " + e.getMessage());
            }
        }
        finish();
    }

    private void finish() {
        receiving = false;
        closeQuietly();
        postState(5);
    }

    private void closeQuietly() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        DatagramSocket d = datagramSocket;
        datagramSocket = null;
        if (d != null) {
            d.close();
        }
    }

    private void postState(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnRealTimeListener l : listeners) {
                    l.onStateChanged(state);
                }
            }
        });
    }

    private void postError(final int code, final String msg) {
        Log.w(TAG, "error " + code + ": " + msg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnRealTimeListener l : listeners) {
                    l.onError(code, msg);
                }
            }
        });
    }

    /**
     * One message of the camera's stream ports: a kind byte ('I' media info, 'V' video frame,
     * 'A' audio, 'E' end of recording, 'P' picture), the frame time (epoch ms, long), an info text
     * (writeUTF, "key=value" lines) and a length-prefixed (int) payload.
     */
    static final class Packet {
        final char kind;
        final long time;
        final Map<String, String> info;
        final byte[] data;

        private Packet(char kind, long time, Map<String, String> info, byte[] data) {
            this.kind = kind;
            this.time = time;
            this.info = info;
            this.data = data;
        }

        /** @return the next message, or null at the end of the stream */
        static Packet read(DataInputStream in) throws IOException {
            int kind = in.read();
            if (kind < 0) {
                return null;
            }
            try {
                long time = in.readLong();
                String text = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Map<String, String> info = new HashMap<>();
                for (String line : text.split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        info.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
                return new Packet((char) kind, time, info, data);
            } catch (EOFException e) {
                return null;
            }
        }

        int getInt(String key) {
            try {
                return Integer.parseInt(info.get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** Copies path, size, frame rate, sample rate and duration (s) into the given info. */
        <T extends MediaInfo> T fill(T media) {
            media.setPath(info.get("path"));
            media.setWidth(getInt("width"));
            media.setHeight(getInt("height"));
            media.setFrameRate(getInt("fps"));
            media.setSampleRate(getInt("rate"));
            media.setDuration(getInt("duration"));
            return media;
        }
    }
}
