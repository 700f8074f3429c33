package com.jieli.camera168.record;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.jieli.camera168.AppHost;
import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.thread.FileScanner;
import com.jieli.camera168.tool.IProgressListener;
import com.jieli.camera168.tool.MovConvertMp4Helper;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.VideoActivity;
import com.jieli.camera168.util.Constant;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.ScanFilesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import camera.CameraStreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local records (issue 7): clips and photos placed in the app's download folder as its own
 * downloads name them, browsed, selected, deleted, shared, played and viewed from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest {
    /**
     * Launches activities, waits for conditions and is shut down after every test in tearDown.
     */
    private final AppHost host = AppHost.create();
    /**
     * Replaced in every setUp; clip and photo add their paths to it, and delete checks which paths
     * the app removed.
     */
    private MediaStoreHost mediaStore;
    /**
     * Set only by openRecords, launch or launchConnected, so text, grid, tap and tapItem fail with
     * a null main if called earlier.
     */
    private MainActivity main;

    /**
     * The phone's storage stays where the app first found it (Constant.ROOT_PATH is read once per
     * run), and the app's folder starts empty.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constant.ROOT_PATH));
        // Clearing the package-named folder keeps files from earlier tests out of the folder count
        // that showRecords waits on.
        FileUtil.deleteFile(new File(Constant.ROOT_PATH, host.app().getPackageName()));
        // Registering under the media authority routes the app's MediaStore deletes to
        // MediaStoreHost instead of a real provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    }

    /**
     * The phone's media store as far as the app uses it: the files its media scanner registered
     * (here, the files placed as downloads), removed by path as MediaProvider does.
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Full file paths; being a set, adding a path twice keeps one entry.
         */
        final Set<String> paths = new HashSet<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes only when the selection is exactly the DATA column followed by =? and
            // args[0] is a registered path, then reports one row; any other selection, or an
            // unknown path, returns 0 and leaves the set unchanged.
            return MediaStore.MediaColumns.DATA.concat("=?").equals(selection) && paths.remove(args[0]) ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries yield no cursor, so the tests rely only on delete.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Must be the folder the app scans, or showRecords counts files the scanner never reports and
     * its wait runs out.
     */
    private File downloadDir() {
        return new File(FileUtil.splicingFilePath(host.app().getPackageName(), "uuid-0001", "FMedia", "Download"));
    }

    /** A clip as the app's download leaves it: the device file's name, converted to .mp4. */
    private File clip(String createTime, int seconds) throws Exception {
        FileInfo info = new FileInfo();
        info.setVideo(true);
        // Characters 4 to 8 of createTime are month and day, so 20240101120000 gives
        // /DCIM/1/REC0101.MOV.
        info.setPath("/DCIM/1/REC" + createTime.substring(4, 8) + ".MOV");
        info.setCreateTime(createTime);
        info.setDuration(seconds);
        // The replace only turns a lowercase .mov ending into .mp4; any other ending is left as it
        // is.
        File file = new File(downloadDir(), FileUtil.getDownloadFilename(info).replace(".mov", ".mp4"));
        // The same seconds value is the FileInfo duration, so playClip's 4-second clip should show
        // a 00:04 total.
        CameraStreams.writeVideo(file, 0, seconds);
        // Registered so delete can later check that the app removed this path from the media
        // store.
        mediaStore.paths.add(file.getPath());
        return file;
    }

    private File photo(String createTime) throws Exception {
        FileInfo info = new FileInfo();
        // Unlike clip, setVideo is never called, and the JPG name comes from the day the same way.
        info.setPath("/DCIM/1/IMG" + createTime.substring(4, 8) + ".JPG");
        info.setCreateTime(createTime);
        File file = new File(downloadDir(), FileUtil.getDownloadFilename(info));
        CameraStreams.writePhoto(file);
        mediaStore.paths.add(file.getPath());
        return file;
    }

    private String text(int id) {
        // Reads whatever TextView the id finds in main, such as the top bar title or the selected
        // counter.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String str(int res) {
        return main.getString(res);
    }

    private GridView grid() {
        return main.findViewById(R.id.picture_list);
    }

    /** Item times in grid order. */
    private List<String> times() {
        List<String> list = new ArrayList<>();
        // Only the grid's attached children are read, so these are the rows on screen rather than
        // the whole adapter: with 20 photos only 12 come back.
        for (int i = 0; i < grid().getChildCount(); i++) {
            list.add(((TextView) grid().getChildAt(i).findViewById(R.id.video_photo_time)).getText().toString());
        }
        return list;
    }

    /** Waits until Glide has finished the covers (or pictures) under this view. */
    private void waitPictures(View root) {
        // Fails after 10 seconds if some cover never completes or fails.
        host.waitFor(() -> allDone(root), 10000);
    }

    private static boolean allDone(View v) {
        // An ImageView whose tag is a Glide Request counts as done once that request is complete
        // or has failed.
        if (v instanceof ImageView && v.getTag() instanceof Request) return ((Request) v.getTag()).isComplete() || ((Request) v.getTag()).isFailed();
        // A group is done only when every child is; leaves without a Request tag count as done at
        // once.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (!allDone(((ViewGroup) v).getChildAt(i))) return false;
        }
        return true;
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        // The 100 ms pump lets work the click posted run before the next assertion.
        host.pump(100);
    }

    private void tapItem(int position) {
        GridView grid = grid();
        // Position serves as both child index and adapter position, which only holds while the
        // first visible row is row 0.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        host.pump(100);
    }

    /** Starts the app and opens the records tab on the clips (or pictures) with n items. */
    private void openRecords(boolean pictures, int n) {
        main = host.launch(MainActivity.class);
        showRecords(pictures, n);
    }

    /** The user looks at the records once the app's first scan of its folders is done. */
    private void showRecords(boolean pictures, int n) {
        // Listed before any tap, so files written later are not counted; a missing folder would
        // make files null and the wait below throw.
        File[] files = downloadDir().listFiles();
        // The scanner's clips plus pictures must equal the folder's file count: browse's 2 clips
        // and 3 photos give 5.
        host.waitFor(() -> FileScanner.getInstance().getVideoList().size()
                + FileScanner.getInstance().getPictureList().size() == files.length, 10000);
        host.run(300);
        tap(R.id.tab_record);
        if (pictures) tap(R.id.record_table_picture);
        // Waits for exactly n attached rows, so n must be what fits on screen, not the total.
        host.waitFor(() -> grid() != null && grid().getChildCount() == n, 10000);
    }

    /**
     * Grid order comes from capture time, newest first, not from write order: photos written 03,
     * 05, 04 show as 05, 04, 03.
     */
    @Test
    public void browse() throws Exception {
        clip("20240101120000", 3);
        clip("20240102120000", 4);
        photo("20240103120000");
        photo("20240105120000");
        photo("20240104120000");
        openRecords(false, 2);
        assertEquals(List.of("2024/01/02 12:00:00", "2024/01/01 12:00:00"), times());
        waitPictures(grid());
        AppHost.screenshot(main, "records_clips");
        tap(R.id.record_table_picture);
        host.waitFor(() -> grid().getChildCount() == 3, 10000);
        assertEquals(List.of("2024/01/05 12:00:00", "2024/01/04 12:00:00", "2024/01/03 12:00:00"), times());
        waitPictures(grid());
        AppHost.screenshot(main, "records_pictures");
        // a clip downloaded meanwhile (MOV converted to MP4) shows when the app returns to the clips
        tap(R.id.tab_device);
        // Written directly under a download-style name with a lowercase .mov, so the converter
        // produces the .mp4 beside it.
        File mov = new File(downloadDir(), "REC_F_20240106120000_2_REC0106.mov");
        CameraStreams.writeVideo(mov, 0, 2);
        MovConvertMp4Helper.getInstance().movConvertMp4(mov.getPath(), 2, mov.getPath().replace(".mov", ".mp4"),
                new IProgressListener() {
                    public void onStart(String url) {
                    }

                    public void onProgress(float progress) {
                    }

                    // Only onStop does anything here: it rescans the new file and switches back to
                    // the records tab.
                    public void onStop(String savePath) { // as LiveStreamingFragment's listener
                        ScanFilesHelper.getInstance().scanFiles(savePath);
                        main.toRecordFragment();
                    }

                    public void onError(int code, String msg) {
                    }
                });
        // Three rows means the two earlier clips plus the converted one, shown while the clips tab
        // is visible again.
        host.waitFor(() -> grid() != null && grid().isShown() && grid().getChildCount() == 3, 10000);
        assertEquals("2024/01/06 12:00:00", times().get(0));
        assertEquals(View.VISIBLE, grid().getChildAt(0).findViewById(R.id.image_new_flag).getVisibility());
    }

    @Test
    public void editMode() throws Exception {
        clip("20240101120000", 3);
        clip("20240102120000", 3);
        clip("20240103120000", 3);
        openRecords(false, 3);
        // The same right-hand top bar button enters edit mode and, relabelled exit, leaves it.
        tap(R.id.top_bar_right_tv);
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.file_operation_layout).getVisibility());
        assertEquals(str(R.string.selected) + ": 0", text(R.id.top_bar_center_tv));
        assertEquals(str(R.string.exit), text(R.id.top_bar_right_tv));
        tapItem(1);
        assertEquals(str(R.string.selected) + ": 1", text(R.id.top_bar_center_tv));
        assertEquals(View.VISIBLE, grid().getChildAt(1).findViewById(R.id.item_select_state).getVisibility());
        // Select all marks every item and relabels the left button; tapping a selected item next
        // deselects it and restores the label.
        tap(R.id.top_bar_left_tv);
        assertEquals(str(R.string.selected) + ": 3", text(R.id.top_bar_center_tv));
        assertEquals(str(R.string.deselect_all), text(R.id.top_bar_left_tv));
        tapItem(0);
        assertEquals(str(R.string.selected) + ": 2", text(R.id.top_bar_center_tv));
        assertEquals(str(R.string.select_all), text(R.id.top_bar_left_tv));
        tap(R.id.top_bar_right_tv);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_bar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.file_operation_layout).getVisibility());
        assertEquals(str(R.string.my_record), text(R.id.top_bar_center_tv));
        // Leaving edit mode also hides the tick on the item that was still selected.
        assertEquals(View.GONE, grid().getChildAt(1).findViewById(R.id.item_select_state).getVisibility());
        // no pictures: no edit mode
        tap(R.id.record_table_picture);
        // With an empty pictures tab, asking for edit mode only shows a toast and leaves the bar
        // and labels unchanged.
        tap(R.id.top_bar_right_tv);
        assertEquals(host.app().getString(R.string.no_file), ShadowToast.getTextOfLatestToast()); // the application's text
        assertEquals(View.GONE, main.findViewById(R.id.file_operation_layout).getVisibility());
        assertEquals(str(R.string.select), text(R.id.top_bar_right_tv));
    }

    @Test
    public void delete() throws Exception {
        File older = clip("20240101120000", 3);
        File newer = clip("20240102120000", 3);
        File p1 = photo("20240103120000");
        File p2 = photo("20240104120000");
        openRecords(false, 2);
        tap(R.id.top_bar_right_tv);
        // Deleting with nothing selected shows a toast and removes nothing.
        tap(R.id.delete_file_btn);
        assertEquals(str(R.string.please_select_a_file), ShadowToast.getTextOfLatestToast());
        // Row 1 in newest-first order is the older clip from 2024/01/01.
        tapItem(1);
        tap(R.id.delete_file_btn);
        // After the delete the counter drops back to zero while edit mode stays open.
        host.waitFor(() -> grid().getChildCount() == 1, 5000);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(List.of("2024/01/02 12:00:00"), times());
        assertEquals(str(R.string.selected) + ": 0", text(R.id.top_bar_center_tv));
        assertFalse(mediaStore.paths.contains(older.getPath()));
        assertTrue(mediaStore.paths.contains(newer.getPath()));
        // all the pictures: edit mode ends with the list
        tap(R.id.top_bar_right_tv);
        tap(R.id.record_table_picture);
        host.waitFor(() -> grid().getChildCount() == 2, 5000);
        tap(R.id.top_bar_right_tv);
        tap(R.id.top_bar_left_tv);
        tap(R.id.delete_file_btn);
        host.waitFor(() -> grid().getChildCount() == 0, 5000);
        assertFalse(p1.exists() || p2.exists());
        // Deleting both photos leaves only the newer clip in the media store.
        assertEquals(Set.of(newer.getPath()), mediaStore.paths);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_file_tv).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_bar).getVisibility());
        assertEquals(str(R.string.my_record), text(R.id.top_bar_center_tv));
    }

    private Intent chooserTarget() {
        // Takes the next started activity off the shadow application's queue, so a second call
        // sees only later starts; with none started this is null and the next line throws.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the intent the chooser wraps, the one the user's chosen app would receive.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void share() throws Exception {
        File clip = clip("20240101120000", 3);
        clip("20240102120000", 3);
        photo("20240103120000");
        photo("20240104120000");
        openRecords(false, 2);
        tap(R.id.top_bar_right_tv);
        // Row 1 is the older clip, the file held in clip.
        tapItem(1);
        tap(R.id.share_file_btn);
        Intent send = chooserTarget();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI from the app's FileProvider rather than as a file
        // path.
        assertEquals("com.jieli.camera168.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(clip.getName()));
        tap(R.id.top_bar_left_tv); // both clips: one video at a time only
        tap(R.id.share_file_btn);
        assertEquals(str(R.string.only_support_one_sharing), ShadowToast.getTextOfLatestToast());
        tap(R.id.top_bar_right_tv);
        tap(R.id.record_table_picture);
        host.waitFor(() -> grid().getChildCount() == 2, 5000);
        tap(R.id.top_bar_right_tv);
        tap(R.id.top_bar_left_tv);
        // Both photos go out together in one send-multiple intent, unlike clips.
        tap(R.id.share_file_btn);
        send = chooserTarget();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().startsWith("content://com.jieli.camera168.fileprovider/"));
    }

    @Test
    public void shareRefusedWhileConnected() throws Exception {
        clip("20240101120000", 3);
        // The app starts already connected to a camera whose card is the given folder.
        main = host.launchConnected(new File("target/camera-card"));
        showRecords(false, 1);
        tap(R.id.top_bar_right_tv);
        tapItem(0);
        tap(R.id.share_file_btn);
        assertEquals(str(R.string.make_sure_phone_can_access_internet), ShadowToast.getTextOfLatestToast());
        // The refusal starts no chooser at all.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Drags the seek bar's thumb to that fraction of its width, as a finger does. */
    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // The usable track lies between the paddings: a 500-wide bar with 20 padding on each side
        // at 0.5 gives 20 + 0.5 * 460 = 250.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        // Down and up 50 ms apart at the same point, mid-height, act as a tap on the track.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void playClip() throws Exception {
        File clip = clip("20240101120000", 4);
        openRecords(false, 1);
        tapItem(0);
        VideoActivity player = host.next(VideoActivity.class, 5000);
        host.waitFor(() -> "00:04".equals(((TextView) player.findViewById(R.id.video_player_total_time)).getText().toString()), 10000);
        assertEquals(clip.getName(), ((TextView) player.findViewById(R.id.player_top_bar)).getText().toString());
        SeekBar bar = player.findViewById(R.id.video_player_progress);
        // The bar's maximum equals the clip's seconds, so progress counts whole seconds.
        assertEquals(4, bar.getMax());
        host.run(1200);
        assertTrue(bar.getProgress() >= 1);
        player.findViewById(R.id.play_pause).performClick(); // pause
        host.pump(100);
        // Read after the pause so the 1.5 seconds that follow must leave progress unchanged.
        int paused = bar.getProgress();
        host.run(1500);
        assertEquals(paused, bar.getProgress());
        drag(bar, 0.5f);
        // Half of a 4-second bar is second 2.
        assertEquals("00:02", ((TextView) player.findViewById(R.id.video_player_current_time)).getText().toString());
        player.findViewById(R.id.play_pause).performClick(); // play on to the end
        host.waitFor(() -> bar.getProgress() == 4, 10000);
        assertEquals("00:04", ((TextView) player.findViewById(R.id.video_player_current_time)).getText().toString());
        // the system starts the activity in the orientation its manifest asks for
        int declared = host.app().getPackageManager().getActivityInfo(player.getComponentName(), 0).screenOrientation;
        player.setRequestedOrientation(declared);
        // The full-screen button toggles: first to sensor landscape, then back to portrait.
        player.findViewById(R.id.video_full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.video_full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        player.findViewById(R.id.video_close).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void viewPhotos() throws Exception {
        File p1 = photo("20240103120000");
        File p2 = photo("20240104120000");
        photo("20240105120000");
        openRecords(true, 3);
        // Row 1 of 05, 04, 03 is the photo from 2024/01/04, which is p2.
        tapItem(1);
        CommonActivity viewer = host.next(CommonActivity.class, 5000);
        host.pump(100);
        ViewPager pager = viewer.findViewById(R.id.photo_view_pager);
        assertEquals(1, pager.getCurrentItem());
        // The pager index is zero-based and the counter one-based, so index 1 shows 2 / 3.
        assertEquals("2 / 3", ((TextView) viewer.findViewById(R.id.photo_view_counter)).getText().toString());
        assertEquals(p2.getName(), ((TextView) viewer.findViewById(R.id.top_bar_center_tv)).getText().toString());
        waitPictures(pager);
        AppHost.screenshot(viewer, "photo_viewer");
        // Index 2 is the oldest photo, 2024/01/03, which is p1.
        pager.setCurrentItem(2);
        host.pump(100);
        assertEquals("3 / 3", ((TextView) viewer.findViewById(R.id.photo_view_counter)).getText().toString());
        assertEquals(p1.getName(), ((TextView) viewer.findViewById(R.id.top_bar_center_tv)).getText().toString());
    }

    @Test
    public void videoPlayerFragment() throws Exception {
        File clip = clip("20240101120000", 3);
        main = host.launch(MainActivity.class);
        Bundle bundle = new Bundle();
        // path_list carries the single clip path as a plain string.
        bundle.putString("path_list", clip.getPath());
        CommonActivity.gotoSubFragment(main, "VideoPlayerFragment", bundle);
        CommonActivity player = host.next(CommonActivity.class, 5000);
        host.waitFor(() -> "00:03".equals(((TextView) player.findViewById(R.id.video_player_total_time)).getText().toString()), 10000);
        assertEquals(clip.getName(), ((TextView) player.findViewById(R.id.top_bar_center_tv)).getText().toString());
        SeekBar bar = player.findViewById(R.id.video_player_progress);
        // Playback reaches the end of the 3-second clip without any tap, then close finishes the
        // activity.
        host.waitFor(() -> bar.getProgress() == 3, 10000);
        player.findViewById(R.id.video_close).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void editModeAgainStartsWithNothingSelected() throws Exception {
        // Days 10 to 29 give 20 photos, more than the grid shows at once.
        for (int day = 10; day < 30; day++) photo("202401" + day + "120000");
        openRecords(true, 12); // 12 of the 20 fit on the screen
        tap(R.id.top_bar_right_tv);
        // Everything is selected, then edit mode is left and entered again.
        tap(R.id.top_bar_left_tv); // all, then out of edit mode and back in
        tap(R.id.top_bar_right_tv);
        tap(R.id.top_bar_right_tv);
        int last = grid().getCount() - 1;
        // Scrolling brings row 19 on screen so it has an attached child to click.
        grid().setSelection(last);
        host.pump(100);
        // The child index is the adapter position minus the first visible position, since children
        // exist only for visible rows.
        grid().performItemClick(grid().getChildAt(last - grid().getFirstVisiblePosition()), last, last);
        host.pump(100);
        // One selected shows the earlier select-all did not carry over; had it carried over, this
        // click would have deselected row 19 and left 19.
        assertEquals(str(R.string.selected) + ": 1", text(R.id.top_bar_center_tv));
    }
}
