package cn.m4399.operate;

import java.io.UnsupportedEncodingException;

/**
 * Converts hexadecimal Strings.
 *
 */
public class HexCodec {

    private static final char[] LOWER_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private static final char[] UPPER_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Character.digit accepts both upper and lower case digits and returns -1 for anything else;
     * index is used only in the error message.
     */
    protected static int digitOf(char ch, int index) throws
            UnsupportedEncodingException {
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new UnsupportedEncodingException("Illegal hexadecimal " +
                    "character " + ch + " at index " + index);
        }
        return digit;
    }

    /**
     * java byte数组转换为16进制字符串方法.
     *
     * @param b requires to convert
     * @return hex string.
     */
    public static String encodeHexUpper(byte[] b) {
        if (b == null)
            return null;

        // Output is upper case and always twice the input length; null input gives null rather
        // than throwing.
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[b.length * 2];
        for (int j = 0; j < b.length; j++) {
            // Masking with 0xFF turns negative bytes into 0..255 before the shift, e.g. byte -1
            // becomes 255 and encodes as "FF".
            int v = b[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Converts hexadecimal char array to bytes.
     *
     * @param hexChars string for conversion.
     * @param out      output
     * @throws UnsupportedEncodingException When converts hexadecimal char array error.
     * @throws NullPointerException         If the input hexadecimal char array is null.
     */
    private static void decodeInto(final char[] hexChars, final byte[] out)
            throws UnsupportedEncodingException {
        // two characters form the hex value.
        int inputLength = hexChars.length;
        // The loop reads characters in pairs, so an odd length is rejected before it starts.
        if ((inputLength & 0x01) != 0) {
            throw new UnsupportedEncodingException("Odd number of characters.");
        }
        if (out.length < inputLength >> 1) {
            throw new UnsupportedEncodingException("Output array is not large enough to accommodate decoded data.");
        }
        // two characters form the hex value.
        for (int i = 0, j = 0; j < inputLength; i++) {
            // First character of a pair is the high nibble, e.g. "3f" gives (3 << 4) | 15 = 63.
            int f = digitOf(hexChars[j], j) << 4;
            j++;
            f = f | digitOf(hexChars[j], j); // low nibble.
            j++;
            out[i] = (byte) (f & 0xFF);
        }
    }

    /**
     * Converts hexadecimal string to bytes.
     *
     * @param hexString string for conversion.
     * @return converted bytes.
     * @throws NullPointerException If the input string is null.
     */
    public static byte[] decodeHexString(String hexString) {
        return decodeHexChars(hexString.toCharArray());
    }

    /**
     * Converts hexadecimal char array to asiic byte array.
     *
     * @param hexChars string for conversion.
     * @return converted bytes.
     * @throws NullPointerException If the input hexadecimal char array is null.
     */
    public static byte[] decodeHexChars(char[] hexChars) {
        // Invalid input does not throw: the result is then the raw text encoded in the platform
        // default charset, not decoded hex.
        byte[] bytes = new byte[hexChars.length >> 1];
        try {
            decodeInto(hexChars, bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bytes = new String(hexChars).getBytes();
        }
        return bytes;
    }

    /**
     * Lower case counterpart of encodeHexUpper, but null input throws instead of returning null.
     */
    public static char[] encodeHex(byte[] data) {
        char[] toDigits = LOWER_DIGITS;
        int l = data.length;
        char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the shift drops sign extension, e.g. byte -1 gives 0xF0 >>> 4 = 15,
            // "f".
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }

        return out;
    }

}
