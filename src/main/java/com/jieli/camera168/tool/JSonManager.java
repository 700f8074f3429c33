/*
 * Keeps the device's file list in memory as one process-wide instance and converts it to and from
 * the file_list JSON. Incoming JSON passes through parseFileList and fromJsonObject, which drop
 * entries without a path or a readable createTime. It then goes to setInfoList, which sorts the
 * list and splits it into a video list and a picture list. putFileInfo, removeFileInfo and
 * clearData copy the current list, change the copy and hand it to setInfoList, so readers of the
 * getters and findFileInfo never see a list being changed. putFileInfo and removeFileInfo return
 * the whole new list as JSON.
 */
package com.jieli.camera168.tool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.util.JL_Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 设备文件列表 JSON 管理
 * <p>
 * 文件列表格式（设备的文件列表文件、VIDEO_FINISH / PHOTO_CTRL 的 desc 参数均用此格式）：
 * <pre>
 * {"file_list":[
 *   {"path":"DCIM/1/VID_0001.MOV","name":"VID_0001.MOV","createTime":"20240101120000","duration":60,
 *    "cameraType":"0","type":1,"isVideo":true,"size":1048576,"rate":30,"width":1280,"height":720,
 *    "source":0},
 *   ...]}
 * </pre>
 * 单个文件（desc）即列表中的一个对象。createTime 为 yyyyMMddHHmmss，duration 单位秒，
 * cameraType "0" 前视 / "1" 后视，type 1 普通 / 2 紧急，source 0 设备文件；
 * 开始、结束时间由 createTime 和 duration 得出。列表按 createTime 从新到旧排列。
 * <p>
 * The lists handed out are replaced, not modified, on every change, so views taken from an old list
 * stay valid.
 */
public class JSonManager {
    private static final String TAG = "JSonManager";
    private static final String KEY_FILE_LIST = "file_list";
    private static final String TIME_PATTERN = "yyyyMMddHHmmss";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Volatile, together with the double check in getInstance, so another thread never sees a
     * half-built instance.
     */
    private static volatile JSonManager instance;

    /**
     * The three lists are swapped together in setInfoList. Each getter returns the stored list
     * itself, so a caller that changed it would change the manager's data without re-sorting or
     * re-splitting.
     */
    private volatile List<FileInfo> mInfoList = new ArrayList<>();
    private volatile List<FileInfo> mVideoInfoList = new ArrayList<>();
    private volatile List<FileInfo> mPictureInfoList = new ArrayList<>();

    private JSonManager() {
    }

    public static JSonManager getInstance() {
        if (instance == null) {
            synchronized (JSonManager.class) {
                if (instance == null) {
                    instance = new JSonManager();
                }
            }
        }
        return instance;
    }

    /**
     * 将文件列表转换为 JSON
     */
    public static String convertJson(List<FileInfo> list) {
        // A null list gives {"file_list":[]}, and null entries are simply left out of the array.
        JsonArray array = new JsonArray();
        if (list != null) {
            for (FileInfo info : list) {
                if (info != null) array.add(toJsonObject(info));
            }
        }
        JsonObject root = new JsonObject();
        root.add(KEY_FILE_LIST, array);
        return GSON.toJson(root);
    }

