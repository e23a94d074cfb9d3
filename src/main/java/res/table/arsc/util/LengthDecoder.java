package res.table.arsc.util;

/**
 * Decodes the length prefix of a string pool entry. Each returns {size of the prefix in bytes,
 * size of the encoded text in bytes}; the terminator (1 byte in UTF-8, 2 in UTF-16) follows the
 * text.
 */
public class LengthDecoder {
    /**
     * A UTF-8 entry starts with its length in UTF-16 units, then its length in bytes, each one
     * byte, or two when the first has its high bit set.
     */
    public static int[] decodeUtf8Length(byte[] bytes, int offset) {
        int pos = offset + ((bytes[offset] & 0x80) != 0 ? 2 : 1);
        int length = bytes[pos] & 0xff;
        if ((length & 0x80) != 0) {
            length = (length & 0x7f) << 8 | (bytes[pos + 1] & 0xff);
            pos += 2;
        } else
            pos++;
        return new int[]{pos - offset, length};
    }

    /**
     * A UTF-16 entry starts with its length in units, one unit, or two when the first has its high
     * bit set.
     */
    public static int[] decodeUtf16Length(byte[] bytes, int offset) {
        int length = unit(bytes, offset);
        if ((length & 0x8000) != 0)
            return new int[]{4, ((length & 0x7fff) << 16 | unit(bytes, offset + 2)) * 2};
        return new int[]{2, length * 2};
    }

    private static int unit(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }
}
