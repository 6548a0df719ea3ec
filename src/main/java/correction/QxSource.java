/*
 * Runs the QX correction service through the QXJni native bridge. start registers a
 * QxStatusListener, starts the native engine with the stored account and key, and schedules a
 * heartbeat that posts the connected device's serial number over HTTP; onMessage injects type-0
 * device messages into the engine. Corrections from the engine reach the device through the
 * listener, and status codes become errors on errorListener. stop shuts the engine down and
 * cancels the heartbeat.
 */
package correction;

import com.lanlanix.device.DeviceManager;
import com.lanlanix.device.bdp.diff.QXJni;
import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.OnErrorListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class QxSource implements CorrectionSource {

    public String account;
    public String key;
    public OnErrorListener errorListener;
    public Disposable heartbeat;
    public String heartbeatUrl = "https://probe-api.example/api/difference/heart";


    public QxSource(String account, String key) {
        this.account = account;
        this.key = key;
    }


    @Override
    public void onMessage(DeviceMessage message) {
        // Type-0 messages go to the native engine as raw bytes, and every other type is ignored.
        // NtripSource, by contrast, reads type 1.
        if (message.getType() == 0) {
            QXJni.injectSourceData(message.getMessage());
        }
    }

    @Override
    public void setErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void stop() {
        // stop also works when start never ran, because heartbeat is checked for null.
        QXJni.stopQX();
        if (heartbeat != null) {
            heartbeat.dispose();
        }
    }


    /**
     * The first heartbeat fires two minutes after start, not at once, because interval waits one
     * full period before its first tick.
     */
    public void start() {
        // Registered before startNDK so the engine already has a listener when it makes its first
        // callback.
        QXJni.setOnchangeListener(new QxStatusListener(this));
        QXJni.startNDK("", account, key, "true", "", 0, "", "");
        // reports the connected device's serial number every two minutes
        heartbeat = Observable
                .interval(2, TimeUnit.MINUTES)
                .subscribe(tick -> {

                    // Ticks that come while no device is connected, or before its info is known,
                    // are skipped without sending a request.
                    if (!DeviceManager.isConnect()) {
                        return;
                    }

                    DeviceInfo deviceInfo = DeviceManager.getInstance().getDevice().getDeviceInfo();
                    if (deviceInfo == null) {
                        return;
                    }

                    // A new client is built on each tick, and enqueue sends the request on the
                    // client's own thread, not on the interval thread.
                    OkHttpClient client = new OkHttpClient();
                    client.newCall(new Request.Builder()
                            .url(heartbeatUrl)
                            .post(new FormBody.Builder()
                                    .add("device_sn", deviceInfo.getSerialNumber())
                                    .build())
                            .build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            // Failures are dropped; the next tick simply sends again.
                            e.getMessage();
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            ResponseBody body = response.body();
                            if (body == null) {
                                return;
                            }
                            // string() reads the whole reply and closes the body.
                            String string = body.string();
                            try {
                                new JSONObject(string).optInt("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                });
    }

}
