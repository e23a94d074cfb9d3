/*
 * Tests MainActivity's file list under Robolectric: ordering and native folder sizes, image
 * previews and late results, folder navigation, selection, swipe actions, and the new-folder and
 * delete-frameworks menu items. Each test lays out files under storage first, then calls start,
 * which also unpacks the bundled tools into FILES.
 */
package r.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

public class MainActivityTest extends AppBase {
    @Test
    public void listsFoldersFirstWithNativeSizes() throws Exception {
        File dir = new File(storage, "b_dir");
        new File(dir, "sub").mkdirs();
        // The folder's size counts files in nested folders too: 1000 bytes here plus 536 below
        // make 1536.
        Files.write(new File(dir, "sub/x").toPath(), new byte[1000]);
        Files.write(new File(dir, "y").toPath(), new byte[536]);
        Files.write(new File(storage, "a.txt").toPath(), new byte[10]);
        start();

        // The folder is listed before a.txt even though a.txt sorts first by name.
        assertEquals("b_dir", activity.files[0].getName());
        // Starting the activity unpacks the bundled Java runtime and marks its launcher
        // executable.
        assertTrue(new File(FILES, "openjdk/bin/java").canExecute());
        TextView size = row("b_dir").itemView.findViewById(R.id.eb);
        // Sizes are computed off the main thread, so the row is empty until the task finishes.
        await(() -> size.getText().length() > 0);
        // 1536 bytes divided by 1024 is 1.5, shown with two decimals in KiB; the text is trimmed
        // as it may carry padding.
        assertEquals("1.50 KiB", size.getText().toString().trim());
    }

    @Test
    public void imageRowShowsItsPreview() throws Exception {
        // One opaque colour fills the whole picture, so any pixel of the preview can be compared
        // with it.
        int colour = 0xFF2080C0;
        Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(new File(storage, "p.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a.txt sorts before p.png, putting it at position 0 and p.png at position 1 for the
        // rebinding below.
        Files.write(new File(storage, "a.txt").toPath(), new byte[1]);
        start();
        MainAdapter.MainViewHolder row = row("p.png");
        ImageView icon = row.itemView.findViewById(R.id.e8);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Previews load on AsyncTask's shared pool; waiting until it has no active or queued work
        // means the load is done.
        await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // The loaded preview is delivered on the main thread, so idle runs that delivery before
        // the icon is read.
        idle();
        assertEquals(colour, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));

        // The row is rebound to a.txt before p.png's preview arrives: it keeps a.txt's icon
        activity.adapter.onBindViewHolder(row, 1);
        // Binding position 1 starts p.png's preview load; binding position 0 straight after must
        // stop that late result from replacing a.txt's icon.
        activity.adapter.onBindViewHolder(row, 0);
        Drawable textIcon = icon.getDrawable();
        await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        idle();
        // The same Drawable object must still be shown, not just an equal one.
        assertSame(textIcon, icon.getDrawable());
    }

    @Test
    public void entersAFolderAndBackLeavesAtTheTop() {
        new File(storage, "d/e").mkdirs();
        start();
        tap("d");
        // Tapping a folder makes the list show its contents, here the single entry e.
        assertEquals("e", activity.files[0].getName());
        activity.onBackPressed();
        assertEquals(storage, activity.currentDir);
        // Back from a subfolder returns to its parent without leaving the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Back at the top folder ends the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressAndIconTapToggleSelection() {
        new File(storage, "a").mkdir();
        new File(storage, "b").mkdir();
        start();
        row("a").itemView.performLongClick();
        // Tapping a row's icon selects it like a long press does.
        row("b").itemView.findViewById(R.id.e8).performClick();
        idle();
        // idle lets the posted updates reach the row views before they are read.
        assertTrue(row("a").itemView.isActivated());
        row("a").itemView.performLongClick();
        idle();
        assertFalse(row("a").itemView.isActivated());
        // The adapter reports a selection while any row, here b, is still selected.
        assertTrue(activity.adapter.selected);
        row("b").itemView.findViewById(R.id.e8).performClick();
        // Clearing the last selected row clears the adapter's selected flag.
        assertFalse(activity.adapter.selected);
    }

    @Test
    public void swipeLeftDeletesAndRightRenames() throws Exception {
        new File(storage, "tree/sub").mkdirs();
        Files.write(new File(storage, "tree/sub/f").toPath(), new byte[3]);
        new File(storage, "old").mkdir();
        start();
        // The swipe callback is private inside ItemTouchHelper, so it is read by reflection from
        // the helper the activity installed.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // ItemTouchHelper adds itself to the list as an item decoration, which is why decoration 0
        // is the helper.
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) field.get(list().getItemDecorationAt(0));

        // Calling onSwiped directly skips the gesture and tests only what each direction does.
        swipe.onSwiped(row("tree"), ItemTouchHelper.LEFT);
        // A left swipe deletes the whole tree, including the nested folder and its file.
        assertFalse(new File(storage, "tree").exists());
        swipe.onSwiped(row("old"), ItemTouchHelper.RIGHT);
        idle();
        EditText name = dialog().findViewById(R.id.dt);
        // A right swipe opens a rename dialog prefilled with the current name.
        assertEquals("old", name.getText().toString());
        name.setText("new");
        press(DialogInterface.BUTTON_POSITIVE);
        // After the rename and the deletion above, "new" is the first entry in the list.
        assertEquals("new", activity.files[0].getName());
    }

    @Test
    public void newFolderFromTheMenu() {
        start();
        // Menu item 2 opens the dialog asking for a new folder's name.
        shadowOf(activity).clickMenuItem(2);
        idle();
        ((EditText) dialog().findViewById(R.id.dt)).setText(" made ");
        press(DialogInterface.BUTTON_POSITIVE);
        // The spaces around the typed name are trimmed before the folder is made.
        assertTrue(new File(storage, "made").isDirectory());
        assertEquals("made", activity.files[0].getName());
    }

    @Test
    public void deleteFrameworksAsksUntilToldNotTo() throws Exception {
        start();
        // A file in FILES stands in the place of an installed framework that the menu item
        // removes.
        Files.write(new File(FILES, "1.apk").toPath(), new byte[1]);
        shadowOf(activity).clickMenuItem(3);
        idle();
        ((CheckBox) dialog().findViewById(R.id.dq)).setChecked(true);
        Dialog asked = dialog();
        press(DialogInterface.BUTTON_POSITIVE);
        // The result dialog carries the done message once the delete has run.
        assertTrue(awaitResult(asked).contains(activity.getString(R.string.dc)));
        assertFalse(new File(FILES, "1.apk").exists());
        // The checkbox choice is stored under dont_show_delete_frames.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dont_show_delete_frames", false));

        Files.write(new File(FILES, "2.apk").toPath(), new byte[1]);
        Dialog result = dialog();
        shadowOf(activity).clickMenuItem(3);
        assertTrue(awaitResult(result).contains(activity.getString(R.string.dc)));
        // With the choice stored, the question dialog under the tag delete_frames is not shown and
        // the delete runs directly.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("delete_frames"));
        assertFalse(new File(FILES, "2.apk").exists());
    }
}
