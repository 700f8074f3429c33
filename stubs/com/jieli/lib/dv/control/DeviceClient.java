/* Stand-in for the camera maker's SDK class com.jieli.lib.dv.control.DeviceClient: written for this project. */
package com.jieli.lib.dv.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jieli.camera168.util.JL_Log;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Control client of one camera: a TCP connection carrying one JSON object per line.
 * <p>
 * Client to camera: {@code {"cmd":"take_photo"}}, {@code {"cmd":"record","params":{"start":"1"}}},
 * {@code {"cmd":"put","topic":"VIDEO_MIC","params":{"mic":"1"}}}, {@code {"cmd":"get","topic":"TF_CAP"}}.
 * Camera to client: {@code {"topic":"PHOTO_CTRL","errorType":0,"params":{"desc":"..."}}}.
 * All parameter values are strings (the cover request carries a string array "paths").
 * <p>
 * Each tryTo… call answers its SendResponse on the main thread with 1 once the line is written,
 * or -1 when it could not be sent; the camera's answer comes as a NotifyInfo to the notify
 * listeners, always after that response. Listeners are called from the client's own threads.
 */
public class DeviceClient {
    private static final String TAG = "DeviceClient";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int RESULT_SENT = 1;
    private static final int RESULT_FAILED = -1;

    public static final int STATE_IDLE = -1;
    public static final int STATE_CONNECTED = 0;
    public static final int STATE_CONNECT_FAILED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CLOSED = 3;
    public static final int STATE_LOST = 4;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<OnConnectStateListener> mStateListeners = new CopyOnWriteArraySet<>();
    private final Set<OnNotifyListener> mNotifyListeners = new CopyOnWriteArraySet<>();
    /** Held while a line is written and its response posted, and while a notification is delivered,
     *  so a response is always queued before the notifications its command causes. */
    private final Object mSendLock = new Object();
    private final ExecutorService mSender;
    private volatile int mState = STATE_IDLE;
    private Socket mSocket;
    private volatile Writer mWriter;
    private volatile String mAddress;

    public DeviceClient(Context context) {
        mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "DeviceClient-sender");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        if (listener != null) mStateListeners.add(listener);
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.remove(listener);
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        if (listener != null) mNotifyListeners.add(listener);
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.remove(listener);
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public int getState() {
        return mState;
    }

    /**
     * @return the camera's IP while connected, otherwise null
     */
    public String getAddress() {
        return mState == STATE_CONNECTED ? mAddress : null;
    }

