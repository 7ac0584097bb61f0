/*
 * Stand-in for the USB serial library that USBManager uses (com.felhr.usbserial), which no
 * registry here serves: a small working replacement, written from USBManager's calls alone.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * A CDC ACM port: line settings go out as SET_LINE_CODING, data on the bulk endpoints.
 */
public class CDCSerialDevice extends UsbSerialDevice {

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;

    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;
    private int flowControl = FLOW_CONTROL_OFF;

    private volatile UsbRequest request;
    private volatile boolean reading;

    CDCSerialDevice(final UsbDeviceConnection connection, final UsbInterface usbInterface,
                    final UsbEndpoint inEndpoint, final UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    @Override
    public boolean open() {
        return connection.claimInterface(usbInterface, true);
    }

    @Override
    public void setBaudRate(final int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void setDataBits(final int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    @Override
    public void setStopBits(final int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    @Override
    public void setParity(final int parity) {
        this.parity = parity;
        setLineCoding();
    }

    @Override
    public void setFlowControl(final int flowControl) {
        this.flowControl = flowControl;
        setLineCoding();
    }

    /** dwDTERate (little-endian), bCharFormat, bParityType, bDataBits. */
    private void setLineCoding() {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, usbInterface.getId(),
                coding, coding.length, 0);
    }

    @Override
    public void read(final UsbReadCallback callback) {
        request = openRequest();
        reading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                while (reading && (data = readChunk()) != null) {
                    callback.onReceivedData(data);
                }
            }
        }).start();
    }

    @Override
    public void write(final byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, 0);
    }

    @Override
    public void close() {
        reading = false;
        syncClose();
    }

    @Override
    public boolean syncOpen() {
        request = openRequest();
        return open();
    }

    @Override
    public int syncWrite(final byte[] buffer, final int timeout) {
        return connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout);
    }

    /** One read: the bytes that it brings, at most buffer's length, or 0. */
    @Override
    public int syncRead(final byte[] buffer, final int timeout) {
        byte[] data = readChunk();
        if (data == null) {
            return 0;
        }
        int size = Math.min(data.length, buffer.length);
        System.arraycopy(data, 0, buffer, 0, size);
        return size;
    }

    @Override
    public void syncClose() {
        if (request != null) {
            request.close();
            request = null;
        }
        connection.releaseInterface(usbInterface);
    }

    private UsbRequest openRequest() {
        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(connection, inEndpoint);
        return usbRequest;
    }

    /**
     * Queues a request of one byte and waits for it. A host may complete a request only once its
     * whole buffer is filled; with one byte a reply of any length still comes through.
     */
    private byte[] readChunk() {
        UsbRequest usbRequest = request;
        ByteBuffer buffer = ByteBuffer.allocate(1);
        if (usbRequest == null || !usbRequest.queue(buffer) || connection.requestWait() != usbRequest) {
            return null;
        }
        return new byte[]{buffer.get(0)};
    }
}
