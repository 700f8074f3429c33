/*
 * Wraps one DeviceClient in a lazily created singleton and forwards each command to the matching
 * tryTo call, with the caller's SendResponse receiving the result. Connection-state changes and
 * device notifications from the client are posted to the main looper and passed to every
 * registered IEventCallback, so these callbacks run on the UI thread. The same connection listener
 * keeps DeviceInfoManager in step: a connect stores a fresh DeviceInfo keyed by the device IP, and
 * a failure or loss removes that entry. release() tears everything down and clears the singleton,
 * so the next getInstance() builds a new client.
 */
package com.jieli.camera168.tool;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArraySet;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientManager {
    public static String TAG = "ClientManager";
    private static volatile ClientManager instance;
    private DeviceClient mDeviceClient;
    private Handler mUIHandler;
    private Set<IEventCallback> mEventCallbacks;
    /**
     * Callbacks are only posted here and run later on the main thread, while the DeviceInfoManager
     * update below happens at once on the reporting thread.
     */
    private OnConnectStateListener mOnConnectStateListener = new OnConnectStateListener() {
        @Override
        public void onStateChanged(Integer state) {
            notifyConnectEvent(state);
            // State 2 and any code not listed fall to default and leave the stored device info
            // untouched.
            switch (state) {
                // connection failed, disabled or lost
                case 1:
                case 3:
                case 4:
                case 5:
                case 6: {
                    // If no IP was recorded at connect time, the client's current address is used
                    // so the right entry is removed; if that is empty too, removeDeviceInfo
                    // returns without change.
                    if (TextUtils.isEmpty(mConnectedIp)){
                        mConnectedIp = getClientConnectedIpAddress();
                    }
                    mDeviceInfoManager.removeDeviceInfo(mConnectedIp);
                    // Clearing the IP makes the next failure event query the client address again
                    // instead of reusing a stale key.
                    mConnectedIp = null;
                    break;
                }
                // connected
                case 0: {
                    // A connect replaces any existing entry for this IP with a new DeviceInfo
                    // holding only the IP, so an earlier UUID, description or settings for that
                    // address are dropped.
                    mConnectedIp = getClientConnectedIpAddress();
                    DeviceInfo info = new DeviceInfo().setIP(mConnectedIp);
                    mDeviceInfoManager.putDeviceInfo(mConnectedIp, info);
                    break;
                }
                default:
                    break;
            }
        }
    };
    private DeviceInfoManager mDeviceInfoManager;
    private OnNotifyListener mOnNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo info) {
            notifyCmdEvent(info);
        }
    };
    /**
     * Key into DeviceInfoManager for the connected device: set on state 0 and cleared on the
     * failure states.
     */
    private String mConnectedIp;

    /**
     * Listeners are registered in the constructor, so events are captured from the first create()
     * call on.
     */
    private ClientManager() {
        mDeviceClient = new DeviceClient(MainApplication.getApplication());
        mDeviceClient.registerConnectStateListener(mOnConnectStateListener);
        mDeviceClient.registerNotifyListener(mOnNotifyListener);
        mUIHandler = new Handler(Looper.getMainLooper());
        mDeviceInfoManager = DeviceInfoManager.getInstance();
    }

    /**
     * Double-checked locking on the volatile field gives one instance until release() sets it back
     * to null.
     */
    public static ClientManager getInstance() {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the abstract EventCallback adapter is accepted, but it is stored as IEventCallback; the
     * set is built on first use and registering the same object twice keeps one copy.
     */
    public void registerEventCallback(EventCallback callback) {
        if (null == callback) return;
        if (mEventCallbacks == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mEventCallbacks = new ArraySet<>();
            } else {
                mEventCallbacks = new HashSet<>();
            }
        }
        mEventCallbacks.add(callback);
    }

    public void unregisterEventCallback(EventCallback callback) {
        if (mEventCallbacks == null || callback == null) return;
        mEventCallbacks.remove(callback);
    }

    public boolean isClientConnected() {
        return mDeviceClient.isConnected();
    }

    /**
     * A call while already connected is ignored silently and the client keeps its current address.
     */
    public void createClient(String ip, int port) {
        if (!isClientConnected()) {
            mDeviceClient.create(ip, port);
        }
    }

    public void closeClient() {
        mDeviceClient.close();
    }

    public int getConnectionState() {
        return mDeviceClient.getState();
    }

    public String getClientConnectedIpAddress() {
        return mDeviceClient.getAddress();
    }

    /**
     * This and the following command methods pass their arguments unchanged to DeviceClient; the
     * outcome arrives through the given SendResponse.
     */
    public void keepAlive(SendResponse response) {
        mDeviceClient.tryToKeepAlive(response);
    }

    public void accessDevice(String uuid, SendResponse response) {
        mDeviceClient.tryToAccessDevice(uuid, response);
    }

    public void openRTStream(int cameraType, int rtsType, int width, int height, int frameRate, SendResponse response) {
        mDeviceClient.tryToOpenRTStream(cameraType, rtsType, width, height, frameRate, response);
    }

    public void closeRTStream(int cameraType, SendResponse response) {
        mDeviceClient.tryToCloseRTStream(cameraType, response);
    }

    public void collisionVideo(SendResponse response) {
        mDeviceClient.tryToCollisionVideo(response);
    }

    public void syncDevDate(String date, SendResponse response) {
        mDeviceClient.tryToSyncDevDate(date, response);
    }

    public void takePhoto(SendResponse response) {
        mDeviceClient.tryToTakePhoto(response);
    }

    public void recordVideo(boolean start, SendResponse response) {
        mDeviceClient.tryToRecordVideo(start, response);
    }

    public void requestMediaFiles(int mediaType, SendResponse response) {
        mDeviceClient.tryToRequestMediaFiles(mediaType, response);
    }

    public void requestVideoCover(List<String> fileNames, SendResponse response) {
        mDeviceClient.tryToRequestVideoCover(fileNames, response);
    }

    public void requestVideoContentThumbnail(String fileName, int startOffset, int endOffset, int thumbnailSize,
                                             SendResponse response) {
        mDeviceClient.tryToRequestVideoContentThumbnail(fileName, startOffset, endOffset, thumbnailSize, response);
    }

    public void startPlayback(String fileName, int offset, SendResponse response) {
        mDeviceClient.tryToStartPlayback(fileName, offset, response);
    }

    public void changePlaybackState(int state, SendResponse response) {
        mDeviceClient.tryToChangePlaybackState(state, response);
    }

    public void fastForward(int rate, SendResponse response) {
        mDeviceClient.tryToFastForward(rate, response);
    }

    public void requestApInfo(SendResponse response) {
        mDeviceClient.tryToRequestApInfo(response);
    }

    public void setApAccount(String ssid, String pwd, boolean bReboot, SendResponse response) {
        mDeviceClient.tryToSetApAccount(ssid, pwd, bReboot, response);
    }

    public void setSTAAccount(String ssid, String pwd, boolean bReboot, SendResponse response) {
        mDeviceClient.tryToSetSTAAccount(ssid, pwd, bReboot, response);
    }

    public void setPhotoQuality(int quality, SendResponse response) {
        mDeviceClient.tryToSetPhotoQuality(quality, response);
    }

    public void setFrontVideoParams(int size, int quality, int timelen, int status, SendResponse response) {
        mDeviceClient.tryToSetFrontVideoParams(size, quality, timelen, status, response);
    }

    public void setRearVideoParams(int size, int quality, int timelen, SendResponse response) {
        mDeviceClient.tryToSetRearVideoParams(size, quality, timelen, response);
    }

    public void setVideoParkCar(int status, SendResponse response) {
        mDeviceClient.tryToSetVideoParkCar(status, response);
    }

    public void setGravitySenor(int value, SendResponse response) {
        mDeviceClient.tryToSetGravitySenor(value, response);
    }

    public void setTimeWatermark(boolean enable, SendResponse response) {
        mDeviceClient.tryToSetTimeWatermark(enable, response);
    }

    public void toggleBootSound(boolean enable, SendResponse response) {
        mDeviceClient.tryToToggleBootSound(enable, response);
    }

    public void setVideoMic(boolean enable, SendResponse response) {
        mDeviceClient.tryToSetVideoMic(enable, response);
    }

    public void requestTFCardCapacity(SendResponse response) {
        mDeviceClient.tryToRequestTFCardCapacity(response);
    }

    public void formatTFCard(SendResponse response) {
        mDeviceClient.tryToFormatTFCard(response);
    }

    public void factoryReset(SendResponse response) {
        mDeviceClient.tryToFactoryReset(response);
    }

    public void setLanguage(int language, SendResponse response) {
        mDeviceClient.tryToSetLanguage(language, response);
    }

    /**
     * Generic put and get for commands that have no dedicated wrapper above.
     */
    public void sendPutCmd(SettingCmd info, SendResponse response) {
        mDeviceClient.tryToPut(info, response);
    }

    public void sendGetCmd(RequestCmd info, SendResponse response) {
        mDeviceClient.tryToGet(info, response);
    }

    /**
     * After this, mDeviceClient is null, so any method called on this old instance throws
     * NullPointerException; callers must call getInstance() again. Removing handler messages drops
     * notifications that were posted but have not run yet.
     */
    public void release() {
        closeClient();
        mDeviceClient.unregisterConnectStateListener(mOnConnectStateListener);
        mDeviceClient.unregisterNotifyListener(mOnNotifyListener);
        if (null != mEventCallbacks) {
            mEventCallbacks.clear();
            mEventCallbacks = null;
        }
        mUIHandler.removeCallbacksAndMessages(null);
        mDeviceClient.release();
        mDeviceClient = null;
        instance = null;
    }

    /**
     * The set is copied before iterating, so a callback can register or unregister listeners
     * during dispatch without a ConcurrentModificationException; the null check runs inside the
     * Runnable because release() may clear the set before it executes.
     */
    private void notifyConnectEvent(final int state) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEventCallbacks != null) {
                    Set<IEventCallback> tmpCallbacks;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tmpCallbacks = new ArraySet<>();
                        tmpCallbacks.addAll(mEventCallbacks);
                    } else {
                        tmpCallbacks = new HashSet<>(mEventCallbacks);
                    }
                    for (IEventCallback callback : tmpCallbacks) {
                        callback.onStateChanged(state);
                    }
                }
            }
        });
    }

    /**
     * Same dispatch as connection events, except that a null NotifyInfo is dropped without calling
     * any callback.
     */
    private void notifyCmdEvent(final NotifyInfo data) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEventCallbacks != null && data != null) {
                    Set<IEventCallback> tmpCallbacks;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tmpCallbacks = new ArraySet<>();
                        tmpCallbacks.addAll(mEventCallbacks);
                    } else {
                        tmpCallbacks = new HashSet<>(mEventCallbacks);
                    }
                    for (IEventCallback callback : tmpCallbacks) {
                        callback.onNotify(data);
                    }
                }
            }
        });
    }
}
