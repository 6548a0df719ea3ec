package com.lanlanix.device.bean;

/**
 * One message from the receiver: type 0 is raw receiver data, type 1 an NMEA sentence.
 */
public class DeviceMessage {

    private final int type;
    private final byte[] message;

    public DeviceMessage(int type, byte[] message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public byte[] getMessage() {
        return message;
    }
}
