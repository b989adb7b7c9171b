/*
 * Turns hex text into bytes and back. The one-argument getHexByteArray makes an array half the
 * text's length and fills it through the bounded overload, and getHexString writes bytes out again
 * as digit pairs.
 */
package com.pritavan.cfs;

/**
 * Hex text to bytes and back, for tag ids and access passwords sent to the reader.
 */
public class BaseUtil {

    /**
     * Parses pairs of hex digits into out, at most len bytes; bytes past the text stay as they are.
     */
    public static void getHexByteArray(String hex, byte[] out, int len) {
        // Only whole digit pairs count, so an odd last digit is skipped: "ABC" with len 4 writes
        // just one byte, 0xAB. A pair that is not hex, such as "G1", throws NumberFormatException.
        int count = Math.min(Math.min(len, out.length), hex.length() / 2);
        for (int i = 0; i < count; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    public static byte[] getHexByteArray(String hex) {
        byte[] out = new byte[hex.length() / 2];
        getHexByteArray(hex, out, out.length);
        return out;
    }

    /**
     * The first len bytes as upper-case hex, two digits a byte, separated by separator.
     */
    public static String getHexString(byte[] data, int len, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
