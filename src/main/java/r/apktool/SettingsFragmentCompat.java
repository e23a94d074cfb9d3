/*
 * Builds the settings screen from a preference resource and keeps list summaries in step with the
 * tool files on disk. On creation, the apktool, baksmali and smali version lists are filled from
 * jar files in the openjdk directory, and the aapt list from its bin directory. Multi-select lists
 * and the theme list get summaries from their stored values. Listed preferences route changes to
 * onPreferenceChange, which rewrites the summary or recreates the activity. Importing a tool runs
 * a shell copy on a worker, whose result comes back through a static handler that shows it and
 * rebuilds the matching list.
 */
package r.apktool;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.Set;

public class SettingsFragmentCompat extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {
    Context context;
    /**
     * Static so worker results can reach the fragment. Each onCreatePreferences replaces it with a
     * handler that points at the newest fragment through a weak reference.
     */
    private static SettingsHandler handler;

	/**
	 * Fills the list with the jar files in path whose names start with key and gives each a
	 * readable label. If the directory can't be read, the list stays empty and the summary shows
	 * R.string.dn instead of the current entry.
	 */
	protected static void summaryList(ListPreference list, String path, String key) {
        // Length of the key plus one separator character: 7+1 for apktool, 8+1 for baksmali and
        // 5+1 for smali. The label is the part of the filename between this prefix and the last
        // dot.
        int prefix_len = 8;

        if (key.equals("baksmali"))
            prefix_len = 9;
        else if (key.equals("smali"))
            prefix_len = 6;

        File dir = new File(path);
        String[] jar_files;
        if (dir.canRead())
            jar_files = dir.list(new JarFileFilter(key));
        else
            jar_files = new String[0];

        list.setEntryValues(jar_files);

        String[] names = new String[jar_files.length];
        int len;
        int i = 0;

        String defName = list.getContext().getString(R.string.dv);
        for (String jar : jar_files) {
            // remove prefix and '.jar' suffix from filename
            len = jar.lastIndexOf(".");
            // A name too short to hold a version gets the default label R.string.dv. For
            // apktool.jar the last dot is at 7, which is below the prefix of 8. For
            // apktool_2.3.4.jar the dot is at 13, giving the label 2.3.4.
            if (prefix_len > len)
                names[i++] = defName;
            else
                names[i++] = jar.substring(prefix_len, len);
        }
        list.setEntries(names);
        // getEntry reads the label of the stored value, so this must run after setEntries.
        list.setSummary(
                jar_files.length > 0 ? key + " " + list.getEntry()
                        : list.getContext().getString(R.string.dn));
    }

    /**
     * Joins the labels of the chosen values with commas, and an empty set shows R.string.dm. It
     * runs at setup with the stored values, and on change with the new set before that set is
     * saved.
     */
    private static void summaryMultiSelectList(MultiSelectListPreference multiList, Set<String> newVal) {
        StringBuilder summary = new StringBuilder();
        boolean notFirst = false;
        CharSequence[] entries = multiList.getEntries();

        for (Object sel : newVal) {
            if (notFirst == true)
                summary.append(", ");
            else
                notFirst = true;

            summary.append(entries[multiList.findIndexOfValue(sel.toString())]);
        }
        String tmp = summary.toString();
        multiList
                .setSummary(tmp.isEmpty() ? multiList.getContext().getString(R.string.dm) : tmp);
    }

    private void setThemes(ListPreference listPreference) {
        // The summary is the chosen theme's label, a period, then the element at the same index in
        // the string array R.array.l.
        StringBuilder builder = new StringBuilder(listPreference.getEntry()).append(". ")
				.append(getResources().getStringArray(R.array.l)[listPreference.findIndexOfValue(listPreference.getValue())]);

		listPreference.setOnPreferenceChangeListener(this);
        listPreference.setSummary(builder.toString());
    }

