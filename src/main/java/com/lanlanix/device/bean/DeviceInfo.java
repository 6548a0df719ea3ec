/*
 * Immutable holder of one serial number string, fixed at construction.
 */
package com.lanlanix.device.bean;

public class DeviceInfo {

    private final String serialNumber;

    public DeviceInfo(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
