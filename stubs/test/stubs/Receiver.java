/*
 * Stand-in for the USB GNSS receiver, on Robolectric's USB shadows: it attaches a CDC-ACM device
 * with the receiver's vendor and product id and serial number, writes receiver output into the
 * connection that the library opened, and reads what the library sent to the receiver.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Receiver {

    private static volatile UsbDeviceConnection opened;

    /**
     * Records the connection the library opens, so that the receiver can talk on it.
     */
    @Implements(UsbManager.class)
    public static class ShadowOpeningUsbManager extends org.robolectric.shadows.ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return opened = super.openDevice(device);
        }
    }

    public static UsbDevice attach(Context context, int vendorId, int productId, String serialNumber) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "receiver", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + serialNumber, vendorId, productId,
                0, 0, 0, "receiver maker", "GNSS receiver", "1.0", new UsbConfiguration[]{configuration},
                null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /**
     * What the receiver sends to the library.
     */
    public static void send(String text) {
        shadowOf(opened).writeIncomingData(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Blocks until the library has sent the receiver length bytes.
     */
    public static byte[] received(int length) throws IOException {
        byte[] bytes = new byte[length];
        new DataInputStream(shadowOf(opened).getOutgoingDataStream()).readFully(bytes);
        return bytes;
    }
}