    private void startWork(String command, String name) {
		// Use su or sh depending on the state of the root switch
		String shell = ((SwitchPreferenceCompat) findPreference("root")).isChecked() ? "su" : "sh";

		// The result comes back through handler, where resultWork shows it and picks the list to
		// rebuild from the bundle's other entry.
		RunExec.runWork(handler, shell, command, R.string.ag, name);
	}

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.a, rootKey);
        context = getActivity();
        handler = new SettingsHandler(this);

		// Setup the list items to show their summaries
        setDataMultiSelectListPreference("notification_defaults");
        setDataFile("/data/data/r.apktool/files/openjdk", "apktool");
        setDataMultiSelectListPreference("decompile_opts");
        setDataMultiSelectListPreference("compile_opts");

		setDataFile("/data/data/r.apktool/files/openjdk", "baksmali");
        setDataFile("/data/data/r.apktool/files/openjdk", "smali");

		setDataAapt("/data/data/r.apktool/files/openjdk/bin");

		setThemes((ListPreference) findPreference("theme"));
        findPreference("msd_path").setOnPreferenceClickListener(this);
        findPreference("import_tool").setOnPreferenceClickListener(this);
    }

    @Override
	public void onDestroy() {
        // Drops queued worker results so that none is handled after this fragment is gone. The
        // handler object itself stays in the static field.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        super.onDestroy();
	}



    @Override
	public boolean onPreferenceChange(Preference preference, Object newVal) {
		// Returning true lets the preference store newVal, and false keeps the old value.
		// Summaries are built from newVal because the stored value hasn't changed yet.
		if (preference instanceof MultiSelectListPreference) {
            summaryMultiSelectList((MultiSelectListPreference) preference, (Set<String>) newVal);
            return true;
        } else if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            int idx = list.findIndexOfValue(newVal.toString());
            String key = preference.getKey();

            if (key.equals("apktool_version")) {
                // The label is looked up by the new value's index, so a value at index 2 labelled
                // 2.3.4 shows as apktool 2.3.4.
                list.setSummary("apktool " + list.getEntries()[idx]);
            } else if (key.equals("baksmali_version")) {
                list.setSummary("baksmali " + list.getEntries()[idx]);
            } else if (key.equals("smali_version")) {
                list.setSummary("smali " + list.getEntries()[idx]);
            } else if (key.equals("aapt_version")) {
                list.setSummary(list.getEntries()[idx]);
            } else if (key.equals("theme")) {
                // Recreating the activity applies the new theme. The value is still saved because
                // this branch returns true below.
                getActivity().recreate();
            } else {
                // Any other list key is rejected and keeps its old value.
                return false;
            }

            return true;
        }

        return false;
	}

    @Override
	public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("msd_path")) {
            // Stores an empty string under microsd_path, then confirms with a short toast.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("microsd_path", "")
                    .apply();
            Toast.makeText(context, R.string.eq, Toast.LENGTH_SHORT).show();
            return true;
        } else if (preference.getKey().equals("import_tool")) {
            showToolPicker();
            return true;
        }

        return false;
    }

    /**
     * Looks up the list whose key is key plus _version, hooks it to onPreferenceChange and fills
     * it from path.
     */
    protected void setDataFile(String path, String key) {
        ListPreference prefList = (ListPreference) findPreference(key + "_version");
        prefList.setOnPreferenceChangeListener(this);
        summaryList(prefList, path, key);
    }

    /**
     * Fills the aapt list from the files in path whose names start with "aapt" and shows the
     * current choice as its summary.
     */
    protected void setDataAapt(String path) {
        ListPreference prefList = (ListPreference) findPreference("aapt_version");
        prefList.setOnPreferenceChangeListener(this);

        File dir = new File(path);
        String[] aapt_files = dir.canRead() ? dir.list(new AaptFileFilter()) : new String[0];
        prefList.setEntries(aapt_files);
        prefList.setEntryValues(aapt_files);
        // The summary is the label of the stored value, or R.string.dn when no aapt file was
        // found.
        prefList.setSummary(aapt_files.length > 0 ? prefList.getEntry() : getString(R.string.dn));
    }

    /**
     * Picks a file from storage, folders opening in place, and copies it into the tools: aapt
     * files into openjdk/bin, the others into openjdk.
     */
    private void showToolPicker() {
        // The dialog holds only a RecyclerView, which starts at the root of external storage.
        final RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.ag)
                .setView(recyclerView)
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        recyclerView.setAdapter(new SelectAdapter(MainActivity.listFiles(Environment.getExternalStorageDirectory()),
                new SelectAdapter.ClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        SelectAdapter adapter = (SelectAdapter) recyclerView.getAdapter();
                        File file = adapter.files[position];
                        // Tapping a folder swaps the adapter's files for that folder's contents
                        // and keeps the dialog open.
                        if (file.isDirectory()) {
                            adapter.updateFiles(MainActivity.listFiles(file));
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        dialog.dismiss();
                        String name = file.getName();
                        // Names starting with aapt go to JDK plus bin/, and others go to JDK
                        // itself. For example, aapt-arm lands in the bin directory that
                        // setDataAapt lists.
                        String target = MainActivity.JDK + (name.startsWith("aapt") ? "bin/" : "");
                        // Copies the file, then sets mode 755 so it can run. The && skips chmod
                        // when the copy fails, and single quotes keep paths with spaces intact for
                        // the shell.
                        startWork(MainActivity.BUSYBOX + " cp '" + file.getAbsolutePath() + "' " + target
                                + " && " + MainActivity.BUSYBOX + " chmod 755 " + target + "'" + name + "'", name);
                    }
                }));
    }

    /**
     * The summary starts from the values already stored for this key.
     */
    protected void setDataMultiSelectListPreference(CharSequence key) {
        MultiSelectListPreference prefList = (MultiSelectListPreference) findPreference(key);
        prefList.setOnPreferenceChangeListener(this);
        summaryMultiSelectList(prefList, prefList.getValues());
    }

    class AaptFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File file, String name) {
            return name.startsWith("aapt");
        }
    }

    static class JarFileFilter implements FilenameFilter {
        private final String jarName;

        JarFileFilter(String key) {
            jarName = key;
        }

		@Override
		public boolean accept(File dir, String name) {
            // matches requires the whole name to fit the pattern. With key smali, smali-2.2.jar
            // passes but baksmali-2.2.jar is rejected. After the key, only digits, lowercase
            // letters, _, - and . may come before the final jar.
            return name.matches("(" + jarName + ")[0-9a-z\\_\\-\\.]*jar");
        }
    }

	/**
	 * Static with a weak reference, so queued messages don't keep a destroyed fragment in memory.
	 */
	private static class SettingsHandler extends Handler {
        WeakReference<SettingsFragmentCompat> ref;

		SettingsHandler(SettingsFragmentCompat sfc) {
			ref = new WeakReference<>(sfc);
		}

		/**
		 * Passes the data of messages from worker threads to resultWork
		 */
		@Override
		public void handleMessage(Message msg) {
            super.handleMessage(msg);
			// The fragment may be gone by the time a worker's result arrives
			if (ref.get() != null)
				resultWork(msg.getData());
		}

		/**
		 * Shows the result and refreshes the matching preference
		 */
		private void resultWork(Bundle b) {
            // Load values from the supplied message-bundle
            String key = b.getString("other");
            // The error text comes first, then the output.
            String outputStr = b.getString("error") + b.getString("output");

			// Inform the user about the result of the operation
			Toast.makeText(ref.get().context, outputStr, Toast.LENGTH_SHORT).show();

            if (key.startsWith("aapt"))
                ref.get().setDataAapt("/data/data/r.apktool/files/openjdk/bin");
            else {
                // A key starting with none of the three names falls back to the apktool list.
                String k = "apktool";
                if (key.startsWith("apktool"))
                    k = "apktool";
                else if (key.startsWith("baksmali"))
                    k = "baksmali";
                else if (key.startsWith("smali"))
                    k = "smali";

				ref.get().setDataFile("/data/data/r.apktool/files/openjdk", k);
			}

            b.clear();
		}
	}
}
