/*
 * Keeps one process-wide DeviceManager holding the connected Device, the NTRIP caster settings and
 * an application Context, and exposes static helpers that act on that shared instance. A caller
 * lists USB serial drivers with getSerialDeviceList, asks for USB permission through
 * requestPermission, then calls connectDevice, which tears down any previous device before
 * creating a GnssDevice. isConnect, update and disconnect all read the same shared device field,
 * so they see whatever connectDevice last stored. The native library is loaded when the class
 * initializes, before any of these helpers can run.
 */
package com.lanlanix.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import app.gnss.device.GnssDevice;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.lanlanix.device.listener.OnUSBPermissionListener;
import com.lanlanix.device.listener.ProgressListener;

import correction.NtripConnection;

import java.util.List;

public class DeviceManager {

    static {
        // Running in the static initializer means the native code is loaded on first use of any
        // DeviceManager member, and if the library is missing the class fails to initialize.
        System.loadLibrary("BeiDouProbe");
    }

    public static final int MAGIC_VENDOR_ID = 1155;
    public static final int MAGIC_PRODUCT_ID = 22336;

    public Context context;
    public Device device;
    public NtripConnection ntripConnection;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialization guarantees it is built only once even with concurrent callers.
     */
    public static class InstanceHolder {
        public final static DeviceManager instance = new DeviceManager();
    }

    /**
     * Does nothing when no device is connected; otherwise it forwards to the current device, which
     * reports progress to listener.
     */
    public static void update(Context context, ProgressListener listener) {
        Device gnssDevice = DeviceManager.getInstance().getDevice();
        if (gnssDevice != null) {
            gnssDevice.update(context, listener);
        }
    }

    public static DeviceManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * As a side effect this stores the application context on the shared instance, so getContext
     * returns null until this method or setContext has run at least once.
     */
    public static List<UsbSerialDriver> getSerialDeviceList(Context context) {
        DeviceManager.getInstance().setContext(context.getApplicationContext());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbSerialProber usbProber = getSerialProbe();
        return usbProber.findAllDrivers(usbManager);
    }

    /**
     * Builds a fresh prober on each call whose table holds only the one vendor/product pair above,
     * mapped to the CDC ACM driver. Other USB serial adapters are therefore not found by
     * getSerialDeviceList.
     */
    public static UsbSerialProber getSerialProbe() {
        ProbeTable probeTable = new ProbeTable();
        probeTable.addProduct(MAGIC_VENDOR_ID, MAGIC_PRODUCT_ID, CdcAcmSerialDriver.class);
        return new UsbSerialProber(probeTable);
    }

    /**
     * Disconnecting first keeps at most one device open. The returned value is the same object now
     * stored in the shared field.
     */
    public static Device connectDevice(Context context, UsbSerialDriver driver) {
        disconnect();
        DeviceManager.getInstance().device = new GnssDevice(context.getApplicationContext(), driver);
        return DeviceManager.getInstance().getDevice();
    }

    /**
     * Clearing the location listener and the shared reference after disconnecting makes later
     * isConnect calls return false and stops the old device from reporting locations.
     */
    public static void disconnect() {
        Device gnssDevice = DeviceManager.getInstance().getDevice();
        if (gnssDevice != null) {
            gnssDevice.disconnect();
            gnssDevice.setLocationListener(null);
            DeviceManager.getInstance().device = null;
        }
    }

    /**
     * Registers a receiver for the custom grant action, then asks UsbManager for permission. The
     * system answers by firing the PendingIntent, whose broadcast carries
     * EXTRA_PERMISSION_GRANTED, and a missing extra is read as denied. Each call registers its own
     * receiver.
     */
    public static void requestPermission(Context context, UsbSerialDriver driver, OnUSBPermissionListener permissionListener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanlanix.device.GRANT_USB");

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.lanlanix.device.GRANT_USB".equals(action)) {
                    // One answer per request, so receivers of earlier requests don't pile up.
                    context.unregisterReceiver(this);
                    if (permissionListener != null) {
                        permissionListener.onPermissionReceiver(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    }
                }
            }
        }, filter);

        // The receiver is registered before the request so it is already listening when the answer
        // broadcast arrives.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("com.lanlanix.device.GRANT_USB"), 0);

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbManager.requestPermission(driver.getDevice(), pendingIntent);
    }


    /**
     * True only when a device is stored and that device itself reports a live connection.
     */
    public static boolean isConnect() {
        return DeviceManager.getInstance().getDevice() != null
                && DeviceManager.getInstance().getDevice().isConnect();
    }


    /**
     * The application context is stored even when an Activity is passed in, so the singleton never
     * holds a short-lived context.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Device getDevice() {
        return device;
    }

    public NtripConnection getNtripSocket() {
        return ntripConnection;
    }

    /**
     * Any existing connection is closed before it is replaced. The new connection starts closed
     * and only opens when an NtripSocketThread runs on it.
     */
    public void setNtripConfig(String host, int port, String user, String pwd, String mountpoint) {
        if (ntripConnection != null) {
            ntripConnection.close();
        }
        ntripConnection = new NtripConnection(host, port, user, pwd, mountpoint);
    }

}
