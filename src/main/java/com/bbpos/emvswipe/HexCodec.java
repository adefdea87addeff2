/*
 * Converts between hex strings and byte arrays, so the command classes can decode caller hex with
 * fromHex before writing it into packets.
 */
package com.bbpos.emvswipe;

/**
 * Hex text and bytes, two digits a byte, upper case out.
 */
final class HexCodec {

    /**
     * Reads each pair of characters as one base-16 byte, so "0A1F" gives 0x0A 0x1F. An odd final
     * digit is dropped, a null string throws, and a non-hex pair throws NumberFormatException.
     */
    static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
