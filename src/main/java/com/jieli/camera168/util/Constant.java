package com.jieli.camera168.util;

import android.os.Environment;

/**
 * 常量
 */
public class Constant {
    /** 外部存储根目录，App 文件保存在 ROOT_PATH/包名 下 */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
}
