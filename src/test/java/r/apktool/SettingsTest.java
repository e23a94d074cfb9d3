/*
 * Tests the settings screen as MainActivity's menu opens it: the tool version lists filled from
 * the unpacked tools, storing a choice, the multi-select summary, theme changes, the microSD path
 * reset and importing a tool file. The setup starts MainActivity, clicks its first menu item and
 * builds the activity from the intent that click started.
 */
package r.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Settings as MainActivity's menu opens them, over the tools the binary asset unpacks
public class SettingsTest extends AppBase {
    ActivityController<SettingsActivity> controller;
    SettingsFragmentCompat fragment;

    @Before
    public void openFromTheMenu() {
        start();
        shadowOf(activity).clickMenuItem(1);
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        // The settings fragment is placed in the activity's content view, so it is found by that
        // id.
        fragment = (SettingsFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    ListPreference list(String key) {
        return (ListPreference) fragment.findPreference(key);
    }

    @Test
    public void toolListsShowTheShippedTools() {
        // Each summary names the tool version shipped in the unpacked tools.
        assertEquals("apktool 2.7.0", list("apktool_version").getSummary());
        assertEquals("baksmali 2.5.2", list("baksmali_version").getSummary());
        assertEquals("smali 2.5.2", list("smali_version").getSummary());
        assertEquals("aapt", list("aapt_version").getSummary());
        // Two aapt binaries are available to choose from.
        assertEquals(2, list("aapt_version").getEntries().length);
        // A folder that does not exist leaves the list without versions, and its summary shows the
        // dn message instead.
        SettingsFragmentCompat.summaryList(list("smali_version"), "/nonexistent", "smali");
        assertEquals(fragment.getString(R.string.dn), list("smali_version").getSummary());
    }

    @Test
    public void choosingAVersionStoresItAndShowsIt() {
        ListPreference aapt = list("aapt_version");
        // The change listener accepts the new value; a false return would keep the preference from
        // storing it.
        assertTrue(aapt.callChangeListener("aapt2"));
        aapt.setValue("aapt2");
        assertEquals("aapt2", aapt.getSummary());
        // The chosen value is written to the default preferences under aapt_version.
        assertEquals("aapt2", PreferenceManager.getDefaultSharedPreferences(activity).getString("aapt_version", null));
    }

    @Test
    public void multiSelectSummaryListsTheChosenEntries() {
        MultiSelectListPreference options = (MultiSelectListPreference) fragment.findPreference("decompile_opts");
        // LinkedHashSet keeps the order given, so the summary lists the entries for -m then -b in
        // that order.
        options.callChangeListener(new LinkedHashSet<>(Arrays.asList("-m", "-b")));
        assertEquals("Match the original, No debug info", options.getSummary());
        options.callChangeListener(Collections.emptySet());
        // An empty selection shows the dm message rather than an empty summary.
        assertEquals(fragment.getString(R.string.dm), options.getSummary());
    }

    @Test
    public void themeChoiceRecreatesTheActivity() {
        Activity before = controller.get();
        // Value 1 is a theme other than the current one, so the change listener restarts the
        // activity.
        assertTrue(list("theme").callChangeListener("1"));
        idle();
        // After recreation the controller hands back a new activity instance.
        assertNotSame(before, controller.get());
    }

    @Test
    public void resetMicroSdPathClearsIt() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().putString("microsd_path", "/mnt/card").apply();
        fragment.findPreference("msd_path").performClick();
        // The reset stores an empty string, not removes the key, so the lookup returns "" rather
        // than the null default.
        assertEquals("", preferences.getString("microsd_path", null));
    }

    // Picks storage/tools/name in the import dialog and waits for its list to show it
    void importTool(String name, String key) throws Exception {
        fragment.findPreference("import_tool").performClick();
        idle();
        // The picker list is the first child of the dialog's custom view area.
        RecyclerView picker = (RecyclerView) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        // The first entry is clicked to enter the folder holding the tool files before the file
        // itself is picked.
        picker.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        int position = 0;
        // Scans the listed files for the name; if it is not there the index runs past the array
        // and the test fails with an exception.
        while (!((SelectAdapter) picker.getAdapter()).files[position].getName().equals(name))
            position++;
        picker.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Importing runs off the main thread, so the test waits until the tool shows among the
        // list's values.
        await(() -> Arrays.asList(list(key).getEntryValues()).contains(name));
    }

    @Test
    public void importedJarAndAaptJoinTheirLists() throws Exception {
        new File(storage, "tools").mkdir();
        Files.write(new File(storage, "tools/apktool_2.9.1.jar").toPath(), new byte[1]);
        Files.write(new File(storage, "tools/aapt_new").toPath(), new byte[1]);
        // A jar whose name carries a version joins the apktool list.
        importTool("apktool_2.9.1.jar", "apktool_version");
        importTool("aapt_new", "aapt_version");
        // An imported aapt binary is copied beside the Java runtime and made executable.
        assertTrue(new File(FILES, "openjdk/bin/aapt_new").canExecute());
    }
}
