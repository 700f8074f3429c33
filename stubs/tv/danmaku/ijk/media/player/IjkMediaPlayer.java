/* Stand-in for ijkplayer's (tv.danmaku.ijk.media.player) IjkMediaPlayer: written for this project. */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A player that goes through the states and callbacks of ijkplayer without decoding or drawing:
 * <ul>
 * <li>a local file (path or file://) is prepared by reading its duration and picture size from
 * the MOV/MP4 container; while started, its position advances with {@link SystemClock} time and
 * onCompletion comes at the end;</li>
 * <li>tcp://host:port is prepared by reading the SDP text served there;</li>
 * <li>rtsp://host:port/... is prepared once host:port accepts a connection (kept until stop).</li>
 * </ul>
 * A source that cannot be opened reports onError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO). Callbacks
 * run on the main thread.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    private static final String TAG = "IjkMediaPlayer";
    private static final String[] LIBRARIES = {"ijkffmpeg", "ijksdl", "ijkplayer"};
    private static boolean sLibrariesLoaded;
    private static String sProfiledLibrary;
    private static long sProfileStart;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private String mDataSource;
    /** Bumped by stop/reset so that late results of an earlier prepare are dropped. */
    private volatile int mGeneration;
    private volatile Socket mStreamSocket;
    private boolean mPrepared;
    private boolean mPlaying;
    private long mDuration;
    private int mVideoWidth;
    private int mVideoHeight;
    private long mBasePosition;
    private long mStartedAt;
    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) {
                return;
            }
            mPlaying = false;
            mBasePosition = mDuration;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /** Loads the player's native libraries through the loader; this stand-in has none of its own. */
    public static synchronized void loadLibrariesOnce(IjkLibLoader loader) {
        if (sLibrariesLoaded) {
            return;
        }
        // A null loader loads nothing here and only marks the libraries as loaded; ijkplayer
        // instead falls back to its own default loader, which calls System.loadLibrary for each
        // name.
        if (loader != null) {
            for (String lib : LIBRARIES) {
                loader.loadLibrary(lib);
            }
        }
        sLibrariesLoaded = true;
    }

    public static synchronized void native_profileBegin(String libName) {
        sProfiledLibrary = libName;
        sProfileStart = SystemClock.uptimeMillis();
    }

    public static synchronized void native_profileEnd() {
        if (sProfiledLibrary != null) {
            Log.d(TAG, "profile " + sProfiledLibrary + ": " + (SystemClock.uptimeMillis() - sProfileStart) + " ms");
            sProfiledLibrary = null;
        }
    }

    public IjkMediaPlayer() {
    }

    public void setOption(int category, String name, long value) {
        setOption(category, name, String.valueOf(value));
    }

    /** Options tune decoding and buffering; this stand-in neither decodes nor buffers, so it logs them. */
    public void setOption(int category, String name, String value) {
        Log.d(TAG, "option " + category + ":" + name + "=" + value);
    }

    @Override
    public void setDataSource(String path) {
        mDataSource = path;
    }

    @Override
    public void prepareAsync() {
        final String source = mDataSource;
        final int generation = mGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                long[] media = null;
                try {
                    media = open(source, generation);
                } catch (IOException e) {
                    error = e;
                }
                final long[] result = media;
                final IOException failure = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        if (failure != null) {
                            Log.w(TAG, "cannot open " + source + ": " + failure.getMessage());
                            if (mOnErrorListener != null) {
                                // The boolean the listener returns is ignored here; in ijkplayer
                                // an error the listener leaves unhandled (returns false) is
                                // followed by onCompletion.
                                mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                            }
                            return;
                        }
                        mDuration = result[0];
                        mVideoWidth = (int) result[1];
                        mVideoHeight = (int) result[2];
                        // Playback does not begin here and waits for start(); ijkplayer by default
                        // starts on its own once prepared unless the start-on-prepared option is
                        // set to 0, and this stub only logs that option.
                        mPrepared = true;
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /** @return duration (ms), width, height of the source */
    private long[] open(String source, int generation) throws IOException {
        if (source == null) {
            throw new IOException("no data source");
        }
        int separator = source.indexOf("://");
        String scheme = separator > 0 ? source.substring(0, separator) : null;
        URI uri = null;
        if ("tcp".equals(scheme) || "rtsp".equals(scheme)) {
            try {
                uri = new URI(source);
            } catch (URISyntaxException e) {
                throw new IOException(e.getMessage());
            }
        }
        if ("tcp".equals(scheme)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
                socket.setSoTimeout(5000);
                String sdp = readAll(socket.getInputStream());
                if (!sdp.contains("m=video")) {
                    throw new IOException("no video in SDP");
                }
                Log.d(TAG, "SDP from " + source + ":\n" + sdp);
            }
            // Duration and picture size stay 0 for network sources because nothing is decoded;
            // ijkplayer learns the picture size from the decoded stream.
            return new long[]{0, 0, 0};
        }
        if ("rtsp".equals(scheme)) {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 5000);
            if (generation != mGeneration) {
                socket.close();
            } else {
                mStreamSocket = socket;
            }
            return new long[]{0, 0, 0};
        }
        if (scheme != null && !"file".equals(scheme)) {
            throw new IOException("unsupported source");
        }
        File file = new File(scheme == null ? source : source.substring(separator + 3));
        FileChannelWrapper channel = NIOUtils.readableChannel(file);
        try {
            DemuxerTrack track = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack();
            if (track == null) {
                throw new IOException("no video track");
            }
            DemuxerTrackMeta meta = track.getMeta();
            Size size = meta.getVideoCodecMeta() == null ? null : meta.getVideoCodecMeta().getSize();
            return new long[]{Math.round(meta.getTotalDuration() * 1000),
                    size == null ? 0 : size.getWidth(), size == null ? 0 : size.getHeight()};
        } catch (RuntimeException e) {
            throw new IOException("not a playable file: " + e);
        } finally {
            channel.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Override
    public void start() {
        if (!mPrepared || mPlaying) {
            return;
        }
        if (mDuration > 0 && mBasePosition >= mDuration) {
            mBasePosition = 0;
        }
        mPlaying = true;
        mStartedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    @Override
    public void pause() {
        if (mPlaying) {
            mBasePosition = getCurrentPosition();
            mPlaying = false;
            mHandler.removeCallbacks(mCompletion);
        }
    }

    @Override
    public void stop() {
        pause();
        mPrepared = false;
        mGeneration++;
        Socket socket = mStreamSocket;
        mStreamSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void seekTo(long msec) {
        if (!mPrepared) {
            return;
        }
        mBasePosition = Math.max(0, mDuration > 0 ? Math.min(msec, mDuration) : msec);
        mStartedAt = SystemClock.uptimeMillis();
        if (mPlaying) {
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        if (mDuration > 0) {
            mHandler.postDelayed(mCompletion, Math.max(0, mDuration - mBasePosition));
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public long getCurrentPosition() {
        if (!mPlaying) {
            return mBasePosition;
        }
        long position = mBasePosition + SystemClock.uptimeMillis() - mStartedAt;
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void reset() {
        stop();
        mDataSource = null;
        mDuration = 0;
        mBasePosition = 0;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    @Override
    public void release() {
        reset();
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }
}
