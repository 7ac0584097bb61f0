/*
 * Stand-in for the fingerprint reader, a device this machine lacks: a USB device on Robolectric's
 * USB host that reads command lines from the connection and answers each with one line, worked
 * out from what it is sent, the finger laid on it and the templates that it keeps by id.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumCIDBIO;

public class ReaderStandIn {

    /** The score of two equal templates; templates that differ score 0. */
    public static final int MATCH_SCORE = 100;

    static ReaderStandIn plugged;

    private final UsbDevice device;
    private final Map<Long, String> templates = new TreeMap<>();
    private volatile UsbDeviceConnection connection;
    private volatile byte[] finger;
    private int width;
    private int height;

    public ReaderStandIn() {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Control iD", "iDBio",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    public void plugIn(boolean permission) {
        plugged = this;
        usbManager().addOrUpdateUsbDevice(device, permission);
    }

    /** Removes the device, stops answering and sends the detach broadcast. */
    public void unplug() {
        usbManager().removeUsbDevice(device);
        connection = null;
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A finger whose image is width × height bytes of the given grey. */
    public void layFinger(int width, int height, int grey) {
        byte[] image = new byte[width * height];
        Arrays.fill(image, (byte) grey);
        this.width = width;
        this.height = height;
        finger = image;
    }

    public void liftFinger() {
        finger = null;
    }

    /**
     * Makes a template from the SHA-256 digest of the whole image, in Base64, so only
     * byte-identical images give equal templates; a real fingerprint reader extracts features from
     * the print, so two touches of the same finger can still match.
     */
    public static String template(byte[] image) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(image));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ShadowUsbManager usbManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    void serve(final UsbDeviceConnection connection) {
        this.connection = connection;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                answerLines(connection);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Polls the connection's outgoing stream, a byte at a time: a blocked read would wake only
     * every second. The stream exists once the interface is claimed, and throws IOException once
     * the port is closed or the thread that last wrote to it has ended: all are taken as no data.
     */
    private void answerLines(UsbDeviceConnection connection) {
        ShadowUsbDeviceConnection host = Shadow.extract(connection);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (this.connection == connection) {
            int b;
            try {
                InputStream outgoing = host.getOutgoingDataStream();
                b = outgoing.available() > 0 ? outgoing.read() : -1;
            } catch (IOException | NullPointerException e) {
                b = -1;
            }
            if (b < 0) {
                pause();
            } else if (b != 0x0A) {
                line.write(b);
            } else {
                String reply;
                try {
                    reply = answer(line.toString());
                } catch (RuntimeException e) {
                    reply = reply(EnumCIDBIO.ERROR_INVALID_ARGUMENT);
                }
                line.reset();
                host.writeIncomingData((reply + "\n").getBytes());
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String answer(String command) {
        String[] f = Utils.stringArray(command);
        byte[] image = finger;
        switch (f[0]) {
            case "GetAdjustedImage":
                if (f.length == 2) {
                    return image == null ? reply(EnumCIDBIO.ERROR_NO_FINGER_DETECTED) : keep(Long.parseLong(f[1]), template(image));
                }
                // fall through: without an id it is a capture
            case "GetDedo":
            case "GetDedoImmediate":
            case "GetRawImage":
                return image == null ? reply(EnumCIDBIO.ERROR_NO_FINGER_DETECTED, 0, 0, 0, "") : reply(EnumCIDBIO.SUCCESS, imageFields(image));
            case "GetFingerprint":
                return image == null ? reply(EnumCIDBIO.ERROR_NO_FINGER_DETECTED, 0, 0, 0, "", 0, 0, "")
                        : reply(EnumCIDBIO.SUCCESS, imageFields(image), quality(image), withChecksum(template(image)));
            case "MatchFingerprint":
                if (image == null) {
                    return reply(EnumCIDBIO.ERROR_NO_FINGER_DETECTED, 0);
                }
                return matchById(Long.parseLong(f[1]), template(image));
            case "IdentifyBio": {
                if (image == null) {
                    return reply(EnumCIDBIO.ERROR_NO_FINGER_DETECTED, 0, 0);
                }
                String template = template(image);
                for (Map.Entry<Long, String> kept : templates.entrySet()) {
                    if (kept.getValue().equals(template)) {
                        return reply(EnumCIDBIO.SUCCESS, kept.getKey(), MATCH_SCORE);
                    }
                }
                return reply(EnumCIDBIO.ERROR_NOT_IDENTIFIED, 0, 0);
            }
            case "SaveTemplate":
                return keep(Long.parseLong(f[1]), f[2]);
            case "GetTemplate": {
                String template = templates.get(Long.parseLong(f[1]));
                return template == null ? reply(EnumCIDBIO.ERROR_NO_TEMPLATE_WITH_ID, 0, "") : reply(EnumCIDBIO.SUCCESS, withChecksum(template));
            }
            case "ReadBio":
                return templates.isEmpty() ? reply(EnumCIDBIO.WARNING_NO_IDS_ON_DEVICE) : reply(EnumCIDBIO.SUCCESS, templates.keySet().toArray());
            case "DeleteBio":
                return reply(templates.remove(Long.parseLong(f[1])) == null ? EnumCIDBIO.ERROR_NO_TEMPLATE_WITH_ID : EnumCIDBIO.SUCCESS);
            case "DeleteAll":
                templates.clear();
                return reply(EnumCIDBIO.SUCCESS);
            case "MatchTemplates":
                return reply(EnumCIDBIO.SUCCESS, score(f[1], f[2]));
            case "MatchTemplateByID":
                return matchById(Long.parseLong(f[1]), f[2]);
            case "MergeTemplates":
                return f[1].equals(f[2]) && f[2].equals(f[3]) ? reply(EnumCIDBIO.SUCCESS, withChecksum(f[1]))
                        : reply(EnumCIDBIO.ERROR_MERGING, 0, "");
            case "ExtractTemplate": {
                byte[] bytes = Base64.getDecoder().decode(f[3]);
                if (bytes.length != Long.parseLong(f[1]) * Long.parseLong(f[2])) {
                    return reply(EnumCIDBIO.ERROR_INVALID_ARGUMENT, 0, 0, "");
                }
                return reply(EnumCIDBIO.SUCCESS, quality(bytes), withChecksum(template(bytes)));
            }
            case "SetConfig":
                return reply(f.length == 2 ? EnumCIDBIO.SUCCESS : EnumCIDBIO.ERROR_INVALID_ARGUMENT);
            case "UpdateFirmware":
                return reply(Utils.validateChecksum(f[1], Long.parseLong(f[2])) ? EnumCIDBIO.SUCCESS : EnumCIDBIO.ERROR_INVALID_FW_FILE);
            case "GetDeviceIdentification":
                // Sends the same version, serial and model for every request, where a real reader
                // reports its own.
                return reply(EnumCIDBIO.SUCCESS, "1.0.0", "0001", "stand-in");
            default:
                return reply(EnumCIDBIO.ERROR_INVALID_ARGUMENT);
        }
    }

    private String keep(long id, String template) {
        boolean overwriting = templates.put(id, template) != null;
        return reply(overwriting ? EnumCIDBIO.WARNING_OVERWRITING_TEMPLATE : EnumCIDBIO.SUCCESS);
    }

    private String matchById(long id, String template) {
        String kept = templates.get(id);
        return kept == null ? reply(EnumCIDBIO.ERROR_NO_TEMPLATE_WITH_ID, 0) : reply(EnumCIDBIO.SUCCESS, score(kept, template));
    }

    private String imageFields(byte[] image) {
        return Utils.pipeJoin(new String[]{String.valueOf(width), String.valueOf(height),
                withChecksum(Base64.getEncoder().encodeToString(image))});
    }

    /**
     * Scores only 100 for equal template strings and 0 otherwise, where a real matcher gives
     * graded scores that depend on how alike the prints are.
     */
    private static int score(String template1, String template2) {
        return template1.equals(template2) ? MATCH_SCORE : 0;
    }

    /** The image's mean brightness, 0 to 100. */
    private static int quality(byte[] image) {
        long sum = 0;
        for (byte b : image) {
            sum += b & 0xFF;
        }
        return image.length == 0 ? 0 : (int) (sum * 100 / (255L * image.length));
    }

    private static String withChecksum(String field) {
        return Utils.calculateChecksum(field) + "|" + field;
    }

    private static String reply(EnumCIDBIO code, Object... fields) {
        String[] all = new String[fields.length + 1];
        all[0] = String.valueOf(code.getCod());
        for (int i = 0; i < fields.length; i++) {
            all[i + 1] = String.valueOf(fields[i]);
        }
        return Utils.pipeJoin(all);
    }
}
