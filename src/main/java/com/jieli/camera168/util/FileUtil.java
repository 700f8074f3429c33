/*
 * Groups file helpers: building and creating app directories under the external storage root,
 * writing bytes, deleting and measuring file trees, reading storage space, and naming downloaded
 * and local files. Download and thumbnail names embed the device file's base name and creation
 * time. Video names also carry type, camera and duration, in the fixed order that the method
 * comment describes.
 */
package com.jieli.camera168.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;

import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.tool.VideoRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 文件工具：App 文件都在 Constant.ROOT_PATH/包名 下
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile fails.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.jieli.camera168.fileprovider";
    /**
     * Name of the directories that queryThumbDirPath collects.
     */
    private static final String THUMB_DIR_NAME = ".thumbnail";

    /**
     * 拼接路径 ROOT_PATH/app[/d1][/d2][/d3]（跳过 null），并创建该目录
     */
    public static String splicingFilePath(String app, String d1, String d2, String d3) {
        StringBuilder builder = new StringBuilder(Constant.ROOT_PATH);
        // Null and empty parts are skipped: ("app", null, "v", "") gives ROOT_PATH/app/v.
        for (String part : new String[]{app, d1, d2, d3}) {
            if (part != null && !part.isEmpty()) {
                builder.append(File.separator).append(part);
            }
        }
        String path = builder.toString();
        File dir = new File(path);
        // A failed mkdirs is only logged, and the path is returned either way.
        if (!dir.exists() && !dir.mkdirs()) {
            JL_Log.e(TAG, "mkdirs failed: " + path);
        }
        return path;
    }

    /**
     * 写数据到文件（创建父目录）
     */
    public static boolean bytesToFile(byte[] data, String path) {
        if (data == null || path == null) return false;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            JL_Log.e(TAG, "mkdirs failed: " + parent);
            return false;
        }
        FileOutputStream out = null;
        try {
            // Replaces any existing file of that name.
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            JL_Log.e(TAG, "bytesToFile failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean checkFileExist(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /**
     * 删除文件或目录（递归）
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) return false;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are deleted first because a directory must be empty to be deleted.
                    // Their results are ignored, and only the top-level delete decides the return
                    // value.
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * @return 外部存储可用字节数
     */
    public static long getAvailableExternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are available blocks times block size, both taken as long.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    /**
     * @return 外部存储总字节数
     */
    public static long getExternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    /**
     * @return 外部存储总容量的显示文本
     */
    public static String getExternalMemorySize(Context context) {
        return Formatter.formatFileSize(context, getExternalMemorySize());
    }

    /**
     * 格式化大小，如 "200.00MB"
     */
    public static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int index = 0;
        // Divides by 1024 until the value is under 1024 or the unit reaches TB. Example: 209715200
        // becomes 204800, then 200, giving "200.00MB".
        while (size >= 1024 && index < units.length - 1) {
            size /= 1024;
            index++;
        }
        return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[index];
    }

    /**
     * @return 目录总大小（递归）
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0;
        // A file counts its own length, and a directory sums its children. Unreadable directories
        // count as 0.
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * 查找 root 下所有 .thumbnail 目录
     */
    public static List<String> queryThumbDirPath(String root) {
        List<String> list = new ArrayList<>();
        if (root != null) {
            collectThumbDirs(new File(root), list);
        }
        return list;
    }

    private static void collectThumbDirs(File dir, List<String> list) {
        File[] children = dir.listFiles();
        // listFiles returns null for non-directories and unreadable directories.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                // A matching thumbnail directory is recorded but not searched further.
                if (THUMB_DIR_NAME.equals(child.getName())) {
                    list.add(child.getPath());
                } else {
                    collectThumbDirs(child, list);
                }
            }
        }
    }

    /**
     * 设备文件下载到本地的文件名。
     * <p>
     * 视频：REC|EME_F|R_创建时间_时长(秒)_设备文件名.mov（FileScanner 取第 3、4 段为时间和时长，
     * 转换为 mp4 时只替换扩展名）；图片：设备文件名_创建时间.jpg（FileScanner 取最后一个 '_' 后为时间）。
     */
    public static String getDownloadFilename(FileInfo info) {
        String baseName = getBaseName(info);
        if (info.isVideo()) {
            // Example: a path ending in clip.mov, a normal type, camera type "0", create time 123
            // and duration 60 give REC_F_123_60_clip.mov. Camera type "1" gives R instead of F,
            // and the emergency type gives EME instead of REC.
            return (info.getType() == VideoRecord.EMERGENCY ? "EME" : "REC") + "_" + ("1".equals(info.getCameraType()) ? "R" : "F")
                    + "_" + info.getCreateTime() + "_" + info.getDuration() + "_" + baseName + ".mov";
        }
        // Images put the time last, after the base name.
        return baseName + "_" + info.getCreateTime() + ".jpg";
    }

    /**
     * 视频封面缩略图文件名
     */
    public static String getVideoThumbName(FileInfo info) {
        // Same pattern as an image's download name: base name, then creation time.
        return getBaseName(info) + "_" + info.getCreateTime() + ".jpg";
    }

    /**
     * 设备文件名（不含扩展名）
     */
    private static String getBaseName(FileInfo info) {
        // A null path gives an empty base name.
        String name = info.getPath() == null ? "" : new File(info.getPath()).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps whole any name that only starts with a dot, and names without a dot stay
        // unchanged.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }

    /**
     * 手机端拍照文件名，如 IMG_20200101120000.jpg
     */
    public static String getLocalPhotoName() {
        // The name has second precision, so two calls in the same second return the same name.
        return "IMG_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
    }

    /**
     * 获取分享用的 content Uri
     */
    public static Uri getFileUri(Context context, String mime, File file) {
        // The mime type is only logged; the Uri depends on the file alone.
        JL_Log.i(TAG, "getFileUri: " + mime + ", " + file);
        return FileProvider.getUriForFile(context.getApplicationContext(), FILE_PROVIDER_AUTHORITY, file);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Same scaling as TimeRulerUtil.scaleBitmap: the whole bitmap, with filtering on.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
