/*
 * Robolectric tests of the connected camera's files as MainActivity shows them: grids with cached
 * covers and paging, the time ruler, taps, downloads, and the effects of card and file events.
 * Each test first builds a card folder with card(), then has AppHost launch a MainActivity already
 * connected to a camera on that folder. Results are read from the grid adapters, JSonManager's
 * lists, the TimeRuler, and files at DeviceFilesManager's paths. Two helpers drive the video tab
 * and its pull-up, and two more decide whether covers were saved and whether an image shows a real
 * picture.
 */
package com.jieli.camera168.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jieli.camera168.AppHost;
import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.JSonManager;
import com.jieli.camera168.ui.DeviceControlLandscapeActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.adapter.DeviceFileCoverAdapter;
import com.jieli.camera168.ui.widget.timeRuler.TimeRuler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import camera.CameraStreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The camera's files under the live picture: video and photo lists with covers and thumbnails,
 * the time ruler, tapping and downloading a file, and the card's events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceFilesTest {
    /**
     * A field initialiser, so every test instance, and so every test, gets its own host.
     */
    private final AppHost host = AppHost.create();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Job 1: the list is fetched and parsed newest first, shown 6 at a time with cached covers, and drawn on the ruler. */
    @Test
    public void videoListLoadsInPagesOfSixWithCoversAndRulerSpans() throws Exception {
        // 8 videos and 1 photo on the card; the grid is expected to load 6 videos first.
        MainActivity main = host.launchConnected(card("videos", 8, 1));
        RecyclerView grid = openVideoList(host, main, 6);
        List<FileInfo> videos = JSonManager.getInstance().getVideoInfoList();
        assertEquals(8, videos.size());
        List<FileInfo> shown = ((DeviceFileCoverAdapter) grid.getAdapter()).getList();
        // Each entry must be strictly newer than the next, so two equal create times would also
        // fail.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).getCreateTime().compareTo(shown.get(i).getCreateTime()) > 0);
        }
        // Covers for the first page of six must reach the cache, and the eighth video (index 7),
        // which is not on that page, must have none.
        host.waitFor(() -> coversCached(videos.subList(0, 6)), 20000);
        assertFalse(new File(DeviceFilesManager.getCacheThumbPath(videos.get(7))).exists());
        assertTrue(DeviceFilesManager.getCacheThumbPath(videos.get(0)).contains("/.thumbnail/"));
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        for (FileInfo v : videos) {
            // Probes the middle of each recording: start plus duration × 500 ms, half the duration
            // when it is counted in seconds; a 6-second file starting at t is probed at t + 3000.
            long middle = v.getStartTime().getTimeInMillis() + v.getDuration() * 500L;
            assertEquals(v, ruler.findSelectedFile(middle));
        }
        host.waitFor(() -> showsPicture(grid.getChildAt(0).findViewById(R.id.image_view)), 20000);
        AppHost.screenshot(main, "device-video-list");
        AppHost.screenshot(main, "device-video-list"); // the ruler centres itself on its first draw

        host.pump(1500); // the cover session ends 1 s after the last cover; until then another request is refused
        // The pull-up at the end of the grid must load the rest: 8 items, with covers cached for
        // all of them.
        pullUp(main.findViewById(R.id.refresh_video_layout), grid);
        host.waitFor(() -> grid.getAdapter().getItemCount() == 8 && coversCached(videos), 20000);
        // Child 1 of the refresh layout is its footer; it must be GONE before the next pull, so
        // that pull counts as a new request.
        View footer = ((android.view.ViewGroup) main.findViewById(R.id.refresh_video_layout)).getChildAt(1);
        host.waitFor(() -> footer.getVisibility() == View.GONE, 10000);
        ShadowToast.reset();
        // With all 8 loaded, another pull must bring the no_more_data toast and add nothing.
        // ShadowToast.reset beforehand makes the wait see only this toast.
        pullUp(main.findViewById(R.id.refresh_video_layout), grid);
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(main.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    /** Job 2, and the tap rule: photos show their pictures from the camera; a photo no recording covers is not found on the ruler. */
    @Test
    public void photoListShowsThumbnailsAndTapOutsideRecordingsIsNotFound() throws Exception {
        MainActivity main = host.launchConnected(card("photos", 0, 0));
        RecyclerView grid = main.findViewById(R.id.device_photo_grid_view);
        // With no files asked of card(), the photo grid is expected to show 2 items.
        host.waitFor(() -> grid.getChildCount() == 2, 20000);
        List<FileInfo> shown = ((DeviceFileCoverAdapter) grid.getAdapter()).getList();
        // The adapter's list must equal JSonManager's picture list, element by element.
        assertEquals(JSonManager.getInstance().getPictureInfoList(), shown);
        assertTrue(shown.get(0).getCreateTime().compareTo(shown.get(1).getCreateTime()) > 0);
        for (int i = 0; i < 2; i++) {
            ImageView picture = grid.getChildAt(i).findViewById(R.id.image_view);
            host.waitFor(() -> showsPicture(picture), 20000);
        }
        ShadowToast.reset();
        // Tapping a photo looks up the ruler at its time; no recording covers it, so the
        // not_found_file_at_specified_time toast is expected.
        grid.getChildAt(0).performClick();
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(main.getString(R.string.not_found_file_at_specified_time), ShadowToast.getTextOfLatestToast());
    }

    /** Jobs 3 and 6: tapping a video moves the ruler to it (cut mode) and its content thumbnails come from the camera. */
    @Test
    public void tapVideoMovesRulerToItAndShowsContentThumbnails() throws Exception {
        MainActivity main = host.launchConnected(card("tap", 0, 0));
        RecyclerView grid = openVideoList(host, main, 4);
        // Index 2 of a newest-first list of 4 is an older file; the tap must put the ruler exactly
        // at that file's start time.
        FileInfo older = ((DeviceFileCoverAdapter) grid.getAdapter()).getList().get(2);
        View item = grid.getChildAt(2);
        item.performClick();
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        host.waitFor(() -> ruler.getCurrentTimeMs() == older.getStartTime().getTimeInMillis(), 5000);
        // The tapped cell's background must be a ColorDrawable in text_normal_color; the cast
        // fails if any other drawable is set.
        assertEquals(main.getResources().getColor(R.color.text_normal_color),
                ((ColorDrawable) grid.getChildAt(2).getBackground()).getColor());
        ImageView center = main.findViewById(R.id.preview_center_thumb);
        // The centre preview must be shown and hold a coloured picture from the camera, and the
        // play button must be visible.
        host.waitFor(() -> center.isShown() && showsPicture(center), 20000);
        assertTrue(main.findViewById(R.id.preview_play).isShown());
    }

    /** Job 4: long-press a photo, confirm, and it is downloaded to the phone. */
    @Test
    public void longPressPhotoAndConfirmDownloadsIt() throws Exception {
        File cardDir = card("download", 0, 0);
        MainActivity main = host.launchConnected(cardDir);
        RecyclerView grid = main.findViewById(R.id.device_photo_grid_view);
        host.waitFor(() -> grid.getChildCount() == 2, 20000);
        FileInfo photo = ((DeviceFileCoverAdapter) grid.getAdapter()).getList().get(1);
        // The long-press opens download_tips_dialog, which may sit in a child fragment manager,
        // hence the recursive find.
        grid.getChildAt(1).performLongClick();
        host.waitFor(() -> find(main.getSupportFragmentManager(), "download_tips_dialog") != null, 5000);
        DialogFragment dialog = (DialogFragment) find(main.getSupportFragmentManager(), "download_tips_dialog");
        ShadowToast.reset();
        // The right button confirms; the download_ok toast ends the wait, and the saved file must
        // have the same length as the card's file.
        dialog.getDialog().findViewById(R.id.dialog_right_btn).performClick();
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals(main.getString(R.string.download_ok), ShadowToast.getTextOfLatestToast());
        File saved = new File(DeviceFilesManager.getDownloadPath(photo));
        assertTrue(saved.getPath().contains("/Download/"));
        assertEquals(new File(cardDir, photo.getPath()).length(), saved.length());
    }

    /** Job 5: SD_STATUS offline empties the lists and the ruler; online reloads them. */
    @Test
    public void cardOutEmptiesListsAndRulerCardInReloadsThem() throws Exception {
        MainActivity main = host.launchConnected(card("sd", 0, 0));
        RecyclerView photos = main.findViewById(R.id.device_photo_grid_view);
        host.waitFor(() -> photos.getChildCount() == 2, 20000);
        RecyclerView videos = openVideoList(host, main, 4);
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        host.camera.setCardPresent(false);
        // With the card out, both adapters, the ruler and JSonManager's combined list must all be
        // empty.
        host.waitFor(() -> videos.getAdapter().getItemCount() == 0 && photos.getAdapter().getItemCount() == 0
                && ruler.getFileInfoList().isEmpty(), 10000);
        assertTrue(JSonManager.getInstance().getInfoList().isEmpty());

        host.camera.setCardPresent(true);
        // With the card back, the ruler regains 4 files and the photos 2 without any tap, but the
        // video grid fills again only after a pull-up.
        host.waitFor(() -> ruler.getFileInfoList().size() == 4 && photos.getAdapter().getItemCount() == 2, 20000);
        pullUp(main.findViewById(R.id.refresh_video_layout), videos);
        host.waitFor(() -> videos.getAdapter().getItemCount() == 4, 10000);
    }

    /** Job 5: a photo taken and a video recorded through the app appear; a file deleted on the camera leaves the list. */
    @Test
    public void newPhotoAndFinishedVideoAppearAndDeletedFileLeaves() throws Exception {
        MainActivity main = host.launchConnected(card("events", 0, 0));
        RecyclerView photos = main.findViewById(R.id.device_photo_grid_view);
        host.waitFor(() -> photos.getChildCount() == 2, 20000);
        RecyclerView videos = openVideoList(host, main, 4);
        TimeRuler ruler = main.findViewById(R.id.live_time_ruler);
        RecyclerView controls = main.findViewById(R.id.live_control_view);
        FileInfo newest = ((DeviceFileCoverAdapter) videos.getAdapter()).getList().get(0);

        // The new photo must be first in both the grid and JSonManager's picture list, and it must
        // also be downloaded to the phone.
        controls.getChildAt(0).performClick(); // take a photo
        host.waitFor(() -> photos.getAdapter().getItemCount() == 3, 10000);
        FileInfo photo = ((DeviceFileCoverAdapter) photos.getAdapter()).getList().get(0);
        assertEquals(JSonManager.getInstance().getPictureInfoList().get(0), photo);
        host.waitFor(() -> new File(DeviceFilesManager.getDownloadPath(photo)).isFile(), 10000);

        // The newest video's path is deleted on the camera; afterwards findFileInfo must return -1
        // for it and the ruler must go from 4 files to 3.
        String deleted = JSonManager.getInstance().getVideoInfoList().get(0).getPath();
        host.camera.deleteFile(deleted);
        host.waitFor(() -> JSonManager.getInstance().findFileInfo(deleted) == -1 && ruler.getFileInfoList().size() == 3, 10000);

        controls.getChildAt(controls.getChildCount() - 1).performClick(); // full screen, where recording is
        DeviceControlLandscapeActivity land = host.next(DeviceControlLandscapeActivity.class, 10000);
        // The same control starts and stops recording, with 2 s of recording in between once the
        // camera reports it is recording.
        land.findViewById(R.id.landscape_video_control).performClick();
        host.waitFor(() -> host.camera.isRecording(), 10000);
        host.run(2000);
        land.findViewById(R.id.landscape_video_control).performClick();
        // The newest grid entry must change and the ruler return to 4 files. The recorded file
        // must also be first in JSonManager's list and be found on the ruler 500 ms after its
        // start.
        host.waitFor(() -> !newest.equals(((DeviceFileCoverAdapter) videos.getAdapter()).getList().get(0))
                && ruler.getFileInfoList().size() == 4, 20000);
        FileInfo recorded = ((DeviceFileCoverAdapter) videos.getAdapter()).getList().get(0);
        assertEquals(JSonManager.getInstance().getVideoInfoList().get(0), recorded);
        assertEquals(recorded, ruler.findSelectedFile(recorded.getStartTime().getTimeInMillis() + 500));
    }

    /* ------------------------------ helpers ------------------------------ */

    /**
     * A fresh card folder for the stand-in camera; with no files asked for, the camera fills it
     * with its two recordings (front and rear) and two photos.
     */
    private static File card(String name, int videos, int photos) throws Exception {
        // Reverse path order deletes files before the folders holding them, since File.delete
        // fails on a folder that is not empty.
        File dir = new File("target/card-" + name);
        if (dir.exists()) {
            try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        File folder = new File(dir, "DCIM/1");
        folder.mkdirs();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // Files start 50 minutes ago, 5 minutes apart; with 8 videos and 1 photo, the last (i = 8)
        // is 40 minutes after the start, 10 minutes before now.
        long start = System.currentTimeMillis() - 50 * 60000L;
        for (int i = 0; i < videos + photos; i++) {
            long time = start + i * 5 * 60000L;
            // Indexes below videos get REC_<time>.MOV, the rest IMG_<time>.JPG; videos = 8 and
            // photos = 1 give eight REC files and then one IMG.
            File f = new File(folder, (i < videos ? "REC_" : "IMG_") + format.format(new Date(time)) + (i < videos ? ".MOV" : ".JPG"));
            if (i < videos) {
                CameraStreams.writeVideo(f, time, 6);
            } else {
                CameraStreams.writePhoto(f);
            }
            // The file's last-modified time is set to the same time its name carries.
            f.setLastModified(time);
        }
        return dir;
    }

    /** Shows the video tab and taps its load button, until the grid holds that many files. */
    static RecyclerView openVideoList(AppHost host, MainActivity main, int count) {
        // Opens the video tab, waits for its load button to be shown, then taps it once; the grid
        // fills only after the camera answers.
        main.findViewById(R.id.device_video_txt).performClick();
        host.waitFor(() -> main.findViewById(R.id.refresh_device_video) != null
                && main.findViewById(R.id.refresh_device_video).isShown(), 5000);
        main.findViewById(R.id.refresh_device_video).performClick();
        RecyclerView grid = main.findViewById(R.id.device_video_grid_view);
        host.waitFor(() -> grid.getAdapter().getItemCount() == count, 20000);
        return grid;
    }

    /** Scrolls the list to its end and drags upward on it. */
    private void pullUp(View layout, RecyclerView grid) {
        // Scrolling to the last item first puts the grid at its end before the drag; this is
        // skipped on an empty grid, where position -1 is not valid.
        if (grid.getAdapter().getItemCount() > 0) {
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            host.run(300);
        }
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Starts at 90% of the height and moves up 20% per step over 4 moves to 10%, then lifts at
        // 10%, 80% of the height above the start.
        float y = layout.getHeight() * 0.9f;
        List<MotionEvent> events = new ArrayList<>();
        events.add(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            events.add(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * layout.getHeight() * 0.2f, 0));
        }
        events.add(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - layout.getHeight() * 0.8f, 0));
        for (MotionEvent e : events) {
            layout.dispatchTouchEvent(e);
            // Each event is recycled once it has been dispatched, returning it to the pool
            // MotionEvent.obtain draws from.
            e.recycle();
        }
    }

    private static boolean coversCached(List<FileInfo> videos) {
        for (FileInfo v : videos) {
            // Returns false at the first video whose cache file is missing or is not a regular
            // file; an empty list gives true.
            if (!new File(DeviceFilesManager.getCacheThumbPath(v)).isFile()) return false;
        }
        return true;
    }

    /** The view shows a coloured picture (the camera's frames are coloured; the placeholder is grey). */
    private static boolean showsPicture(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Anything other than a BitmapDrawable, including null, counts as no picture.
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Only the centre pixel is tested: the gap between its highest and lowest channel must
        // exceed 30, so (200, 80, 60) gives 140 and passes, while grey (128, 128, 128) gives 0 and
        // fails.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 30;
    }

    /**
     * Depth-first search through each fragment and then its child fragment manager; returns the
     * first fragment with the tag, or null.
     */
    private static Fragment find(FragmentManager manager, String tag) {
        for (Fragment f : manager.getFragments()) {
            if (tag.equals(f.getTag())) return f;
            Fragment child = find(f.getChildFragmentManager(), tag);
            if (child != null) return child;
        }
        return null;
    }
}
