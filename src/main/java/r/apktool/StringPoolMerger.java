package r.apktool;

import res.table.arsc.chunk.StringPool;
import res.table.arsc.util.LengthDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to merge string-data between APK's
 */
class StringPoolMerger {
    private StringPool target;
    private StringPool source;

    private ArrayList<String> poolStrings;
    private ArrayList<String> sourceStrings;
    private ArrayList<String> newStrings;

    /**
     * poolStrings and poolIndex are shared with the caller and extended in place. Their indices
     * must match positions in the target pool.
     */
    private HashMap<String, Integer> poolIndex;

    private int sectionSize;

    StringPoolMerger(final StringPool tpool, final StringPool spool,
                     ArrayList<String> tstrings, ArrayList<String> sstrings,
                     HashMap<String, Integer> stringIndex) {

        target = tpool;
        source = spool;

        poolStrings = tstrings;
        sourceStrings = sstrings;
        poolIndex = stringIndex;
    }

    /**
     * This marks the source strings that are absent from poolIndex. A string repeated in the
     * source is marked, and later appended, once per occurrence, because poolIndex is only updated
     * afterwards.
     */
    private int collectMissing(boolean[] flags) {
        newStrings = new ArrayList<>();
        int missingCount = 0;

        for (int i=0; i<source.header.stringCount; i++) {
            String str = sourceStrings.get(i);
            if (!poolIndex.containsKey(str)) {
                newStrings.add(missingCount++, str);
                flags[i] = true;
            } else
                flags[i] = false;
        }

        return missingCount;
    }

    private byte[][] buildEntries(int missingCount, int[] idx, boolean[] flags) {
        int spStringOfsStart = source.header.stringCount * 4;
        int spStyleOfsLen = source.header.styleCount * 4;
        boolean spStringTypeUTF8 = source.header.isUtf8();

        byte[][] newStringArray = new byte[missingCount][];

        int spIdx = 0;
        sectionSize = 0;
        idx[0] = 0;

        for (int i=0; i<flags.length; i++) {
            if (flags[i]) {
                // Offsets are relative to the string data, which follows the string-offset and
                // style-offset arrays (4 bytes per entry) in data.
                int start = source.stringOffsets[i] + spStringOfsStart + spStyleOfsLen;
                int trgLen;

                // Each string's size is the gap to the next offset. This requires the strings to
                // be stored in index order with no gaps.
                if (i + 1 == flags.length) {
                    // last entry in string-pool: length is determined by string-size
                    byte[] sizeBytes = new byte[4];
                    System.arraycopy(source.data, start, sizeBytes, 0, 4);

                    // The base of 1 for UTF-8 or 2 for UTF-16 is the width of the terminating
                    // zero. Four bytes are read, so at least 4 must follow start.
                    int len = spStringTypeUTF8 ? 1 : 2;
                    int[] e = spStringTypeUTF8 ? LengthDecoder.decodeUtf8Length(sizeBytes, 0)
                            : LengthDecoder.decodeUtf16Length(sizeBytes, 0);

                    // add both decoded length values to the total
                    len += e[0];
                    len += e[1];

                    trgLen = len;
                }
                else
                    trgLen = source.stringOffsets[i + 1] + spStringOfsStart + spStyleOfsLen - start;

                // copy the raw bytes of the string, so no decoding and encoding is needed
                byte[] tmp = new byte[trgLen];
                System.arraycopy(source.data, start, tmp, 0, trgLen);

                newStringArray[spIdx++] = tmp;
                sectionSize += trgLen;
                // idx[k] is the offset of the k-th new string within the new section. Sizes 6 and
                // 10 give idx {0, 6} and a sectionSize of 16.
                if (spIdx < idx.length)
                    idx[spIdx] = sectionSize;
            }
        }

        return newStringArray;
    }

