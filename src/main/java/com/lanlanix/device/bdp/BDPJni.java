/*
 * Declares static native calls that pass raw bytes and NMEA text to native code, set UBX and MXT
 * output intervals in seconds, and run an upgrade from a file path, returning an int. A receiver
 * registered with setDataReceiverListener is detached by removeListener, which takes no argument.
 */
package com.lanlanix.device.bdp;

import com.lanlanix.device.listener.OnDataReceiveListener;

/**
 * Holds no state and has no instance members, so callers invoke the native methods directly on the
 * class.
 */
public class BDPJni {


    /**
     * 注入数据
     */
    public static native void injectData(byte[] bytes);
    /**
     * 设置JNI变化监听器
     * @param listener
     */
    public static native void setDataReceiverListener(OnDataReceiveListener listener);

    /**
     * 移除JNI监听器
     */
    public static native void removeListener();

    /**
     * 获取设备信息
     */
    public static native void getDeviceInfo();

    /**
     * 发送数据到设备
     */
    public static native void sendDataToDevice(byte[] bytes);

    /**
     * 解析NMEA数据
     */
    public static native void parseNMEA(String nmea);

    /**
     * 设置UBX数据频率
     */

    public static native void setUBXRate(int seconds);
    /**
     * 设置MXT数据频率
     */

    public static native void setMXTRate(int seconds);

    /**
     * @param filePath 升级包路径
     * @param type 升级类型
     * @return 错误码
     */
    public static native int update(String filePath,String type);


}
