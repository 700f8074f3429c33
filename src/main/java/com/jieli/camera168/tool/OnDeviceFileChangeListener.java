/*
 * Reports a change in a device directory, with op codes for adding or deleting a file or
 * formatting the card.
 */
package com.jieli.camera168.tool;

import com.jieli.camera168.model.FileInfo;

public interface OnDeviceFileChangeListener {
    int OP_ADD_FILE = 0x01;
    int OP_DEL_FILE = 0x02;
    int OP_FORMAT_CARD = 0x03;

    /**
     * 文件变化
    */
    void onFileChange(String dir, int opType, FileInfo fileInfo);
}
