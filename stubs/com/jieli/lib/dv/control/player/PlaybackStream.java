/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) PlaybackStream: written for this project. */
package com.jieli.lib.dv.control.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jieli.lib.dv.control.model.MediaInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives a recording the camera plays back (after the app asked it to), paced by the camera at
 * its play speed: {@link RealtimeStream.Packet}s 'I' describe the recording, 'V'/'A' are its
 * frames, 'E' ends it.
 * <p>
 * Preview: player listeners get onUpdate and frames on the stream thread, states (1 ready,
 * 2 playing, 4 paused, 5 stopped/finished) and errors on the main thread; the progress listener
 * ticks once per second of the recording (main thread). Download: the download listener gets
 * onStart, the frames, onProgress and onStop on the stream thread, until the download duration is
 * received or the recording ends. Pausing stops reading, so the camera waits.
 */
public class PlaybackStream {
    private static final String TAG = "PlaybackStream";
    private static final int MODE_DOWNLOAD = 3;

    private final List<OnPlaybackListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnProgressListener progressListener;
    private volatile OnBufferingListener bufferingListener;
    private volatile OnDownloadListener downloadListener;
    private volatile Session session;
    private volatile boolean paused;
    private volatile boolean muted;
    private volatile boolean buffering = true;
    private volatile int downloadDuration;
    private volatile MediaInfo mediaInfo;
    private volatile long position;

    public PlaybackStream() {
    }

    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    public void setOnBufferingListener(OnBufferingListener listener) {
        bufferingListener = listener;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        downloadListener = listener;
    }

