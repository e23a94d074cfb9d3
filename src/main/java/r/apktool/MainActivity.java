/*
 * Turns external storage into a file browser whose taps, menus and swipes become shell commands
 * for the tools unpacked into the app's files folder. onCreate unpacks the tools and marks them
 * runnable, builds the list and opens the storage root. openDir and refresh keep currentDir, files
 * and the adapter in step, and every row callback uses its adapter position as an index into
 * files. The public action methods take a file and an action name, build one command string from
 * the path constants and helpers below, and pass it to startWork. startWork runs the command
 * through RunExec with the static handler, and MainHandler passes each message's data Bundle to
 * resultWork, which shows the result and lists the folder again.
 */
package r.apktool;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.belrinex.Rmdir;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * The file list of external storage, whose file actions run the tools of the files folder
 * through a shell.
 */
public class MainActivity extends AppCompatActivity implements MainAdapter.ClickListener,
        ItemTouchHelperSimpleCallback.SwipeListener {
    /**
     * The app's private data path, written out in full; every tool path below is built from it.
     */
    static final String FILES = "/data/data/r.apktool/files";
    static final String BUSYBOX = FILES + "/busybox";
    static final String JDK = FILES + "/openjdk/";
    /**
     * Ends with the JDK folder and no space, so a jar name appended straight after is resolved
     * inside openjdk. For example, JAVA_JAR + "apksigner.jar" gives ".../openjdk/bin/java -jar
     * /data/data/r.apktool/files/openjdk/apksigner.jar".
     */
    static final String JAVA_JAR = JDK + "bin/java -jar " + JDK;
    private static final String CHANNEL = "results";
    /**
     * Set again by every onCreate; startWork hands the current one to RunExec.
     */
    private static MainHandler handler;

    SharedPreferences sharedPreferences;
    File topDir;
    File currentDir;
    /**
     * The array on screen, which adapter positions index into, so it is only replaced together
     * with adapter.updateFiles, as refresh does.
     */
    File[] files;
    MainAdapter adapter;

    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlFormat(String html) {
        // From Android N on, the two-argument form is used because the one-argument form is
        // deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * The files of dir, folders first, each by name; none when dir can't be read.
     */
    static File[] listFiles(File dir) {
        // listFiles gives null when dir is not a folder or cannot be read.
        File[] list = dir.listFiles();
        if (list == null)
            return new File[0];
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // A folder always sorts before a file, so folder "b" comes before "a.apk";
                // otherwise names compare case-blind, so "a.txt" comes before "Z.txt".
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme is applied before any view is created, so the list picks it up.
        Editor.applyTheme(this, sharedPreferences);

        // The tools must be on disk before the chmod below runs.
        Unpacker.unpackBinary(this);
        // Zip extraction drops the run bits of the tools
        RunExec.Cmd("sh", "chmod -R 755 " + FILES);
        // Must exist before any startWork, since RunExec is given this handler.
        handler = new MainHandler(this);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; openDir below fills it.
        adapter = new MainAdapter(new File[0], this, this);
        recyclerView.setAdapter(adapter);
        // Drag flags are 0, so rows only swipe, left or right, and the callback reports through
        // SwipeListener to onSwipeDelete or onSwipeRename.
        new ItemTouchHelper(new ItemTouchHelperSimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, this, this))
                .attachToRecyclerView(recyclerView);
        setContentView(recyclerView);

        // The floor for Back navigation in onBackPressed.
        topDir = Environment.getExternalStorageDirectory();
        openDir(topDir);
    }

    void openDir(File dir) {
        // Set before refresh, which lists currentDir.
        currentDir = dir;
        setTitle(dir.getPath());
        refresh();
    }

    // Lists the current folder again; positions change, so the selection is dropped
    void refresh() {
        files = listFiles(currentDir);
        adapter.updateFiles(files);
        adapter.selectedItems.clear();
        adapter.select(false);
        // The whole array may differ, so every row is rebound.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // currentDir is only ever topDir or a folder opened beneath it, so here a parent always
        // exists.
        if (currentDir.equals(topDir))
            super.onBackPressed();
        else
            openDir(currentDir.getParentFile());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 3 are the cases of onOptionsItemSelected.
        menu.add(0, 1, 1, R.string.settings);
        menu.add(0, 2, 2, R.string.b4);
        menu.add(0, 3, 3, R.string.b_);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 2:
                showDialog("edittext", "create_directory", currentDir);
                break;
            case 3:
                // Run at once when the dialog's "do not ask again" box was ticked
                if (sharedPreferences.getBoolean("dont_show_delete_frames", false))
                    deleteFrameworks();
                else
                    showDialog("checkbox", "delete_frames", currentDir);
                break;
        }
        // Super's value is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * key is the argument name the fragment gets, and flag is both its value and the fragment tag.
     * For example, showDialog("listitem", "apk", file) stores "listitem" as "apk" together with
     * the file.
     */
    private void showDialog(String key, String flag, File file) {
        Bundle args = new Bundle();
        args.putString(key, flag);
        args.putSerializable("file", file);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), flag);
    }

    @Override
    public void onItemClick(int position) {
        // Valid because files and the adapter are only replaced together.
        File file = files[position];
        // Lowercased, so "A.APK" matches ".apk".
        String name = file.getName().toLowerCase();
        // The order matters: ".odex" is tested before ".dex" because "a.odex" also ends with
        // ".dex" and would otherwise get the dex dialog. Files with any other ending do nothing.
        if (file.isDirectory()) {
            openDir(file);
        } else if (name.endsWith(".apk")) {
            showDialog("listitem", "apk", file);
        } else if (name.endsWith(".odex") || name.endsWith(".oat")) {
            showDialog("listitem", "odex", file);
        } else if (name.endsWith(".dex")) {
            showDialog("listitem", "dex", file);
        } else if (name.endsWith(".tar.xz") || name.endsWith(".tar.gz")) {
            showDialog("checkbox", "install_jdk", file);
        } else if (name.endsWith(".xml") || name.endsWith(".txt") || name.endsWith(".html") || name.endsWith(".yml")
                || name.endsWith(".smali")) {
            // The path reaches the editor through this shared preference, not the Intent; apply()
            // updates the in-memory value at once, so it is visible before the activity starts.
            sharedPreferences.edit().putString("ansplit_zip", file.getAbsolutePath()).apply();
            startActivity(new Intent(this, Editor.class));
        }
    }

    @Override
    public void onItemLongClick(int position) {
        toggleSelection(position);
    }

    @Override
    public void onIconClick(int position) {
        toggleSelection(position);
    }

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        // Selection mode stays on while at least one row is selected, and deselecting the last row
        // turns it off.
        adapter.select(adapter.selectedItems.size() > 0);
    }

    @Override
    public void onMenuClick(int position, View p) {
        final File dir = files[position];
        PopupMenu popupMenu = new PopupMenu(this, p);
        popupMenu.getMenu().add(0, 1, 1, R.string.compile);
        popupMenu.getMenu().add(0, 2, 2, R.string.zip);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    // Builds "java -jar .../apktool_<ver>.jar b <opts> -p <FILES> -a <aapt>
                    // '<dir>'". The -p option points apktool's framework folder at FILES, the
                    // folder that deleteFrameworks clears.
                    startWork(R.string.compile, JAVA_JAR + tool("apktool_version", "apktool_2.7.0.jar") + " b "
                            + options("compile_opts") + " -p " + FILES + " -a " + aapt() + " " + q(dir), R.string.working, dir.getName());
                } else {
                    try {
                        // Runs on the main thread; /sdcard/tiny becomes /sdcard/tiny.zip beside
                        // it.
                        ZipUtility.zipDirectory(dir, new File(dir.getPath() + ".zip"));
                    } catch (IOException e) {
                        failed(e);
                    }
                    // Runs whether or not zipping failed, so a partial zip also shows up.
                    refresh();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onSwipeDelete(int position) {
        // Deletes at once without asking; refresh also removes the swiped row.
        Rmdir.deleteFile(files[position]);
        refresh();
    }

    @Override
    public void onSwipeRename(int position) {
        final File file = files[position];
        View v = getLayoutInflater().inflate(R.layout.ah, null);
        final EditText editText = v.findViewById(R.id.dt);
        editText.setText(file.getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed name is trimmed and kept in the same folder.
                        file.renameTo(new File(file.getParentFile(), editText.getText().toString().trim()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                // the list is shown again either way, which also brings back the swiped row
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        refresh();
                    }
                })
                .show();
    }

    /**
     * Removes the frameworks that apktool copied into the files folder. In the shell, "&&" prints
     * the message only when rm succeeds, and the unquoted * lets the shell expand the .apk names.
     */
    public void deleteFrameworks() {
        // For example: ".../busybox rm -r '/data/data/r.apktool/files/'*.apk && echo '<message>'".
        startWork(R.string.cp, BUSYBOX + " rm -r '" + FILES + "/'*.apk && echo '" + getString(R.string.dc) + "'",
                R.string.db, "framework");
    }

    public void createDirectory(String name) {
        new File(currentDir, name).mkdir();
        refresh();
    }

    public void onApkDecompileClick(File file, String action) {
        int title = R.string.decompile_all;
        String mode = "";
        if (action.equals("decompile_res")) {
            title = R.string.decompile_res;
            mode = " -s";
        } else if (action.equals("decompile_dex")) {
            title = R.string.decompile_dex;
            mode = " -r";
        }
        // The output folder is the APK's name without its extension, so /sdcard/tiny.apk decodes
        // into '/sdcard/tiny', and -f overwrites it.
        startWork(title, JAVA_JAR + tool("apktool_version", "apktool_2.7.0.jar") + " d " + options("decompile_opts") + mode
                + " -p " + FILES + " -f -o " + q(beside(file, "")) + " " + q(file), R.string.working, file.getName());
    }

    public void onApkOtherClick(File file, String action) {
        switch (action) {
            case "xml_view":
                // aapt "d xmltree" prints the binary manifest as a tree, which becomes the result
                // text.
                startWork(R.string.xml_view, aapt() + " d xmltree " + q(file) + " AndroidManifest.xml", R.string.working, file.getName());
                break;
            case "un_arch":
                try {
                    // Unpacks into a folder named like the APK, so tiny.apk goes into tiny.
                    ZipUtility.unzip(file, beside(file, ""));
                } catch (IOException e) {
                    failed(e);
                }
                refresh();
                break;
            case "a_rename":
                PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                // getPackageArchiveInfo gives null for a file it cannot parse, and then the name
                // is kept. For example, tiny.apk becomes r.tiny_1.0.apk.
                if (info != null)
                    file.renameTo(new File(file.getParentFile(), info.packageName + "_" + info.versionName + ".apk"));
                refresh();
                break;
            case "dex_delete":
                // aapt "r" removes the entry from the archive in place.
                startWork(R.string.dex_delete, aapt() + " r " + q(file) + " classes.dex", R.string.working, file.getName());
                break;
            case "apk_sign":
                // Signs in place with the key and certificate pair kept in FILES.
                startWork(R.string.apk_sign, JAVA_JAR + "apksigner.jar sign --key " + FILES + "/testkey.pk8 --cert " + FILES
                        + "/testkey.x509.pem " + q(file), R.string.working, file.getName());
                break;
            case "apk_zipalign":
                File aligned = beside(file, "_aligned.apk");
                // zipalign writes a separate file; the "&&" moves it over the original only when
                // aligning succeeded.
                startWork(R.string.apk_zipalign, JDK + "bin/zipalign -f 4 " + q(file) + " " + q(aligned) + " && " + BUSYBOX
                        + " mv " + q(aligned) + " " + q(file), R.string.working, file.getName());
                break;
            case "apk_install":
                // The -r flag replaces an app already installed from the same package.
                startWork(R.string.apk_install, "pm install -r " + q(file), R.string.working, file.getName());
                break;
            case "res_obfus":
                startWork(R.string.res_obfus, JDK + "bin/aapt2 optimize --enable-resource-obfuscation --enable-resource-path-shortening -o "
                        + q(beside(file, "_obf.apk")) + " " + q(file), R.string.working, file.getName());
                break;
            case "odex_create":
                // dex2oat and oatdump are called by bare name, so they come from the shell's PATH;
                // the odex goes beside the APK, as tiny.odex.
                startWork(R.string.odex_create, "dex2oat --dex-file=" + q(file) + " --oat-file=" + q(beside(file, ".odex")),
                        R.string.working, file.getName());
                break;
        }
    }

    public void onOdexClick(File file, String action) {
        String baksmali = JAVA_JAR + tool("baksmali_version", "baksmali_2.5.2.jar") + " d " + q(file) + " -o " + q(beside(file, ""));
        switch (action) {
            case "decompile":
                startWork(R.string.decompile, baksmali, R.string.working, file.getName());
                break;
            case "oatdump":
                startWork(R.string.oatdump, "oatdump --oat-file=" + q(file) + " --output=" + q(beside(file, ".txt")),
                        R.string.working, file.getName());
                break;
            case "oat2dex":
                // With "&&", smali runs only when baksmali succeeded, and it assembles that folder
                // into a .dex beside it: tiny.odex becomes folder tiny, then tiny.dex.
                startWork(R.string.oat2dex, baksmali + " && " + JAVA_JAR + tool("smali_version", "smali_2.5.2.jar") + " a "
                        + q(beside(file, "")) + " -o " + q(beside(file, ".dex")), R.string.working, file.getName());
                break;
        }
    }

    public void onDexClick(File file, String action) {
        if (action.equals("decompile")) {
            // Shares the baksmali command of the odex actions.
            onOdexClick(file, action);
        } else if (action.equals("add_to_apk")) {
            // The APK is named after the dex's folder and lies beside it, as un_arch leaves them
            File dir = file.getParentFile();
            // For example, /sdcard/tiny/classes.dex gives the APK /sdcard/tiny.apk.
            String apk = q(new File(dir.getPath() + ".apk"));
            String name = "'" + file.getName() + "'";
            // The cd makes aapt store the entry under its bare name. The ";" runs the add even
            // when the remove fails because the entry is absent.
            startWork(R.string.add_to_apk, "cd " + q(dir) + " && (" + aapt() + " r " + apk + " " + name + "; " + aapt() + " a "
                    + apk + " " + name + ")", R.string.working, file.getName());
        }
    }

    public void onInstallJdk(File file, boolean delete) {
        // J selects xz and z selects gzip for busybox tar.
        String flags = file.getName().toLowerCase().endsWith(".tar.xz") ? " -xJf " : " -xzf ";
        // Extracts into the openjdk folder; the archive is removed only when delete is set and tar
        // succeeded.
        startWork(R.string.bd, BUSYBOX + " tar" + flags + q(file) + " -C " + JDK + (delete ? " && " + BUSYBOX + " rm " + q(file) : ""),
                R.string.working, file.getName());
    }

    public void startWork(int title, String command, int message, String other) {
        // The toast shows while the command is starting; title and other travel on with it to
        // RunExec.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // Use su or sh depending on the state of the root switch
        String shell = sharedPreferences.getBoolean("root", false) ? "su" : "sh";
        RunExec.runWork(handler, shell, command, title, other);
    }

    /**
     * Shows a command's result in a dialog and a notification, then lists the folder again.
     */
    void resultWork(Bundle b) {
        String title = getString(b.getInt("title"));
        // The error text comes first, then the output.
        String text = b.getString("error") + b.getString("output");
        // Integer seconds, so 2500 ms shows as 2.
        long seconds = (System.currentTimeMillis() - b.getLong("time")) / 1000;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text + "\n" + getString(R.string.done_in, seconds))
                .setPositiveButton(android.R.string.ok, null)
                .show();

        int defaults = 0;
        // Each stored string is one Notification default flag, ORed together: {"1","2"} gives 3,
        // sound and vibrate. An empty set gives 0, no defaults.
        for (String flag : sharedPreferences.getStringSet("notification_defaults", Collections.<String>emptySet()))
            defaults |= Integer.parseInt(flag);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels are required from Android O on; creating the same id again leaves the existing
        // channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        // The notification id is the title's resource id, so a later result with the same title
        // replaces the earlier notification.
        manager.notify(b.getInt("title"), new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ae)
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(defaults)
                .build());

        // Lists the folder again so files the command made or removed show up.
        refresh();
    }

    private String tool(String key, String shipped) {
        // A name saved in preferences overrides the shipped file name.
        return sharedPreferences.getString(key, shipped);
    }

    private String aapt() {
        // With no preference set, this gives ".../openjdk/bin/aapt".
        return JDK + "bin/" + tool("aapt_version", "aapt");
    }

    private String options(String key) {
        StringBuilder options = new StringBuilder();
        // Joins the set's values with spaces, in the set's own order; an empty set gives "".
        for (String option : sharedPreferences.getStringSet(key, Collections.<String>emptySet()))
            options.append(' ').append(option);
        return options.toString().trim();
    }

    // The file's name less its extension, with suffix, in the file's folder
    private static File beside(File file, String suffix) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name starting with a dot stays whole. "tiny.apk" with "_aligned.apk"
        // gives tiny_aligned.apk, and "tiny.tar.gz" with "" gives tiny.tar.
        return new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + suffix);
    }

    private static String q(File file) {
        // Single quotes make the shell take spaces in the path literally.
        return "'" + file.getAbsolutePath() + "'";
    }

    private void failed(Exception e) {
        Toast.makeText(this, getString(R.string.failed, e.getMessage()), Toast.LENGTH_LONG).show();
    }

    private static class MainHandler extends Handler {
        // Weak, so that a queued result does not keep the activity in memory
        WeakReference<MainActivity> ref;

        MainHandler(MainActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, and then the result is dropped.
            MainActivity activity = ref.get();
            if (activity != null)
                activity.resultWork(msg.getData());
        }
    }
}
