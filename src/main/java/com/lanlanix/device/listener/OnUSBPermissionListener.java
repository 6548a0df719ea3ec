/*
 * Callback told whether USB permission was granted; called once per request.
 */
package com.lanlanix.device.listener;

public interface OnUSBPermissionListener {

    void onPermissionReceiver(boolean granted);
}
