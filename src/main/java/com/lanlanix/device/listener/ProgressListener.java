package com.lanlanix.device.listener;

public interface ProgressListener {

    void onProgress(int progress);

    /**
     * @param code 0 on success, else the update's error code
     */
    void onFinish(int code);
}
