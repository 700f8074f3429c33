/* Part of the stand-in camera (a test device, not app code), written for this project: its picture frames and recordings. */
package camera;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * The camera's media. A frame is a JPEG: a solid colour with a label and its time drawn on it,
 * the time (epoch ms) also stored in a JPEG comment segment ("time=&lt;ms&gt;") so that it travels
 * with the frame into recordings. A recording is a QuickTime .MOV file with one Motion-JPEG
 * ("jpeg") video track of such frames.
 */
final class CameraMedia {
    static final int WIDTH = 320;
    static final int HEIGHT = 240;
    static final int FPS = 10;
    private static final String TIME_KEY = "time=";

    private CameraMedia() {
    }

    /** A JPEG frame of the given size showing the label and the time, which it also carries. */
    static byte[] frame(int width, int height, Color background, String label, long timeMs) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 12)));
        g.drawString(label, 10, height / 6);
        g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMs)), 10, height - 12);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        byte[] comment = (TIME_KEY + timeMs).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream(plain.length + comment.length + 4);
        out.write(plain, 0, 2);
        out.write(0xff);
        out.write(0xfe);
        out.write((comment.length + 2) >> 8);
        out.write((comment.length + 2) & 0xff);
        out.write(comment);
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }

    /** The time a frame carries in its comment segment, or -1. */
    static long frameTime(byte[] jpeg) {
        int i = 2;
        while (i + 4 <= jpeg.length && (jpeg[i] & 0xff) == 0xff) {
            int marker = jpeg[i + 1] & 0xff;
            int length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if (marker == 0xda) {
                break;
            }
            if (marker == 0xfe && i + 2 + length <= jpeg.length) {
                String text = new String(jpeg, i + 4, length - 2, StandardCharsets.US_ASCII);
                if (text.startsWith(TIME_KEY)) {
                    try {
                        return Long.parseLong(text.substring(TIME_KEY.length()));
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                }
            }
            i += 2 + length;
        }
        return -1;
    }

    /** Writes a recording of `seconds` s at {@link #FPS}, its frames timed from startMs. */
    static void writeVideo(File out, long startMs, int seconds) throws IOException {
        Color background = Color.getHSBColor((startMs / 60000 % 12) / 12f, 0.5f, 0.55f);
        FileChannelWrapper channel = NIOUtils.writableChannel(out);
        try {
            MP4Muxer muxer = MP4Muxer.createMP4Muxer(channel, Brand.MOV);
            MP4MuxerTrack track = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO));
            track.addSampleEntry(VideoSampleEntry.videoSampleEntry("jpeg", new Size(WIDTH, HEIGHT), "JCodec"));
            for (int i = 0; i < seconds * FPS; i++) {
                byte[] jpeg = frame(WIDTH, HEIGHT, background, out.getName(), startMs + i * 1000L / FPS);
                track.addFrame(Packet.createPacket(ByteBuffer.wrap(jpeg), i, FPS, 1, i, Packet.FrameType.KEY, null));
            }
            muxer.finish();
        } finally {
            channel.close();
        }
    }

    /** Writes a 640x480 JPEG photo taken now. */
    static void writePhoto(File out) throws IOException {
        byte[] jpeg = frame(640, 480, new Color(60, 110, 70), "PHOTO " + out.getName(), System.currentTimeMillis());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(jpeg);
        }
    }

    /** A recording opened for reading its frames. */
    static final class Video implements Closeable {
        final int fps;
        final int width;
        final int height;
        final int frameCount;
        final double seconds;
        private final FileChannelWrapper channel;
        private final SeekableDemuxerTrack track;

        Video(File file) throws IOException {
            channel = NIOUtils.readableChannel(file);
            try {
                track = (SeekableDemuxerTrack) MP4Demuxer.createMP4Demuxer(channel).getVideoTrack();
                if (track == null) {
                    throw new IOException("no video track in " + file);
                }
                DemuxerTrackMeta meta = track.getMeta();
                Size size = meta.getVideoCodecMeta().getSize();
                width = size.getWidth();
                height = size.getHeight();
                frameCount = meta.getTotalFrames();
                seconds = meta.getTotalDuration();
                fps = seconds > 0 ? Math.max(1, (int) Math.round(frameCount / seconds)) : FPS;
            } catch (IOException | RuntimeException e) {
                channel.close();
                throw e instanceof IOException ? (IOException) e : new IOException("unreadable " + file + ": " + e);
            }
        }

        /** Moves to the frame with that index (0 = first). */
        void seek(long index) throws IOException {
            track.gotoFrame(index);
        }

        /** The next frame, or null at the end. */
        byte[] next() throws IOException {
            Packet packet = track.nextFrame();
            return packet == null ? null : NIOUtils.toArray(packet.getData());
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
