package com.wise.ble;

/**
 * Stands in for the vendor library's ConvertData (com.wise.ble, served by no registry): bytes to
 * and from hexadecimal text.
 */
public class ConvertData {

    /**
     * Upper-case hex digits, two per byte, a space between bytes when withSpace is true.
     */
    public static String bytesToHexString(byte[] bytes, boolean withSpace) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (withSpace && i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }

    /**
     * Reads two hex digits per byte; spaces are skipped.
     */
    public static byte[] hexStringToBytes(String hex) {
        String digits = hex.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
