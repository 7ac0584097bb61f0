package br.com.peltemex.idbio;

/**
 * Hex, field and checksum helpers for the text protocol: fields are joined by "|" and the
 * checksum of a field is the sum of its bytes' unsigned values.
 */
public class Utils {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Two upper-case hex digits a byte. Example: {0x0A} gives "0A".
     */
    public static String byte2hex(final byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
        }
        return hex.toString();
    }

    public static byte[] hexString2Byte(final String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String pipeJoin(final String[] fields) {
        return String.join("|", fields);
    }

    /**
     * Splits a reply on "|", keeping empty fields. Example: "0||" gives three fields.
     */
    public static String[] stringArray(final String message) {
        return message.split("\\|", -1);
    }

    public static long calculateChecksum(final String text) {
        long sum = 0;
        for (byte b : text.getBytes()) {
            sum += b & 0xFF;
        }
        return sum;
    }

    public static boolean validateChecksum(final String text, final long checksum) {
        return calculateChecksum(text) == checksum;
    }
}
