/*
 * Holds two callbacks: one gets connection status changes, the other a message string.
 */
package br.com.peltemex.idbio.communication;

import br.com.peltemex.idbio.enums.EnumStatus;

public interface IDDeviceListeners {

    interface OnChangeConnectionListener {
        void status(EnumStatus status);
    }

    interface OnMessageWait {
        void complete(String message);
    }
}
