/*
 * Maps a time on the timeline to one of the device videos listed by JSonManager and returns an
 * adjusted clone of that entry. findVideo scans the list in order and returns the first entry
 * whose start and end, both inclusive, contain the time. It skips entries that lack either bound,
 * and it returns null for times of zero or less.
 */
package com.jieli.camera168.util;

import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.tool.JSonManager;

import java.util.List;

/**
 * 设备视频查找：按时间轴上的时间找到对应的视频文件
 */
public class VideoManager {
    private static final String TAG = "VideoManager";

    /**
     * 获取裁剪下载的文件信息
     *
     * @param leftMs  裁剪开始时间（毫秒）
     * @param rightMs 裁剪结束时间（毫秒）
     * @return 包含裁剪中心的视频的副本（同时间轴）：offset 为裁剪在文件内的开始偏移（毫秒，不小于 0），
     * duration 为裁剪落在该文件内的时长（秒）；未找到返回 null
     */
    public static FileInfo getDownloadFileInfo(long leftMs, long rightMs) {
        // Looks up the midpoint. Example: left 1000 and right 9000 search 5000; for a file
        // spanning 4000–20000, startMs is 4000 and endMs 9000, giving offset 0 and duration 5 s.
        // Integer division also turns 5999 ms into 5.
        FileInfo info = findVideo((leftMs + rightMs) / 2);
        if (info == null) return null;
        FileInfo clone = info.clone();
        long startMs = Math.max(leftMs, info.getStartTime().getTimeInMillis());
        long endMs = Math.min(rightMs, info.getEndTime().getTimeInMillis());
        clone.setOffset((int) (startMs - info.getStartTime().getTimeInMillis()));
        clone.setDuration((int) ((endMs - startMs) / 1000));
        JL_Log.i(TAG, "getDownloadFileInfo: " + clone);
        return clone;
    }

    /**
     * 获取指定时间所在的视频
     *
     * @param ms 时间（毫秒）
     * @return 视频信息的副本，offset 为时间在文件内的偏移（毫秒）；未找到返回 null
     */
    public static FileInfo getSelectedMedia(long ms) {
        FileInfo info = findVideo(ms);
        if (info == null) return null;
        FileInfo clone = info.clone();
        // Example: a file starting at 10000 with ms 12500 gives offset 2500.
        clone.setOffset((int) (ms - info.getStartTime().getTimeInMillis()));
        return clone;
    }

    private static FileInfo findVideo(long ms) {
        List<FileInfo> list = JSonManager.getInstance().getVideoInfoList();
        if (ms <= 0 || list == null) return null;
        for (FileInfo info : list) {
            if (info.getStartTime() == null || info.getEndTime() == null) continue;
            if (ms >= info.getStartTime().getTimeInMillis() && ms <= info.getEndTime().getTimeInMillis()) {
                return info;
            }
        }
        return null;
    }
}
