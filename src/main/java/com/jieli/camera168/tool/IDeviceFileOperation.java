/*
 * Declares the device file operations: request the file list, parse a JSON file list, and fetch
 * covers for several paths, each reporting through a listener.
 */
package com.jieli.camera168.tool;

import java.util.List;

public interface IDeviceFileOperation {

    /**
     * 请求文件列表
     */
    void requestDeviceFileList(IDeviceFileListListener listener);

    /**
     * 解析文件列表数据
     */
    void parseFileListJson(final String json, IDeviceFileListListener listener);

    /**
     * 请求批量文件封面
     * @param coverPathList
     */
    void requestMulitCover(final List<String> coverPathList, final OnCoverListener listener);

}
