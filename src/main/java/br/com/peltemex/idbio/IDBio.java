/*
 * Keeps one shared reader instance and its connection state. config stores the Context and sets
 * the state to DISCONNECTED, and it must run before isConnected or startConnection, since the
 * state starts out null. startConnection creates a USBManager and a HandlerThread whose looper
 * runs the USBHandler that assembles replies. SendController sets the processing flag when a
 * command goes out, and DeviceListeners clears it when the reply arrives.
 */
package br.com.peltemex.idbio;

import android.content.Context;
import android.os.HandlerThread;

import br.com.peltemex.idbio.communication.DeviceListeners;
import br.com.peltemex.idbio.enums.EnumMessages;
import br.com.peltemex.idbio.enums.EnumStatus;

public class IDBio extends DeviceListeners {

    public static String TAG = "iDBio";
    private static IDBio INSTANCE;

    private Context context;
    private EnumStatus connected;
    private boolean processing = false;

    private HandlerThread handlerThread;

    private IDBio() {

    }

    public static synchronized IDBio getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IDBio();
        }
        return INSTANCE;
    }

    public static void config(final Context context) {
        IDBio.getInstance().context = context;
        IDBio.getInstance().connected = EnumStatus.DISCONNECTED;
    }

    public void startConnection() {
        if (!isConnected()) {
            usbManager = new USBManager(context);

            handlerThread = new HandlerThread(TAG);
            handlerThread.start();

            USBHandler usbHandler = new USBHandler(handlerThread.getLooper());
            usbManager.setHandler(usbHandler);
        }
    }

    public boolean isConnected() {
        return connected.equals(EnumStatus.CONNECTED);
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * Any status other than CONNECTED drops the manager reference and quits the reader thread, so
     * the next startConnection builds both again; the listener is notified only after this
     * cleanup.
     */
    protected void setConnected(final EnumStatus connected) {
        this.connected = connected;

        if (!IDBio.getInstance().isConnected()) {
            usbManager = null;

            if (handlerThread != null) {
                this.handlerThread.quit();
                this.handlerThread = null;
            }
        }

        sendOnChangeConnection(connected);
    }

    @Override
    protected void receiveMessage(final EnumMessages type, final String message) {
        super.receiveMessage(type, message);
    }
}
