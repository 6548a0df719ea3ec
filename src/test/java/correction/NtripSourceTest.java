/*
 * Robolectric tests for NtripSource, with a loopback ServerSocket acting as the NTRIP caster. They
 * check the request line and its Basic authorization, that only GGA goes to the caster, that the
 * caster's bytes reach the receiver, that stop closes the socket, how a 401 reply is handled, a
 * start with no configuration, and hex output. The @After method also clears the manager's NTRIP
 * connection, so configuration set in one test does not carry into the next.
 */
package correction;

import static app.gnss.device.GnssDeviceTest.FIX;
import static org.junit.Assert.*;

import android.content.Context;

import app.gnss.device.GnssDeviceTest;

import com.lanlanix.device.DeviceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Receiver;

@RunWith(RobolectricTestRunner.class)
public class NtripSourceTest {

    private static final byte[] CORRECTION = {(byte) 0xd3, 0x00, 0x13, 0x3e};

    private final Context context = RuntimeEnvironment.getApplication();
    private final NtripSource source = new NtripSource();
    private ServerSocket caster;
    private Socket client;

    @After
    public void stop() throws IOException {
        source.stop();
        DeviceManager.disconnect();
        DeviceManager.getInstance().ntripConnection = null;
        if (caster != null) {
            caster.close();
        }
    }

    /**
     * Connects the receiver, points the library at a caster on loopback, starts the source, and
     * returns the caster's side of the connection.
     */
    private InputStream startWithCaster() throws IOException {
        // Port 0 takes a free port, the backlog is 1, and only loopback is bound.
        caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        GnssDeviceTest.connect(context).setCorrectionSource(source);
        DeviceManager.getInstance().setNtripConfig("127.0.0.1", caster.getLocalPort(), "a", "b", "MOUNT");
        source.start();
        client = caster.accept();
        // With the 10 s timeout, a read that never gets data ends in an exception.
        client.setSoTimeout(10000);
        return client.getInputStream();
    }

    private static String readUntil(InputStream in, String end) throws IOException {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(end)) {
            // Reads one byte at a time, so nothing after end is consumed from the stream.
            text.append((char) in.read());
        }
        return text.toString();
    }

    @Test
    public void ggaGoesToCasterAndCorrectionsToReceiver() throws Exception {
        InputStream in = startWithCaster();
        String request = readUntil(in, "\r\n\r\n");
        assertTrue(request.startsWith("GET /MOUNT HTTP/1.0\r\n"));
        // The Basic credentials come from the user and password set in startWithCaster.
        assertTrue(request.contains("\r\nAuthorization: Basic YTpi\r\n"));
        // This reply accepts the stream, after which GGA sentences and corrections flow.
        client.getOutputStream().write("ICY 200 OK\r\n\r\n".getBytes());

        Receiver.send("$GNRMC,120001.00,A\r\nRAW\r\n" + FIX);
        // The text read must be exactly a CRLF and then FIX, so neither the RMC sentence nor RAW
        // reaches the caster.
        assertEquals("\r\n" + FIX, readUntil(in, FIX));
        client.getOutputStream().write(CORRECTION);
        assertArrayEquals(CORRECTION, Receiver.received(CORRECTION.length));

        source.stop();
        // After stop, the caster sees end of stream, so the source closed its socket.
        assertEquals(-1, in.read());
    }

    @Test
    public void unauthorizedAnswerIsNotPassedOn() throws Exception {
        readUntil(startWithCaster(), "\r\n\r\n");
        client.getOutputStream().write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes());
        // The pause lets the 401 reply be handled before the correction is written.
        Thread.sleep(500);
        client.getOutputStream().write(CORRECTION);
        // The first four bytes the receiver gets are the correction, so none of the 401 reply was
        // passed on.
        assertArrayEquals(CORRECTION, Receiver.received(CORRECTION.length));
    }

    @Test
    public void startWithoutConfigDoesNothing() {
        source.start();
        // With no NTRIP configuration set, start leaves subscription null.
        assertNull(source.subscription);
    }

    @Test
    public void hexMasksSignBits() {
        // Each byte is masked to 0 to 255: -1 gives "ff" rather than "ffffffff", and 0 gives "00".
        assertEquals("ff00", NtripConnection.toHex(new byte[]{-1, 0}));
    }
}
