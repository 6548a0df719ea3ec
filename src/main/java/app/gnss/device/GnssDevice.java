/*
 * Connects a USB serial GNSS receiver to the BDPJni native library. The constructor opens the
 * driver's first port at 115200 baud, 8 data bits, 1 stop bit and no parity, registers this object
 * as the library's listener, and starts a reader thread that passes each chunk read into
 * BDPJni.injectData. The library answers through onDataReceive, onLocation, onSendData and
 * onProgress, which forward to the correction source, the location listener, the port and the
 * progress listener. If opening fails, the constructor logs and returns early, so no listener is
 * registered, no reader runs and isConnect stays false.
 */
package app.gnss.device;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.lanlanix.device.Device;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.OnDataReceiveListener;
import com.lanlanix.device.listener.ProgressListener;

import correction.CorrectionSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The receiver on its USB serial port. What the port reads goes to the native library, which
 * calls back with messages, locations and bytes for the receiver.
 */
public class GnssDevice implements Device, OnDataReceiveListener {

    /**
     * The upgrade type passed to BDPJni.update.
     */
    public static final String UPDATE_TYPE = "gnss";

    /**
     * Used by the reader thread, onSendData and disconnect alike.
     */
    public final UsbSerialPort port;
    public final DeviceInfo deviceInfo;
    public LocationListener locationListener;
    public CorrectionSource correctionSource;
    public ProgressListener progressListener;

    public GnssDevice(Context context, UsbSerialDriver driver) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        port = driver.getPorts().get(0);
        // Built before the port is opened, so getDeviceInfo still answers when opening fails.
        deviceInfo = new DeviceInfo(driver.getDevice().getSerialNumber());
        try {
            port.open(usbManager.openDevice(driver.getDevice()));
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            Log.e("GnssDevice", "open: ", e);
            return;
        }
        // Registered before the reader starts, so the library already has this listener when the
        // first bytes are injected.
        BDPJni.setDataReceiverListener(this);
        new Thread(this::read, "GnssDevice-reader").start();
    }

    /**
     * Runs until the port is closed.
     */
    private void read() {
        // A read may fill fewer than 1024 bytes; copyOf trims each chunk to the count read, so 37
        // bytes read gives a 37-byte array, and the buffer can be reused on the next pass.
        byte[] buffer = new byte[1024];
        try {
            while (port.isOpen()) {
                int length = port.read(buffer, 0);
                if (length > 0) {
                    BDPJni.injectData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            // When disconnect closes the port during a blocking read, the IOException ends the
            // loop; that is the normal way out, so it is logged at info level.
            Log.i("GnssDevice", "reader ended: " + e.getMessage());
        }
    }

    @Override
    public void update(Context context, ProgressListener listener) {
        // Kept so that onProgress can pass the library's progress callbacks to the same listener.
        progressListener = listener;
        // The package must already sit at update.bin in the app's files directory.
        String path = new File(context.getFilesDir(), "update.bin").getPath();
        // BDPJni.update blocks, so it runs on its own thread, and onFinish is called on that
        // thread with the returned code.
        new Thread(() -> listener.onFinish(BDPJni.update(path, UPDATE_TYPE))).start();
    }

    @Override
    public void disconnect() {
        // Detaches from the library before closing the port, so injected data no longer produces
        // callbacks here; the close also ends the reader loop.
        BDPJni.removeListener();
        try {
            port.close();
        } catch (IOException e) {
            Log.e("GnssDevice", "close: ", e);
        }
    }

    @Override
    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    @Override
    public boolean isConnect() {
        return port.isOpen();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void setCorrectionSource(CorrectionSource source) {
        correctionSource = source;
    }

    @Override
    public void onDataReceive(DeviceMessage message) {
        // The field is read once, so the null check and the call use the same value even if the
        // source is replaced in between.
        CorrectionSource source = correctionSource;
        if (source != null) {
            source.onMessage(message);
        }
        // Every message goes to the correction source first. Type 1 text is then handed back to
        // the library, whose parse ends in onLocation.
        if (message.getType() == 1) {
            BDPJni.parseNMEA(new String(message.getMessage()));
        }
    }

    @Override
    public void onLocation(Location location) {
        LocationListener listener = locationListener;
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onSendData(byte[] bytes) {
        try {
            // Uses a 1000 ms timeout; on failure the bytes are logged and dropped.
            port.write(bytes, 1000);
        } catch (IOException e) {
            Log.e("GnssDevice", "write: ", e);
        }
    }

    @Override
    public void onProgress(int progress) {
        ProgressListener listener = progressListener;
        if (listener != null) {
            listener.onProgress(progress);
        }
    }
}
