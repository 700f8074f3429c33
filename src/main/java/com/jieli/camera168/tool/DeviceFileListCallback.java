/*
 * Adapter with empty bodies for each IDeviceFileListListener method, so a subclass overrides only
 * the file-list events it needs.
 */
package com.jieli.camera168.tool;

import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.JL_Error;

import java.util.List;

public abstract class DeviceFileListCallback implements IDeviceFileListListener {
    @Override
    public void onFirstUpdate() {}

    @Override
    public void onError(JL_Error error) {}

    @Override
    public void onPictureFileList(List<FileInfo> picList) {}

    @Override
    public void onVideoFileList(List<FileInfo> videoList) {}

    @Override
    public void onAllFileList(List<FileInfo> allFileList) {}

    @Override
    public void onJsonData(String log) {}
}
