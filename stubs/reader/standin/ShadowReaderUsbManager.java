/*
 * Stand-in for the parts of the USB host that Robolectric's ShadowUsbManager lacks: the answer to a
 * permission request, and handing an opened connection to the reader stand-in.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager {

    /** The system's dialog, answered: granted when the device was plugged in with permission. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        ReaderStandIn.plugged.serve(connection);
        return connection;
    }
}
