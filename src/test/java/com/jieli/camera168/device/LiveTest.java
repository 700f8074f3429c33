/*
 * Robolectric tests that launch MainActivity connected to the camera that AppHost provides, then
 * drive the live picture, the action row and the full-screen activity by clicks. Results are
 * checked through the camera's file list, the app's local folder, the video view's private URI and
 * the shadowed media players. setUp empties the card directory and registers storage and media
 * info before each test, and tearDown shuts the host down. The static helpers (action, playerUri,
 * newest, localFiles, videoFrames, openFullScreen) are also used by PlaybackTest.
 */
package com.jieli.camera168.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jieli.camera168.AppHost;
import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.DeviceControlLandscapeActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.device.LiveStreamingFragment;
import com.jieli.camera168.ui.widget.media.IjkVideoView;
import com.jieli.camera168.ui.widget.timeRuler.TimeRuler;
import com.jieli.camera168.util.Constant;
import com.jieli.camera168.util.FileUtil;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 4: the live picture, photos and recordings, in portrait and full screen, against the
 * stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest {
    /**
     * Card directory given to launchConnected; setUp deletes it, so each test's camera starts from
     * an empty card.
     */
    static final File CARD = new File("target/card-live");
    /**
     * JUnit builds a new instance for each test, so every test gets its own host, which tearDown
     * shuts down.
     */
    private final AppHost host = AppHost.create();
    /** MediaPlayers the app made (the shutter sound). */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * A short sound may already have completed or stopped when the poll looks, so STARTED alone
     * could miss a shutter that did play.
     */
    private static final EnumSet<ShadowMediaPlayer.State> STARTED_OR_LATER = EnumSet.of(ShadowMediaPlayer.State.STARTED,
            ShadowMediaPlayer.State.PLAYBACK_COMPLETED, ShadowMediaPlayer.State.STOPPED, ShadowMediaPlayer.State.END);

    @Before
    public void setUp() {
        // the phone's part: 2 GB free storage and a media framework that knows the app's sounds
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Any data source gets a 300 ms duration and no preparation delay, so the app's player can
        // prepare and start its sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        FileUtil.deleteFile(CARD);
        // Collects the shadow of every MediaPlayer created from here on, for assertShutterPlayed
        // to search.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void livePictureShowsAndReplaysAfterTheStreamCloses() throws Exception {
        MainActivity main = host.launchConnected(CARD);
        IjkVideoView video = main.findViewById(R.id.live_view);
        View spinner = main.findViewById(R.id.rts_loading_pbar);
        View replay = main.findViewById(R.id.rts_play_ibtn);
        // The live picture counts as up only when it plays, the spinner is gone and the replay
        // button is hidden.
        host.waitFor(() -> video.isPlaying() && !spinner.isShown() && !replay.isShown(), 20000);
        // The live stream is read from port 6789 on the loopback address.
        assertEquals("tcp://127.0.0.1:6789", playerUri(video));
        AppHost.frame(main); // the ruler places itself under its cursor in the first frame
        AppHost.screenshot(main, "device-control");

        // The camera side drops the stream; the app must then offer the replay button.
        host.camera.closeLiveStream();
        host.waitFor(replay::isShown, 15000);
        // Replay must reopen the same live address, as checked below.
        replay.performClick();
        host.waitFor(() -> !replay.isShown() && !spinner.isShown() && video.isPlaying(), 20000);
        assertEquals("tcp://127.0.0.1:6789", playerUri(video));
    }

    @Test
    public void rtspOptionPlaysTheRtspUrlAndRefusesLocalPhotos() throws Exception {
        // Saved before launch, so the live view starts in RTSP mode.
        SystemHelper.getInstance().saveRTSPSettings(true);
        MainActivity main = host.launchConnected(CARD);
        IjkVideoView video = main.findViewById(R.id.live_view);
        host.waitFor(video::isPlaying, 20000);
        // The first array entry is a format string whose host is filled with 127.0.0.1.
        String url = main.getResources().getStringArray(R.array.rtsp_jpeg_front_url)[0];
        assertEquals(String.format(url, "127.0.0.1"), playerUri(video));

        // Without a card, a photo would otherwise be taken from the live frame; in RTSP mode the
        // app refuses it with a toast instead.
        removeCard(main);
        action(main, R.string.take_photo).performClick();
        host.pump(100);
        // The reason string is passed as the format argument of photo_failed.
        assertEquals(main.getString(R.string.photo_failed, main.getString(R.string.not_supported_in_rtsp_mode)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoWithCardIsDownloadedWithShutterSound() throws Exception {
        MainActivity main = host.launchConnected(CARD);
        // Without alarm volume the shutter check below would not find a started player.
        alarmVolumeUp(main);
        waitForLive(main);
        // The photo is detected as growth of the camera's file count from this value.
        int before = host.camera.getFiles().size();
        action(main, R.string.take_photo).performClick();
        host.waitFor(() -> host.camera.getFiles().size() > before, 10000);
        FileInfo photo = newest(host.camera.getFiles());
        // Local path the app downloads this file to; it is polled until it has bytes, since the
        // download runs after the shot.
        File local = new File(DeviceFilesManager.getDownloadPath(photo));
        host.waitFor(() -> local.length() > 0, 15000);
        assertTrue(isJpeg(local));
        assertShutterPlayed();
    }

    @Test
    public void photoWithoutCardSavesALiveFrame() throws Exception {
        MainActivity main = host.launchConnected(CARD);
        alarmVolumeUp(main);
        removeCard(main);
        waitForLive(main);
        List<File> old = localFiles(".jpg");
        action(main, R.string.take_photo).performClick();
        // The card is out, so the new JPEG comes from the live frame in the app's own folder, not
        // from the camera.
        host.waitFor(() -> localFiles(".jpg").size() > old.size(), 10000);
        List<File> added = localFiles(".jpg");
        // Leaves only files that were not there before the shot.
        added.removeAll(old);
        assertTrue(added.get(0).getParentFile().getName().equals("Download") && isJpeg(added.get(0)));
        assertShutterPlayed();
    }

    @Test
    public void recordWithCardDrivesTheRecIndicatorAndTheFileList() throws Exception {
        MainActivity main = host.launchConnected(CARD);
        waitForLive(main);
        View rec = main.findViewById(R.id.record_flag);
        int before = host.camera.getFiles().size();
        action(main, R.string.video).performClick();
        // Both the camera state and the on-screen REC indicator must agree before recording counts
        // as started.
        host.waitFor(() -> host.camera.isRecording() && rec.isShown(), 10000);
        // Lets the recording run for a while so the camera has a non-empty file to list.
        host.run(1500);
        action(main, R.string.video).performClick();
        host.waitFor(() -> !host.camera.isRecording() && !rec.isShown(), 10000);
        host.waitFor(() -> host.camera.getFiles().size() > before, 10000);
        // The recording's creation time; the ruler's newest entry must reach the same value once
        // the app refreshes its list.
        String created = newest(host.camera.getFiles()).getCreateTime();
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        host.waitFor(() -> created.equals(newest(ruler.getFileInfoList()).getCreateTime()), 10000);
    }

    @Test
    public void recordWithoutCardWritesLiveFramesToALocalFile() throws Exception {
        MainActivity main = host.launchConnected(CARD);
        removeCard(main);
        waitForLive(main);
        View rec = main.findViewById(R.id.record_flag);
        List<File> old = localFiles(".avi");
        action(main, R.string.video).performClick();
        host.waitFor(rec::isShown, 10000);
        // Waits until the new .avi holds more than 60000 bytes, so frames were written before
        // recording stops.
        File avi = newAvi(old);
        action(main, R.string.video).performClick();
        host.waitFor(() -> !rec.isShown(), 10000);
        // videoFrames returns 0 until the file can be parsed, so this polls until the stopped file
        // holds more than 5 frames.
        host.waitFor(() -> videoFrames(avi) > 5, 5000);
        // Exactly one local video is added for one start and stop.
        assertEquals(1, localFiles(".avi").size() - old.size());
    }

    @Test
    public void fullScreenDoesTheSameJobsAndReturnsItsState() throws Exception {
        MainActivity main = host.launchConnected(CARD);
        waitForLive(main);
        DeviceControlLandscapeActivity land = openFullScreen(host, main);

        int before = host.camera.getFiles().size();
        land.findViewById(R.id.landscape_take_photo).performClick();
        host.waitFor(() -> host.camera.getFiles().size() > before, 10000);
        File photo = new File(DeviceFilesManager.getDownloadPath(newest(host.camera.getFiles())));
        host.waitFor(() -> photo.length() > 0, 15000);
        View rec = land.findViewById(R.id.landscape_record_flag);
        land.findViewById(R.id.landscape_video_control).performClick();
        host.waitFor(() -> host.camera.isRecording() && rec.isShown(), 10000);
        land.findViewById(R.id.landscape_video_control).performClick();
        host.waitFor(() -> !host.camera.isRecording() && !rec.isShown(), 10000);

        // The cut button switches to cut mode, shown by the download button appearing.
        land.findViewById(R.id.landscape_cut_video).performClick();
        host.waitFor(() -> land.findViewById(R.id.landscape_download).isShown(), 5000);
        land.findViewById(R.id.landscape_exit_full_screen).performClick();
        host.pump(100);
        assertTrue(land.isFinishing());
        // Leaving full screen must set LiveStreamingFragment.RESULT_CODE and finish.
        assertEquals(LiveStreamingFragment.RESULT_CODE, shadowOf(land).getResultCode());
        Intent result = shadowOf(land).getResultIntent();
        // Hands the landscape result and its launch intent to main through the shadow, so main
        // applies the returned state.
        shadowOf(main).receiveResult(land.getIntent(), shadowOf(land).getResultCode(), result);
        // Main must come back in cut mode: download offered and the photo action gone.
        host.waitFor(() -> action(main, R.string.download_file) != null, 5000);
        assertNull(action(main, R.string.take_photo));
    }

    /* ------------------------------ helpers ------------------------------ */

    /** The phone's alarm volume is up, so the shutter sounds. */
    static void alarmVolumeUp(Activity activity) {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /**
     * Unlike the first test, this does not require the replay button to be hidden.
     */
    private void waitForLive(MainActivity main) {
        IjkVideoView video = main.findViewById(R.id.live_view);
        View spinner = main.findViewById(R.id.rts_loading_pbar);
        host.waitFor(() -> video.isPlaying() && !spinner.isShown(), 20000);
    }

    /** The camera's card goes out; the app drops the clip action when it hears of it. */
    private void removeCard(MainActivity main) {
        host.camera.setCardPresent(false);
        // The poll ends once the clip action leaves the row, proof that the app has seen the card
        // go.
        host.waitFor(() -> action(main, R.string.cut_out_video) == null, 5000);
    }

    private void assertShutterPlayed() {
        host.waitFor(() -> {
            for (ShadowMediaPlayer p : players) {
                // Matched by the raw resource id of the shutter sound and by any state reached
                // after start.
                if (p.getSourceResId() == R.raw.camera_click && STARTED_OR_LATER.contains(p.getState())) {
                    return true;
                }
            }
            return false;
        }, 5000);
    }

    /** Opens the full-screen control from the action row and waits for its live picture. */
    static DeviceControlLandscapeActivity openFullScreen(AppHost host, Activity main) {
        action(main, R.string.full_screen).performClick();
        // host.next returns the landscape activity that the click started.
        DeviceControlLandscapeActivity land = host.next(DeviceControlLandscapeActivity.class, 5000);
        host.waitFor(((IjkVideoView) land.findViewById(R.id.player_view))::isPlaying, 20000);
        return land;
    }

    /** Waits for the one .avi that is not among the old ones to pass 60 000 bytes, and returns it. */
    private File newAvi(List<File> old) {
        // The list is reused by the lambda and cleared on each poll, so after the wait it holds
        // the last poll's result.
        List<File> files = new ArrayList<>();
        host.waitFor(() -> {
            files.clear();
            files.addAll(localFiles(".avi"));
            files.removeAll(old);
            // Exactly one new .avi must exist and be past 60000 bytes.
            return files.size() == 1 && files.get(0).length() > 60000;
        }, 15000);
        return files.get(0);
    }

    /** The action-row item with this name, or null when the row does not offer it. */
    static View action(Activity activity, int nameRes) {
        // Only children currently laid out in the RecyclerView are searched, so an item not bound
        // to a view counts as absent.
        RecyclerView row = activity.findViewById(R.id.live_control_view);
        String name = activity.getString(nameRes);
        for (int i = 0; i < row.getChildCount(); i++) {
            View item = row.getChildAt(i);
            TextView label = item.findViewById(R.id.item_live_function_tv);
            // contentEquals is used because getText returns a CharSequence.
            if (label != null && name.contentEquals(label.getText())) {
                return item;
            }
        }
        return null;
    }

    static String playerUri(IjkVideoView view) throws ReflectiveOperationException {
        // mUri is private in IjkVideoView, so it is read by reflection; a rename there makes this
        // throw NoSuchFieldException.
        Field field = IjkVideoView.class.getDeclaredField("mUri");
        field.setAccessible(true);
        Object uri = field.get(view);
        return uri == null ? null : uri.toString();
    }

    static FileInfo newest(List<FileInfo> files) {
        FileInfo newest = null;
        for (FileInfo f : files) {
            // Create times are compared as strings, so order follows their text; on ties the first
            // file stays, and an empty list gives null.
            if (newest == null || f.getCreateTime().compareTo(newest.getCreateTime()) > 0) {
                newest = f;
            }
        }
        return newest;
    }

    /** The app's files on the phone (its folder in external storage) whose names end so. */
    static List<File> localFiles(String suffix) {
        List<File> found = new ArrayList<>();
        // Searched from Constant.ROOT_PATH plus the app's package folder.
        collect(new File(Constant.ROOT_PATH, "com.jieli.camera168"), suffix, found);
        return found;
    }

    private static void collect(File dir, String suffix, List<File> found) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing directory, so an absent app folder yields an empty
        // list.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                // Recurses so files in subfolders such as Download are found.
                collect(f, suffix, found);
            } else if (f.getName().endsWith(suffix)) {
                found.add(f);
            }
        }
    }

    static boolean isJpeg(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // A JPEG starts with bytes FF D8; read() returns -1 at the end, so empty or one-byte
            // files give false.
            return in.read() == 0xff && in.read() == 0xd8;
        }
    }

    /** Video frames in a QuickTime/MP4 file, 0 while it cannot be read. */
    static int videoFrames(File file) {
        try (org.jcodec.common.io.FileChannelWrapper ch = NIOUtils.readableChannel(file)) {
            // The total frame count comes from the MP4 demuxer's video track metadata.
            return MP4Demuxer.createMP4Demuxer(ch).getVideoTrack().getMeta().getTotalFrames();
        } catch (IOException | RuntimeException e) {
            // A file still being written or missing its index throws; the 0 lets callers keep
            // polling.
            return 0;
        }
    }

    @Test
    public void leavingFullScreenWhileRecordingLocallyClosesTheFile() throws Exception {
        MainActivity main = host.launchConnected(CARD);
        // Without a card, recording in full screen writes a local .avi.
        removeCard(main);
        waitForLive(main);
        List<File> old = localFiles(".avi");
        DeviceControlLandscapeActivity land = openFullScreen(host, main);
        land.findViewById(R.id.landscape_video_control).performClick();
        File avi = newAvi(old);
        // Leaving full screen mid-recording must stop the recording.
        land.findViewById(R.id.landscape_exit_full_screen).performClick();
        host.pump(100);
        // The wake lock taken for the recording must be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The file must become readable with frames, showing it was closed properly.
        host.waitFor(() -> videoFrames(avi) > 5, 5000);
    }
}
