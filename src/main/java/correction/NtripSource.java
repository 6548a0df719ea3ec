/*
 * Feeds NTRIP corrections to the device. GGA sentences taken from device messages are queued on
 * the shared NtripConnection, and bytes from the caster go to BDPJni.sendDataToDevice. start must
 * come after DeviceManager.setNtripConfig, because it takes the connection from there; stop closes
 * that connection and ends the sampling.
 */
package correction;

import android.text.TextUtils;
import android.util.Log;

import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.OnErrorListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class NtripSource implements CorrectionSource {

    public ObservableEmitter<String> emitter;
    public NtripConnection connection;
    public Disposable subscription;
    public OnErrorListener errorListener;


    public void start() {
        // With no configured connection nothing starts, and onMessage then returns at its first
        // check.
        connection = DeviceManager.getInstance().getNtripSocket();
        if (connection == null) {
            return;
        }

        // GGA sentences are forwarded to the caster at most once per second
        subscription = Observable
                .create((ObservableEmitter<String> emitter) -> NtripSource.this.emitter = emitter)
                .sample(1, TimeUnit.SECONDS)
                .subscribe(this::sendGga);

        // The socket thread opens the session in the background, so start returns without waiting
        // for login.
        new NtripSocketThread(connection).start();
        connection.dataListener = BDPJni::sendDataToDevice;

    }

    /**
     * Receives the newest GGA of each one-second window. For example, ten sentences arriving
     * within one second lead to a single queued entry, the last one.
     */
    private void sendGga(String gga) {
        if (connection != null) {
            Log.i("Emitter", "send_GGA: ----->" + gga);
            connection.ggaQueue.add(gga);
        }
    }


    @Override
    public void onMessage(DeviceMessage message) {

        if (connection == null) {
            return;
        }

        // Only type-1 messages are examined. Their payload is read as text, and only GNGGA or
        // GPGGA sentences are emitted.
        if (message.getType() != 1) {
            return;
        }

        String str = new String(message.getMessage());
        if (TextUtils.isEmpty(str)) {
            return;
        }

        if (emitter != null && (str.startsWith("$GNGGA") || str.startsWith("$GPGGA"))) {
            emitter.onNext(str);
            Log.i("Emitter", "send_GGA: " + str);
        }
    }

    @Override
    public void setErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void stop() {
        // Closing clears connected, which ends the socket thread's loop, and disposing stops the
        // sampling. The connection stays stored in DeviceManager, so a later start reuses it.
        if (connection != null) {
            connection.close();
        }
        if (subscription != null) {
            subscription.dispose();
        }

    }

}
