/* Stand-in for the ijkplayer build's ffmpeg command (tv.danmaku.ijk.media.player.ffmpeg.cmd) FFmpeg: written for this project. */
package tv.danmaku.ijk.media.player.ffmpeg.cmd;

import android.util.Log;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;

/**
 * Runs the one ffmpeg command the app uses, {@code ffmpeg -i <in> -vcodec copy <out>}, on its own
 * thread: the video (and PCM audio) samples of the QuickTime/MP4 input are copied unchanged into
 * an MP4 output. An input that can't be read fails before onStart; a failure while writing
 * deletes the output. Only onFailure is called then.
 */
public class FFmpeg {
    private static final String TAG = "FFmpeg";
    private boolean logEnabled;

    public FFmpeg() {
    }

    public void setEnableFFmpegLog(boolean enable) {
        logEnabled = enable;
    }

    /** @return false if the command is not a stream copy from one file into another */
    public boolean execute(String[] argv, final ExecuteResponse response) {
        String input = null;
        boolean copy = false;
        for (int i = 0; i + 1 < argv.length; i++) {
            if ("-i".equals(argv[i])) {
                input = argv[i + 1];
            } else if ("-vcodec".equals(argv[i]) || "-c:v".equals(argv[i])) {
                copy = "copy".equals(argv[i + 1]);
            }
        }
        final String output = argv.length > 0 ? argv[argv.length - 1] : null;
        if (input == null || !copy || output == null || output.equals(input)) {
            response.onFailure("unsupported command");
            return false;
        }
        final String in = input;
        new Thread(new Runnable() {
            @Override
            public void run() {
                remux(in, output, response);
            }
        }, TAG).start();
        return true;
    }

    private void remux(String input, String output, ExecuteResponse response) {
        FileChannelWrapper inChannel = null;
        FileChannelWrapper outChannel = null;
        MP4Demuxer demuxer;
        try {
            inChannel = NIOUtils.readableChannel(new File(input));
            demuxer = MP4Demuxer.createMP4Demuxer(inChannel);
            if (demuxer.getVideoTracks().isEmpty()) {
                throw new IOException("no video stream");
            }
        } catch (IOException | RuntimeException e) {
            NIOUtils.closeQuietly(inChannel);
            response.onFailure(input + ": " + e.getMessage());
            return;
        }
        response.onStart();
        try {
            outChannel = NIOUtils.writableChannel(new File(output));
            MP4Muxer muxer = MP4Muxer.createMP4Muxer(outChannel, Brand.MP4);
            long reported = 0;
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                if (track.getType() == MP4TrackType.VIDEO) {
                    MP4MuxerTrack out = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO));
                    out.addSampleEntry(track.getSampleEntries()[0]);
                    Packet packet;
                    while ((packet = track.nextFrame()) != null) {
                        out.addFrame(packet);
                        long seconds = (long) packet.getPtsD();
                        if (seconds > reported) {
                            reported = seconds;
                            response.onProgress(seconds);
                        }
                    }
                    long total = Math.round(track.getMeta().getTotalDuration());
                    if (total > reported) {
                        reported = total;
                        response.onProgress(total);
                    }
                } else if (track.getType() == MP4TrackType.SOUND && track.getMeta().getAudioCodecMeta().isPCM()) {
                    AudioFormat format = track.getMeta().getAudioCodecMeta().getFormat();
                    PCMMP4MuxerTrack out = muxer.addPCMAudioTrack(format);
                    Packet packet;
                    while ((packet = track.nextFrame()) != null) {
                        out.addSamples(packet.getData());
                    }
                } else if (logEnabled) {
                    Log.w(TAG, "skipped stream " + track.getFourcc());
                }
            }
            muxer.finish();
            outChannel.close();
        } catch (IOException | RuntimeException e) {
            NIOUtils.closeQuietly(outChannel);
            if (!new File(output).delete() && logEnabled) {
                Log.w(TAG, "cannot delete " + output);
            }
            response.onFailure(e.getMessage());
            return;
        } finally {
            NIOUtils.closeQuietly(inChannel);
        }
        if (logEnabled) {
            Log.i(TAG, "copied " + input + " -> " + output);
        }
        response.onSuccess();
        response.onFinish();
    }
}
