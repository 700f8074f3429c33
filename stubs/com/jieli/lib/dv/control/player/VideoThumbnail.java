/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) VideoThumbnail: written for this project. */
package com.jieli.lib.dv.control.player;

import android.util.Log;

import com.jieli.lib.dv.control.model.PictureInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Receives the covers and content thumbnails the camera sends on its thumbnail port: each
 * {@link RealtimeStream.Packet} of kind 'P' is one frame with its {@link PictureInfo} (video path,
 * frame time, size, last). Frames go to the listener on the receiving thread. The receiver ends
 * when the camera closes the connection or {@link #close()} is called.
 */
public class VideoThumbnail {
    private static final String TAG = "VideoThumbnail";
    private volatile Socket socket;
    private volatile OnFrameListener listener;

    public VideoThumbnail() {
    }

    public void setOnFrameListener(OnFrameListener listener) {
        this.listener = listener;
    }

    public boolean isReceiving() {
        return socket != null;
    }

    /** @return false if a receiver is already open */
    public synchronized boolean create(final int port, final String ip) {
        if (socket != null || ip == null) {
            return false;
        }
        final Socket s = new Socket();
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(s, ip, port);
            }
        }, TAG).start();
        return true;
    }

    private void receive(Socket s, String ip, int port) {
        try {
            s.connect(new InetSocketAddress(ip, port), 5000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            RealtimeStream.Packet p;
            while ((p = RealtimeStream.Packet.read(in)) != null) {
                if (p.kind != 'P') {
                    continue;
                }
                PictureInfo info = p.fill(new PictureInfo());
                info.setTime(p.time);
                info.setLast("1".equals(p.info.get("last")));
                OnFrameListener l = listener;
                if (l != null) {
                    l.onFrame(p.data, info);
                }
            }
        } catch (IOException e) {
            if (socket == s) {
                Log.w(TAG, "receive: " + e);
            }
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            if (socket == s) {
                socket = null;
            }
        }
    }

    public synchronized void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void release() {
        close();
        listener = null;
    }
}
