/*
 * Stand-in for the USB serial library that USBManager uses (com.felhr.usbserial), which no
 * registry here serves: a small working replacement, written from USBManager's calls alone. It is
 * compiled with the library and left out of the packaged jar; an app brings the real library.
 */
package com.felhr.usbserial;

/**
 * The serial port's calls. The line settings are CDC line coding values: 8 data bits, bCharFormat
 * 0 (one stop bit), bParityType 0 (none); flow control is kept but CDC sends none.
 */
public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    boolean open();

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    /** Starts a thread that hands each buffer read from the device to callback. */
    void read(UsbReadCallback callback);

    void write(byte[] data);

    void close();

    boolean syncOpen();

    int syncWrite(byte[] buffer, int timeout);

    int syncRead(byte[] buffer, int timeout);

    void syncClose();

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
