/*
 * Finds the attached USB fingerprint reader, asks the user for permission and, once permission is
 * granted, opens it as a serial port. Every chunk the port reads is posted to the handler. The
 * device list is scanned for a device whose cleaned manufacturer name equals "controlid" and whose
 * product name contains "idbio". usbReceiver then drives the rest: a permission grant opens the
 * connection and runs ConnectionThread, and a detach of that device calls unregister. The fields
 * device, connection and serialPort are shared by the scan, the receiver and the thread. sendData
 * and receiveData only use the port while IDBio reports connected.
 */
package br.com.peltemex.idbio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import br.com.peltemex.idbio.enums.EnumStatus;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class USBManager {

    /**
     * Used as the `what` code of messages that mCallback posts to the handler, with the raw byte[]
     * read from the port as the message object.
     */
    protected static final int MESSAGE_FROM_SERIAL_PORT = 100001;

    /**
     * The same action string is put in the permission PendingIntent and in the receiver's filter,
     * so the user's answer comes back to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "br.com.peltemex.idbio.usb.USB_PERMISSION";

    /**
     * Both names are compared after clearStringDevice, so "Control iD" or "control-id" also match.
     * The manufacturer must be equal, while the product name only has to contain PRODUCT_NAME.
     */
    private static final String MANUFACTURER_NAME = "controlid";
    private static final String PRODUCT_NAME = "idbio";

    /**
     * Applied in ConnectionThread together with 8 data bits, 1 stop bit, no parity and no flow
     * control.
     */
    private static final int BAUD_RATE = 400_000;

    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;

    private Context context;

    private USBHandler mHandler;

    protected USBManager(final Context context) {
        this.context = context;

        // Must run before configUSB, because configUSB may call unregister, which unregisters
        // usbReceiver.
        setFilter();

        configUSB();
    }

    /**
     * Scans the devices and stops at the first match, leaving `device` set for the permission
     * request and the receiver. Each device that does not match resets device and connection to
     * null. needUnregister stays true only when nothing matched, and an empty list also ends in
     * unregister.
     */
    private void configUSB() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        Log.d(IDBio.TAG, devices.size() + " devices conectados.");

        if (!devices.isEmpty()) {

            boolean needUnregister = true;

            Iterator<Map.Entry<String, UsbDevice>> entries = devices.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, UsbDevice> entry = entries.next();

                device = entry.getValue();

                String manufacturer = clearStringDevice(device.getManufacturerName());
                String productName = clearStringDevice(device.getProductName());

                Log.d(IDBio.TAG, "getManufacturerName: " + device.getManufacturerName() + " | getProductName: " + device.getProductName());

                Log.d(IDBio.TAG, "ProductID: " + device.getProductId() + " | VendorID: " + device.getVendorId());

                if (manufacturer.equals(MANUFACTURER_NAME) && productName.contains(PRODUCT_NAME)) {
                    Log.d(IDBio.TAG, "Conectando ao device: " + device.getProductName());

                    // The answer arrives later as an ACTION_USB_PERMISSION broadcast handled by
                    // usbReceiver.
                    requestUserPermission();
                    needUnregister = false;
                } else {
                    connection = null;
                    device = null;
                }

                if (!needUnregister) {
                    break;
                }
            }

            if (needUnregister) {
                unregister();
            }

        } else {
            unregister();
        }
    }

    /**
     * Makes name matching ignore spaces, hyphens and case: for example "iD Bio-USB" becomes
     * "idbiousb".
     */
    private String clearStringDevice(final String text) {
        // dispositivos sem descritor de texto retornam null
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\s+", "").replaceAll("-", "").toLowerCase();
    }

    private void unregister() {
        // The status is set first so that sendData and receiveData stop writing before the port is
        // closed and nulled.
        IDBio.getInstance().setConnected(EnumStatus.DISCONNECTED);

        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }

        context.unregisterReceiver(usbReceiver);
    }

    public void setHandler(USBHandler mHandler) {
        this.mHandler = mHandler;
    }

    public USBHandler getHandler() {
        return mHandler;
    }

    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        try {
            context.registerReceiver(usbReceiver, filter);
        } catch (Exception e) {
            // falha no registro do receiver e ignorada
        }
    }

    private void requestUserPermission() {
        // Request code 0 and flags 0. The intent carries only the action, and the system adds the
        // device and the granted flag as extras.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION), 0);

        usbManager.requestPermission(device, mPendingIntent);
    }

    /**
     * BroadcastReceiver que trata a permissão de uso do USB e a remoção
     * do dispositivo, fechando a porta serial quando ele é removido.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both guards are needed because the branches below read the action and the extras
            // without further null checks.
            if (intent.getAction() == null) {
                return;
            }

            if (intent.getExtras() == null) {
                return;
            }

            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {

                // Reads false if the extra is absent, which is handled like a denial.
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    Log.d(IDBio.TAG, "Uso Autorizado");

                    // Checking for an existing connection keeps a repeated grant from reopening
                    // the device.
                    if (connection == null) {
                        if (device != null) {

                            // abrir a conexao
                            connection = usbManager.openDevice(device); // connection == null (erro sem permissao do usuario)

                            new ConnectionThread().run();
                        }
                    }
                } else {
                    Log.d(IDBio.TAG, "Uso não autorizado");
                }

            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    && device.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                // Only the reader's own detach disconnects; other devices may come and go.
                Log.d(IDBio.TAG, "Seu receptor foi removido!");

                // desconectar o aparelho
                unregister();
            }
        }
    };

    ///////////////////////////////////////////////////////////
    /**
     * Abre a porta serial, define os parametros de comunicacao
     * e inicia a leitura dos dados recebidos.
     */
    private class ConnectionThread extends Thread {
        @Override
        public void run() {
            // A port already created is reused, and only its open and setup steps run again.
            if (serialPort == null) {
                // traz o protocolo do aparelho e define a forma de leitura

                serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            }

            if (serialPort != null) {
                if (serialPort.open()) {
                    // parametros da porta serial do aparelho
                    serialPort.setBaudRate(BAUD_RATE);
                    serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    // Starts asynchronous reading, so each received chunk arrives in
                    // mCallback.onReceivedData.
                    serialPort.read(mCallback);

                    // CONNECTED is set only after the port is open, configured and reading, which
                    // is what sendData and receiveData check before writing.
                    IDBio.getInstance().setConnected(EnumStatus.CONNECTED);

                    Log.d(IDBio.TAG, "Lendo USB");

                } else {
                    if (serialPort instanceof CDCSerialDevice) {
                        Log.d(IDBio.TAG, "USB driver não reconhecido");

                    } else {
                        Log.d(IDBio.TAG, "USB driver não reconhecido");
                    }
                }

            } else {
                Log.d(IDBio.TAG, "USB driver não reconhecido (CDC)");
            }
        }
    }

    /**
     * Repassa os dados lidos da porta serial ao handler.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] receivedData) {
            try {
                // Before setHandler is called, received data is dropped.
                if (mHandler != null) {
                    mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, receivedData).sendToTarget();
                }

            } catch (Exception excep) {
                StringWriter errors = new StringWriter();
                excep.printStackTrace(new PrintWriter(errors));
            }
        }
    };

    ///////////////////////////////////////////////////////////
    public void sendData(final byte[] data) {
        // The write is asynchronous and returns without waiting. Replies come back through
        // mCallback and the handler.
        if (IDBio.getInstance().isConnected()) {
            serialPort.write(data);
        } else {
            Log.d(IDBio.TAG, "Command not send device disconnect");
        }
    }

    /**
     * Switches the port into synchronous mode, writes the bytes with timeout 0, then reads at most
     * 100 bytes. The reply is only logged as text and is not returned.
     */
    public void receiveData(final byte[] data) {
        if (IDBio.getInstance().isConnected()) {
            serialPort.syncOpen();
            serialPort.syncWrite(data, 0);

            byte[] readBuffer = new byte[100];
            int readSize = serialPort.syncRead(readBuffer, 0);
            // A read of 12 bytes, for example, yields a 12-byte array, so unused buffer bytes
            // never reach the log.
            if (readSize > 0) {
                byte[] resposta = new byte[readSize];
                System.arraycopy(readBuffer, 0, resposta, 0, readSize);

                String idBioAnswer = new String(resposta);
                Log.d(IDBio.TAG, "SYNC ---- " + idBioAnswer);
            }

            serialPort.syncClose();
        } else {
            Log.d(IDBio.TAG, "Command not send, iDBio disconnect");
        }
    }
}
