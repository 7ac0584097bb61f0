/*
 * Runs on the reader's HandlerThread and rebuilds replies from the serial chunks that USBManager
 * posts. Each chunk is appended to response until one ends with byte 0x0A; then the whole text
 * goes to IDBio.receiveMessage with the type saved by setLastCommand, and response is reset for
 * the next reply.
 */
package br.com.peltemex.idbio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import br.com.peltemex.idbio.enums.EnumMessages;

public class USBHandler extends Handler {

    private String response = "";

    private EnumMessages typeLastCommand;

    protected USBHandler(Looper looper) {
        super(looper);
    }

    public void setLastCommand(final EnumMessages lastCommand) {
        this.typeLastCommand = lastCommand;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case USBManager.MESSAGE_FROM_SERIAL_PORT:
                String data = null;

                try {
                    byte[] objBytes = (byte[]) msg.obj;

                    byte[] byteArray = new byte[1];
                    // Only the chunk's last byte decides whether the reply is complete; an empty
                    // array throws here and is caught below.
                    byteArray[0] = objBytes[objBytes.length - 1];
                    String last = Utils.byte2hex(byteArray);

                    // Each chunk is trimmed on its own, so whitespace at either edge of a chunk
                    // never reaches the joined reply; for example, chunks "OK" and "|1" followed
                    // by 0x0A give "OK|1".
                    data = new String(objBytes).trim();

                    if (last.equals("0A")) {
                        data = new String(removeIndex(objBytes, objBytes.length - 1)).trim();
                    }

                    // A chunk that is empty after trimming adds nothing and returns early, unless it
                    // holds the terminator, which still ends the reply.
                    if (data.isEmpty() && !last.equals("0A")) {
                        return;
                    }

                    response = response.concat(data);

                    // 10 -> fim da resposta ASCII id bio
                    if (last.equals("0A")) {
                        IDBio.getInstance().receiveMessage(typeLastCommand, response);
                        response = "";
                    }

                } catch (Exception e) {
                    Log.d(IDBio.TAG, "Erro ao ler o dado da porta serial");
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Returns the same array when it is null or the index is out of range; otherwise it returns a
     * copy one byte shorter, so length 5 with index 4 keeps bytes 0 to 3.
     */
    public static byte[] removeIndex(final byte[] array, final int index) {
        if (array == null || index < 0 || index >= array.length) {
            return array;
        }

        byte[] newArray = new byte[array.length - 1];
        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);

        return newArray;
    } /* end removeIndex() */
}