    /**
     * 解析单个文件信息
     *
     * @return 文件信息，解析失败返回 null
     */
    public static FileInfo parseFileInfo(String json) {
        try {
            // Malformed JSON makes the parser throw a runtime exception, which is caught below.
            // Well-formed JSON that is not an object, such as an array, also gives null.
            JsonElement element = new JsonParser().parse(json);
            return element.isJsonObject() ? fromJsonObject(element.getAsJsonObject()) : null;
        } catch (RuntimeException e) {
            JL_Log.e(TAG, "parseFileInfo failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 解析文件列表 JSON，替换当前列表
     */
    public void parseJSonData(String json, OnCompletedListener<Boolean> listener) {
        // On a parse failure the current lists are left untouched and the listener gets false. A
        // valid but empty file_list array gives true and empties all three lists. The listener is
        // called on the caller's thread before this method returns.
        List<FileInfo> list = parseFileList(json);
        if (list != null) {
            setInfoList(list);
        }
        if (listener != null) {
            listener.onCompleted(list != null);
        }
    }

    public List<FileInfo> getInfoList() {
        return mInfoList;
    }

    public List<FileInfo> getVideoInfoList() {
        return mVideoInfoList;
    }

    public List<FileInfo> getPictureInfoList() {
        return mPictureInfoList;
    }

    /**
     * @return 文件在 getInfoList() 中的位置，未找到返回 -1
     */
    public int findFileInfo(String path) {
        if (path == null) return -1;
        // Read once into a local, so the whole search runs over one list even if setInfoList swaps
        // in another meanwhile; the returned index refers to that list.
        List<FileInfo> list = mInfoList;
        for (int i = 0; i < list.size(); i++) {
            if (path.equals(list.get(i).getPath())) {
                return i;
            }
        }
        return -1;
    }

    public int findFileInfo(FileInfo info) {
        return info == null ? -1 : findFileInfo(info.getPath());
    }

    /**
     * 添加文件
     *
     * @return 添加后完整列表的 JSON
     */
    public synchronized String putFileInfo(FileInfo info) {
        List<FileInfo> list = new ArrayList<>(mInfoList);
        // The duplicate test uses FileInfo.equals, so an equal entry is not added twice. A null
        // info still re-sorts and re-publishes the unchanged list.
        if (info != null && !list.contains(info)) {
            list.add(info);
        }
        setInfoList(list);
        return getVideosDescription();
    }

    /**
     * 删除文件
     *
     * @return 删除后完整列表的 JSON
     */
    public synchronized String removeFileInfo(String path) {
        List<FileInfo> list = new ArrayList<>(mInfoList);
        // The index found in mInfoList matches the copy because both hold the same elements in the
        // same order. The lock keeps the other changing methods out until setInfoList has run.
        int index = findFileInfo(path);
        if (index > -1) {
            list.remove(index);
        }
        setInfoList(list);
        return getVideosDescription();
    }

    /**
     * @return 当前完整文件列表的 JSON
     */
    public String getVideosDescription() {
        return convertJson(mInfoList);
    }

    public synchronized void clearData() {
        setInfoList(new ArrayList<FileInfo>());
    }

    private synchronized void setInfoList(List<FileInfo> list) {
        // The list passed in is sorted in place and then becomes mInfoList. The video and picture
        // lists are filled after sorting, so they keep the newest-first order.
        sortNewestFirst(list);
        List<FileInfo> videos = new ArrayList<>();
        List<FileInfo> pictures = new ArrayList<>();
        for (FileInfo info : list) {
            // Entries whose isVideo was missing in the JSON were parsed as false, so they land in
            // the picture list.
            if (info.isVideo()) {
                videos.add(info);
            } else {
                pictures.add(info);
            }
        }
        // The new lists are published only after they are fully built, so a reader of one volatile
        // field sees either the old list or a complete new one.
        mInfoList = list;
        mVideoInfoList = videos;
        mPictureInfoList = pictures;
    }

    private static List<FileInfo> parseFileList(String json) {
        if (json == null) return null;
        try {
            JsonElement element = new JsonParser().parse(json);
            if (!element.isJsonObject()) return null;
            JsonElement listElement = element.getAsJsonObject().get(KEY_FILE_LIST);
            // A missing or non-array file_list counts as a failure and gives null. An empty array
            // is not a failure and gives an empty list.
            if (listElement == null || !listElement.isJsonArray()) return null;
            List<FileInfo> list = new ArrayList<>();
            for (JsonElement item : listElement.getAsJsonArray()) {
                // Non-object items, and objects rejected by fromJsonObject, are skipped, so one
                // incomplete entry does not fail the whole list.
                if (!item.isJsonObject()) continue;
                FileInfo info = fromJsonObject(item.getAsJsonObject());
                if (info != null) list.add(info);
            }
            return list;
        } catch (RuntimeException e) {
            JL_Log.e(TAG, "parseFileList failed: " + e.getMessage());
            return null;
        }
    }

    private static void sortNewestFirst(List<FileInfo> list) {
        Collections.sort(list, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                // createTime is fixed-width yyyyMMddHHmmss, so string order equals time order.
                // Because b is compared with a, "20240102080000" sorts before "20240101120000". A
                // null time becomes "", the smallest string, so such entries go last.
                String ta = a.getCreateTime() == null ? "" : a.getCreateTime();
                String tb = b.getCreateTime() == null ? "" : b.getCreateTime();
                return tb.compareTo(ta);
            }
        });
    }

    private static JsonObject toJsonObject(FileInfo info) {
        JsonObject obj = new JsonObject();
        obj.addProperty("path", info.getPath());
        obj.addProperty("name", info.getName());
        obj.addProperty("createTime", info.getCreateTime());
        obj.addProperty("duration", info.getDuration());
        obj.addProperty("cameraType", info.getCameraType());
        obj.addProperty("type", info.getType());
        obj.addProperty("isVideo", info.isVideo());
        obj.addProperty("size", info.getSize());
        obj.addProperty("rate", info.getRate());
        obj.addProperty("width", info.getWidth());
        obj.addProperty("height", info.getHeight());
        obj.addProperty("source", info.getSource());
        // fileEndTime is written only when set, so an entry parsed without it is written back
        // without the key.
        if (info.getFileEndTime() != null) {
            obj.addProperty("fileEndTime", info.getFileEndTime());
        }
        return obj;
    }

    /**
     * @return 文件信息；缺少 path、createTime 或 createTime 格式错误时返回 null
     */
    private static FileInfo fromJsonObject(JsonObject obj) {
        String path = getString(obj, "path");
        String createTime = getString(obj, "createTime");
        // An empty createTime passes this check but fails the date parse below, so it is also
        // rejected.
        if (path == null || path.isEmpty() || createTime == null) return null;
        Date date;
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made per call, which needs no
            // lock in this static method.
            date = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).parse(createTime);
        } catch (ParseException e) {
            JL_Log.e(TAG, "bad createTime: " + createTime);
            return null;
        }
        FileInfo info = new FileInfo();
        info.setPath(path);
        String name = getString(obj, "name");
        // Without a name, the last path segment is used: "DCIM/1/VID_0001.MOV" gives
        // "VID_0001.MOV". A path with no '/' is used whole, since lastIndexOf returns -1 and the
        // substring starts at 0.
        info.setName(name != null ? name : path.substring(path.lastIndexOf('/') + 1));
        info.setCreateTime(createTime);
        info.setDuration(getInt(obj, "duration"));
        info.setCameraType(getString(obj, "cameraType"));
        info.setType(getInt(obj, "type"));
        info.setVideo(obj.has("isVideo") && obj.get("isVideo").getAsBoolean());
        info.setSize(obj.has("size") ? obj.get("size").getAsLong() : 0);
        info.setRate(getInt(obj, "rate"));
        info.setWidth(getInt(obj, "width"));
        info.setHeight(getInt(obj, "height"));
        info.setSource(getInt(obj, "source"));
        info.setFileEndTime(getString(obj, "fileEndTime"));
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        Calendar end = (Calendar) start.clone();
        // The end time is the start plus the duration in seconds: createTime 20240101120000 with
        // duration 60 gives an end of 12:01:00 the same day. A missing duration reads as 0, so end
        // equals start.
        end.add(Calendar.SECOND, info.getDuration());
        info.setStartTime(start);
        info.setEndTime(end);
        return info;
    }

    private static String getString(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        // Absent keys and JSON null both give null. A number is returned in its text form, e.g. a
        // cameraType of 0 becomes "0".
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int getInt(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        // Absent or null gives 0. A non-numeric value such as "abc" throws NumberFormatException,
        // and the catch in parseFileList then fails the whole list, not just that entry.
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }
}
