package com.lanlanix.device.listener;

import android.location.Location;

import com.lanlanix.device.bean.DeviceMessage;

/**
 * Callbacks of the native library BeiDouProbe.
 */
public interface OnDataReceiveListener {

    void onDataReceive(DeviceMessage message);

    void onLocation(Location location);

    /**
     * Bytes to be written to the receiver.
     */
    void onSendData(byte[] bytes);

    void onProgress(int progress);
}
