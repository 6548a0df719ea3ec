/*
 * Stand-in for the maker's QX library (QXJni), native code with a sign-in service behind it, not
 * here: a Robolectric shadow with only the members the project calls. It keeps what it is given
 * and answers nothing by itself; a run or a test plays the service by calling the listener.
 */
package stubs;

import com.lanlanix.device.bdp.diff.QXJni;
import com.lanlanix.device.listener.QXReceiverListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(QXJni.class)
public class ShadowQXJni {

    public static QXReceiverListener listener;
    /**
     * startNDK's arguments, in order, connectCount as text.
     */
    public static List<String> started;
    public static final ByteArrayOutputStream injected = new ByteArrayOutputStream();
    public static boolean stopped;

    @Implementation
    protected static void startNDK(String authorType, String user, String password, String isLoop,
                                   String accessToken, int connectCount, String mount, String clientId) {
        started = Arrays.asList(authorType, user, password, isLoop, accessToken,
                String.valueOf(connectCount), mount, clientId);
    }

    @Implementation
    protected static void stopQX() {
        stopped = true;
    }

    @Implementation
    protected static synchronized void injectSourceData(byte[] data) {
        injected.write(data, 0, data.length);
    }

    @Implementation
    protected static void setOnchangeListener(QXReceiverListener qxReceiverListener) {
        listener = qxReceiverListener;
    }

    @Resetter
    public static void reset() {
        listener = null;
        started = null;
        injected.reset();
        stopped = false;
    }
}
