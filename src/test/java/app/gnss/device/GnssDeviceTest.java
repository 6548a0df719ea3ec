/*
 * Robolectric tests that drive DeviceManager and GnssDevice end to end against the Receiver in
 * stubs. They cover listing, the permission reply, connecting and disconnecting, turning a GGA
 * sentence into a Location, and the update path. The connect helper and FIX are also used by the
 * correction tests. DeviceManager is used through static methods, so the @After method disconnects
 * after every test to keep the tests independent of each other.
 */
package app.gnss.device;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.Looper;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.lanlanix.device.Device;
import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.listener.ProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Receiver;

@RunWith(RobolectricTestRunner.class)
public class GnssDeviceTest {

    /**
     * GGA with fix quality 1: 3015.0000,S gives -(30 + 15/60) = -30.25, 12030.0000,W gives -(120 +
     * 30/60) = -120.5, and the altitude is 45.5 m.
     */
    public static final String FIX = "$GNGGA,120001.00,3015.0000,S,12030.0000,W,1,12,0.8,45.5,M,0.0,M,,*4A\r\n";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Attaches the receiver and connects it through the library.
     */
    public static Device connect(Context context) {
        // These ids are the ones the manager's listing accepts; GN0001 is the serial the tests
        // check.
        Receiver.attach(context, DeviceManager.MAGIC_VENDOR_ID, DeviceManager.MAGIC_PRODUCT_ID, "GN0001");
        return DeviceManager.connectDevice(context, DeviceManager.getSerialDeviceList(context).get(0));
    }

    @After
    public void disconnect() {
        DeviceManager.disconnect();
    }

    @Test
    public void listsOnlyTheReceiverAsCdcAcm() {
        // Uses foreign ids, so this device must be left out and the list holds only the second
        // one.
        Receiver.attach(context, 0x1234, 0x5678, "OTHER");
        Receiver.attach(context, DeviceManager.MAGIC_VENDOR_ID, DeviceManager.MAGIC_PRODUCT_ID, "GN0001");
        List<UsbSerialDriver> drivers = DeviceManager.getSerialDeviceList(context);
        assertEquals(1, drivers.size());
        assertTrue(drivers.get(0) instanceof CdcAcmSerialDriver);
        assertEquals("GN0001", drivers.get(0).getDevice().getSerialNumber());
    }

    @Test
    public void permissionAnswerReachesListener() {
        Receiver.attach(context, DeviceManager.MAGIC_VENDOR_ID, DeviceManager.MAGIC_PRODUCT_ID, "GN0001");
        List<Boolean> answers = new ArrayList<>();
        // Two rounds, granted and then refused, each with its own request; the answers must arrive
        // in that order.
        for (boolean granted : new boolean[]{true, false}) {
            DeviceManager.requestPermission(context, DeviceManager.getSerialDeviceList(context).get(0), answers::add);
            // The broadcast plays the system's permission reply and carries the grant flag.
            context.sendBroadcast(new Intent("com.lanlanix.device.GRANT_USB")
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            // Runs the receiver on the main looper before the next round starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void connectsAndDisconnects() {
        assertFalse(DeviceManager.isConnect());
        Device device = connect(context);
        assertTrue(DeviceManager.isConnect());
        assertEquals("GN0001", device.getDeviceInfo().getSerialNumber());
        DeviceManager.disconnect();
        assertFalse(DeviceManager.isConnect());
        // The device itself reports closed, so the manager's disconnect closed this device's port.
        assertFalse(device.isConnect());
    }

    @Test
    public void ggaWithFixBecomesLocationUntilDisconnect() throws Exception {
        BlockingQueue<Location> locations = new LinkedBlockingQueue<>();
        connect(context).setLocationListener(locations::add);
        // The first sentence has fix quality 0 and no position, so the first Location that arrives
        // must come from FIX.
        Receiver.send("$GNGGA,120000.00,,,,,0,00,99.9,,M,,M,,*60\r\n" + FIX);
        // Locations come from the reader thread, so the test waits for one for up to 10 s.
        Location location = locations.poll(10, SECONDS);
        assertEquals(-30.25, location.getLatitude(), 1e-9);
        assertEquals(-120.5, location.getLongitude(), 1e-9);
        assertEquals(45.5, location.getAltitude(), 1e-9);

        DeviceManager.disconnect();
        // After disconnect the library's listener is removed, so data injected directly must not
        // produce a Location.
        BDPJni.injectData(FIX.getBytes());
        assertTrue(locations.isEmpty());
    }

    @Test
    public void updateSendsPackageOffTheCallersThread() throws Exception {
        connect(context);
        // 600 bytes of 0x5a, written to the file that GnssDevice.update reads.
        byte[] update = new byte[600];
        Arrays.fill(update, (byte) 0x5a);
        File file = new File(context.getFilesDir(), "update.bin");
        Files.write(file.toPath(), update);
        List<Object> events = new ArrayList<>();
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                events.add(progress);
            }

            @Override
            public void onFinish(int code) {
                events.add(Thread.currentThread());
                codes.add(code);
            }
        };
        DeviceManager.update(context, listener);
        // The library sends the package to the receiver through onSendData; received blocks until
        // all 600 bytes arrive, and they must match byte for byte.
        assertArrayEquals(update, Receiver.received(update.length));
        assertEquals(0, (int) codes.poll(10, SECONDS));
        // The event before last must be progress 100, and the last is the thread that onFinish ran
        // on.
        assertEquals(100, events.get(events.size() - 2));
        assertNotEquals(Thread.currentThread(), events.get(events.size() - 1));

        // With the file gone, the second update must finish with a non-zero code.
        assertTrue(file.delete());
        DeviceManager.update(context, listener);
        assertNotEquals(0, (int) codes.poll(10, SECONDS));
    }
}