    /**
     * Connects in the background: state 2, then 0 or 1.
     *
     * @return false if a connection is already open or being opened
     */
    public synchronized boolean create(final String ip, final int port) {
        if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
            return false;
        }
        final Socket socket = new Socket();
        mSocket = socket;
        mAddress = ip;
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(socket, ip, port);
            }
        }, "DeviceClient-reader").start();
        return true;
    }

    /**
     * Closes the connection (or the attempt in progress); ends with state 3.
     */
    public synchronized void close() {
        Socket socket = mSocket;
        if (socket == null) {
            return;
        }
        mSocket = null;
        mWriter = null;
        closeQuietly(socket);
        setState(STATE_CLOSED);
    }

    public void release() {
        close();
        mStateListeners.clear();
        mNotifyListeners.clear();
        mSender.shutdown();
    }

    private void connectAndRead(Socket socket, String ip, int port) {
        BufferedReader reader;
        try {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            socket.setTcpNoDelay(true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
            Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), UTF8));
            synchronized (this) {
                if (mSocket != socket) {
                    closeQuietly(socket);
                    return;
                }
                mWriter = writer;
                setState(STATE_CONNECTED);
            }
        } catch (IOException e) {
            JL_Log.w(TAG, "connect " + ip + ":" + port + " failed: " + e.getMessage());
            synchronized (this) {
                if (mSocket == socket) {
                    mSocket = null;
                    closeQuietly(socket);
                    setState(STATE_CONNECT_FAILED);
                }
            }
            return;
        }
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                NotifyInfo info = parseNotify(line);
                if (info == null) continue;
                synchronized (mSendLock) {
                    for (OnNotifyListener listener : mNotifyListeners) {
                        listener.onNotify(info);
                    }
                }
            }
        } catch (IOException e) {
            JL_Log.d(TAG, "read ended: " + e.getMessage());
        }
        synchronized (this) {
            if (mSocket == socket) {
                mSocket = null;
                mWriter = null;
                closeQuietly(socket);
                setState(STATE_LOST);
            }
        }
    }

    private void setState(int state) {
        mState = state;
        JL_Log.i(TAG, "state " + state);
        for (OnConnectStateListener listener : mStateListeners) {
            listener.onStateChanged(state);
        }
    }

    private static NotifyInfo parseNotify(String line) {
        try {
            JsonObject json = new JsonParser().parse(line).getAsJsonObject();
            NotifyInfo.Params params = null;
            JsonElement p = json.get("params");
            if (p != null && p.isJsonObject()) {
                params = new NotifyInfo.Params();
                for (Map.Entry<String, JsonElement> entry : p.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
            JsonElement error = json.get("errorType");
            return new NotifyInfo(json.get("topic").getAsString(), error == null ? 0 : error.getAsInt(), params);
        } catch (RuntimeException e) {
            JL_Log.e(TAG, "bad notification: " + line);
            return null;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static JsonObject params(String... keyValues) {
        JsonObject params = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private void send(String cmd, String topic, JsonObject params, final SendResponse response) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        if (topic != null) json.addProperty("topic", topic);
        if (params != null) json.add("params", params);
        final String line = json.toString();
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mSendLock) {
                    int result = RESULT_FAILED;
                    Writer writer = mWriter;
                    if (writer != null) {
                        try {
                            writer.write(line);
                            writer.write('\n');
                            writer.flush();
                            result = RESULT_SENT;
                        } catch (IOException e) {
                            JL_Log.e(TAG, "send failed: " + e.getMessage());
                        }
                    }
                    postResponse(response, result);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void postResponse(final SendResponse response, final int result) {
        if (response == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(result);
            }
        });
    }

    private void send(String cmd, JsonObject params, SendResponse response) {
        send(cmd, null, params, response);
    }

    public void tryToKeepAlive(SendResponse response) {
        send("keep_alive", null, response);
    }

    public void tryToAccessDevice(String uuid, SendResponse response) {
        send("app_access", params("uuid", uuid), response);
    }

    /**
     * @param cameraType camera: 1 front, 2 rear
     * @param rtsType    stream format (DeviceDesc rts_type)
     * @param frameRate  frames per second
     */
    public void tryToOpenRTStream(int cameraType, int rtsType, int width, int height, int frameRate, SendResponse response) {
        send("open_rt_stream", params("camera", String.valueOf(cameraType), "format", String.valueOf(rtsType),
                "w", String.valueOf(width), "h", String.valueOf(height), "fps", String.valueOf(frameRate)), response);
    }

    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        send("close_rt_stream", params("camera", String.valueOf(cameraType)), response);
    }

    public void tryToCollisionVideo(SendResponse response) {
        send("collision_video", null, response);
    }

    public void tryToSyncDevDate(String date, SendResponse response) {
        send("sync_date", params("date", date), response);
    }

    public void tryToTakePhoto(SendResponse response) {
        send("take_photo", null, response);
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        send("record", params("start", flag(start)), response);
    }

    public void tryToRequestMediaFiles(int mediaType, SendResponse response) {
        send("media_files", params("type", String.valueOf(mediaType)), response);
    }

    public void tryToRequestVideoCover(List<String> fileNames, SendResponse response) {
        JsonArray paths = new JsonArray();
        if (fileNames != null) {
            for (String name : fileNames) {
                paths.add(name);
            }
        }
        JsonObject params = new JsonObject();
        params.add("paths", paths);
        send("video_cover", params, response);
    }

    /**
     * @param startOffset   position of the first thumbnail, ms
     * @param endOffset     spacing of the thumbnails, ms
     * @param thumbnailSize number of thumbnails
     */
    public void tryToRequestVideoContentThumbnail(String fileName, int startOffset, int endOffset, int thumbnailSize, SendResponse response) {
        send("video_thumbnail", params("path", fileName, "offset", String.valueOf(startOffset),
                "interval", String.valueOf(endOffset), "count", String.valueOf(thumbnailSize)), response);
    }

    public void tryToStartPlayback(String fileName, int offset, SendResponse response) {
        send("playback_start", params("path", fileName, "offset", String.valueOf(offset)), response);
    }

    /**
     * @param state 2 = stop
     */
    public void tryToChangePlaybackState(int state, SendResponse response) {
        send("playback_state", params("state", String.valueOf(state)), response);
    }

    /**
     * @param rate speed level 0..4 (x1, x2, x4, x8, x16)
     */
    public void tryToFastForward(int rate, SendResponse response) {
        send("fast_forward", params("level", String.valueOf(rate)), response);
    }

    public void tryToRequestApInfo(SendResponse response) {
        tryToGet(new RequestCmd("AP_SSID_INFO"), response);
    }

    public void tryToSetApAccount(String ssid, String pwd, boolean bReboot, SendResponse response) {
        send("set_ap", params("ssid", ssid, "pwd", pwd, "reboot", flag(bReboot)), response);
    }

    public void tryToSetSTAAccount(String ssid, String pwd, boolean bReboot, SendResponse response) {
        send("set_sta", params("ssid", ssid, "pwd", pwd, "reboot", flag(bReboot)), response);
    }

    public void tryToSetPhotoQuality(int quality, SendResponse response) {
        tryToPut(new SettingCmd("PHOTO_QUALITY").put("qua", String.valueOf(quality)), response);
    }

    /**
     * Front recording parameters: width, height, format, frames per second.
     */
    public void tryToSetFrontVideoParams(int size, int quality, int timelen, int status, SendResponse response) {
        tryToPut(new SettingCmd("VIDEO_PARAM").put("w", String.valueOf(size)).put("h", String.valueOf(quality))
                .put("format", String.valueOf(timelen)).put("fps", String.valueOf(status)), response);
    }

    /**
     * Rear recording parameters: width, height, format.
     */
    public void tryToSetRearVideoParams(int size, int quality, int timelen, SendResponse response) {
        tryToPut(new SettingCmd("PULL_VIDEO_PARAM").put("w", String.valueOf(size)).put("h", String.valueOf(quality))
                .put("format", String.valueOf(timelen)), response);
    }

    public void tryToSetVideoParkCar(int status, SendResponse response) {
        tryToPut(new SettingCmd("VIDEO_PAR_CAR").put("par", String.valueOf(status)), response);
    }

    public void tryToSetGravitySenor(int value, SendResponse response) {
        tryToPut(new SettingCmd("GRA_SEN").put("gra", String.valueOf(value)), response);
    }

    public void tryToSetTimeWatermark(boolean enable, SendResponse response) {
        tryToPut(new SettingCmd("VIDEO_DATE").put("dat", flag(enable)), response);
    }

    public void tryToToggleBootSound(boolean enable, SendResponse response) {
        tryToPut(new SettingCmd("BOARD_VOICE").put("bvo", flag(enable)), response);
    }

    public void tryToSetVideoMic(boolean enable, SendResponse response) {
        tryToPut(new SettingCmd("VIDEO_MIC").put("mic", flag(enable)), response);
    }

    public void tryToRequestTFCardCapacity(SendResponse response) {
        tryToGet(new RequestCmd("TF_CAP"), response);
    }

    public void tryToFormatTFCard(SendResponse response) {
        send("format", null, response);
    }

    public void tryToFactoryReset(SendResponse response) {
        send("factory_reset", null, response);
    }

    public void tryToSetLanguage(int language, SendResponse response) {
        tryToPut(new SettingCmd("LANGUAGE").put("lag", String.valueOf(language)), response);
    }

    /**
     * Sets the values of one topic; the camera answers with that topic.
     */
    public void tryToPut(SettingCmd cmd, SendResponse response) {
        JsonObject params = new JsonObject();
        for (Map.Entry<String, String> entry : cmd.getParams().entrySet()) {
            params.addProperty(entry.getKey(), entry.getValue());
        }
        send("put", cmd.getTopic(), params, response);
    }

    /**
     * Asks for the current notification of one topic.
     */
    public void tryToGet(RequestCmd cmd, SendResponse response) {
        send("get", cmd.getTopic(), null, response);
    }
}
