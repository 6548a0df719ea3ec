// Stand-in for usb-serial-for-android, which no registry here serves: only what this project calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * A USB CDC-ACM device with one serial port.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = Collections.singletonList(new CdcAcmSerialPort());

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    class CdcAcmSerialPort implements UsbSerialPort {

        private volatile UsbDeviceConnection connection;
        private int controlIndex;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            UsbInterface data = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlIndex = usbInterface.getId();
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    data = usbInterface;
                }
            }
            if (connection == null || data == null || !connection.claimInterface(data, true)) {
                throw new IOException("cannot claim the CDC data interface");
            }
            readRequest = new UsbRequest();
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint endpoint = data.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readRequest.initialize(connection, endpoint);
                } else {
                    writeEndpoint = endpoint;
                }
            }
            this.connection = connection;
        }

        /**
         * Sends SET_LINE_CODING to the control interface.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // No range checks are made on the arguments, unlike the library, which throws
            // IllegalArgumentException for a baud rate of zero or less.
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            if (checkOpen().controlTransfer(0x21, 0x20, 0, controlIndex, lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        /**
         * Queues one byte at a time, so that a read returns as soon as anything has arrived.
         */
        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection usbConnection = checkOpen();
            // The timeout argument is ignored here and at most one byte comes back per call,
            // whereas the library's port reads up to the buffer's length and gives up after a
            // non-zero timeout.
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, 1);
            if (!readRequest.queue(buffer) || usbConnection.requestWait() == null) {
                throw new IOException("port closed");
            }
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (checkOpen().bulkTransfer(writeEndpoint, src, src.length, timeout) < src.length) {
                throw new IOException("write failed");
            }
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public void close() {
            // Closing a port that is already closed does nothing here, whereas the library's port
            // throws an IOException.
            UsbDeviceConnection usbConnection = connection;
            connection = null;
            if (usbConnection != null) {
                readRequest.close();
                usbConnection.close();
            }
        }

        private UsbDeviceConnection checkOpen() throws IOException {
            UsbDeviceConnection usbConnection = connection;
            if (usbConnection == null) {
                throw new IOException("port not open");
            }
            return usbConnection;
        }
    }
}
