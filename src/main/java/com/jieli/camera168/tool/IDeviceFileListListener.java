/*
 * Callbacks for device file-list updates: a first-update signal, an error, separate lists of
 * pictures, videos and all files, and raw JSON text passed as a string.
 */
package com.jieli.camera168.tool;

import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.JL_Error;

import java.util.List;

public interface IDeviceFileListListener {

    void onFirstUpdate();

    void onError(JL_Error error);

    void onPictureFileList(List<FileInfo> picList);

    void onVideoFileList(List<FileInfo> videoList);

    void onAllFileList(List<FileInfo> allFileList);

    void onJsonData(String log);

}
