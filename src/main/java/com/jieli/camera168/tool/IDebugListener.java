/*
 * Callbacks for a debug session: its start with ip, port and type, a result code per type, and
 * errors with a code and log text.
 */
package com.jieli.camera168.tool;

public interface IDebugListener {
    void onStartDebug(String ip,int port,int type);
    void onDebugResult(int resultCode,int type);
    void onError(int resultCode,String log);
}
