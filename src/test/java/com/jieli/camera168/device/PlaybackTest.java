/*
 * Robolectric tests that play the camera's recordings from the time ruler and download clips, in
 * portrait and full screen. Each test launches MainActivity through AppHost and waits for live
 * video and a filled ruler, then drives the ruler with synthetic touch events. Drags use a
 * pixels-per-second scale derived from the ruler's width and time range. Results are read from the
 * player's URI, the ruler's times, action-row icons, dialogs, saved preferences and the app's
 * local .mp4 files. Several helpers come from LiveTest and DeviceFilesTest; setUp clears the card
 * and registers storage before each test.
 */
package com.jieli.camera168.device;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.camera168.AppHost;
import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.ui.DeviceControlLandscapeActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.adapter.DeviceFileCoverAdapter;
import com.jieli.camera168.ui.widget.media.IjkVideoView;
import com.jieli.camera168.ui.widget.timeRuler.TimeRuler;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import static com.jieli.camera168.device.DeviceFilesTest.openVideoList;
import static com.jieli.camera168.device.LiveTest.action;
import static com.jieli.camera168.device.LiveTest.localFiles;
import static com.jieli.camera168.device.LiveTest.openFullScreen;
import static com.jieli.camera168.device.LiveTest.playerUri;
import static com.jieli.camera168.device.LiveTest.videoFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: playing the camera's recordings from the time ruler, speed and sound, and clip
 * download, in portrait and full screen, against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /**
     * Card folder for these tests, separate from LiveTest's.
     */
    private static final File CARD = new File("target/card-playback");
    private final AppHost host = AppHost.create();

    @Before
    public void setUp() {
        // Half of 1 << 20 blocks are free and available, enough for downloads and conversion.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        FileUtil.deleteFile(CARD);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void playbackPlaysTheRecordingUnderTheRulerAndMovesIt() throws Exception {
        MainActivity main = connected();
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        // Playback starts inside the newer of the card's recordings.
        FileInfo recording = latestRecording(ruler);
        play(main, ruler, recording.getStartTime().getTimeInMillis() + 10000);
        IjkVideoView video = main.findViewById(R.id.live_view);
        // Playback uses port 5678, while live uses 6789.
        assertEquals("tcp://127.0.0.1:5678", playerUri(video));
        long shown = ruler.getCurrentTimeMs();
        // While playing, the ruler's time must advance by at least 2000 ms from where it was
        // shown.
        host.waitFor(() -> ruler.getCurrentTimeMs() >= shown + 2000, 10000);
        // It must also never pass the recording's end.
        assertTrue(ruler.getCurrentTimeMs() <= recording.getEndTime().getTimeInMillis());
        assertEquals(main.getString(R.string.playback), title(main));

        // the older recording tapped in the list under the player: cut mode at its start, then play and download
        RecyclerView grid = openVideoList(host, main, 4); // each recording has a front and a rear copy
        // Index 2 is the first copy of the older recording, since each recording occupies two grid
        // cells.
        grid.getChildAt(2).performClick();
        // The tapped recording is read from the adapter at the same position.
        FileInfo older = ((DeviceFileCoverAdapter) grid.getAdapter()).getList().get(2);
        long start = older.getStartTime().getTimeInMillis();
        // Cut mode puts the ruler exactly on the recording's start time.
        host.waitFor(() -> ruler.getCurrentTimeMs() == start, 5000);
        assertEquals(main.getString(R.string.cut_video), title(main));
        View play = main.findViewById(R.id.preview_play);
        host.waitFor(play::isShown, 15000);
        play.performClick();
        // Playback must switch to the playback address.
        host.waitFor(() -> video.isPlaying() && "tcp://127.0.0.1:5678".equals(uri(video)), 20000);
        // the camera plays the window's 5 s inside the recording, then the preview comes back
        View preview = main.findViewById(R.id.preview_view_layout);
        // The preview shown and the video hidden mean the window's playback ended.
        host.waitFor(() -> preview.isShown() && !video.isShown(), 15000);

        List<File> before = localFiles(".mp4");
        action(main, R.string.download_file).performClick();
        File mp4 = awaitClip(main, before);
        int frames = videoFrames(mp4);
        assertTrue("frames " + frames, frames >= 25 && frames <= 55); // the window's 5 s inside the recording
        // The downloaded clip must appear in a visible records grid somewhere in the window.
        host.waitFor(() -> listedInShownGrid(main.getWindow().getDecorView(), mp4.getPath()), 5000);
    }

    @Test
    public void speedStepsToX16ThenTheEndStopsAndSoundStaysMutedUntilLiveAndBack() throws Exception {
        MainActivity main = connected();
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        FileInfo recording = latestRecording(ruler);
        play(main, ruler, recording.getStartTime().getTimeInMillis() + 8000);
        // Each click on the speed item steps one level, so four clicks go from x1 through x2, x4
        // and x8 to x16.
        int[] speeds = {R.mipmap.ic_fast_forward_2, R.mipmap.ic_fast_forward_4, R.mipmap.ic_fast_forward_8,
                R.mipmap.ic_fast_forward_16};
        for (int speed : speeds) {
            action(main, R.string.play_speed).performClick();
            // The lambda captures the loop's current icon id and waits for the item to show it.
            host.waitFor(() -> icon(action(main, R.string.play_speed)) == speed, 10000);
        }
        // at x16 the rest of the recording comes in a second or two: playback stops at its end
        View preview = main.findViewById(R.id.preview_view_layout);
        IjkVideoView video = main.findViewById(R.id.live_view);
        host.waitFor(() -> preview.isShown() && !video.isShown(), 15000);
        // At the end of the recording the speed returns to x1.
        assertEquals(R.mipmap.ic_fast_forward_1, icon(action(main, R.string.play_speed)));

        // Sound is muted during playback, so the icon switches to off.
        action(main, R.string.record_sound).performClick();
        host.pump(100);
        assertEquals(R.mipmap.ic_sound_off, icon(action(main, R.string.record_sound)));
        // Going back returns to live, shown by the photo action and the live address.
        action(main, R.string.op_back).performClick();
        host.waitFor(() -> video.isPlaying() && action(main, R.string.take_photo) != null, 20000);
        assertEquals("tcp://127.0.0.1:6789", playerUri(video));
        // The mute state is kept in preferences under playback_mute_state.
        assertTrue(PreferencesHelper.getSharedPreferences(main).getBoolean("playback_mute_state", false));

        // Dragging into the recording again brings back playback controls, whose sound icon must
        // still be off.
        dragRulerTo(main, ruler, recording.getStartTime().getTimeInMillis() + 15000);
        host.waitFor(() -> action(main, R.string.record_sound) != null, 5000);
        assertEquals(R.mipmap.ic_sound_off, icon(action(main, R.string.record_sound)));
    }

    @Test
    public void clipDownloadBecomesAnMp4InTheClipsTabAndExistingClipsAreRefused() throws Exception {
        MainActivity main = connected();
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        // Cut mode is entered, shown by the download action appearing.
        action(main, R.string.cut_out_video).performClick();
        host.waitFor(() -> action(main, R.string.download_file) != null, 5000);
        // the handles start 5 s either side of the centre: each is pulled in past the shortest clip
        long center = ruler.getCutCenterTimeMs();
        // The left handle moved 4 s right would reach centre minus 1 s, yet it stops at centre
        // minus 2 s, so the app holds a 4 s minimum clip.
        dragHandle(main, ruler, ruler.getCutLeftTimeMs(), 4000);
        dragHandle(main, ruler, ruler.getCutRightTimeMs(), -4000);
        host.pump(100);
        // A 50 ms tolerance covers the rounding of pixels to milliseconds.
        assertEquals(center - 2000, ruler.getCutLeftTimeMs(), 50);
        assertEquals(center + 2000, ruler.getCutRightTimeMs(), 50);

        List<File> before = localFiles(".mp4");
        action(main, R.string.download_file).performClick();
        File mp4 = awaitClip(main, before);
        int frames = videoFrames(mp4);
        assertTrue("frames " + frames, frames >= 20 && frames <= 45); // about 4 s at 10 fps
        // Conversion must remove the intermediate .mov beside the .mp4.
        File mov = new File(mp4.getPath().replace(".mp4", ".mov"));
        assertFalse(mov.exists());
        host.waitFor(() -> listedInShownGrid(main.getWindow().getDecorView(), mp4.getPath()), 5000);

        // back on the device tab, still in cut mode: a clip of 100 KB already there is refused
        main.findViewById(R.id.tab_device).performClick();
        // Lets the tab switch settle before the leftover file is written.
        host.pump(100);
        // A leftover of exactly 102400 bytes must be taken as a finished clip.
        write(mov, 102400);
        action(main, R.string.download_file).performClick();
        host.pump(100);
        // No download dialog, and the file keeps its size.
        assertFalse(downloadDialogShowing());
        assertEquals(102400, mov.length());
        // a smaller leftover is taken for a broken download: removed, and the clip downloaded again
        write(mov, 102399);
        action(main, R.string.download_file).performClick();
        host.pump(100);
        assertTrue(downloadDialogShowing());
        // The 102399-byte leftover must be deleted or overwritten by the new download.
        assertTrue(!mov.exists() || mov.length() != 102399);
        // the left handle (orange) reaches down to the ruler's bottom, as tall as the ruler
        float x = pxPerSecond(main, ruler) * (ruler.getCutLeftTimeMs() - ruler.getMinLeftTimeMs()) / 1000f + screenWidth(main) / 2f;
        // A 20-pixel-wide strip the full height of the ruler is enough to sample the handle.
        Bitmap shot = Bitmap.createBitmap(20, ruler.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Shifts the drawing so the handle's x lands on the strip's column 10.
        canvas.translate(10 - x, 0);
        ruler.draw(canvas);
        // Samples 5 dp above the ruler's bottom edge, converted to pixels by display density.
        int c = shot.getPixel(10, ruler.getHeight() - Math.round(5 * main.getResources().getDisplayMetrics().density));
        // Strong red, some green and little blue means orange; the hex colour is the failure
        // message.
        assertTrue(Integer.toHexString(c), Color.red(c) > 192 && Color.green(c) > 100 && Color.blue(c) < 64);
    }

    @Test
    public void landscapePlaysBackAndDownloadsAClip() throws Exception {
        MainActivity main = connected();
        DeviceControlLandscapeActivity land = openFullScreen(host, main);
        IjkVideoView video = land.findViewById(R.id.player_view);
        TimeRuler ruler = land.findViewById(R.id.landscape_time_ruler);
        FileInfo recording = latestRecording(ruler);

        View play = land.findViewById(R.id.landscape_play);
        // Same drag as in portrait, on the landscape ruler.
        dragRulerTo(land, ruler, recording.getStartTime().getTimeInMillis() + 10000);
        host.waitFor(play::isShown, 15000);
        play.performClick();
        host.waitFor(() -> video.isPlaying() && "tcp://127.0.0.1:5678".equals(uri(video)), 20000);

        // The landscape cut button shows the download button, which starts the clip download.
        land.findViewById(R.id.landscape_cut_video).performClick();
        host.waitFor(() -> land.findViewById(R.id.landscape_download).isShown(), 5000);
        List<File> before = localFiles(".mp4");
        land.findViewById(R.id.landscape_download).performClick();
        File mp4 = awaitClip(land, before);
        assertTrue(videoFrames(mp4) > 0);
        // The intermediate .mov must be gone after conversion.
        assertFalse(new File(mp4.getPath().replace(".mp4", ".mov")).exists());
    }

    @Test
    public void pinchingInStepsTheScaleWithTheWidth() throws Exception {
        MainActivity main = connected();
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        AppHost.frame(main);
        assertEquals(2, ruler.getTimeRulerMapIndex()); // an hour a screen
        // two fingers close to a fifth (6 hours a screen), then a sixth of that (29 hours: a day)
        pinch(ruler, 8000, 7900, 1600, 270);
        // The two pinch steps must move the scale index from 2 to 4.
        assertEquals(4, ruler.getTimeRulerMapIndex());
    }

    /* ------------------------------ helpers ------------------------------ */

    private MainActivity connected() throws Exception {
        // Waits for live video and a non-empty ruler list, so latestRecording has files to choose
        // from.
        MainActivity main = host.launchConnected(CARD);
        IjkVideoView video = main.findViewById(R.id.live_view);
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        host.waitFor(() -> video.isPlaying() && ruler.getFileInfoList() != null
                && !ruler.getFileInfoList().isEmpty(), 20000);
        return main;
    }

    /** The camera's latest recording (its card starts with two, 10 and 5 minutes old). */
    private static FileInfo latestRecording(TimeRuler ruler) {
        FileInfo latest = null;
        for (FileInfo f : ruler.getFileInfoList()) {
            // Only videos count; the latest is chosen by start time, and null comes back if there
            // are none.
            if (f.isVideo() && (latest == null || f.getStartTime().after(latest.getStartTime()))) {
                latest = f;
            }
        }
        return latest;
    }

    private static String title(MainActivity main) {
        // The title in the top bar tells playback from cut mode.
        return ((TextView) main.findViewById(R.id.top_bar_center_tv)).getText().toString();
    }

    /** Drags the ruler into the past until time t is under its cursor, then taps play on the preview. */
    private void play(MainActivity main, TimeRuler ruler, long t) {
        dragRulerTo(main, ruler, t);
        View play = main.findViewById(R.id.preview_play);
        // Waits for the speed action, which shows playback mode, and the preview's play button.
        host.waitFor(() -> action(main, R.string.play_speed) != null && play.isShown(), 15000);
        play.performClick();
        IjkVideoView video = main.findViewById(R.id.live_view);
        // Playing is confirmed by the playback address on port 5678.
        host.waitFor(() -> video.isPlaying() && "tcp://127.0.0.1:5678".equals(uri(video)), 20000);
    }

    /** A finger drags the ruler sideways so that time t comes under the cursor (to a pixel). */
    private void dragRulerTo(Activity activity, TimeRuler ruler, long t) {
        AppHost.frame(activity); // the ruler lays itself out under its cursor while drawing
        // For a past t, dx is positive and the finger moves right; for example, 10 s earlier at 20
        // px/s gives dx 200 and a swipe from 200 to 400.
        float dx = Math.round((ruler.getCurrentTimeMs() - t) / 1000f * pxPerSecond(activity, ruler));
        swipe(ruler, 200, 200 + dx);
        // Lets the ruler's handlers run after the gesture.
        host.pump(100);
    }

    /** A finger drags a cut handle at time handleMs by deltaMs. */
    private void dragHandle(Activity activity, TimeRuler ruler, long handleMs, long deltaMs) {
        AppHost.frame(activity);
        float pps = pxPerSecond(activity, ruler);
        // Same mapping as handleX: time to pixel, plus half a screen of left padding.
        float x = pps * (handleMs - ruler.getMinLeftTimeMs()) / 1000f + screenWidth(activity) / 2f;
        // deltaMs is converted to pixels, so a negative value moves the handle left.
        swipe(ruler, x, x + deltaMs / 1000f * pps);
        host.pump(100);
    }

    /** Two fingers on the view, spans[0] apart, move apart or together to each next span. */
    private void pinch(View view, float... spans) {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at x 0, so the second finger's x equals the span.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        // Pointer index 1 shifted into the action bits marks the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i < spans.length; i++) {
            // The first span puts the second finger down; later spans are moves. Each step is
            // pumped so the ruler handles it before the next.
            view.dispatchTouchEvent(fingers(t, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, spans[i]));
            host.pump(100);
        }
        // The second finger lifts at the last span, then the first finger.
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | second, spans[spans.length - 1]));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 10, 0));
    }

    private static MotionEvent fingers(long t, int action, float span) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The first pointer keeps id 0; the second gets id 1.
        ids[1].id = 1;
        at[1].x = span;
        at[0].y = at[1].y = 10;
        // Two pointers from a touchscreen source, with meta, button, device, edge and flags all
        // zero and precision 1.
        return MotionEvent.obtain(t, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // Touches at the view's vertical middle.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // One move between down and up, 50 ms apart; equal from and to values make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static int screenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** The ruler spans its time range over its width less one screen. */
    private static float pxPerSecond(Activity activity, TimeRuler ruler) {
        // The time range is in whole seconds through long division; the width spans it less one
        // screen.
        long seconds = (ruler.getMaxRightTimeMs() - ruler.getMinLeftTimeMs()) / 1000;
        // For example, a ruler 4680 px wide on a 1080 px screen over 3600 s gives 1 px per second.
        return (ruler.getWidth() - screenWidth(activity)) / (float) seconds;
    }

    /**
     * Waits for the download dialog and returns the clip that the conversion left (the one new
     * .mp4); the dialog's two bars show the download and the conversion.
     */
    private File awaitClip(Activity activity, List<File> before) {
        host.waitFor(this::downloadDialogShowing, 10000);
        // The latest dialog is the one just found showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View download = dialog.findViewById(R.id.download_progress_bar);
        View convert = dialog.findViewById(R.id.convert_progress_bar);
        host.waitFor(() -> {
            List<File> now = localFiles(".mp4");
            now.removeAll(before);
            // Done when a new .mp4 exists and the dialog has closed.
            return !now.isEmpty() && !downloadDialogShowing();
        }, 30000);
        // The download bar must finish at 100; the conversion bar only has to have moved.
        assertEquals(100, progress(download));
        assertTrue(progress(convert) > 0);
        List<File> now = localFiles(".mp4");
        now.removeAll(before);
        // Exactly one new .mp4 must be left.
        assertEquals(1, now.size());
        return now.get(0);
    }

    private boolean downloadDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any other latest dialog does not count, because it lacks the download progress bar.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.download_progress_bar) != null;
    }

    private static int progress(View bar) {
        try {
            // getDeclaredField looks only at the bar's own class, so a bar whose class does not
            // declare mProgress fails the test.
            Field field = bar.getClass().getDeclaredField("mProgress");
            field.setAccessible(true);
            return field.getInt(bar);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a shown grid of the records tab lists the file. */
    private static boolean listedInShownGrid(View view, String path) {
        // Only a visible grid with the picture_list id is searched; items are matched by FileInfo
        // path.
        if (view.getId() == R.id.picture_list && view.isShown()) {
            AdapterView<?> grid = (AdapterView<?>) view;
            for (int i = 0; i < grid.getCount(); i++) {
                Object item = grid.getItemAtPosition(i);
                if (item instanceof FileInfo && path.equals(((FileInfo) item).getPath())) return true;
            }
        }
        // Recurses through every child, so the grid can sit anywhere in the window.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listedInShownGrid(((ViewGroup) view).getChildAt(i), path)) return true;
            }
        }
        return false;
    }

    private static int icon(View item) {
        // Gives 0 for a missing item or an empty image, so polls can compare without null checks.
        if (item == null) return 0;
        ImageView image = item.findViewById(R.id.item_live_function_img);
        // Compares the resource id the drawable was created from, read from its shadow.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String uri(IjkVideoView video) {
        try {
            return playerUri(video);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void write(File file, int bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes zero bytes of the given count, replacing any earlier content.
            out.write(new byte[bytes]);
        }
    }

    /** Job 6: five thumbnails asked for while the first loads (the window moved, then both handles): the first still shows. */
    @Test
    public void cutThumbnailsAskedForTogetherAllCome() throws Exception {
        MainActivity main = connected();
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        action(main, R.string.cut_out_video).performClick();
        host.waitFor(main.findViewById(R.id.preview_play)::isShown, 15000); // the centre's thumbnail comes last
        host.run(1500);
        ImageView center = main.findViewById(R.id.preview_center_thumb);
        // The current centre thumbnail; the test passes when the view holds a different drawable.
        Drawable shown = center.getDrawable();
        AppHost.frame(main);
        float pps = pxPerSecond(main, ruler);
        // Starts on the centre of the cut window.
        float x = handleX(main, ruler, ruler.getCutCenterTimeMs());
        // Moves the window 3 s to the left.
        swipe(ruler, x, x - 3 * pps); // the window's three thumbnails, then both handles'
        boolean[] asked = {false};
        // The posted task runs after those already queued on the main looper, marking when the
        // window's requests have been handled.
        new Handler(Looper.getMainLooper()).post(() -> asked[0] = true);
        x = handleX(main, ruler, ruler.getCutLeftTimeMs());
        // The left handle is moved 1 s right, then the right handle 1 s left.
        swipe(ruler, x, x + pps);
        x = handleX(main, ruler, ruler.getCutRightTimeMs());
        swipe(ruler, x, x - pps);
        while (!asked[0]) shadowOf(Looper.getMainLooper()).runOneTask(); // the window's three are asked for
        Thread.sleep(300); // the centre's loads; its answer comes after the handles' two
        // The centre thumbnail must still be replaced even though the later requests answered
        // first.
        host.waitFor(() -> center.getDrawable() != shown, 20000);
    }

    private static float handleX(Activity activity, TimeRuler ruler, long ms) {
        // Handle x in ruler coordinates, using the same mapping as dragHandle.
        return pxPerSecond(activity, ruler) * (ms - ruler.getMinLeftTimeMs()) / 1000f + screenWidth(activity) / 2f;
    }

    @Test
    public void fullScreenOpenedAgainTakesTapsOnItsPicture() throws Exception {
        MainActivity main = connected();
        DeviceControlLandscapeActivity first = openFullScreen(host, main);
        swipe(first.findViewById(R.id.player_view), 10, 10); // a tap
        // The first full-screen activity is closed before opening it again.
        first.findViewById(R.id.landscape_exit_full_screen).performClick();
        host.pump(100);
        DeviceControlLandscapeActivity land = openFullScreen(host, main);
        IjkVideoView video = land.findViewById(R.id.player_view);
        TimeRuler ruler = land.findViewById(R.id.landscape_time_ruler);
        View play = land.findViewById(R.id.landscape_play);
        dragRulerTo(land, ruler, latestRecording(ruler).getStartTime().getTimeInMillis() + 10000);
        host.waitFor(play::isShown, 15000);
        play.performClick();
        View preview = land.findViewById(R.id.landscape_preview_layout);
        // While playing, the preview is hidden.
        host.waitFor(() -> video.isPlaying() && "tcp://127.0.0.1:5678".equals(uri(video)) && !preview.isShown(), 20000);
        // A tap on the second activity's picture must bring the preview back.
        swipe(video, 10, 10);
        assertTrue(preview.isShown());
    }
}
