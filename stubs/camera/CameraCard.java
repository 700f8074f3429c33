/* Part of the stand-in Wi-Fi camera (a plain Java program, not the real device's firmware): its TF card, written for this project. */
package camera;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.tool.JSonManager;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The camera's card: a folder holding DCIM/1 (front camera videos and photos) and DCIM/2 (rear
 * camera videos). Device paths are relative to the folder, e.g. DCIM/1/REC_20240101_120000.MOV.
 * Files are described with the app's own FileInfo / JSonManager format.
 */
class CameraCard {
    static final String LIST_PATH = "filelist.json";
    private static final long MB = 1024 * 1024;
    private final File mDir;
    private final int mTotalMB;
    private final List<FileInfo> mFiles = new ArrayList<>();

    CameraCard(File dir, int totalMB) {
        mDir = dir;
        mTotalMB = totalMB;
    }

    /**
     * Reads the files already on the card.
     */
    synchronized void load() throws IOException {
        mFiles.clear();
        scan("1", "0");
        scan("2", "1");
    }

    private void scan(String folder, String cameraType) throws IOException {
        File[] files = new File(mDir, "DCIM/" + folder).listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName().toUpperCase(Locale.US);
            if (name.endsWith(".MOV")) {
                mFiles.add(describe(f, cameraType, true, 1));
            } else if (name.endsWith(".JPG")) {
                mFiles.add(describe(f, cameraType, false, 1));
            }
        }
    }

    synchronized List<FileInfo> getFiles() {
        return new ArrayList<>(mFiles);
    }

    synchronized boolean isEmpty() {
        return mFiles.isEmpty();
    }

    File file(String devicePath) {
        return new File(mDir, devicePath);
    }

    /**
     * @return the file the device path names, if it is one of the card's media files
     */
    synchronized File find(String devicePath) {
        for (FileInfo info : mFiles) {
            if (info.getPath().equals(devicePath)) return file(devicePath);
        }
        return null;
    }

    int getTotalMB() {
        return mTotalMB;
    }

    synchronized int getLeftMB() {
        long used = 0;
        for (FileInfo info : mFiles) {
            used += info.getSize();
        }
        return (int) Math.max(0, mTotalMB - (used + MB - 1) / MB);
    }

    /**
     * Takes a photo with the front camera.
     */
    synchronized FileInfo addPhoto(long timeMs) throws IOException {
        File f = newFile("1", "IMG_", timeMs, ".JPG");
        CameraStreams.writePhoto(f);
        return add(f, "0", false, 1, timeMs);
    }

    /**
     * Saves a recording made from startMs by the front camera and, with rear, the rear camera
     * (the same pictures: the stand-in has one picture source).
     *
     * @param type 1 normal, 2 emergency
     * @return the front file, then the rear one
     */
    synchronized List<FileInfo> addRecording(long startMs, int seconds, int type, boolean rear) throws IOException {
        List<FileInfo> saved = new ArrayList<>();
        File front = newFile("1", "REC_", startMs, ".MOV");
        CameraStreams.writeVideo(front, startMs, seconds);
        saved.add(add(front, "0", true, type, startMs));
        if (rear) {
            File back = newFile("2", "REC_", startMs, ".MOV");
            Files.copy(front.toPath(), back.toPath());
            saved.add(add(back, "1", true, type, startMs));
        }
        return saved;
    }

    /**
     * Deletes one media file.
     *
     * @return false if the card holds no such file
     */
    synchronized boolean remove(String devicePath) {
        for (FileInfo info : mFiles) {
            if (info.getPath().equals(devicePath)) {
                mFiles.remove(info);
                return file(devicePath).delete();
            }
        }
        return false;
    }

    /**
     * Deletes every file on the card.
     */
    synchronized void erase() {
        deleteTree(mDir, false);
        mFiles.clear();
    }

    /**
     * Writes the list of files (LIST_PATH) in the app's file-list format.
     */
    synchronized void writeList() throws IOException {
        OutputStream out = new FileOutputStream(file(LIST_PATH));
        try {
            out.write(JSonManager.convertJson(new ArrayList<>(mFiles)).getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
    }

    /**
     * One file in the list format: the object the list would hold.
     */
    static String fileJson(FileInfo info) {
        JsonObject list = new JsonParser().parse(JSonManager.convertJson(Collections.singletonList(info))).getAsJsonObject();
        return list.getAsJsonArray("file_list").get(0).toString();
    }

    private File newFile(String folder, String prefix, long timeMs, String ext) throws IOException {
        File dir = new File(mDir, "DCIM/" + folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String base = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(timeMs));
        File f = new File(dir, base + ext);
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, base + "_" + i + ext);
        }
        return f;
    }

    private FileInfo add(File f, String cameraType, boolean isVideo, int type, long timeMs) throws IOException {
        f.setLastModified(timeMs);
        FileInfo info = describe(f, cameraType, isVideo, type);
        mFiles.add(info);
        return info;
    }

    private FileInfo describe(File f, String cameraType, boolean isVideo, int type) throws IOException {
        FileInfo info = new FileInfo();
        String folder = f.getParentFile().getName();
        info.setPath("DCIM/" + folder + "/" + f.getName());
        info.setName(f.getName());
        info.setCreateTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(f.lastModified())));
        info.setCameraType(cameraType);
        info.setVideo(isVideo);
        info.setType(type);
        info.setSize(f.length());
        info.setSource(0);
        if (isVideo) {
            info.setDuration(CameraStreams.videoDuration(f));
            SeekableByteChannel channel = NIOUtils.readableChannel(f);
            try {
                DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta();
                Size size = meta.getVideoCodecMeta().getSize();
                info.setWidth(size.getWidth());
                info.setHeight(size.getHeight());
                info.setRate((int) Math.round(meta.getTotalFrames() / Math.max(meta.getTotalDuration(), 1e-3)));
            } finally {
                channel.close();
            }
        } else {
            ImageInputStream in = ImageIO.createImageInputStream(f);
            try {
                ImageReader reader = ImageIO.getImageReaders(in).next();
                reader.setInput(in);
                info.setWidth(reader.getWidth(0));
                info.setHeight(reader.getHeight(0));
                reader.dispose();
            } finally {
                in.close();
            }
        }
        return info;
    }

    private static void deleteTree(File dir, boolean self) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child, true);
            }
        }
        if (self) {
            dir.delete();
        }
    }
}
