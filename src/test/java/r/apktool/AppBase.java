/*
 * Stands in for the device: before each test it links /data/data/r.apktool to Robolectric's app
 * data folder and points external storage at a new temp folder. Subclasses then call start and
 * drive MainActivity through its list rows and dialogs. Commands run on real processes while
 * results arrive through the main looper, so the helpers idle the looper and poll until a new
 * result dialog appears.
 */
package r.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the device's part (the app's data folder at /data/data/r.apktool, a storage folder), starts
 * MainActivity and taps its rows and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppBase {
    static final File FILES = new File("/data/data/r.apktool/files");
    private static File tinyApk;
    File storage;
    MainActivity activity;

    @Before
    public void linkDevice() throws Exception {
        // MainActivity hard-codes this path, so it is linked to Robolectric's app data folder; an
        // old link is deleted first, because createSymbolicLink fails on an existing one.
        Path link = Paths.get("/data/data/r.apktool");
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath());
        storage = Files.createTempDirectory("storage").toFile();
        // Becomes MainActivity's topDir, new and empty for each test.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    }

    static String sh(String script) throws Exception {
        // Stderr is merged into the output, and the output is the failure message when the exit
        // status is not 0.
        Process process = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    // The test APK, built once from src/test/apk with Debian's aapt and smali, copied into dir
    static File tinyApk(File dir) throws Exception {
        // Built once per JVM and cached. After the cd, $OLDPWD is the folder the tests started in,
        // so the src/test/apk paths resolve from there.
        if (tinyApk == null) {
            File build = Files.createTempDirectory("tiny").toFile();
            sh("cd " + build + " && aapt package -f -M $OLDPWD/src/test/apk/AndroidManifest.xml -S $OLDPWD/src/test/apk/res"
                    + " -I /usr/share/android-framework-res/framework-res.apk -F tiny.apk"
                    + " && java -jar /usr/share/java/smali.jar a $OLDPWD/src/test/apk/smali -o classes.dex && aapt add tiny.apk classes.dex");
            tinyApk = new File(build, "tiny.apk");
        }
        File copy = new File(dir, "tiny.apk");
        Files.copy(tinyApk.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    MainActivity start() {
        // setup() runs create, start and resume, so onCreate has listed storage.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, including result messages posted from command
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 180000 ms (three minutes), idling each time so that a posted
        // result gets delivered.
        for (long end = System.currentTimeMillis() + 180000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            idle();
        }
    }

    RecyclerView list() {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    MainAdapter.MainViewHolder row(String name) {
        int position = 0;
        // The name must be listed, or the index runs past the array.
        while (!activity.files[position].getName().equals(name))
            position++;
        // Scrolled into view first, because findViewHolderForAdapterPosition gives null for a row
        // that is not bound.
        list().scrollToPosition(position);
        idle();
        return (MainAdapter.MainViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    void tap(String name) {
        row(name).itemView.performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void tapEntry(int which) {
        dialog().getListView().performItemClick(null, which, which);
        idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    // Waits for the dialog that follows before, and returns its message
    static String awaitResult(final Dialog before) throws InterruptedException {
        // Compares by identity, since the result comes as a new dialog.
        await(() -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    // Taps the entry of the file's action dialog and returns the command's result
    String act(String file, int entry) throws Exception {
        // The file's action dialog is the latest one right after the tap.
        tap(file);
        Dialog actions = dialog();
        tapEntry(entry);
        return awaitResult(actions);
    }
}