    /**
     * Rebuild the target string pool with the new strings appended
     */
    private int[] rebuildTable(int[] newStringOfs, byte[][] newStringArray) {
        // The target pool needs at least one string. Below, len becomes the end of the old string
        // data: the last string's offset plus its size.
        int trgStyleCount = target.header.styleCount;
        int trgStringCount = target.header.stringCount;
        boolean trgStringTypeUTF8 = target.header.isUtf8();

        int trgStringOfsStart = trgStringCount * 4;
        int trgStyleOfsStart = trgStyleCount * 4;
        int trgTableOfsStart = trgStringOfsStart + trgStyleOfsStart;

        // calculate length of original string-pool
        int trgStringLastIdx = target.stringOffsets[trgStringCount - 1];
        byte[] sizeBytes = new byte[4];
        System.arraycopy(target.data, trgTableOfsStart + trgStringLastIdx, sizeBytes, 0, 4);
        int len = trgStringTypeUTF8 ? 1 : 2;
        int[] e;
        if (trgStringTypeUTF8)
            e = LengthDecoder.decodeUtf8Length(sizeBytes, 0);
        else
            e = LengthDecoder.decodeUtf16Length(sizeBytes, 0);
        // add both decoded length values to the total
        len += e[0];
        len += e[1];
        // add the offset of the last string
        len += trgStringLastIdx;

        int trgStyleLen = 0;
        // stylesStart counts from the chunk start, so this is the byte count from the start of the
        // style data to the chunk end. That style data must be the tail of data.
        if (trgStyleCount > 0)
            trgStyleLen = target.header.chunkHeader.size - target.header.stylesStart;

        int trgStringOfsLen = newStringOfs.length * 4;

        // The total is the old offset arrays, old strings, styles, new offsets and new strings. It
        // is then padded to a multiple of 4, so 101 becomes 104.
        int newStringsByteCount = trgTableOfsStart + trgStringLastIdx + (len - trgStringLastIdx)
                + trgStyleLen + trgStringOfsLen + sectionSize;

        int trgStringAlignLen = newStringsByteCount % 4;
        if (trgStringAlignLen != 0)
            trgStringAlignLen = 4 - trgStringAlignLen;
        newStringsByteCount += trgStringAlignLen;


        // I. build the new array
        byte[] newStringsBytes = new byte[newStringsByteCount];
        int newStringsByteIdx = 0;

        // 1. copy the existing string-offsets
        System.arraycopy(target.data, 0, newStringsBytes, newStringsByteIdx, trgStringOfsStart);
        newStringsByteIdx += trgStringOfsStart;

        // 2. append string-offsets for new strings
        for (int i : newStringOfs) {
            // New offsets point behind the old string data and are written little-endian. With len
            // 200 and idx {0, 6}, they are 200 and 206.
            int val = len + i;
            newStringsBytes[newStringsByteIdx++] = (byte) val;
            newStringsBytes[newStringsByteIdx++] = (byte) (val >> 8);
            newStringsBytes[newStringsByteIdx++] = (byte) (val >> 16);
            newStringsBytes[newStringsByteIdx++] = (byte) (val >> 24);
        }

        // 2b. write style-offsets if existing
        if (trgStyleCount > 0) {
            // Style offsets move behind all string offsets, including the new ones.
            System.arraycopy(target.data, trgStringOfsStart, newStringsBytes, newStringsByteIdx, trgStyleOfsStart);
            newStringsByteIdx += trgStyleOfsStart;

            // original string-start
            trgStringOfsStart += trgStyleOfsStart;
        }

        // 3a. write old string-data
        System.arraycopy(target.data, trgStringOfsStart, newStringsBytes, newStringsByteIdx, len);
        newStringsByteIdx += len;

        // 3b. write new string-data
        for (byte[] bytes : newStringArray) {
            System.arraycopy(bytes, 0, newStringsBytes, newStringsByteIdx, bytes.length);
            newStringsByteIdx += bytes.length;
        }

        // 4. finalize string-data
        // 4a. add string-alignment if applicable
        if (trgStyleCount > 0 && trgStringAlignLen > 0) {
            // The array is already zeroed. The padding sits between strings and styles, or stays
            // at the end when there are no styles.
            for (int i=0; i<trgStringAlignLen; i++) {
                newStringsBytes[newStringsByteIdx] = 0;
                newStringsByteIdx++;
            }
        }
        // 4b. finally add style-bytes (if existing) to the new string-array
        if (trgStyleCount > 0) {
            System.arraycopy(target.data, target.data.length - trgStyleLen,
                    newStringsBytes, newStringsByteIdx, trgStyleLen);

            // This is measured from the chunk start, so the header size is included.
            target.header.stylesStart = target.header.chunkHeader.headerSize + trgTableOfsStart
                    + trgStringOfsLen + len + sectionSize + trgStringAlignLen;
        }

        // II. append all the internal arrays with the data
        int[] result = new int[2];
        // The former count is the index of the first appended string.
        result[0] = target.header.stringCount;
        target.header.stringCount += newStringOfs.length;
        // Each new offset entry pushes the string data 4 bytes further back.
        target.header.stringsStart += newStringOfs.length * 4;

        // newStringsByteCount is string-array-len + alignlen
        result[1] = target.header.chunkHeader.size = target.header.chunkHeader.headerSize + newStringsByteCount;

        target.data = newStringsBytes;

        int[] newBytesArray = new int[target.stringOffsets.length + newStringOfs.length];
        System.arraycopy(target.stringOffsets, 0, newBytesArray, 0, target.stringOffsets.length);
        int idx = target.stringOffsets.length;
        // append string-offsets
        for (int i : newStringOfs)
            newBytesArray[idx++] = i + len;
        target.stringOffsets = newBytesArray;

        byte[][] tmpStrings = new byte[target.strings.length + newStringOfs.length][];
        for (int i=0; i<target.strings.length; i++) {
            tmpStrings[i] = new byte[target.strings[i].length];
            System.arraycopy(target.strings[i], 0, tmpStrings[i], 0, target.strings[i].length);
        }

        // append new strings to the array
        int n = target.strings.length;
        for (String s : newStrings) {
            // New entries hold only the encoded text, as UTF-16 little-endian without a byte order
            // mark when the pool is not UTF-8.
            tmpStrings[n++] = s.getBytes(trgStringTypeUTF8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
        }
        target.strings = tmpStrings;

        return result;
    }

    /**
     * Merges string-pools between APK's
     *
     * @return int[former string count, new chunk size]
     */
    int[] mergeStrings() {
        // first step: find all missing strings and build up list of new strings
        boolean[] flags = new boolean[source.header.stringCount];
        int missingCount = collectMissing(flags);
        // With nothing missing, both pools stay unchanged and {0, 0} is returned.
        if (missingCount == 0)
            return new int[]{0, 0};

        // second step: add all missing strings to content
        int n = poolStrings.size();
        // Indices continue from poolStrings' size, which must equal the target's string count.
        // These lists are extended before the table is rebuilt, so a failure there leaves them
        // ahead of the target.
        for (String s : newStrings) {
            poolStrings.add(n, s);
            poolIndex.put(s, n);
            n++;
        }

        // third step: merge strings
        int[] offset = new int[missingCount];
        // Source bytes are copied unchanged, so source and target are expected to use the same
        // encoding.
        byte[][] newStringArray = buildEntries(missingCount, offset, flags);

        // fourth step: rebuild string-table
        return rebuildTable(offset, newStringArray);
    }
}
