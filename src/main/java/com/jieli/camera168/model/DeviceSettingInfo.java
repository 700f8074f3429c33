/*
 * Holds the latest device settings as plain mutable fields, and each setter stores its value
 * unchanged with no mapping or range check. The class has only the implicit no-argument
 * constructor, so Gson builds it through that constructor. Keys missing from a saved record
 * therefore keep the field initializers: camera type 1, frame rates 30, sample rates 8000, every
 * other int 0 and every boolean false. The one derived value is getCameraDirName, which picks the
 * local media directory from the camera type.
 */
package com.jieli.camera168.model;

/**
 * 设备设置信息（由设备通知更新，随 DeviceInfo 以 Gson 保存）
 */
public class DeviceSettingInfo {
    /** 摄像头类型：1 前置，2 后置 */
    private int cameraType = 1;
    /** 录像状态：1 录像中，2 停止 */
    private int recordState;
    /** 是否存在后视 */
    private boolean existRearView;
    /** 剩余容量（MB） */
    private int leftStorage;
    /** 总容量（MB） */
    private int totalStorage;
    /** 前视录像分辨率等级 */
    private int frontRecordLevel;
    /** 前视实时流分辨率等级 */
    private int frontLevel;
    /**
     * Kept exactly as received, with no translation in this class. It stays 0 until set, and Gson
     * saves it under the key frontFormat.
     */
    private int frontFormat;
    /** 前视帧率 */
    private int frontRate = 30;
    /** 前视音频采样率 */
    private int frontSampleRate = 8000;
    /** 后视录像分辨率等级 */
    private int rearRecordLevel;
    /** 后视实时流分辨率等级 */
    private int rearLevel;
    /**
     * Same handling as frontFormat, for the rear view. It stays 0 until set and is saved under the
     * key rearFormat.
     */
    private int rearFormat;
    /** 后视帧率 */
    private int rearRate = 30;
    /** 后视音频采样率 */
    private int rearSampleRate = 8000;
    /**
     * From here down to rtVoice, each field is only stored and saved by Gson under its field name.
     * Booleans start false and ints start 0 until a device notification or a saved record sets
     * them.
     */
    private boolean videoMic;
    private int photoQualityIndex;
    private int gravitySensor;
    private boolean videoParCar;
    private boolean videoDate;
    private boolean keyVoice;
    private int batStatus;
    private int lightFrequece;
    private int autoShutdown;
    private int screenOn;
    private int tvMode;
    private boolean doubleVideo;
    private int videoLoop;
    private boolean videoWdr;
    private int videoExp;
    private boolean moveCheck;
    private int videoInv;
    private int photoReso;
    private int selfTime;
    private boolean burstShot;
    private int photoSharpness;
    private int photoIso;
    private int photoExp;
    private boolean antiTremor;
    private boolean photoDate;
    private boolean openBootSound;
    private boolean rtVoice;

    public int getCameraType() {
        return cameraType;
    }

    /**
     * Only the value 2 is treated specially, and only by getCameraDirName. The default 1, and 0 or
     * any other value, all map to the front directory.
     */
    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    /**
     * Starts false, so a freshly built or older saved record reports no rear view until the device
     * says otherwise.
     */
    public boolean isExistRearView() {
        return existRearView;
    }

    public void setExistRearView(boolean existRearView) {
        this.existRearView = existRearView;
    }

    public int getLeftStorage() {
        return leftStorage;
    }

    /**
     * Nothing here ties this value to totalStorage. Any relation between the two, such as left not
     * exceeding total, must be kept by whoever sets them.
     */
    public void setLeftStorage(int leftStorage) {
        this.leftStorage = leftStorage;
    }

    public int getTotalStorage() {
        return totalStorage;
    }

    public void setTotalStorage(int totalStorage) {
        this.totalStorage = totalStorage;
    }

    public int getFrontRecordLevel() {
        return frontRecordLevel;
    }

    public void setFrontRecordLevel(int frontRecordLevel) {
        this.frontRecordLevel = frontRecordLevel;
    }

    public void setFrontLevel(int frontLevel) {
        this.frontLevel = frontLevel;
    }

    public int getFrontFormat() {
        return frontFormat;
    }

    public void setFrontFormat(int frontFormat) {
        this.frontFormat = frontFormat;
    }

    /**
     * Returns the initializer 30 until a device value is set or a saved record supplies one.
     */
    public int getFrontRate() {
        return frontRate;
    }

    public void setFrontRate(int frontRate) {
        this.frontRate = frontRate;
    }

