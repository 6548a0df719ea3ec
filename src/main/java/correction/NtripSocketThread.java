/*
 * Runs one NTRIP session on a background thread: it opens the socket, sends the login request,
 * then loops, writing queued GGA sentences up and passing received correction bytes to the
 * connection's data listener. All state lives in the shared NtripConnection, so the thread ends
 * when another thread calls close() on it, and a later thread can reuse the same object. The loop
 * polls with available() on each pass instead of waiting in read().
 */
package correction;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class NtripSocketThread extends Thread {
    public final NtripConnection connection;

    public NtripSocketThread(NtripConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        // If a socket is already connected the thread ends at once, so starting a second thread on
        // a live connection opens no extra socket.
        if (connection.socket != null && connection.socket.isConnected()) {
            return;
        }

        OutputStream outputStream;
        InputStream inputStream;

        try {
            Log.i("Ntrip_Socket", "start: ");
            connection.socket = new Socket(connection.host, connection.port);
            // Blocking reads on this socket throw after 10 000 ms without data.
            connection.socket.setSoTimeout(10 * 1000);

            if (!connection.socket.isConnected()) {
                return;
            }

            outputStream = connection.socket.getOutputStream();
            inputStream = connection.socket.getInputStream();

            if (outputStream == null || inputStream == null) {
                return;
            }

            // The login request is sent only when an authorization token exists. It names the
            // mountpoint and passes the Base64 token as Basic credentials.
            if (!TextUtils.isEmpty(connection.authorization)) {
                StringBuilder sb = new StringBuilder();
                sb.append("GET /")
                        .append(connection.mountpoint)
                        .append(" HTTP/1.0")
                        .append("\r\n")
                        .append("User-Agent: NTRIP GNSSInternetRadio/1.4.10")
                        .append("\r\n")
                        .append("Accept: */*")
                        .append("\r\n")
                        .append("Connection: close")
                        .append("\r\n")
                        .append("Authorization: Basic ")
                        .append(connection.authorization)
                        .append("\r\n")
                        .append("\r\n");

                outputStream.write((sb + "\r\n").getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }

            // connected is set only after the request is written. GGA sentences queued before
            // login are dropped, so only sentences queued after it are sent.
            connection.connected = true;
            connection.ggaQueue.clear();

        } catch (IOException e) {
            e.printStackTrace();
            connection.close();
            return;
        }


        // The loop ends when close() clears connected, or on the first I/O error, which closes
        // the connection.
        while (connection.connected) {

            try {
                // At most one queued sentence is sent per pass, oldest first.
                if (connection.ggaQueue.size() > 0) {
                    String gga = connection.ggaQueue.remove(0);
                    outputStream.write((gga + "\r\n").getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                    Log.i("Ntrip_Socket", "Write_GGA: " + gga);
                }

                // When available() returns 0 nothing is read, and the loop goes round again
                // without blocking.
                int length = inputStream.available();

                if (length != 0) {
                    byte[] bytes = new byte[length];
                    int read = inputStream.read(bytes, 0, length);

                    if (read == -1) continue;

                    // The text form is only used to check the prefix; the original bytes are what
                    // get forwarded.
                    String message = new String(bytes);
                    // A caster reply containing "401" or "200" is only logged and is never passed
                    // on. Every other chunk goes to dataListener as raw bytes.
                    boolean reply = message.startsWith("ICY") || message.startsWith("HTTP")
                            || message.startsWith("SOURCETABLE");
                    if (reply && message.contains("401")) {
                        Log.i("Ntrip_Socket", "差分账号或者密码错误，错误码：401");
                    } else if (reply && message.contains("200")) {
                        Log.i("Ntrip_Socket", "登录成功");
                    } else if (connection.dataListener != null) {
                        Log.i("Ntrip_Socket", "send_GGA：" + NtripConnection.toHex(bytes));
                        connection.dataListener.onDataReceive(bytes);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                // After stop() the connection is already closed, and a new thread may be using it.
                if (connection.connected) {
                    connection.close();
                }
                break;
            }
        }

    }
}
