/* Part of the stand-in camera (a test device, not app code), written for this project: its stream ports. */
package camera;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera's stream ports on 127.0.0.1: live frames (2229), playback of a recording (2223) and
 * covers/thumbnails (2226). Every message is: a kind byte ('I' media info, 'V' video frame,
 * 'E' end of recording, 'P' picture), the frame time (epoch ms, long), an info text (writeUTF,
 * "key=value" lines) and an int-length-prefixed payload (a JPEG for 'V' and 'P').
 * <ul>
 * <li>Live: every connected client gets the frames while the live stream is open.</li>
 * <li>Playback: the client gets 'I' (path, fps, width, height, duration in s), the frames from the
 * offset, paced by the play speed, and 'E' at the end of the file; a new recording started on the
 * same connection follows with its own 'I'. A new connection replaces the previous one;
 * {@link #stopPlayback()} closes it.</li>
 * <li>Thumbnails: one connection per request, closed after its pictures ('P' with path, width,
 * height, last).</li>
 * </ul>
 */
public class CameraStreams {
    public static final int LIVE_PORT = 2229;
    public static final int PLAYBACK_PORT = 2223;
    public static final int THUMBNAIL_PORT = 2226;
    private static final byte[] NONE = new byte[0];

    private final Object lock = new Object();
    private final Object thumbnailLock = new Object();
    private final List<Peer> liveClients = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private ServerSocket liveServer;
    private ServerSocket playbackServer;
    private ServerSocket thumbnailServer;
    /** Guarded by lock: the open live stream, the recording being played and its client. */
    private int[] live;
    private volatile Playback playback;
    private volatile Peer playbackPeer;
    private volatile int speedLevel;

    public CameraStreams() {
    }

    public void start() throws IOException {
        try {
            liveServer = listen(LIVE_PORT);
            playbackServer = listen(PLAYBACK_PORT);
            thumbnailServer = listen(THUMBNAIL_PORT);
        } catch (IOException e) {
            stop();
            throw e;
        }
        running = true;
        spawn("camera-live-accept", new Runnable() {
            @Override
            public void run() {
                acceptLive();
            }
        });
        spawn("camera-live", new Runnable() {
            @Override
            public void run() {
                sendLive();
            }
        });
        spawn("camera-playback-accept", new Runnable() {
            @Override
            public void run() {
                acceptPlayback();
            }
        });
    }

    public void stop() {
        running = false;
        closeQuietly(liveServer);
        closeQuietly(playbackServer);
        closeQuietly(thumbnailServer);
        synchronized (lock) {
            live = null;
            playback = null;
            closeQuietly(playbackPeer);
            playbackPeer = null;
            lock.notifyAll();
        }
        for (Peer peer : liveClients) {
            peer.close();
        }
        liveClients.clear();
        for (Thread thread : threads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        threads.clear();
    }

    /** cameraType 2 = rear (green), else front (blue); frames keep the aspect at 320 px wide. */
    public void openLive(int cameraType, int width, int height, int fps) {
        int frameHeight = width > 0 && height > 0 ? (CameraMedia.WIDTH * height / width) & ~1 : CameraMedia.HEIGHT;
        synchronized (lock) {
            live = new int[]{cameraType, CameraMedia.WIDTH, frameHeight, Math.max(1, Math.min(30, fps))};
            lock.notifyAll();
        }
    }

    public void closeLive() {
        synchronized (lock) {
            live = null;
        }
        for (Peer peer : liveClients) {
            peer.close();
        }
        liveClients.clear();
    }

    public void startPlayback(File video, String devicePath, long offsetMs) {
        synchronized (lock) {
            playback = new Playback(video, devicePath, offsetMs);
            lock.notifyAll();
        }
    }

    public void stopPlayback() {
        synchronized (lock) {
            playback = null;
            closeQuietly(playbackPeer);
            playbackPeer = null;
            lock.notifyAll();
        }
    }

    /** 0..4 = x1, x2, x4, x8, x16. */
    public void setPlaybackSpeed(int level) {
        speedLevel = Math.max(0, Math.min(4, level));
    }

    /** Blocks until a client connects to 2226 (max 5 s), sends one cover frame per video, then returns. */
    public void sendCovers(List<File> videos, List<String> devicePaths) {
        synchronized (thumbnailLock) {
            try (Peer peer = acceptThumbnailClient()) {
                for (int i = 0; peer != null && i < videos.size(); i++) {
                    try (CameraMedia.Video video = new CameraMedia.Video(videos.get(i))) {
                        sendPicture(peer, video, video.next(), devicePaths.get(i), i == videos.size() - 1);
                    }
                }
            } catch (IOException e) {
                log("covers: " + e);
            }
        }
    }

    /** Same, sending `count` content thumbnails of one video from offsetMs (one per second of video). */
    public void sendThumbnails(File video, String devicePath, int offsetMs, int count) {
        synchronized (thumbnailLock) {
            try (Peer peer = acceptThumbnailClient(); CameraMedia.Video media = new CameraMedia.Video(video)) {
                for (int i = 0; peer != null && i < count; i++) {
                    long index = (offsetMs + i * 1000L) * media.fps / 1000;
                    if (index >= media.frameCount) {
                        break;
                    }
                    media.seek(index);
                    boolean last = i == count - 1 || index + media.fps >= media.frameCount;
                    sendPicture(peer, media, media.next(), devicePath, last);
                }
            } catch (IOException e) {
                log("thumbnails: " + e);
            }
        }
    }

    /** Writes a recording of the card's format: `seconds` long, its frames time-stamped from startMs (epoch ms). */
    public static void writeVideo(File out, long startMs, int seconds) throws IOException {
        CameraMedia.writeVideo(out, startMs, seconds);
    }

    /** Writes a small real JPEG photo. */
    public static void writePhoto(File out) throws IOException {
        CameraMedia.writePhoto(out);
    }

    /** Duration in seconds of a recording written by writeVideo (or recorded by the app). */
    public static int videoDuration(File video) throws IOException {
        try (CameraMedia.Video media = new CameraMedia.Video(video)) {
            return (int) Math.round(media.seconds);
        }
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return server;
    }

    private void spawn(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    private void acceptLive() {
        while (running) {
            try {
                liveClients.add(new Peer(liveServer.accept()));
            } catch (IOException e) {
                if (running) {
                    log("live accept: " + e);
                }
            }
        }
    }

    private void sendLive() {
        long next = System.nanoTime();
        try {
            while (running) {
                int[] current;
                synchronized (lock) {
                    while (running && live == null) {
                        lock.wait();
                        next = System.nanoTime();
                    }
                    current = live;
                }
                if (current == null) {
                    break;
                }
                long now = System.currentTimeMillis();
                byte[] frame = CameraMedia.frame(current[1], current[2],
                        current[0] == 2 ? new Color(40, 120, 70) : new Color(40, 80, 150),
                        current[0] == 2 ? "LIVE REAR" : "LIVE FRONT", now);
                for (Peer peer : liveClients) {
                    try {
                        peer.send('V', now, "", frame);
                    } catch (IOException e) {
                        liveClients.remove(peer);
                        peer.close();
                    }
                }
                next += 1000000000L / current[3];
                sleepUntil(next);
            }
        } catch (IOException e) {
            log("live: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptPlayback() {
        while (running) {
            try {
                final Peer peer = new Peer(playbackServer.accept());
                synchronized (lock) {
                    closeQuietly(playbackPeer);
                    playbackPeer = peer;
                    lock.notifyAll();
                }
                spawn("camera-playback", new Runnable() {
                    @Override
                    public void run() {
                        streamPlayback(peer);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    log("playback accept: " + e);
                }
            }
        }
    }

    private void streamPlayback(Peer peer) {
        try {
            Playback current = null;
            while (true) {
                synchronized (lock) {
                    while (running && playbackPeer == peer && (playback == null || playback == current)) {
                        lock.wait();
                    }
                    if (!running || playbackPeer != peer) {
                        return;
                    }
                    current = playback;
                }
                play(peer, current);
            }
        } catch (IOException e) {
            log("playback client gone: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            peer.close();
            threads.remove(Thread.currentThread());
        }
    }

    /** Sends one recording from its offset; returns early when another replaces it. */
    private void play(Peer peer, Playback p) throws IOException, InterruptedException {
        try (CameraMedia.Video video = new CameraMedia.Video(p.file)) {
            peer.send('I', 0, "path=" + p.devicePath + "\nfps=" + video.fps + "\nwidth=" + video.width
                    + "\nheight=" + video.height + "\nduration=" + Math.round(video.seconds), NONE);
            long index = p.offsetMs * video.fps / 1000;
            video.seek(index);
            long next = System.nanoTime();
            byte[] frame;
            while ((frame = video.next()) != null) {
                if (!running || playback != p || playbackPeer != peer) {
                    return;
                }
                long time = CameraMedia.frameTime(frame);
                peer.send('V', time >= 0 ? time : index * 1000 / video.fps, "", frame);
                index++;
                next += 1000000000L / ((long) video.fps << speedLevel);
                sleepUntil(next);
            }
            peer.send('E', 0, "", NONE);
        }
    }

    private Peer acceptThumbnailClient() throws IOException {
        thumbnailServer.setSoTimeout(5000);
        try {
            return new Peer(thumbnailServer.accept());
        } catch (SocketTimeoutException e) {
            log("no thumbnail client within 5 s");
            return null;
        }
    }

    private static void sendPicture(Peer peer, CameraMedia.Video video, byte[] frame, String devicePath, boolean last)
            throws IOException {
        if (frame == null) {
            return;
        }
        peer.send('P', CameraMedia.frameTime(frame), "path=" + devicePath + "\nwidth=" + video.width
                + "\nheight=" + video.height + "\nlast=" + (last ? 1 : 0), frame);
    }

    private static void sleepUntil(long nanoTime) throws InterruptedException {
        long wait = (nanoTime - System.nanoTime()) / 1000000;
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void log(String msg) {
        System.out.println("[CameraStreams] " + msg);
    }

    /** A recording to play: the file, its path on the card and where to start. */
    private static final class Playback {
        final File file;
        final String devicePath;
        final long offsetMs;

        Playback(File file, String devicePath, long offsetMs) {
            this.file = file;
            this.devicePath = devicePath;
            this.offsetMs = offsetMs;
        }
    }

    /** A connected client and its message writer. */
    private static final class Peer implements Closeable {
        final Socket socket;
        private final DataOutputStream out;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            socket.setSendBufferSize(32 * 1024);
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void send(char kind, long time, String info, byte[] data) throws IOException {
            out.writeByte(kind);
            out.writeLong(time);
            out.writeUTF(info);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
