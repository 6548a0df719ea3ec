/*
 * Contract for correction sources: they are fed device messages, report errors to a listener and
 * are shut down by stop.
 */
package correction;

import com.lanlanix.device.bean.DeviceMessage;
import com.lanlanix.device.listener.OnErrorListener;

public interface CorrectionSource {

    void onMessage(DeviceMessage message);

    void setErrorListener(OnErrorListener listener);

    void stop();
}
