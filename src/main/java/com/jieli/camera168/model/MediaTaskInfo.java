/*
 * Carries one request for MediaTask: the operation code, the file it acts on and the listener that
 * gets the result Message. equals is not overridden, so MediaTask's running set tracks each
 * request object by identity.
 */
package com.jieli.camera168.model;

import android.os.Message;

import com.jieli.camera168.tool.OnResponseListener;

/**
 * 媒体任务信息：操作码（163 下载）、目标文件和结果回调
 */
public class MediaTaskInfo {
    private FileInfo info;
    private int op;
    private OnResponseListener<Message> listener;

    public FileInfo getInfo() {
        return info;
    }

    public void setInfo(FileInfo info) {
        this.info = info;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }

    public OnResponseListener<Message> getListener() {
        return listener;
    }

    public void setListener(OnResponseListener<Message> listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "MediaTaskInfo{op=" + op + ", info=" + info + '}';
    }
}
