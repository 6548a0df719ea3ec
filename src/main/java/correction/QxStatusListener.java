/*
 * Routes QX engine callbacks. Correction bytes from the engine are forwarded to the device through
 * BDPJni, and selected status codes become exceptions on the owning QxSource's error listener.
 * NMEA output from the engine is ignored.
 */
package correction;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.listener.OnErrorListener;
import com.lanlanix.device.listener.QXReceiverListener;

public class QxStatusListener implements QXReceiverListener {
    public final QxSource source;

    public QxStatusListener(QxSource qxSource) {
        source = qxSource;
    }

    @Override
    public void onNMEAReceive(long l, String s) {

    }

    @Override
    public void onStatusCallback(int code) {
        // Codes 2001 and 2003 are reported as initialization failures, and the six listed 4xxx
        // codes as account errors. Any other code is dropped silently, as is any code that arrives
        // while no error listener is set.
        switch (code) {
            case 2001:
            case 2003:
                // 初始化失败
                if (source.errorListener != null) {
                    source.errorListener.onError(new Exception("初始化失败,错误码：" + code));
                }
                break;

            case 4001:
            case 4002:
            case 4003:
            case 4004:
            case 4006:
            case 4012:
                if (source.errorListener != null) {
                    source.errorListener.onError(new Exception("账号出错,错误码：" + code));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void ModuleSendCallback(byte[] bytes) {
        // Data the engine produces for the receiver is written to the device unchanged.
        BDPJni.sendDataToDevice(bytes);
    }
}
