package r.apktool.textedit;

import android.app.FragmentManager;

/**
 * Gives each fragment manager one FileActions, added once and found again by its tag.
 */
public class FileActionsFactory {
    private static final String TAG = "file_actions";

    public static FileActions getInstance(FragmentManager fragmentManager) {
        FileActions fileActions = (FileActions) fragmentManager.findFragmentByTag(TAG);
        if (fileActions == null) {
            fileActions = new FileActions();
            fragmentManager.beginTransaction().add(fileActions, TAG).commit();
        }
        return fileActions;
    }
}
