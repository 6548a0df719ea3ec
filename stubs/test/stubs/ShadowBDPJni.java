/*
 * Stand-in for the maker's native library BeiDouProbe (BDPJni), not here: a Robolectric shadow of
 * only the members the project calls.
 */
package stubs;

import android.location.Location;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.OnDataReceiveListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BDPJni.class)
public class ShadowBDPJni {

    private static volatile OnDataReceiveListener listener;
    private static final ByteArrayOutputStream line = new ByteArrayOutputStream();

    @Implementation
    protected static void setDataReceiverListener(OnDataReceiveListener dataReceiveListener) {
        listener = dataReceiveListener;
    }

    @Resetter
    @Implementation
    public static synchronized void removeListener() {
        listener = null;
        line.reset();
    }

    /**
     * Each complete line, without CR and LF, is one message: type 1 when it starts with '$'.
     */
    @Implementation
    protected static synchronized void injectData(byte[] bytes) {
        for (byte b : bytes) {
            if (b != '\r' && b != '\n') {
                line.write(b);
            } else if (line.size() > 0) {
                byte[] message = line.toByteArray();
                line.reset();
                if (listener != null) {
                    listener.onDataReceive(new DeviceMessage(message[0] == '$' ? 1 : 0, message));
                }
            }
        }
    }

    @Implementation
    protected static void sendDataToDevice(byte[] bytes) {
        OnDataReceiveListener dataReceiveListener = listener;
        if (dataReceiveListener != null) {
            dataReceiveListener.onSendData(bytes);
        }
    }

    /**
     * $--GGA,time,lat,N/S,lon,E/W,quality,satellites,hdop,altitude,...; quality 0 is no fix.
     */
    @Implementation
    protected static void parseNMEA(String nmea) {
        String[] fields = nmea.split(",");
        if (listener == null || fields.length < 10 || !fields[0].endsWith("GGA") || fields[6].matches("0?")) {
            return;
        }
        Location location = new Location("gnss");
        location.setLatitude(degrees(fields[2], fields[3].equals("S")));
        location.setLongitude(degrees(fields[4], fields[5].equals("W")));
        location.setAltitude(Double.parseDouble(fields[9]));
        listener.onLocation(location);
    }

    private static double degrees(String degreesMinutes, boolean negative) {
        double value = Double.parseDouble(degreesMinutes);
        double degrees = Math.floor(value / 100) + (value % 100) / 60;
        return negative ? -degrees : degrees;
    }

    /**
     * Sends the file to the receiver in chunks; 0 when sent, -1 when it can't be read.
     */
    @Implementation
    protected static int update(String filePath, String type) {
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            return -1;
        }
        for (int offset = 0; offset < file.length; offset += 256) {
            int end = Math.min(offset + 256, file.length);
            listener.onSendData(Arrays.copyOfRange(file, offset, end));
            listener.onProgress(end * 100 / file.length);
        }
        return 0;
    }
}
