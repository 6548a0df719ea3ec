/*
 * The walkthrough runs as a test and prints each step. NTRIP corrections join in only when the
 * ntrip system property holds five colon-separated fields. Otherwise no correction source is set
 * and nothing is read back from the receiver.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.lanlanix.device.Device;
import com.lanlanix.device.DeviceManager;

import correction.NtripConnection;
import correction.NtripSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Receiver;

/**
 * Lists, asks permission, connects, prints a location and the serial number, and disconnects. The
 * host's part (the receiver, the system's answer) is played by the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Receiver.attach(context, DeviceManager.MAGIC_VENDOR_ID, DeviceManager.MAGIC_PRODUCT_ID, "GN0001");

        UsbSerialDriver driver = DeviceManager.getSerialDeviceList(context).get(0);
        System.out.println("receiver: " + driver.getDevice().getProductName());
        DeviceManager.requestPermission(context, driver, granted -> System.out.println("permission: " + granted));
        // The broadcast gives the permission answer, and idling the main looper delivers it to the
        // listener before the connect.
        context.sendBroadcast(new Intent("com.lanlanix.device.GRANT_USB").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();

        Device device = DeviceManager.connectDevice(context, driver);
        // With no property set, "".split(":") gives one empty element, so the length-5 checks fail
        // and NTRIP is skipped; a port that is not a number makes parseInt throw.
        String[] caster = System.getProperty("ntrip", "").split(":"); // host:port:user:password:mountpoint
        if (caster.length == 5) {
            DeviceManager.getInstance().setNtripConfig(caster[0], Integer.parseInt(caster[1]), caster[2], caster[3], caster[4]);
            NtripSource ntripSource = new NtripSource();
            // The source is set on the device before start, the same order NtripSourceTest uses.
            device.setCorrectionSource(ntripSource);
            ntripSource.start();
        }
        CountDownLatch located = new CountDownLatch(1);
        device.setLocationListener(location -> {
            System.out.println("location: " + location.getLatitude() + ", " + location.getLongitude()
                    + ", " + location.getAltitude() + " m");
            located.countDown();
        });
        // Worked values: 3957.1234,N gives 39 + 57.1234/60 ≈ 39.952057, 11623.4567,E gives 116 +
        // 23.4567/60 ≈ 116.390945, and the altitude is 50.2 m.
        Receiver.send("$GNGGA,120001.00,3957.1234,N,11623.4567,E,1,12,0.8,50.2,M,0.0,M,,*4C\r\n");
        // The result of await is not checked, so after 10 s without a location the run goes on
        // anyway.
        located.await(10, TimeUnit.SECONDS);
        if (caster.length == 5) {
            // Blocks until four bytes reach the receiver, which here come from the caster, and
            // prints them as hex.
            System.out.println("correction from the caster: " + NtripConnection.toHex(Receiver.received(4)));
        }
        System.out.println("serial number: " + device.getDeviceInfo().getSerialNumber());
        DeviceManager.disconnect();
        System.out.println("connected: " + DeviceManager.isConnect());
    }
}
