/*
 * Holds one span of time, in ms, for which recorded data exists, and can build it from a file's
 * start and end calendars.
 */
package com.jieli.camera168.ui.widget.scaleTimeBar;

import com.jieli.camera168.model.FileInfo;

/**
 * 有录像数据的时间段（毫秒）
 */
public class RecordDataExistTimeSegment {
    private final long startTimeInMillisecond;
    private final long endTimeInMillisecond;

    public RecordDataExistTimeSegment(long startTimeInMillisecond, long endTimeInMillisecond) {
        this.startTimeInMillisecond = startTimeInMillisecond;
        this.endTimeInMillisecond = endTimeInMillisecond;
    }

    public long getStartTimeInMillisecond() {
        return startTimeInMillisecond;
    }

    public long getEndTimeInMillisecond() {
        return endTimeInMillisecond;
    }

    /**
     * 由文件信息的开始、结束时间生成时间段；缺少时间时返回null
     */
    public static RecordDataExistTimeSegment convertByFileInfo(FileInfo info) {
        // A null info or a missing start or end time gives null, so callers must check the result.
        if (info == null || info.getStartTime() == null || info.getEndTime() == null) {
            return null;
        }
        // Both bounds are copied as they are, in the order the file info gives them.
        return new RecordDataExistTimeSegment(info.getStartTime().getTimeInMillis(),
                info.getEndTime().getTimeInMillis());
    }
}
