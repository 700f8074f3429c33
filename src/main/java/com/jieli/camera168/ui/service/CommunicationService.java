/*
 * Runs a started Android service that owns the control link to a camera device. Callers send it
 * connect, disconnect or exit commands through start intents, and it passes them to the client
 * manager. Device notifications arrive through a registered event callback and are sorted by topic
 * in handleCmdDataEvent. That method updates the per-IP device and setting records in the device
 * info manager, sends access and format broadcasts, and starts or stops helper threads. A
 * heartbeat task, built when the device reports its keep-alive interval, is handed the service's
 * handler, whose timeout message closes the link; an SDP server is built once stream parameters
 * arrive and stays until disconnect or release.
 */
package com.jieli.camera168.ui.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceInfo;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.thread.ClearThumbTask;
import com.jieli.camera168.thread.DeviceDescription;
import com.jieli.camera168.thread.FileScanner;
import com.jieli.camera168.thread.HeartbeatTask;
import com.jieli.camera168.thread.IThreadActivityListener;
import com.jieli.camera168.thread.SDPServer;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.EventCallback;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.util.ActivityManager;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.CustomActions;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.PreferencesHelper;
import com.jieli.camera168.util.TimeFormat;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.camera168.util.WifiHelper;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.utils.Code;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CommunicationService extends Service{
    private final static String tag = CommunicationService.class.getSimpleName();
    /**
     * Null until the first VIDEO_PARAM or PULL_VIDEO_PARAM notification, and set back to null by
     * stopSdpServer, so the next initSdpServer call builds a new server.
     */
    private SDPServer mServer;
    /**
     * The client manager, application and device info manager are static so the static MyHandler
     * can reach them; all three are assigned in onCreate.
     */
    private static ClientManager mClientManager;
    private static MainApplication mApplication;
    private static DeviceInfoManager mDeviceInfoManager;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which for
     * a Service is the main thread.
     */
    private final Handler mHandler = new MyHandler();
    /**
     * Message codes handled by MyHandler; the timeout code is public so code outside this class
     * can post it to the handler given to the heartbeat task.
     */
    private final static int MSG_CONNECT_CTP = 17;
    public final static int MSG_HEARTBEAT_CONNECTION_TIMEOUT = 16;
    private final static int MSG_DISCONNECT_CTP = 18;
    private HeartbeatTask mHeartbeatTask = null;// 心跳任务
    /**
     * Set after createClient in the connect command and cleared by mEventCallback when the state
     * leaves 2, so repeated connect commands while one is pending are ignored.
     */
    private volatile boolean isConnecting = false;//是否对设备发起TCP连接中
    private DeviceDescription loadDeviceDesTxt;//下载设备Web文件
    private FileScanner mFileScanner;
    private ClearThumbTask clearThumbTask;
    /**
     * Defaults of 30 and 8000, overwritten by the latest front or rear parameter notification and
     * passed to initSdpServer; front and rear share these two fields.
     */
    private int mFrameRate = 30;
    private int mSampleRate = 8000;

    /**
     * 以startservice的方式通知CommunicationService执行某种操作
     * @param context 上下文
     * @param cmd 需要执行的动作
     * @param ip 可选参数，用于操作需要提供ip的地方，可以为空
     * @param port 可选参数，用于操作需要提供port的地方，可以为空
     */
    public static void sendServiceCmd(Context context, int cmd, String ip, int port) {
        // A null context sends nothing and reports nothing.
        if(context!= null){
            context = context.getApplicationContext();
            Intent intent = new Intent(context, CommunicationService.class);
            intent.putExtra("service_command", cmd);
            if (!TextUtils.isEmpty(ip) ) {
                intent.putExtra("connect_ip", ip);
            }
            if (port>0 ) {
                intent.putExtra("connect_port", port);
            }

            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JL_Log.i(tag, "=====CommunicationService==onCreate=====");
        // The callback must be registered before any connect command, or early device
        // notifications would not reach handleCmdDataEvent.
        mClientManager = ClientManager.getInstance();
        mClientManager.registerEventCallback(mEventCallback);
        mApplication = MainApplication.getApplication();
        mDeviceInfoManager = DeviceInfoManager.getInstance();
        mFileScanner = FileScanner.getInstance();
        // A null remainPath scans only the folder built from the package name.
        setupFileScanner(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, which carries no command,
        // so it simply stays running.
        if(intent == null) {
            return START_STICKY;
        }
        // A missing command reads as -1 and, like any number other than 1, 2 and 6, falls to the
        // default case and does nothing.
        int cmd = intent.getIntExtra("service_command", -1);
        JL_Log.i(tag, "onStartCommand==========cmd="+ cmd);
        switch (cmd) {
            case 1: // 连接设备
                if (!isConnecting) {
                    String ip = intent.getStringExtra("connect_ip");
                    if (TextUtils.isEmpty(ip)) {
                        ip = "192.168.1.1";
                    }
                    int port = intent.getIntExtra("connect_port", 0);
                    if (port <= 0) {
                        port = 3333;
                    }
                    mClientManager.createClient(ip, port);
                    isConnecting = true;
                }
                break;
            case 2: //断开设备
                mClientManager.closeClient();
                // The heartbeat and the SDP server belong to the closed link; the next device
                // starts its own.
                stopHeartBeatTask();
                stopSdpServer();
                // Runs after the client is closed, so the phone leaves the device network only
                // once the link is down.
                switchOtherWifi();
                break;
            case 6: // 退出应用
                // Activities are cleared and the service stopped before System.exit, which ends
                // the process, so the break after it is never reached.
                ActivityManager.getInstance().popAllActivity();
                stopService(new Intent(getApplicationContext(), CommunicationService.class));
                stopSelf();//关闭服务
                System.exit(0);
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    /**
     * 处理设备上报的事件
     */
    private void handleCmdDataEvent(NotifyInfo notifyInfo) {
        // A null notification or an empty topic is dropped before any record is read or written.
        if (notifyInfo == null) return;
        String topic = notifyInfo.getTopic();
        if (TextUtils.isEmpty(topic)) return;
        // The address of the current connection is the key for both the device record and the
        // setting record.
        String ip = ClientManager.getInstance().getClientConnectedIpAddress();
        DeviceInfo deviceInfo = mDeviceInfoManager.getDeviceInfo(ip);
        // When nothing is stored yet, a fresh DeviceInfo is used. Changes to it stay local,
        // because only deviceSettingInfo is written back at the end, unless a topic stores it.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        DeviceSettingInfo deviceSettingInfo = mDeviceInfoManager.getDeviceSettingInfo(ip);
        if (deviceSettingInfo == null) {
            deviceSettingInfo = new DeviceSettingInfo();
        }
        int errNo = notifyInfo.getErrorType();
        Map<String, String> params = notifyInfo.getParams();
        // An empty map lets every params.get below return null instead of failing on a null map.
        if (params == null) {
            params = new HashMap<>();
        }
        // Any nonzero error ends processing after the per-topic handling, so error replies never
        // reach the final updateDeviceSettingInfo; a topic that changes deviceSettingInfo here
        // writes it back itself.
        if (0 != errNo) {
            JL_Log.e(tag, "Topic " + topic + ", error msg: " + Code.getCodeDescription(errNo));
            switch (topic) {
                // A refused access closes the client and broadcasts allow_access false.
                case "APP_ACCESS": //设备拒绝访问处理
                    accessDeviceFailed();
                    break;
                case "CLOSE_PULL_RT_STREAM": // 关闭后视RTStream
                    // A failed rear-stream close marks the rear view as absent; with error 15 the
                    // camera type falls back to 1, and if it was 2 a preference keyed by the
                    // device UUID is set first.
                    deviceSettingInfo.setExistRearView(false);
                    if (15 == errNo){
                        // 当前为后视时，记录自动切换后视
                        if (deviceSettingInfo.getCameraType() == 2) {
                            PreferencesHelper.putBooleanValue(getApplicationContext(), CommonUtil.getAutoRearCameraKey(mDeviceInfoManager.getUUID(ip)), true);
                        }
                        deviceSettingInfo.setCameraType(1);
                    }
                    mDeviceInfoManager.updateDeviceSettingInfo(ip, deviceSettingInfo);
                    break;
                // A failed storage query marks the card status as 0 through the manager, without
                // touching deviceSettingInfo.
                case "TF_CAP":
                    mDeviceInfoManager.updateCardStatus(ip, 0);
                    break;
            }
            return;
        }

        switch (topic) {
            case "CTP_KEEP_ALIVE": //心跳包
                // Each keep-alive resets the timeout count of the running task; before
                // KEEP_ALIVE_INTERVAL has started a task this does nothing.
                resetHeartBeatTask();
                break;
            case "APP_ACCESS": //设备同意访问
                handleAccessEvent();
                break;
            case "UUID":
                String uuid = params.get("uuid");
                if (!TextUtils.isEmpty(uuid)) {
                    JL_Log.i(tag, "device uuid :" + uuid);
                    mDeviceInfoManager.updateUUID(ip, uuid);
                }
                break;
            // "1" sets record state 1, any other non-empty value sets 2, and a missing status
            // leaves the state unchanged; VIDEO_FINISH below uses the same mapping.
            case "VIDEO_CTRL": //视频开关
                String status = params.get("status");
                if (!TextUtils.isEmpty(status)) {
                    if ("1".equals(status)) {
                        deviceSettingInfo.setRecordState(1);
                    } else {
                        deviceSettingInfo.setRecordState(2);
                    }
                }
                break;
            case "VIDEO_FINISH":
                status = params.get("status");
                if (!TextUtils.isEmpty(status)) {
                    if ("1".equals(status)) {
                        deviceSettingInfo.setRecordState(1);
                    } else {
                        deviceSettingInfo.setRecordState(2);
                    }
                }
                break;
            case "KEEP_ALIVE_INTERVAL": //心跳时间设置
                String data = params.get("timeout");
                // Stop and start together always give a fresh task, and setHeartBeatInterval must
                // follow the start because it does nothing while no task exists.
                int interval = Integer.parseInt(data);
                stopHeartBeatTask();
                startHeartBeatTask();
                JL_Log.i(tag, "Timeout interval:" + interval);
                setHeartBeatInterval(interval);
                break;
            case "SD_STATUS": //TF卡热插拔
                // "1" means card present (status 1); any other value, including a missing one,
                // stores 0.
                data = params.get("online");
                JL_Log.i(tag, "TF Card state:" + data);
                if ("1".equals(data)) {
                    mDeviceInfoManager.updateCardStatus(ip, 1);
                } else {
                    mDeviceInfoManager.updateCardStatus(ip, 0);
                }
                break;
            case "TF_CAP": //TF卡存储信息
                int leftStorage = CommonUtil.convertToInt(params.get("left"));
                int totalStorage = CommonUtil.convertToInt(params.get("total"));
                // Both values are stored only when neither converts to -1, so left and total
                // storage change together or not at all.
                if (leftStorage != -1 && totalStorage != -1) {
                    deviceSettingInfo.setLeftStorage(leftStorage);
                    deviceSettingInfo.setTotalStorage(totalStorage);
                }
                break;
            case "FORMAT":
                sendBroadcast(new Intent(CustomActions.ACTION_FORMAT_TF_CARD));
                break;
            // Each flag topic below stores whether its parameter equals "1", so a missing
            // parameter stores false; number topics store whatever CommonUtil.convertToInt
            // returns.
            case "VIDEO_MIC":
                deviceSettingInfo.setVideoMic("1".equals(params.get("mic")));
                break;
            case "PHOTO_QUALITY":
                deviceSettingInfo.setPhotoQualityIndex(CommonUtil.convertToInt(params.get("qua")));
                break;
            case "GRA_SEN":
                deviceSettingInfo.setGravitySensor(CommonUtil.convertToInt(params.get("gra")));
                break;
            case "VIDEO_PAR_CAR":
                deviceSettingInfo.setVideoParCar("1".equals(params.get("par")));
                break;
            case "VIDEO_DATE":
                deviceSettingInfo.setVideoDate("1".equals(params.get("dat")));
                break;
            case "KEY_VOICE":
                deviceSettingInfo.setKeyVoice("1".equals(params.get("kvo")));
                break;
            case "BAT_STATUS":
                deviceSettingInfo.setBatStatus(CommonUtil.convertToInt(params.get("level")));
                break;
            case "LIGHT_FRE":
                deviceSettingInfo.setLightFrequece(CommonUtil.convertToInt(params.get("fre")));
                break;
            case "AUTO_SHUTDOWN":
                deviceSettingInfo.setAutoShutdown(CommonUtil.convertToInt(params.get("aff")));
                break;
            case "SCREEN_PRO":
                deviceSettingInfo.setScreenOn(CommonUtil.convertToInt(params.get("pro")));
                break;
            case "TV_MODE":
                deviceSettingInfo.setTvMode(CommonUtil.convertToInt(params.get("tvm")));
                break;
            case "DOUBLE_VIDEO":
                deviceSettingInfo.setDoubleVideo("1".equals(params.get("two")));
                break;
            case "VIDEO_LOOP":
                deviceSettingInfo.setVideoLoop(CommonUtil.convertToInt(params.get("cyc")));
                break;
            case "VIDEO_WDR":
                deviceSettingInfo.setVideoWdr("1".equals(params.get("wdr")));
                break;
            case "VIDEO_EXP":
                deviceSettingInfo.setVideoExp(CommonUtil.convertToInt(params.get("exp")));
                break;
            case "MOVE_CHECK":
                deviceSettingInfo.setMoveCheck("1".equals(params.get("mot")));
                break;
            case "VIDEO_INV":
                deviceSettingInfo.setVideoInv(CommonUtil.convertToInt(params.get("gap")));
                break;
            case "PHOTO_RESO":
                deviceSettingInfo.setPhotoReso(CommonUtil.convertToInt(params.get("res")));
                break;
            case "SELF_TIMER":
                deviceSettingInfo.setSelfTime(CommonUtil.convertToInt(params.get("phm")));
                break;
            case "BURST_SHOT":
                deviceSettingInfo.setBurstShot("1".equals(params.get("cyt")));
                break;
            case "PHOTO_SHARPNESS":
                deviceSettingInfo.setPhotoSharpness(CommonUtil.convertToInt(params.get("acu")));
                break;
            case "PHOTO_ISO":
                deviceSettingInfo.setPhotoIso(CommonUtil.convertToInt(params.get("iso")));
                break;
            case "PHOTO_EXP":
                deviceSettingInfo.setPhotoExp(CommonUtil.convertToInt(params.get("exp")));
                break;
            case "ANTI_TREMOR":
                deviceSettingInfo.setAntiTremor("1".equals(params.get("sok")));
                break;
            case "PHOTO_DATE":
                deviceSettingInfo.setPhotoDate("1".equals(params.get("dat")));
                break;
            case "BOARD_VOICE":
                deviceSettingInfo.setOpenBootSound("1".equals(params.get("bvo")));
                break;
            case "RT_TALK_CTL":
                deviceSettingInfo.setRTVoice("1".equals(params.get("status")));
                break;
            case "OPEN_RT_STREAM":
                // Opening the front stream sets camera type 1 and opening the pull stream sets 2,
                // the same values CLOSE_PULL_RT_STREAM checks and restores.
                deviceSettingInfo.setCameraType(1);
                break;
            case "OPEN_PULL_RT_STREAM":
                deviceSettingInfo.setCameraType(2);
                break;
            case "AP_SSID_INFO": //AP模式下WIFI信息改变通知控制指令
                String ssid = params.get("ssid");
                String pwd = params.get("pwd");
                // AP details are stored only when the search mode is 0, and STA details below only
                // when it is 1; in both cases the ssid also becomes the device name and the
                // record, fresh or stored, is put back under this ip.
                if (SystemHelper.getInstance().getDeviceSearchMode() == 0) {
                    deviceInfo.setApSSID(ssid);
                    deviceInfo.setApPwd(pwd);
                    deviceInfo.setIP(ip);
                    deviceInfo.setName(ssid);
                    mDeviceInfoManager.putDeviceInfo(ip, deviceInfo);
                }
                break;
            case "STA_SSID_INFO": //STA模式下WIFI信息改变通知控制指令
                ssid = params.get("ssid");
                pwd = params.get("pwd");
                if (SystemHelper.getInstance().getDeviceSearchMode() == 1) {
                    deviceInfo.setSSID(ssid);
                    deviceInfo.setStaPwd(pwd);
                    deviceInfo.setIP(ip);
                    deviceInfo.setName(ssid);
                    mDeviceInfoManager.putDeviceInfo(ip, deviceInfo);
                }
                break;
            case "GEN_CHK": {
                String status_check = params.get("status");
                // Only status "1" sends the collision video request; its response code is ignored.
                if ("1".equals(status_check)) {
                    mClientManager.collisionVideo(new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                        }
                    });
                }
            }   break;
            case "VIDEO_BUMPING": {
                String w = params.get("w");
                String h = params.get("h");
                String fps = params.get("fps");
                String t = params.get("t");
                // The parsed values are only logged; a value that is not a number throws in
                // Integer.valueOf, and the catch prints the trace so the topic still reaches the
                // final update.
                if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h) && !TextUtils.isEmpty(fps) && !TextUtils.isEmpty(t)) {
                    try {
                        int width = Integer.valueOf(w);
                        int height = Integer.valueOf(h);
                        int frame_per_second = Integer.valueOf(fps);
                        int duration = Integer.valueOf(t);
                        if (width > 0 && height > 0 && frame_per_second > 0 && duration > 0) {
                            JL_Log.i(tag, "-detection video- width : " + width + ", height = " + height + ", fps : " + frame_per_second + ", duration : " + duration);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }   break;
            case "VIDEO_PARAM": { // 前视通道录像参数
                JL_Log.w(tag, "VIDEO_PARAM :: data : " + params.toString());
                String w = params.get("w");
                String h = params.get("h");
                String format = params.get("format");
                String fps = params.get("fps");
                String rate = params.get("rate");
                // Each field is applied only when it is non-empty and all digits, so a partial
                // message keeps the old values for the rest; width and height become one level
                // stored as both the record level and the live front level.
                if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w) && !TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
                    int level = CommonUtil.adjustRtsResolution(Integer.valueOf(w), Integer.valueOf(h));
                    deviceSettingInfo.setFrontRecordLevel(level);
                    deviceSettingInfo.setFrontLevel(level);
                }
                if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
                    // Format 0 stays 0 and any other number is stored as 1.
                    if (Integer.valueOf(format) == 0) {
                        deviceSettingInfo.setFrontFormat(0);
                    } else {
                        deviceSettingInfo.setFrontFormat(1);
                    }
                }
                if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
                    mFrameRate = Integer.valueOf(fps);
                    deviceSettingInfo.setFrontRate(mFrameRate);
                }
                if (!TextUtils.isEmpty(rate) && TextUtils.isDigitsOnly(rate)) {
                    mSampleRate = Integer.valueOf(rate);
                    deviceSettingInfo.setFrontSampleRate(mSampleRate);
                }
                // Only the first call builds a server; once one exists the new frame and sample
                // rates do not reach it until stopSdpServer clears it.
                initSdpServer(mFrameRate, mSampleRate);
            }   break;
            case "PULL_VIDEO_STATUS": //收到后视通道开启通知命令，
                JL_Log.w(tag, " PULL_VIDEO_STATUS >>>> data : " + params.toString());
                String status_rear = params.get("status");
                // Only status "1" counts as a rear camera; when present, its level, format and
                // frame rate are stored, but unlike PULL_VIDEO_PARAM this neither sets the record
                // level nor changes the shared rates or the SDP server.
                boolean isExistRearCamera = "1".equals(status_rear);
                JL_Log.w(tag, "isExistRearCamera : " + isExistRearCamera);
                deviceSettingInfo.setExistRearView(isExistRearCamera);
                if (isExistRearCamera) {
                    String w = params.get("w");
                    String h = params.get("h");
                    String format = params.get("format");
                    String fps = params.get("fps");
                    if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w) && !TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
                        int level = CommonUtil.adjustRtsResolution(Integer.valueOf(w), Integer.valueOf(h));
                        deviceSettingInfo.setRearLevel(level);
                    }
                    if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
                        if (Integer.valueOf(format) == 0) {
                            deviceSettingInfo.setRearFormat(0);
                        } else {
                            deviceSettingInfo.setRearFormat(1);
                        }
                    }
                    if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
                        deviceSettingInfo.setRearRate(Integer.valueOf(fps));
                    }
                }
                break;
            case "PULL_VIDEO_PARAM": { // 后视通道录像参数
                String w = params.get("w");
                String h = params.get("h");
                String format = params.get("format");
                String fps = params.get("fps");
                String rate = params.get("rate");
                if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w) && !TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
                    int level = CommonUtil.adjustRtsResolution(Integer.valueOf(w), Integer.valueOf(h));
                    deviceSettingInfo.setRearRecordLevel(level);
                    deviceSettingInfo.setRearLevel(level);
                }
                if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
                    if (Integer.valueOf(format) == 0) {
                        deviceSettingInfo.setRearFormat(0);
                    } else {
                        deviceSettingInfo.setRearFormat(1);
                    }
                }
                if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
                    // These write the same mFrameRate and mSampleRate the front channel uses, so
                    // whichever parameter message came last sets the rates for a new server.
                    mFrameRate = Integer.valueOf(fps);
                    deviceSettingInfo.setRearRate(mFrameRate);
                }
                if (!TextUtils.isEmpty(rate) && TextUtils.isDigitsOnly(rate)) {
                    mSampleRate = Integer.valueOf(rate);
                    deviceSettingInfo.setRearSampleRate(mSampleRate);
                }
                initSdpServer(mFrameRate, mSampleRate);
            }   break;
            default:
                break;
        }
        // Runs for every successful topic, including those that changed nothing, so the stored
        // settings always match this object after a notification.
        mDeviceInfoManager.updateDeviceSettingInfo(ip, deviceSettingInfo); //这个必须更新
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // release may run here and again from onDestroy once stopSelf takes effect; the stop
        // helpers check for null and clear their fields, so a second call does nothing for those
        // parts.
        release();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void release() {
        JL_Log.e(tag, "======= (( release )) =====");
        mClientManager.unregisterEventCallback(mEventCallback);
        // Dropping pending messages keeps a queued heartbeat timeout from closing a client or
        // showing a toast after release.
        mHandler.removeCallbacksAndMessages(null);
        stopClearThumbTask();
        stopDownloadDeviceDesc();
        stopHeartBeatTask();
        stopSdpServer();
        // Clearing the field makes later setupFileScanner calls do nothing.
        if (mFileScanner != null) {
            mFileScanner.quit();
            mFileScanner = null;
        }
    }

    /**
     * Registered in onCreate and removed in release; any state other than 2 clears isConnecting,
     * so both a finished and a failed attempt allow a new connect command.
     */
    private final EventCallback mEventCallback = new EventCallback() {
        @Override
        public void onStateChanged(Integer state) {
            super.onStateChanged(state);
            // 2 表示正在连接
            if (state != 2) {
                isConnecting = false;
            }
        }

        @Override
        public void onNotify(NotifyInfo notifyInfo) {
            super.onNotify(notifyInfo);
            handleCmdDataEvent(notifyInfo);
        }
    };

    private void syncDeviceDate() {
        // The phone's current time is sent in year-month-day hour-minute-second form; any response
        // other than 1 is only logged.
        String time = TimeFormat.formatYMD_HMS(Calendar.getInstance().getTime());
        mClientManager.syncDevDate(time, new SendResponse() {
            @Override
            public void onResponse(Integer state) {
                if (state != 1){
                    JL_Log.e(tag, "Send failed");
                }
            }
        });
    }

    //设备允许访问
    private void handleAccessEvent() {
        syncDeviceDate();
        startClearThumbTask();
        DeviceInfo info;
        //检查设备是否在升级状态
        boolean isUpgrading = false;
        info = mDeviceInfoManager.getDeviceInfo(mClientManager.getClientConnectedIpAddress());
        if (info != null) {
            isUpgrading = info.isUpgrading();
        }
        //下载设备Web
        if (!isUpgrading)
            startDownLoadDeviceDesc();
        if (info != null && info.getDeviceDesc() != null) {
            accessDeviceOk();
        }
    }

    /**
     * Broadcasts ACTION_DEV_ACCESS with allow_access true.
     */
    public void accessDeviceOk() {
        Intent intent = new Intent(CustomActions.ACTION_DEV_ACCESS);
        intent.putExtra("allow_access", true);
        sendBroadcast(intent);
    }

    public void accessDeviceFailed() {
        // The client is closed before the refusal is broadcast, so receivers see a closed link.
        mClientManager.closeClient();
        Intent intent = new Intent(CustomActions.ACTION_DEV_ACCESS);
        intent.putExtra("allow_access", false);
        sendBroadcast(intent);
    }

    /**
     * 静态的Handler实现，防止内存泄漏
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JL_Log.w(tag, "-handleMessage- what : " + msg.what);
            switch (msg.what) {
                case MSG_HEARTBEAT_CONNECTION_TIMEOUT: //与设备心跳超时
                    // A heartbeat timeout closes the client, removes every activity except the
                    // main one, and shows a long toast.
                    mClientManager.closeClient();
                    ActivityManager.getInstance().popActivityOnlyMain(MainActivity.class.getSimpleName());
                    ToastUtil.showToastLong(mApplication.getString(R.string.connection_timeout));
                    break;
                case MSG_CONNECT_CTP:
                    String ip = (String) msg.obj;
                    if (TextUtils.isEmpty(ip)) {
                        ip = "192.168.1.1";
                    }
                    mClientManager.createClient(ip, 3333);
                    break;
                case MSG_DISCONNECT_CTP:
                    mClientManager.closeClient();
                    break;
            }
        }

    };

    private void startHeartBeatTask() {
        // Only one heartbeat task exists at a time; a second call while one is stored does
        // nothing.
        if (mHeartbeatTask == null) {
            mHeartbeatTask = new HeartbeatTask(mHandler);
            mHeartbeatTask.start();
        }
    }

    private void setHeartBeatInterval(int interval) {
        if (mHeartbeatTask != null) {
            // The interval is split into six periods with a count of 6; for example a timeout of
            // 3000 gives setPeriodAndTimeout(500, 6), and integer division makes 10 give a period
            // of 1.
            mHeartbeatTask.setPeriodAndTimeout(interval / 6, 6);
        }
    }

    private void resetHeartBeatTask() {
        if (mHeartbeatTask != null) {
            mHeartbeatTask.resetTimeoutCount();
        }
    }

    private void stopHeartBeatTask() {
        if (mHeartbeatTask != null) {
            JL_Log.e(tag, "stop mHeartbeatTask");
            // stopRunning is called only on a running task, but the field is cleared either way so
            // startHeartBeatTask can build a new one.
            if(mHeartbeatTask.isHeartbeatTaskRunning()) {
                mHeartbeatTask.stopRunning();
            }
            mHeartbeatTask = null;
        }
    }

    private void initSdpServer(int frameRate, int sampleRate) {
        if(mServer ==null) {
            // The server listens on 6789 with the RTS type stored for the current address, and is
            // configured before start with the given rates, video port 6666 and audio port 1234.
            mServer = new SDPServer(6789, mDeviceInfoManager.getRtsType(mClientManager.getClientConnectedIpAddress()));
            mServer.setFrameRate(frameRate);
            mServer.setSampleRate(sampleRate);
            mServer.setRtpVideoPort(6666);
            mServer.setRtpAudioPort(1234);
            mServer.start();
        }
    }

    private void stopSdpServer() {
        if(mServer!=null) {
            mServer.stopRunning();
            mServer = null;
        }
    }

    private void startDownLoadDeviceDesc() {
        // A running download blocks a second start; the listener clears the field when the thread
        // ends, so a later access can start a new one.
        if (loadDeviceDesTxt == null) {
            loadDeviceDesTxt = new DeviceDescription(this, new IThreadActivityListener() {
                @Override
                public void onActivityStatus(int status) {
                    // 4084: 线程已结束
                    if (status == 4084) {
                        loadDeviceDesTxt = null;
                    }
                }
            });
            loadDeviceDesTxt.start();
        }
    }

    private void stopDownloadDeviceDesc() {
        if(loadDeviceDesTxt!=null){
            // The thread is interrupted and the field cleared at once, without waiting for it to
            // end.
            loadDeviceDesTxt.interrupt();
            loadDeviceDesTxt = null;
        }
    }

    private void startClearThumbTask() {
        // Same pattern as the description download: at most one task, and the field is cleared by
        // the listener when the thread ends.
        if (clearThumbTask == null) {
            clearThumbTask = new ClearThumbTask(new IThreadActivityListener() {
                @Override
                public void onActivityStatus(int status) {
                    // 4084: 线程已结束
                    if (status == 4084) {
                        clearThumbTask = null;
                    }
                }
            });
            clearThumbTask.start();
        }
    }

    private void stopClearThumbTask(){
        if(clearThumbTask!=null){
            clearThumbTask.stopClear();
            clearThumbTask = null;
        }
    }

    /**
     * 设置要扫描的路径
     */
    public void setupFileScanner(String remainPath) {
        String path = FileUtil.splicingFilePath(
                MainApplication.getApplication().getPackageName(), remainPath, null, null);
        if (null != mFileScanner) {
            mFileScanner.requestMediaFiles(path, "Download", null);
        }
    }

    private void switchOtherWifi() {
        // WifiHelper.WIFI_PREFIX is passed to both calls, and the removal of the device networks
        // runs before the switch to another network.
        WifiHelper wifiHelper = WifiHelper.getInstance();
        wifiHelper.removeAllDeviceWifi(WifiHelper.WIFI_PREFIX);
        wifiHelper.connectOtherWifi(WifiHelper.WIFI_PREFIX);
    }

}
