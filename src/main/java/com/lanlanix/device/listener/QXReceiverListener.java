package com.lanlanix.device.listener;

/**
 * Callbacks of the QX library.
 */
public interface QXReceiverListener {

    void onNMEAReceive(long l, String s);

    void onStatusCallback(int code);

    /**
     * Bytes the QX library sends to the receiver.
     */
    void ModuleSendCallback(byte[] bytes);
}
