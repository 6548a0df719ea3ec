/*
 * Declares static native calls that start and stop a QX session from credentials, mount and client
 * id, feed it source bytes, set a connection status, and register a QXReceiverListener.
 */
package com.lanlanix.device.bdp.diff;

import com.lanlanix.device.listener.QXReceiverListener;

public class QXJni {
    public native static void startNDK(String authorType, String user, String password, String isLoop, String accessToken, int connectCount, String mount, String clientId);
    public native static void stopQX();
    static public native void injectSourceData(byte[] data);
    public native static void setOnchangeListener(QXReceiverListener listener);
    public native static void setConnectStatus(int status);

}
