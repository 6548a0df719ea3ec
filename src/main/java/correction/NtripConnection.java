/*
 * Holds the settings and live state of one NTRIP caster connection, shared by the
 * NtripSocketThread that runs it and the source that queues GGA sentences on it. The queue and the
 * connected flag are touched from different threads, hence the synchronized list and the volatile
 * field.
 */
package correction;

import android.util.Base64;

import com.lanlanix.device.listener.NtripDataListener;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NtripConnection {

    public final String host;
    public final int port;
    public final String mountpoint;
    public final String authorization;


    public Socket socket;
    public NtripDataListener dataListener;
    public final List<String> ggaQueue = Collections.synchronizedList(new LinkedList<>());
    public volatile boolean connected;


    public NtripConnection(String host, int port, String user, String pwd, String mountpoint) {
        // Precomputes the Basic auth token from "user:pwd", encoded with the platform default
        // charset and without line breaks.
        this.authorization = Base64.encodeToString((user + ":" + pwd).getBytes(), Base64.NO_WRAP);
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
    }

    /**
     * Can be called more than once, because a null socket is skipped. Clearing connected is what
     * stops the socket thread's loop.
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        connected = false;
        socket = null;

    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking with 0xF drops sign
     * extension, so byte -1 gives "ff" and byte 10 gives "0a".
     */
    public static String toHex(byte[] buffer) {
        char[] digits = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder builder = new StringBuilder();
        for (byte b : buffer) {
            builder.append(digits[(b >> 4) & 0xF]);
            builder.append(digits[b & 0xF]);
        }
        return builder.toString();
    }
}
