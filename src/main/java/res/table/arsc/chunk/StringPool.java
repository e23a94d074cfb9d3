package res.table.arsc.chunk;

import res.table.arsc.util.LengthDecoder;

/**
 * A string pool chunk (ResStringPool_header and its data) of a resource table, little-endian.
 */
public class StringPool {
    private static final int UTF8_FLAG = 0x100;

    public Header header = new Header();
    // String offsets, relative to the start of the string data.
    public int[] stringOffsets;
    // The chunk's bytes after its header: string offsets, style offsets, string data, style data.
    public byte[] data;
    // Each string's encoded text, without its length prefix and terminator.
    public byte[][] strings;

    public static class ChunkHeader {
        public int headerSize;
        public int size;
    }

    public static class Header {
        public ChunkHeader chunkHeader = new ChunkHeader();
        public int stringCount;
        public int styleCount;
        public int flags;
        // Both start fields count from the start of the chunk.
        public int stringsStart;
        public int stylesStart;

        public boolean isUtf8() {
            return (flags & UTF8_FLAG) != 0;
        }
    }

    /**
     * Reads the string pool chunk that starts at offset in bytes, such as the global pool at
     * offset 12 of a resources.arsc.
     */
    public static StringPool read(byte[] bytes, int offset) {
        StringPool pool = new StringPool();
        Header header = pool.header;
        header.chunkHeader.headerSize = u16(bytes, offset + 2);
        header.chunkHeader.size = u32(bytes, offset + 4);
        header.stringCount = u32(bytes, offset + 8);
        header.styleCount = u32(bytes, offset + 12);
        header.flags = u32(bytes, offset + 16);
        header.stringsStart = u32(bytes, offset + 20);
        header.stylesStart = u32(bytes, offset + 24);

        int headerSize = header.chunkHeader.headerSize;
        pool.data = new byte[header.chunkHeader.size - headerSize];
        System.arraycopy(bytes, offset + headerSize, pool.data, 0, pool.data.length);

        pool.stringOffsets = new int[header.stringCount];
        pool.strings = new byte[header.stringCount][];
        for (int i = 0; i < header.stringCount; i++) {
            pool.stringOffsets[i] = u32(pool.data, i * 4);
            int start = header.stringsStart - headerSize + pool.stringOffsets[i];
            int[] length = header.isUtf8() ? LengthDecoder.decodeUtf8Length(pool.data, start)
                    : LengthDecoder.decodeUtf16Length(pool.data, start);
            pool.strings[i] = new byte[length[1]];
            System.arraycopy(pool.data, start + length[0], pool.strings[i], 0, length[1]);
        }
        return pool;
    }

    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }

    private static int u32(byte[] bytes, int offset) {
        return u16(bytes, offset) | u16(bytes, offset + 2) << 16;
    }
}
