/*
 * Stand-in for the USB serial library that USBManager uses (com.felhr.usbserial), which no
 * registry here serves: a small working replacement, written from USBManager's calls alone.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public abstract class UsbSerialDevice implements UsbSerialInterface {

    /**
     * A CDCSerialDevice on the first interface that holds a bulk IN and a bulk OUT endpoint, or
     * null when the device has none.
     */
    public static UsbSerialDevice createUsbSerialDevice(final UsbDevice device, final UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new CDCSerialDevice(connection, usbInterface, in, out);
            }
        }
        return null;
    }
}
