/*
 * Describes one media file, on the device or in local storage, and carries it between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with each Calendar sent as epoch millis. Identity rests on the path
 * alone, so selection and download flags never change equality or hash lookups. clone returns a
 * copy that owns its own Calendar objects. getLocalPath asks DeviceFilesManager for the cached
 * thumbnail or download location, depending on whether the file is a video.
 */
package com.jieli.camera168.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.camera168.tool.DeviceFilesManager;

import java.util.Calendar;

/**
 * 文件信息（设备文件或本地文件）
 * <p>
 * Two FileInfo are equal when their paths are equal.
 */
public class FileInfo implements Parcelable, Cloneable {
    /** 文件路径：设备路径或本地绝对路径 */
    private String path;
    private String name;
    /** 创建时间，格式 yyyyMMddHHmmss */
    private String createTime;
    /** 摄像头类型："0" 前置，"1" 后置 */
    private String cameraType;
    /** 时长（秒） */
    private int duration;
    /**
     * Parceled only as epoch millis, so a copy rebuilt from a Parcel gets the receiving side's
     * default time zone.
     */
    private Calendar startTime;
    private Calendar endTime;
    private String fileEndTime;
    private long size;
    /** 帧率 */
    private int rate;
    private int width;
    private int height;
    /** 文件来源：0 已连接设备 */
    private int source;
    /** 文件类型：2 紧急录像 */
    private int type;
    /**
     * Chooses which DeviceFilesManager path getLocalPath returns, and is written to the Parcel as
     * a single byte.
     */
    private boolean isVideo;
    /** 播放偏移（毫秒） */
    private int offset;
    private int thumbType;
    /**
     * UI state that travels in the Parcel but is left out of equals, hashCode and toString.
     */
    private boolean selected;
    private boolean newDownloaded;

    public FileInfo() {
    }

    /**
     * The reads must stay in the same order and use the same types as writeToParcel. A Parcel has
     * no field names, so one mismatch shifts every later read.
     */
    protected FileInfo(Parcel in) {
        path = in.readString();
        name = in.readString();
        createTime = in.readString();
        cameraType = in.readString();
        duration = in.readInt();
        startTime = readCalendar(in);
        endTime = readCalendar(in);
        fileEndTime = in.readString();
        size = in.readLong();
        rate = in.readInt();
        width = in.readInt();
        height = in.readInt();
        source = in.readInt();
        type = in.readInt();
        // Booleans are carried as a byte, and any non-zero byte reads back as true.
        isVideo = in.readByte() != 0;
        offset = in.readInt();
        thumbType = in.readInt();
        selected = in.readByte() != 0;
        newDownloaded = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(createTime);
        dest.writeString(cameraType);
        dest.writeInt(duration);
        writeCalendar(dest, startTime);
        writeCalendar(dest, endTime);
        dest.writeString(fileEndTime);
        dest.writeLong(size);
        dest.writeInt(rate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(source);
        dest.writeInt(type);
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeInt(offset);
        dest.writeInt(thumbType);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (newDownloaded ? 1 : 0));
    }

    private static void writeCalendar(Parcel dest, Calendar calendar) {
        // Long.MIN_VALUE marks a null Calendar, so a Calendar set to exactly that instant would
        // also read back as null.
        dest.writeLong(calendar == null ? Long.MIN_VALUE : calendar.getTimeInMillis());
    }

    private static Calendar readCalendar(Parcel in) {
        long time = in.readLong();
        if (time == Long.MIN_VALUE) return null;
        // Only the instant is restored. The time zone and locale come from Calendar.getInstance on
        // the receiving side.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    /**
     * Required by Parcelable. createFromParcel delegates to the Parcel constructor, so both must
     * change together with writeToParcel.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public String getFileEndTime() {
        return fileEndTime;
    }

    public void setFileEndTime(String fileEndTime) {
        this.fileEndTime = fileEndTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getThumbType() {
        return thumbType;
    }

    public void setThumbType(int thumbType) {
        this.thumbType = thumbType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isNewDownloaded() {
        return newDownloaded;
    }

    public void setNewDownloaded(boolean newDownloaded) {
        this.newDownloaded = newDownloaded;
    }

    /**
     * 本地缓存路径：视频为封面缩略图路径，图片为下载路径；未连接设备时为 null
     */
    public String getLocalPath() {
        return isVideo ? DeviceFilesManager.getCacheThumbPath(this) : DeviceFilesManager.getDownloadPath(this);
    }

    @Override
    public FileInfo clone() {
        FileInfo info;
        try {
            // Shallow copy first. The Strings are immutable and the remaining fields are
            // primitives, so only the two Calendars need copies of their own.
            info = (FileInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur, because the class implements Cloneable.
            throw new AssertionError(e);
        }
        // Without these copies, changing the clone's start or end time would also change the
        // original, since Calendar is mutable.
        if (startTime != null) info.startTime = (Calendar) startTime.clone();
        if (endTime != null) info.endTime = (Calendar) endTime.clone();
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileInfo)) return false;
        FileInfo other = (FileInfo) o;
        // Null-safe comparison of paths: two FileInfo objects with null paths are equal, and a
        // null path never equals a non-null one.
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // Matches equals, so a HashSet or HashMap holds only one entry per path even when other
        // fields differ.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        // Prints each Calendar as millis, or null when it is unset.
        return "FileInfo{path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", createTime='" + createTime + '\'' +
                ", cameraType='" + cameraType + '\'' +
                ", duration=" + duration +
                ", startTime=" + (startTime == null ? null : startTime.getTimeInMillis()) +
                ", endTime=" + (endTime == null ? null : endTime.getTimeInMillis()) +
                ", size=" + size +
                ", rate=" + rate +
                ", width=" + width +
                ", height=" + height +
                ", source=" + source +
                ", type=" + type +
                ", isVideo=" + isVideo +
                ", offset=" + offset +
                ", thumbType=" + thumbType +
                '}';
    }
}
