/*
 * Tests StringPoolMerger on real string pools that aapt builds from small resource files, in both
 * UTF-8 and UTF-16, plus the length decoding and char array helpers the merge relies on. A merge
 * must add only strings the target lacks, keep the target's styles intact behind its strings, and
 * leave a chunk that reads back the same as the merged string list.
 */
package r.apktool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.junit.Test;

import r.apktool.util.CharArrayOps;
import res.table.arsc.chunk.StringPool;
import res.table.arsc.util.LengthDecoder;

public class StringPoolMergerTest {
    /**
     * 150 characters of a two-byte UTF-8 character is over 127 in both character and byte count,
     * so in a UTF-8 pool its lengths need the two-unit form.
     */
    static final String LONG = new String(new char[150]).replace('\0', 'é');

    // The global string pool of the resources.arsc that aapt makes from these string values
    static StringPool pool(boolean utf16, String... values) throws Exception {
        File dir = Files.createTempDirectory("arsc").toFile();
        new File(dir, "res/values").mkdirs();
        StringBuilder xml = new StringBuilder("<resources>");
        for (int i = 0; i < values.length; i++)
            xml.append("<string name=\"s").append(i).append("\">").append(values[i]).append("</string>");
        Files.write(new File(dir, "res/values/strings.xml").toPath(), xml.append("</resources>").toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"p.q\"/>".getBytes());
        // Runs the aapt command line against the framework resources at a fixed system path; both
        // must be installed on the machine running the test.
        AppBase.sh("cd " + dir + " && aapt package --min-sdk-version 21 " + (utf16 ? "--utf16 " : "")
                + "-M AndroidManifest.xml -S res -I /usr/share/android-framework-res/framework-res.apk -F out.apk");
        try (ZipFile apk = new ZipFile(new File(dir, "out.apk"))) {
            // resources.arsc opens with a 12-byte table header, so the global string pool chunk
            // starts at offset 12.
            return StringPool.read(apk.getInputStream(apk.getEntry("resources.arsc")).readAllBytes(), 12);
        }
    }

    static ArrayList<String> texts(StringPool pool) {
        ArrayList<String> texts = new ArrayList<>();
        for (byte[] text : pool.strings)
            texts.add(new String(text, pool.header.isUtf8() ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE));
        return texts;
    }

    // The pool's chunk as it would be written: its header, then its data
    static byte[] chunk(StringPool pool) {
        StringPool.Header h = pool.header;
        // The buffer is sized from the header's chunk size, so header plus data must add up to it
        // exactly or put overflows.
        ByteBuffer bytes = ByteBuffer.allocate(h.chunkHeader.size).order(ByteOrder.LITTLE_ENDIAN);
        // Chunk type 1 is a string pool; the fixed fields are 2 + 2 + 4 bytes of chunk header and
        // five ints, 28 bytes in all.
        bytes.putShort((short) 1).putShort((short) h.chunkHeader.headerSize).putInt(h.chunkHeader.size)
                .putInt(h.stringCount).putInt(h.styleCount).putInt(h.flags).putInt(h.stringsStart).putInt(h.stylesStart);
        return bytes.put(pool.data).array();
    }

    static void merge(boolean utf16) throws Exception {
        StringPool target = pool(utf16, "alpha", "a <b>bold</b> one");
        StringPool source = pool(utf16, "alpha", "beta", LONG);
        // data starts after the header, so styles begin at stylesStart minus the header size
        // within it.
        byte[] styles = Arrays.copyOfRange(target.data, target.header.stylesStart - target.header.chunkHeader.headerSize, target.data.length);
        ArrayList<String> strings = texts(target);
        HashMap<String, Integer> index = new HashMap<>();
        for (String s : strings)
            index.put(s, strings.indexOf(s));

        int former = strings.size();
        assertEquals(!utf16, target.header.isUtf8());
        // The target holds one styled string, so there are style bytes whose survival can be
        // checked.
        assertEquals(1, target.header.styleCount);

        int[] result = new StringPoolMerger(target, source, strings, texts(source), index).mergeStrings();
        // The merge returns the index where new strings begin and the target's new chunk size.
        assertArrayEquals(new int[]{former, target.header.chunkHeader.size}, result);
        // Only beta and LONG are new; alpha is already in the target, so two strings are added.
        assertEquals(former + 2, strings.size());
        for (String s : new String[]{"alpha", "beta", LONG})
            assertEquals(s, strings.get(index.get(s)));
        // the merged chunk reads back with every string, and its styles unchanged behind them
        StringPool written = StringPool.read(chunk(target), 0);
        assertEquals(strings, texts(written));
        assertEquals(strings, texts(target));
        // 28 is the header size chunk writes, so this is where the styles start inside the written
        // data.
        assertArrayEquals(styles, Arrays.copyOfRange(written.data, written.header.stylesStart - 28, written.data.length));
        // Merging the same source again adds nothing and returns zeros.
        assertArrayEquals(new int[]{0, 0}, new StringPoolMerger(target, source, strings, texts(source), index).mergeStrings());
    }

    @Test
    public void mergesUtf8Pools() throws Exception {
        merge(false);
    }

    @Test
    public void mergesUtf16Pools() throws Exception {
        merge(true);
    }

    @Test
    public void decodesTwoUnitLengths() {
        // 0x81 0x02 is a two-byte character count and 0x81 0x05 a two-byte byte length, (0x01 <<
        // 8) | 0x05 = 261; four bytes are consumed.
        assertArrayEquals(new int[]{4, 261}, LengthDecoder.decodeUtf8Length(new byte[]{(byte) 0x81, 0x02, (byte) 0x81, 0x05}, 0));
        // With the high bit clear each length takes one byte, so two bytes are consumed and the
        // byte length is 20.
        assertArrayEquals(new int[]{2, 20}, LengthDecoder.decodeUtf8Length(new byte[]{10, 20}, 0));
        // The little-endian unit 0x8001 has its high bit set, so (0x0001 << 16) | 0x0002 = 65538
        // units, 131076 bytes, from four bytes.
        assertArrayEquals(new int[]{4, 131076}, LengthDecoder.decodeUtf16Length(new byte[]{0x01, (byte) 0x80, 0x02, 0x00}, 0));
        // One unit of 7 gives 7 UTF-16 units, 14 bytes, from two bytes.
        assertArrayEquals(new int[]{2, 14}, LengthDecoder.decodeUtf16Length(new byte[]{7, 0}, 0));
    }

    @Test
    public void charArrayOps() {
        assertArrayEquals("cba".toCharArray(), CharArrayOps.reverse("abc".toCharArray()));
        assertArrayEquals("dcba".toCharArray(), CharArrayOps.reverse("abcd".toCharArray()));
        // removeRange drops indices 1 up to but not including 4, "bcd", leaving "aef".
        assertArrayEquals("aef".toCharArray(), CharArrayOps.removeRange("abcdef".toCharArray(), 1, 4));
        // Without indices 2 and 3, "abXYc" becomes "abc"; in both true cases the range is cut from
        // the longer array.
        assertEquals(true, CharArrayOps.equalsIgnoringRange("abXYc".toCharArray(), "abc".toCharArray(), 2, 4));
        assertEquals(true, CharArrayOps.equalsIgnoringRange("abc".toCharArray(), "aXbc".toCharArray(), 1, 2));
        assertEquals(false, CharArrayOps.equalsIgnoringRange("abXYc".toCharArray(), "abd".toCharArray(), 2, 4));
    }
}
