/* Stand-in for the camera SDK's (com.jieli.lib.dv.control) MovWrapper: written for this project. */
package com.jieli.lib.dv.control.player;

import android.util.Log;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the camera's frames into a QuickTime .MOV file: JPEG video frames as a Motion-JPEG
 * ("jpeg") track at the set frame rate, PCM audio (16 bit little-endian) as a sound track.
 * The video duration, when positive, is the longest the file may get: the frame that would pass
 * it is refused and the file is saved. States: 1 = output path (create), 2 = file saved (path).
 */
public class MovWrapper {
    private static final String TAG = "MovWrapper";
    private int frameRate = 30;
    private AudioFormat audioFormat;
    private int videoDuration;
    private OnRecordListener listener;
    private String path;
    private String savedPath;
    private FileChannelWrapper channel;
    private MP4Muxer muxer;
    private MP4MuxerTrack videoTrack;
    private PCMMP4MuxerTrack audioTrack;
    private long frames;
    /** Picture size used when a frame's own size can't be read (set by {@link AviWrapper}). */
    int defaultWidth = 640;
    int defaultHeight = 480;

    public MovWrapper() {
    }

    /** Longest duration of the file in seconds; 0 or less = no limit. */
    public void setVideoDuration(int seconds) {
        videoDuration = seconds;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public boolean setFrameRate(int fps) {
        if (fps <= 0) {
            return false;
        }
        frameRate = fps;
        return true;
    }

    public boolean setAudioTrack(int sampleRate, int channels, int bits) {
        if (sampleRate <= 0 || channels <= 0 || bits != 16) {
            return false;
        }
        audioFormat = new AudioFormat(sampleRate, bits, channels, true, false);
        return true;
    }

    public synchronized boolean create(String outPath) {
        if (muxer != null || outPath == null) {
            return false;
        }
        try {
            File file = new File(outPath);
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            channel = NIOUtils.writableChannel(file);
            muxer = MP4Muxer.createMP4Muxer(channel, Brand.MOV);
        } catch (IOException e) {
            NIOUtils.closeQuietly(channel);
            channel = null;
            error(1, "create failed: " + e.getMessage());
            return false;
        }
        path = outPath;
        savedPath = null;
        frames = 0;
        videoTrack = null;
        audioTrack = null;
        if (listener != null) {
            listener.onStateChanged(1, path);
        }
        return true;
    }

    /** @param frameType 1 = video (JPEG), 2 = audio (PCM) */
    public synchronized boolean write(int frameType, byte[] data) {
        if (muxer == null || data == null) {
            return false;
        }
        try {
            if (frameType == RealtimeStream.TYPE_AUDIO) {
                if (audioFormat == null) {
                    return false;
                }
                if (audioTrack == null) {
                    audioTrack = muxer.addPCMAudioTrack(audioFormat);
                }
                audioTrack.addSamples(ByteBuffer.wrap(data));
                return true;
            }
            if (frameType != RealtimeStream.TYPE_VIDEO) {
                return false;
            }
            if (isFull()) {
                finish();
                return false;
            }
            if (videoTrack == null) {
                int[] size = jpegSize(data);
                videoTrack = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO));
                videoTrack.addSampleEntry(VideoSampleEntry.videoSampleEntry("jpeg",
                        size != null ? new Size(size[0], size[1]) : new Size(defaultWidth, defaultHeight), "JCodec"));
            }
            videoTrack.addFrame(Packet.createPacket(ByteBuffer.wrap(data), frames, frameRate, 1, frames,
                    Packet.FrameType.KEY, null));
            frames++;
            return true;
        } catch (IOException e) {
            error(2, "write failed: " + e.getMessage());
            return false;
        }
    }

    /** Saves the file. @return true if the file was saved (now or before) */
    public synchronized boolean close() {
        if (muxer != null) {
            finish();
        }
        return savedPath != null;
    }

    /** True when the next video frame would make the file longer than its duration. */
    synchronized boolean isFull() {
        return videoDuration > 0 && frames >= (long) videoDuration * frameRate;
    }

    private void finish() {
        MP4Muxer m = muxer;
        muxer = null;
        try {
            if (videoTrack == null && audioTrack == null) {
                throw new IOException("no frames written");
            }
            m.finish();
            channel.close();
            savedPath = path;
        } catch (IOException e) {
            NIOUtils.closeQuietly(channel);
            if (!new File(path).delete()) {
                Log.w(TAG, "delete failed: " + path);
            }
            error(3, "save failed: " + e.getMessage());
            return;
        } finally {
            channel = null;
        }
        Log.i(TAG, "saved " + path + ", frames " + frames);
        if (listener != null) {
            listener.onStateChanged(2, path);
        }
    }

    private void error(int code, String msg) {
        Log.e(TAG, msg);
        if (listener != null) {
            listener.onError(code, msg);
        }
    }

    /** Width and height from a JPEG's start-of-frame segment, or null if it has none. */
    static int[] jpegSize(byte[] jpeg) {
        int i = 2;
        while (i + 9 < jpeg.length && (jpeg[i] & 0xff) == 0xff) {
            int marker = jpeg[i + 1] & 0xff;
            int length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                int height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff);
                int width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
                return new int[]{width, height};
            }
            i += 2 + length;
        }
        return null;
    }
}
