/*
 * Runs each file action of MainActivity end to end with the real tools under Robolectric. Before
 * each test a fresh copy of the tiny APK lies in the storage folder and the activity is started.
 * Tests then tap rows and action-dialog entries by index, so they rely on the entry order of those
 * dialogs, and they check the files or text the commands leave. Several tests chain actions, each
 * working on the output of the one before.
 */
package r.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

// The file actions of jobs 7-11, each tapped on the tiny APK as a user taps it
public class ApkActionsTest extends AppBase {
    File apk;

    @Before
    public void startWithTheApk() throws Exception {
        // A fresh copy per test, so actions that rewrite the APK in place do not carry over.
        apk = tinyApk(storage);
        start();
    }

    // Picks the entry of the folder's dots menu; Compile (1) runs a command, so its result is awaited
    void folderMenu(String folder, int item) throws Exception {
        row(folder).itemView.findViewById(R.id.e9).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Taken before the tap, so awaitResult can tell the new result dialog from it.
        Dialog before = dialog();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        if (item == 1)
            awaitResult(before);
    }

    static boolean hasEntry(File zip, String name) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            // getEntry gives null when the name is absent.
            return file.getEntry(name) != null;
        }
    }

    @Test
    public void decompileAllThenCompileTheFolder() throws Exception {
        act("tiny.apk", 0);
        assertTrue(new File(storage, "tiny/smali/r/tiny/Tiny.smali").exists());
        assertTrue(new File(storage, "tiny/res/values/strings.xml").exists());
        folderMenu("tiny", 1);
        // apktool "b" writes the built APK into the folder's dist subfolder.
        assertTrue(hasEntry(new File(storage, "tiny/dist/tiny.apk"), "classes.dex"));
    }

    @Test
    public void decompileResourcesOnlyKeepsTheDex() throws Exception {
        act("tiny.apk", 1);
        assertTrue(new File(storage, "tiny/classes.dex").exists());
        assertFalse(new File(storage, "tiny/smali").exists());
    }

    @Test
    public void xmlViewShowsTheManifest() throws Exception {
        assertTrue(act("tiny.apk", 3).contains("package=\"r.tiny\""));
    }

    @Test
    public void unpackDeleteDexAddItBackAndDecompileIt() throws Exception {
        // Unpacking (4) leaves tiny/classes.dex. Entry 6 strips the dex from the APK, and then,
        // inside the tiny folder, entry 1 adds it back into ../tiny.apk. Entry 0 decodes it into
        // tiny/classes, the dex's name without its extension.
        tap("tiny.apk");
        tapEntry(4);
        assertTrue(new File(storage, "tiny/classes.dex").exists());
        act("tiny.apk", 6);
        assertFalse(hasEntry(apk, "classes.dex"));
        tap("tiny");
        act("classes.dex", 1);
        assertTrue(hasEntry(apk, "classes.dex"));
        act("classes.dex", 0);
        assertTrue(new File(storage, "tiny/classes/r/tiny/Tiny.smali").exists());
    }

    @Test
    public void renameToPackageAndVersion() {
        tap("tiny.apk");
        tapEntry(5);
        // The renamed APK is the only file in storage, so it sits at index 0.
        assertEquals("r.tiny_1.0.apk", activity.files[0].getName());
    }

    @Test
    public void zipalignSignAndInstall() throws Exception {
        // Aligns before signing, since signing comes last. sh fails the test unless "zipalign -c"
        // and "apksigner verify" exit with 0.
        act("tiny.apk", 8);
        sh("zipalign -c 4 " + apk);
        act("tiny.apk", 7);
        sh("apksigner verify " + apk);
        String installed = act("tiny.apk", 9);
        assertTrue(installed, installed.contains("package: name='r.tiny'") && installed.contains("Success"));
    }

    @Test
    public void obfuscateResources() throws Exception {
        act("tiny.apk", 10);
        assertTrue(hasEntry(new File(storage, "tiny_obf.apk"), "resources.arsc"));
    }

    @Test
    public void createOdexAndRunItsActions() throws Exception {
        // Entry 11 makes tiny.odex, then the odex actions write the smali into tiny, an oatdump
        // text into tiny.txt, and tiny.dex.
        act("tiny.apk", 11);
        act("tiny.odex", 0);
        assertTrue(new File(storage, "tiny/r/tiny/Tiny.smali").exists());
        act("tiny.odex", 1);
        assertTrue(new String(Files.readAllBytes(new File(storage, "tiny.txt").toPath())).contains("Lr/tiny/Tiny;"));
        act("tiny.odex", 2);
        assertTrue(new File(storage, "tiny.dex").length() > 0);
    }

    @Test
    public void zipAFolder() throws Exception {
        new File(storage, "z/in").mkdirs();
        Files.write(new File(storage, "z/in/f").toPath(), new byte[7]);
        // The files were made after start, so the list is read again.
        activity.refresh();
        folderMenu("z", 2);
        assertTrue(hasEntry(new File(storage, "z.zip"), "in/f"));
    }

    @Test
    public void installJdkRemovesTheArchiveOnlyWhenTicked() throws Exception {
        // Two archives holding the same single file, one xz and one gzip.
        sh("cd " + storage + " && echo 1 > release && tar -cJf jdk.tar.xz release && tar -czf jdk.tar.gz release && rm release");
        activity.refresh();
        File release = new File(FILES, "openjdk/release");
        for (String archive : new String[]{"jdk.tar.xz", "jdk.tar.gz"}) {
            // Removed first, so each pass proves its own extraction.
            release.delete();
            tap(archive);
            // Only the xz pass ticks the delete box, so the gzip archive must remain.
            boolean tick = archive.endsWith("xz");
            ((CheckBox) dialog().findViewById(R.id.dq)).setChecked(tick);
            Dialog asked = dialog();
            press(DialogInterface.BUTTON_POSITIVE);
            awaitResult(asked);
            assertTrue(release.exists());
            assertEquals(!tick, new File(storage, archive).exists());
        }
    }
}
