/*
 * Turns frames from the connected camera into saved photos. capture looks up the connected device.
 * When its rts_type is 0, the frame bytes are written directly as the photo. Otherwise, a frame
 * for which checkFrameType returns 0xA1A1 goes to a FrameCodec for JPEG conversion, and the
 * codec's completion callback writes the file. Failures reach the listener through a Handler, and
 * destroy releases the codec and drops the listener.
 */
package com.jieli.camera168.tool;

import android.os.Handler;
import android.text.TextUtils;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.model.DeviceDesc;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;

import java.io.File;

public class VideoCapture {
    /**
     * Static, so every VideoCapture shares it; a direct-save capture is turned away while another
     * one is writing.
     */
    private static volatile boolean isReady = true;
    private final String tag = getClass().getSimpleName();
    private FrameCodec mFrameCodec = null;
    private OnVideoCaptureListener mOnCaptureListener = null;
    /**
     * Counts consecutive frames that matched neither branch and is reset when a codec frame
     * arrives.
     */
    private int mRetryTime = 0;
    private final FrameCodec.OnFrameCodecListener mOnFrameCodecListener = new FrameCodec.OnFrameCodecListener() {
        @Override
        public void onCompleted(byte[] data, MediaMeta mediaMeta) {
            // The output path is made by capture while the device is still known and comes back
            // with the codec result, so a disconnect during the conversion does not lose the photo.
            String outPath = mediaMeta == null ? null : mediaMeta.getPath();
            boolean result = false;
            if (data != null && !TextUtils.isEmpty(outPath)) {
                // Null data or a missing path is only logged as result false; the listener is not
                // told.
                result = FileUtil.bytesToFile(data, outPath);
            }
            JL_Log.i(tag, "result " + result + ", outPath " + outPath);
        }

        @Override
        public void onError(String s) {
            JL_Log.e(tag, "Codec error:" + s);
            if (mOnCaptureListener != null) {
                // onFailed runs from the handler's queue, and the listener is checked again there
                // in case destroy ran before the post.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCaptureListener != null) {
                            mOnCaptureListener.onFailed();
                        }
                    }
                });
            }
        }
    };
    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that creates this
     * VideoCapture, so that thread must have one.
     */
    private MyHandler mHandler = new MyHandler();
    private ClientManager mClientManager = ClientManager.getInstance();
    private DeviceInfoManager mDeviceInfoManager = DeviceInfoManager.getInstance();
    private MainApplication mApplication = MainApplication.getApplication();

    public VideoCapture() {

    }

    public void setOnCaptureListener(OnVideoCaptureListener listener) {
        mOnCaptureListener = listener;
    }

    /**
     * 拍照
     *
     * @param data 拍照的数据
     */
    public void capture(byte[] data) {
        // A null frame is ignored and does not count as a retry.
        if (data == null) return;
        String address = mClientManager.getClientConnectedIpAddress();
        DeviceDesc deviceDesc = mDeviceInfoManager.getDeviceDesc(address);
        DeviceSettingInfo deviceSettingInfo = mDeviceInfoManager.getDeviceSettingInfo(address);
        if (deviceDesc == null || deviceSettingInfo == null) {
            JL_Log.e(tag, "capture :: error >> deviceDesc is null.may be device is disconnected.");
            return;
        }
        if (CommonUtil.convertToInt(deviceDesc.getRts_type()) == 0) { //无解码相机拍照
            // onCompleted is called before the photo is written, so it marks the start of a
            // capture, not a file that already exists.
            if (!isReady) return;
            isReady = false;
            if (mOnCaptureListener != null) {
                mOnCaptureListener.onCompleted();
            }
            // The photo goes into the Download folder built from the package name, the device UUID
            // and the camera directory, under a name from FileUtil.getLocalPhotoName.
            String outPath = FileUtil.splicingFilePath(mApplication.getPackageName(),
                    mDeviceInfoManager.getUUID(address), deviceSettingInfo.getCameraDirName(), "Download")
                    + File.separator + FileUtil.getLocalPhotoName();
            if (!TextUtils.isEmpty(outPath)) {
                FileUtil.bytesToFile(data, outPath);
            }
            // Ready again once the photo is written, whether or not a listener is set.
            isReady = true;
        } else if (CommonUtil.checkFrameType(data) == 0xA1A1) {  //有解码相机拍照
            mRetryTime = 0;
            if (mOnCaptureListener != null) {
                mOnCaptureListener.onCompleted();
            }
            // Created once and reused for later captures until destroy clears it.
            if (mFrameCodec == null) {
                mFrameCodec = new FrameCodec();
                mFrameCodec.setOnFrameCodecListener(mOnFrameCodecListener);
            }
            int streamResolutionLevel = CommonUtil.getStreamResolutionLevel(mApplication, address);
            int[] resolution = CommonUtil.getRtsResolution(streamResolutionLevel);
            String outPath = FileUtil.splicingFilePath(mApplication.getPackageName(),
                    mDeviceInfoManager.getUUID(address), deviceSettingInfo.getCameraDirName(), "Download")
                    + File.separator + FileUtil.getLocalPhotoName();
            // Output size follows the current stream resolution level, with index 0 as width and
            // index 1 as height; the output path comes back in the codec's MediaMeta.
            mFrameCodec.convertToJPG(data, resolution[0], resolution[1], outPath);
        } else {
            mRetryTime++;
            // Frames 1 to 30 without a match are only counted; the 31st posts onFailed.
            if (mRetryTime > 30) {
                if (mOnCaptureListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnCaptureListener != null) {
                                mOnCaptureListener.onFailed();
                            }
                        }
                    });
                    mRetryTime = 0;
                }
            }
        }
    }

    public void destroy() {
        if (mFrameCodec != null) {
            // The codec is destroyed before its listener is cleared, and the reference is then
            // dropped so a later capture builds a new one.
            mFrameCodec.destroy();
            mFrameCodec.setOnFrameCodecListener(null);
            mFrameCodec = null;
        }
        // Clearing the listener also stops callbacks that are already posted, because they check
        // it again when they run.
        mOnCaptureListener = null;
    }

    //===========MyHandler=========
    private static class MyHandler extends Handler {

    }
}
