/*
 * Downloads the device's dev_desc.txt over HTTP and turns it into the description kept for the
 * connected device. run() reads the device IP from ClientManager, builds a port-8080 URL and hands
 * a Callback to HttpManager.downloadFile. On the success path the rest happens in that callback:
 * the body is saved under the app's "version" directory, parsed into a DeviceDesc and stored in
 * DeviceInfoManager, then the service is told access succeeded. The listener gets 4081 after
 * start, 4082 when run begins and 4084 once the work ends.
 */
package com.jieli.camera168.thread;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.model.DeviceDesc;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.HttpManager;
import com.jieli.camera168.ui.service.CommunicationService;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 用来下载设备配置文件的线程
 */
public final class DeviceDescription extends Thread {

    /**
     * 打印标识
     */
    private String tag = getClass().getSimpleName();

    /**
     * 通信服务引用
     */
    private WeakReference<CommunicationService> mServiceRef;

    private IThreadActivityListener mIThreadActivityListener; //监听线程的启动和结束
    private ClientManager mClientManager; //连接管理器

    /**
     * 构造方法
     *
     * @param service                引用
     * @param iThreadActivityListener 线程状态监听器
     */
    public DeviceDescription(CommunicationService service, IThreadActivityListener iThreadActivityListener) {
        super(DeviceDescription.class.getSimpleName());
        // Held weakly, so this thread does not keep the service from being collected; every use
        // checks get() for null first.
        mServiceRef = new WeakReference<>(service);
        this.mIThreadActivityListener = iThreadActivityListener;

        mClientManager = ClientManager.getInstance();
    }

    /**
     * 启动线程
     */
    @Override
    public synchronized void start() {
        super.start();
        // Reported on the caller's thread after the worker is already running, so the listener may
        // see 4082 from run() before this 4081.
        notifyThreadStatus(4081);
    }

    @Override
    public void run() {
        // The thread was built with only a name and no Runnable, so Thread.run() here does
        // nothing.
        super.run();
        notifyThreadStatus(4082);
        String deviceIP = mClientManager.getClientConnectedIpAddress();
        if (!TextUtils.isEmpty(deviceIP)) { //已连接上设备
            String url = CommonUtil.formatUrl(deviceIP, 8080, "mnt/spiflash/res/dev_desc.txt");
            JL_Log.i(tag, "download url = " + url);
            HttpManager.downloadFile(url, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Only a transport failure reaches this branch; HTTP error codes arrive in
                    // onResponse instead.
                    JL_Log.w(tag, "download failed, reason = " + e.getMessage());
                    if (!call.isExecuted()) {
                        call.enqueue(this);
                    }
                    if(mServiceRef.get() != null) {
                        mServiceRef.get().accessDeviceFailed();
                    }
                    notifyThreadStatus(4084);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    int code = response.code();
                    JL_Log.i(tag, "download code = " + code);
                    try {
                        // Only 2xx replies are processed; any other code, such as 404, goes
                        // straight to the finally block, which reports 4084 without telling the
                        // service either way.
                        if (code >= 200 && code < 300) {
                            ResponseBody responseBody = response.body();
                            //从response中获取到字节流
                            if (null != responseBody) {
                                // bytes() reads the whole body into memory; the same array is
                                // written to disk and parsed below.
                                byte[] content = responseBody.bytes();

                                String prefix = MainApplication.getApplication().getPackageName();
                                String versionDir = FileUtil.splicingFilePath(prefix, "version", null, null);
                                // FileOutputStream without append replaces any earlier
                                // dev_desc.txt at this path.
                                String filePath = versionDir + File.separator + "dev_desc.txt";
                                //把字节流写入文件中
                                OutputStream outputStream = new FileOutputStream(new File(filePath));
                                try {
                                    JL_Log.i(tag, "dev_desc.txt writing");
                                    outputStream.write(content);
                                    JL_Log.i(tag, "dev_desc.txt OK");
                                } catch (Exception e) {
                                    // A write error is only printed; parsing below still uses the
                                    // in-memory bytes, so the description is updated even if the
                                    // file was not saved.
                                    e.printStackTrace();
                                } finally {
                                    outputStream.close();
                                }

                                // The connection is checked again because it may have dropped
                                // during the download; the description is stored under the address
                                // connected now, not the deviceIP read in run().
                                if(mClientManager.isClientConnected()) { //已连接上设备
                                    // new String(byte[]) decodes with the platform default
                                    // charset.
                                    DeviceDesc deviceDesc = DeviceDesc.parseFromJson(new String(content));
                                    DeviceInfoManager.getInstance().updateDeviceDesc(mClientManager.getClientConnectedIpAddress(), deviceDesc);
                                    if(mServiceRef.get() != null) {
                                        mServiceRef.get().accessDeviceOk();
                                    }
                                }
                            }
                        }
                    } finally {
                        // Closed on every path, including non-2xx replies, a null body and an I/O
                        // error while reading the body or opening the file.
                        response.close();
                        notifyThreadStatus(4084);
                    }
                }
            });
        }else {
            // With no connected device no request is made and the service is not told anything;
            // only the end status is reported.
            notifyThreadStatus(4084);
        }
    }

    /**
     * 通知线程状态变化
     *
     * @param status 线程状态
     */
    private void notifyThreadStatus(int status) {
        if (mIThreadActivityListener != null) {
            mIThreadActivityListener.onActivityStatus(status);
        }
    }
}
