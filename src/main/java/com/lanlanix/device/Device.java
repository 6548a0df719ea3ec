package com.lanlanix.device;

import android.content.Context;
import android.location.LocationListener;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.listener.ProgressListener;

import correction.CorrectionSource;

/**
 * A connected receiver, as DeviceManager hands it out.
 */
public interface Device {

    void update(Context context, ProgressListener listener);

    void disconnect();

    void setLocationListener(LocationListener listener);

    boolean isConnect();

    DeviceInfo getDeviceInfo();

    /**
     * Every message from the receiver is passed to this source.
     */
    void setCorrectionSource(CorrectionSource source);
}
