package com.jieli.camera168.thread;

import com.jieli.camera168.util.JL_Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * SDP服务
 * <p>
 * Listens on 127.0.0.1:tcpPort and gives every player that connects the SDP text of the stream
 * the SDK relays over RTP: video on the RTP video port (rtsType 1: H.264, payload 96; otherwise
 * JPEG, payload 26) and, when a sample rate is known, 16-bit mono PCM audio on the RTP audio port.
 * All setters must be called before start().
 */
public class SDPServer extends Thread {
    private static final String TAG = "SDPServer";
    private final int mTcpPort;
    private final int mRtsType;
    private int mFrameRate;
    private int mSampleRate;
    private int mRtpVideoPort;
    private int mRtpAudioPort;
    /**
     * Starts true so start() can listen. A stopRunning before start() makes start() do nothing.
     */
    private volatile boolean isRunning = true;
    private volatile ServerSocket mServerSocket;

    public SDPServer(int tcpPort, int rtsType) {
        super(TAG);
        mTcpPort = tcpPort;
        mRtsType = rtsType;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setRtpVideoPort(int port) {
        mRtpVideoPort = port;
    }

    public void setRtpAudioPort(int port) {
        mRtpAudioPort = port;
    }

    public void stopRunning() {
        isRunning = false;
        ServerSocket server = mServerSocket;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Listens before it returns, so a player handed the port right after may connect at once.
     */
    @Override
    public synchronized void start() {
        if (!isRunning) return;
        try {
            ServerSocket server = new ServerSocket();
            // Must come before bind to take effect. It lets a restarted server rebind a port still
            // held from the last run.
            server.setReuseAddress(true);
            // Loopback only, so only apps on this device can connect.
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mTcpPort));
            mServerSocket = server;
        } catch (IOException e) {
            JL_Log.e(TAG, "cannot listen on " + mTcpPort + ": " + e.getMessage());
            // On failure the thread never starts, and the only trace is this log.
            return;
        }
        // mServerSocket is set before the thread starts, so run() never sees null.
        super.start();
    }

    @Override
    public void run() {
        // Built once, so setter calls after start() change nothing.
        byte[] sdp = buildSdp().getBytes();
        JL_Log.i(TAG, "listening on " + mTcpPort);
        while (isRunning) {
            // One client at a time. Closing the socket after writing lets the player read the SDP
            // to end of stream.
            try (Socket client = mServerSocket.accept()) {
                OutputStream out = client.getOutputStream();
                out.write(sdp);
                out.flush();
            } catch (IOException e) {
                // stopRunning closes the server socket to break accept(). The exception that
                // follows is expected and is not logged.
                if (isRunning) {
                    JL_Log.w(TAG, "serve failed: " + e.getMessage());
                }
            }
        }
        JL_Log.i(TAG, "stopped " + mTcpPort);
    }

    private String buildSdp() {
        StringBuilder sb = new StringBuilder();
        // SDP lines end in CRLF.
        sb.append("v=0\r\n")
                .append("o=- 0 0 IN IP4 127.0.0.1\r\n")
                .append("s=Camera\r\n")
                .append("c=IN IP4 127.0.0.1\r\n")
                .append("t=0 0\r\n");
        // 96 is a dynamic payload type and needs the rtpmap line. 26 is the static JPEG type.
        if (mRtsType == 1) {
            sb.append("m=video ").append(mRtpVideoPort).append(" RTP/AVP 96\r\n")
                    .append("a=rtpmap:96 H264/90000\r\n")
                    .append("a=fmtp:96 packetization-mode=1\r\n");
        } else {
            sb.append("m=video ").append(mRtpVideoPort).append(" RTP/AVP 26\r\n")
                    .append("a=rtpmap:26 JPEG/90000\r\n");
        }
        // Added right after the video section so it applies to video. A rate of 0 leaves it out.
        if (mFrameRate > 0) {
            sb.append("a=framerate:").append(mFrameRate).append("\r\n");
        }
        // A sample rate of 0 omits audio and ignores the audio port. For example, 8000 gives
        // "a=rtpmap:97 L16/8000/1".
        if (mSampleRate > 0) {
            sb.append("m=audio ").append(mRtpAudioPort).append(" RTP/AVP 97\r\n")
                    .append("a=rtpmap:97 L16/").append(mSampleRate).append("/1\r\n");
        }
        return sb.toString();
    }
}
