/*
 * Tests the native Rmdir helpers: the size of a folder tree and its recursive delete, both of
 * which must skip symbolic links, and how a path that does not exist is handled. Sizes come back
 * both as a byte count and as the formatted text.
 */
package r.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrinex.Rmdir;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// Under Robolectric, like every test that loads the native library: it loads in one class loader only
public class RmdirTest extends AppBase {
    @Test
    public void sizesAndDeletesANestedTreeWithoutFollowingLinks() throws Exception {
        File outside = Files.createTempDirectory("outside").toFile();
        Files.write(new File(outside, "keep").toPath(), new byte[5000]);
        File tree = Files.createTempDirectory("tree").toFile();
        new File(tree, "a/b").mkdirs();
        Files.write(new File(tree, "a/one").toPath(), new byte[100]);
        Files.write(new File(tree, "a/b/two").toPath(), new byte[2000]);
        // The link points at a folder outside the tree, so following it would count its 5000 bytes
        // and delete its file.
        Files.createSymbolicLink(new File(tree, "a/link").toPath(), outside.toPath());

        // Only the two real files count: 100 plus 2000 makes 2100, and the linked 5000 bytes are
        // left out.
        assertEquals(2100, Rmdir.nativeGetSize(tree.getPath()));
        // getSizeText formats the native size with formatSize, passing false for its second
        // argument.
        assertEquals(Rmdir.formatSize(2100, false), Rmdir.getSizeText(tree));
        assertTrue(Rmdir.deleteFile(tree));
        assertFalse(tree.exists());
        // Deleting the tree removes the link itself, not the folder it points to.
        assertTrue(new File(outside, "keep").exists());
    }

    @Test
    public void aMissingPathIsEmptyAndCountsAsDeleted() {
        File missing = new File("/nonexistent/path");
        // A missing path has size 0, shown as the bare text "0".
        assertEquals("0", Rmdir.getSizeText(missing));
        assertEquals(0, Rmdir.nativeGetSize(missing.getPath()));
        // Removing a path that is not there is reported as success, both natively and through
        // deleteFile.
        assertTrue(Rmdir.nativeRmdir(missing.getPath()));
        assertTrue(Rmdir.deleteFile(missing));
    }
}
