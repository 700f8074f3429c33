package com.jieli.camera168.thread;

/**
 * 线程状态监听：4081 已启动，4082 开始运行，4083 空闲等待，4084 已结束
 */
public interface IThreadActivityListener {
    /**
     * ClearThumbTask sends 4081 from the starting thread and the other statuses from its own.
     */
    void onActivityStatus(int status);
}
