package com.ellelia.keeplive.config;

/** The caller's side of keep-alive: told when the service runs and when keep-alive stops. */
public interface KeepLiveService {
    /**
     * 运行中
     */
    void onWorking();

    /**
     * 服务停止
     */
    void onStop();
}
