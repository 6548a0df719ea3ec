/*
 * Single-method callback that receives one array of bytes per call.
 */
package com.lanlanix.device.listener;

public interface NtripDataListener {

    void onDataReceive(byte[] bytes);
}
