/*
 * Holds the reader's two callbacks and calls them: IDBio.setConnected reports status changes to
 * the connection listener, and receiveMessage passes each finished reply to the wait listener. An
 * Exception thrown by a listener is caught and logged so it cannot escape into the caller, which
 * for replies is the USBHandler thread.
 */
package br.com.peltemex.idbio.communication;

import android.util.Log;

import br.com.peltemex.idbio.IDBio;
import br.com.peltemex.idbio.enums.EnumMessages;
import br.com.peltemex.idbio.enums.EnumStatus;

public class DeviceListeners extends SendController {

    private IDDeviceListeners.OnChangeConnectionListener onChangeConnection;
    /**
     * Set by SendController.getResponse before each command and cleared by that listener when its
     * reply comes.
     */
    private IDDeviceListeners.OnMessageWait onMessageWait;

    public void setOnChangeConnection(IDDeviceListeners.OnChangeConnectionListener onChangeConnection) {
        this.onChangeConnection = onChangeConnection;
    }

    public void setOnMessageWaitListener(IDDeviceListeners.OnMessageWait onMessageWait) {
        this.onMessageWait = onMessageWait;
    }

    public IDDeviceListeners.OnChangeConnectionListener getOnChangeConnection() {
        return onChangeConnection;
    }

    public IDDeviceListeners.OnMessageWait getOnMessageWaitListener() {
        return onMessageWait;
    }

    /**
     * Called after IDBio has updated its state, so the listener can already query isConnected.
     */
    protected void sendOnChangeConnection(final EnumStatus status) {
        if (onChangeConnection != null) {
            try {
                onChangeConnection.status(status);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(IDBio.TAG, "OnChangeConnectionListener not called");
            }
        }
    }

    private void sendOnMessageWaitListener(final String messageFromSerialPort) {
        if (onMessageWait != null) {
            try {
                onMessageWait.complete(messageFromSerialPort);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(IDBio.TAG, "OnMessageWaitListener not called");
            }
        }
    }

    protected void receiveMessage(final EnumMessages type, final String message) {
        // sem comando enviado a mensagem e ignorada
        if (type == null) {
            return;
        }

        // Cleared before the wait listener wakes the caller, whose next command would otherwise
        // find processing still set and not be sent.
        IDBio.getInstance().setProcessing(false);

        // Other non-null types clear processing but reach no listener.
        if (type.equals(EnumMessages.MESSAGE_RECEIVE)) {
            sendOnMessageWaitListener(message);
        }

    } /* end receiveMessage() */
}