    /**
     * Returns 8000 until set. A record saved without this key also loads as 8000, because the
     * initializer runs in the no-argument constructor.
     */
    public int getFrontSampleRate() {
        return frontSampleRate;
    }

    public void setFrontSampleRate(int frontSampleRate) {
        this.frontSampleRate = frontSampleRate;
    }

    public int getRearRecordLevel() {
        return rearRecordLevel;
    }

    public void setRearRecordLevel(int rearRecordLevel) {
        this.rearRecordLevel = rearRecordLevel;
    }

    public void setRearLevel(int rearLevel) {
        this.rearLevel = rearLevel;
    }

    public int getRearFormat() {
        return rearFormat;
    }

    public void setRearFormat(int rearFormat) {
        this.rearFormat = rearFormat;
    }

    /**
     * Like getFrontRate, this starts at 30 and is independent of the front value.
     */
    public int getRearRate() {
        return rearRate;
    }

    public void setRearRate(int rearRate) {
        this.rearRate = rearRate;
    }

    public int getRearSampleRate() {
        return rearSampleRate;
    }

    public void setRearSampleRate(int rearSampleRate) {
        this.rearSampleRate = rearSampleRate;
    }

    public boolean isVideoMic() {
        return videoMic;
    }

    public void setVideoMic(boolean videoMic) {
        this.videoMic = videoMic;
    }

    public int getPhotoQualityIndex() {
        return photoQualityIndex;
    }

    public void setPhotoQualityIndex(int photoQualityIndex) {
        this.photoQualityIndex = photoQualityIndex;
    }

    public void setGravitySensor(int gravitySensor) {
        this.gravitySensor = gravitySensor;
    }

    public boolean isVideoParCar() {
        return videoParCar;
    }

    public void setVideoParCar(boolean videoParCar) {
        this.videoParCar = videoParCar;
    }

    public boolean isVideoDate() {
        return videoDate;
    }

    public void setVideoDate(boolean videoDate) {
        this.videoDate = videoDate;
    }

    public void setKeyVoice(boolean keyVoice) {
        this.keyVoice = keyVoice;
    }

    public void setBatStatus(int batStatus) {
        this.batStatus = batStatus;
    }

    public void setLightFrequece(int lightFrequece) {
        this.lightFrequece = lightFrequece;
    }

    public void setAutoShutdown(int autoShutdown) {
        this.autoShutdown = autoShutdown;
    }

    public void setScreenOn(int screenOn) {
        this.screenOn = screenOn;
    }

    public void setTvMode(int tvMode) {
        this.tvMode = tvMode;
    }

    public void setDoubleVideo(boolean doubleVideo) {
        this.doubleVideo = doubleVideo;
    }

    public void setVideoLoop(int videoLoop) {
        this.videoLoop = videoLoop;
    }

    public void setVideoWdr(boolean videoWdr) {
        this.videoWdr = videoWdr;
    }

    public void setVideoExp(int videoExp) {
        this.videoExp = videoExp;
    }

    public void setMoveCheck(boolean moveCheck) {
        this.moveCheck = moveCheck;
    }

    public void setVideoInv(int videoInv) {
        this.videoInv = videoInv;
    }

    public void setPhotoReso(int photoReso) {
        this.photoReso = photoReso;
    }

    public void setSelfTime(int selfTime) {
        this.selfTime = selfTime;
    }

    public void setBurstShot(boolean burstShot) {
        this.burstShot = burstShot;
    }

    public void setPhotoSharpness(int photoSharpness) {
        this.photoSharpness = photoSharpness;
    }

    public void setPhotoIso(int photoIso) {
        this.photoIso = photoIso;
    }

    public void setPhotoExp(int photoExp) {
        this.photoExp = photoExp;
    }

    public void setAntiTremor(boolean antiTremor) {
        this.antiTremor = antiTremor;
    }

    public void setPhotoDate(boolean photoDate) {
        this.photoDate = photoDate;
    }

    public boolean isOpenBootSound() {
        return openBootSound;
    }

    public void setOpenBootSound(boolean openBootSound) {
        this.openBootSound = openBootSound;
    }

    /**
     * The setter is spelled setRTVoice while the field is rtVoice. Gson reads and writes fields
     * directly, so the saved key is rtVoice either way.
     */
    public void setRTVoice(boolean rtVoice) {
        this.rtVoice = rtVoice;
    }

    /**
     * 本地录像/拍照保存目录名：后视为 RMedia，否则 FMedia
     */
    public String getCameraDirName() {
        // Example: cameraType 2 gives "RMedia", while the default 1 or any other value gives
        // "FMedia".
        return cameraType == 2 ? "RMedia" : "FMedia";
    }
}
