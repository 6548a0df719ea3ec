/*
 * Single-method callback handed an exception; QxSourceTest collects the messages.
 */
package com.lanlanix.device.listener;

public interface OnErrorListener {

    void onError(Exception e);
}