    public void registerPlayerListener(OnPlaybackListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterPlayerListener(OnPlaybackListener listener) {
        listeners.remove(listener);
    }

    /** Seconds of the recording a download takes. */
    public void setDownloadDuration(int seconds) {
        downloadDuration = seconds;
    }

    /** Opens a preview of the recording the camera plays. */
    public boolean create(int port, String ip) {
        return create(port, ip, 0);
    }

    /**
     * Opens the camera's playback port; mode 3 downloads. A stream that is still open is replaced
     * (without a state 5 for it).
     */
    public boolean create(int port, String ip, int mode) {
        if (ip == null) {
            return false;
        }
        Session old = session;
        if (old != null) {
            old.end(false);
        }
        paused = false;
        mediaInfo = null;
        position = 0;
        Session s = new Session(ip, port, mode == MODE_DOWNLOAD);
        session = s;
        new Thread(s, TAG).start();
        return true;
    }

    /**
     * The local RTP ports the app's SDP server announces to the player. This stand-in hands the
     * frames to the listeners only; the player stand-in does not read RTP, so nothing is relayed.
     */
    public void configure(int rtpVideoPort, int rtpAudioPort) {
        Log.d(TAG, "rtp ports video=" + rtpVideoPort + ", audio=" + rtpAudioPort + " (not relayed)");
    }

    /** Muted: audio is not passed to the player listeners. */
    public void setMute(boolean mute) {
        muted = mute;
    }

    /** Whether the buffering listener is told when the stream waits for data. */
    public void toggleBuffering(boolean enable) {
        buffering = enable;
    }

    public boolean isStreamReceiving() {
        return session != null && !paused;
    }

    public boolean isStreamPausing() {
        return session != null && paused;
    }

    public void pauseStream() {
        if (session != null && !paused) {
            paused = true;
            postState(4);
        }
    }

    public void playStream() {
        Session s = session;
        if (s != null && paused) {
            synchronized (s) {
                paused = false;
                s.notifyAll();
            }
            postState(2);
        }
    }

    /** Ends the stream (state 5); the object can be created again. */
    public void close() {
        Session s = session;
        session = null;
        if (s != null) {
            s.end(true);
        }
    }

    public void release() {
        close();
        listeners.clear();
        progressListener = null;
        bufferingListener = null;
        downloadListener = null;
    }

    /** Path, size, frame rate and duration of the recording being received, or null. */
    public MediaInfo getCurrentMediaInfo() {
        return mediaInfo;
    }

    /** Time of the last frame received, in epoch ms (0 before the first). */
    public long getCurrentPosition() {
        return position;
    }

    private void postState(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPlaybackListener l : listeners) {
                    l.onStateChanged(state);
                }
            }
        });
    }

    private void postBuffering(final int state) {
        if (!buffering) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnBufferingListener l = bufferingListener;
                if (l != null) {
                    l.onBuffering(state);
                }
            }
        });
    }

    /** 0 = onStart, 1 = onProgress(value), 2 = onFinish, on the main thread. */
    private void postProgress(final int what, final int value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnProgressListener l = progressListener;
                if (l == null) {
                    return;
                }
                if (what == 0) {
                    l.onStart();
                } else if (what == 1) {
                    l.onProgress(value);
                } else {
                    l.onFinish();
                }
            }
        });
    }

    private void postError(final int code, final String msg) {
        Log.w(TAG, "error " + code + ": " + msg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPlaybackListener l : listeners) {
                    l.onError(code, msg);
                }
            }
        });
    }

    /** One connection to the camera's playback port. */
    private class Session implements Runnable {
        private final String ip;
        private final int port;
        private final boolean download;
        private final Socket socket = new Socket();
        private volatile boolean ended;
        private volatile boolean reportEnd = true;
        private long frames;
        private boolean downloadStopped;

        Session(String ip, int port, boolean download) {
            this.ip = ip;
            this.port = port;
            this.download = download;
        }

        void end(boolean report) {
            reportEnd = report;
            ended = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void run() {
            try {
                socket.setReceiveBufferSize(32 * 1024);
                socket.connect(new InetSocketAddress(ip, port), 5000);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                if (!download) {
                    postBuffering(1);
                }
                while (!ended) {
                    synchronized (this) {
                        while (paused && !ended && session == this) {
                            wait();
                        }
                    }
                    RealtimeStream.Packet p = RealtimeStream.Packet.read(in);
                    if (p == null || ended) {
                        break;
                    }
                    if (p.kind == 'I') {
                        onInfo(p);
                    } else if (p.kind == 'V' || p.kind == 'A') {
                        onFrame(p);
                    } else if (p.kind == 'E') {
                        onEnd();
                        if (!download) {
                            break;
                        }
                    }
                }
                OnDownloadListener l = downloadListener;
                if (download && !ended && !downloadStopped && l != null) {
                    l.onError(3, "stream closed by the camera");
                }
            } catch (IOException e) {
                if (!ended) {
                    if (download) {
                        OnDownloadListener l = downloadListener;
                        if (l != null && !downloadStopped) {
                            l.onError(3, "connection lost: " + e.getMessage());
                        }
                    } else {
                        postError(3, "connection lost: " + e.getMessage());
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (session == this) {
                session = null;
            }
            if (!download && reportEnd) {
                postBuffering(0);
                postState(5);
            }
        }

        private void onInfo(RealtimeStream.Packet p) {
            boolean first = mediaInfo == null;
            MediaInfo info = p.fill(new MediaInfo());
            mediaInfo = info;
            if (download) {
                OnDownloadListener l = downloadListener;
                if (first && l != null) {
                    l.onStart();
                }
                return;
            }
            for (OnPlaybackListener l : listeners) {
                l.onUpdate(info);
            }
            if (first) {
                postState(1);
            }
        }

        private void onFrame(RealtimeStream.Packet p) {
            MediaInfo info = mediaInfo;
            int fps = info == null || info.getFrameRate() <= 0 ? 30 : info.getFrameRate();
            boolean video = p.kind == 'V';
            if (download) {
                OnDownloadListener l = downloadListener;
                if (l == null || downloadStopped) {
                    return;
                }
                l.onReceived(video ? RealtimeStream.TYPE_VIDEO : RealtimeStream.TYPE_AUDIO, p.data);
                if (!video) {
                    return;
                }
                frames++;
                position = p.time;
                int seconds = downloadDuration > 0 ? downloadDuration : (info == null ? 0 : info.getDuration());
                if (frames % fps == 0 || (seconds > 0 && frames >= (long) seconds * fps)) {
                    float progress = seconds > 0 ? Math.min(1f, frames / (float) ((long) seconds * fps)) : 0f;
                    l.onProgress(progress);
                    if (progress >= 1f) {
                        downloadStopped = true;
                        l.onStop();
                    }
                }
                return;
            }
            if (!video) {
                if (!muted) {
                    for (OnPlaybackListener l : listeners) {
                        l.onAudio((int) frames, p.data.length, p.data, p.time, 0);
                    }
                }
                return;
            }
            if (frames == 0) {
                postBuffering(0);
                postState(2);
                postProgress(0, 0);
            }
            frames++;
            position = p.time;
            for (OnPlaybackListener l : listeners) {
                l.onVideo(RealtimeStream.TYPE_VIDEO, p.data.length, p.data, p.time, 1000 / fps);
            }
            if (frames % fps == 0) {
                postProgress(1, (int) (frames / fps));
            }
        }

        private void onEnd() {
            if (download) {
                OnDownloadListener l = downloadListener;
                if (l != null && !downloadStopped) {
                    downloadStopped = true;
                    l.onProgress(1f);
                    l.onStop();
                }
            } else {
                postProgress(2, 0);
            }
        }
    }
}
