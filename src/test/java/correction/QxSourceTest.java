/*
 * Tests QxSource against ShadowQXJni, which records the arguments to start, the injected data and
 * whether stop was called, and holds the listener QxSource registered. They check the start
 * arguments, that data passes both ways between the QX library and the receiver, that status codes
 * reach the error listener, and the heartbeat. The heartbeat test runs on a TestScheduler against
 * MockWebServer. The @After method resets RxJavaPlugins, so the scheduler handler does not carry
 * into other tests.
 */
package correction;

import static org.junit.Assert.*;

import android.content.Context;

import app.gnss.device.GnssDeviceTest;

import com.lanlanix.device.DeviceManager;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Receiver;
import stubs.ShadowQXJni;

@RunWith(RobolectricTestRunner.class)
public class QxSourceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final QxSource source = new QxSource("account", "key");

    @After
    public void stop() {
        source.stop();
        DeviceManager.disconnect();
        RxJavaPlugins.reset();
    }

    @Test
    public void startsQxAndJoinsItToTheReceiver() throws Exception {
        GnssDeviceTest.connect(context).setCorrectionSource(source);
        source.start();
        // The account and key given to the constructor appear second and third among the recorded
        // arguments.
        assertEquals(Arrays.asList("", "account", "key", "true", "", "0", "", ""), ShadowQXJni.started);

        Receiver.send("$GNRMC,120001.00,A\r\nRAW\r\n");
        byte[] module = {(byte) 0xb5, 0x62, 0x06, 0x01};
        // Bytes the QX library sends to the module must reach the receiver unchanged.
        ShadowQXJni.listener.ModuleSendCallback(module);
        assertArrayEquals(module, Receiver.received(module.length));
        // Waits up to 1000 × 10 ms = 10 s until the recorder has size 3, then checks that it reads
        // as RAW.
        for (int wait = 0; wait < 1000 && ShadowQXJni.injected.size() < 3; wait++) {
            Thread.sleep(10);
        }
        assertEquals("RAW", ShadowQXJni.injected.toString());

        source.stop();
        assertTrue(ShadowQXJni.stopped);
        // stop also disposes the heartbeat subscription.
        assertTrue(source.heartbeat.isDisposed());
    }

    @Test
    public void statusCodesReachErrorListener() {
        List<String> errors = new ArrayList<>();
        source.setErrorListener(e -> errors.add(e.getMessage()));
        source.start();
        // 2001 gives an initialization-failed message and 4006 an account-error message, each with
        // its code; 3000 adds no error.
        for (int code : new int[]{2001, 4006, 3000}) {
            ShadowQXJni.listener.onStatusCallback(code);
        }
        assertEquals(Arrays.asList("初始化失败,错误码：2001", "账号出错,错误码：4006"), errors);
    }

    @Test
    public void heartbeatPostsSerialNumberOnlyWithReceiver() throws Exception {
        TestScheduler scheduler = new TestScheduler();
        // Computation-scheduler work runs on the TestScheduler, so advanceTimeBy fires the
        // heartbeat timer without waiting.
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        try (MockWebServer server = new MockWebServer()) {
            source.heartbeatUrl = server.url("/heart").toString();
            source.start();
            // Two minutes pass with no receiver connected.
            scheduler.advanceTimeBy(2, TimeUnit.MINUTES);
            GnssDeviceTest.connect(context);
            scheduler.advanceTimeBy(2, TimeUnit.MINUTES);
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("device_sn=GN0001", request.getBody().readUtf8());
            // One request in total, so the first two minutes sent nothing and only the connected
            // receiver's serial was posted.
            assertEquals(1, server.getRequestCount());
        }
    }
}
