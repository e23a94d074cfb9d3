/*
 * Tests the Editor activity under Robolectric, opened through the same intent MainActivity fires
 * when a text file in its list is tapped. Each test starts from a fresh note.txt holding two
 * lines, then drives the editor's menu items, search and replace fields, regex box, font bar and
 * file picker, and checks the text, selection, toasts, preferences and file contents that result.
 */
package r.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// The editor as MainActivity starts it for a tapped text file
public class EditorTest extends AppBase {
    /**
     * The file the editor opens, rewritten for every test by the setup below.
     */
    File note;
    /**
     * Kept so a test can recreate the activity and reach the new instance.
     */
    ActivityController<Editor> controller;
    Editor editor;

    @Before
    public void openFromTheList() throws Exception {
        note = new File(storage, "note.txt");
        Files.write(note.toPath(), "alpha beta\nAlpha gamma".getBytes());
        start();
        tap("note.txt");
        // The editor is built from the intent MainActivity started for the tap, so it gets the
        // same data a real tap would pass.
        controller = Robolectric.buildActivity(Editor.class, shadowOf(activity).getNextStartedActivity()).setup();
        editor = controller.get();
        // Lets posted work from the editor's startup run before any test looks at its views.
        idle();
    }

    EditText view(int id) {
        return editor.findViewById(id);
    }

    /**
     * Types into the search field and presses the go button, so one call is one search, or one
     * replace when the replace field is in use.
     */
    void go(String search) {
        view(R.id.fw).setText(search);
        editor.findViewById(R.id.g3).performClick();
    }

    @Test
    public void showsTheFileAndItsName() {
        assertEquals("alpha beta\nAlpha gamma", view(R.id.g2).getText().toString());
        assertEquals("note.txt", view(R.id.g5).getText().toString());
    }

    @Test
    public void findSelectsTheNextMatchAndWraps() {
        // Menu item 3 brings up the search controls that the go helper drives.
        shadowOf(editor).clickMenuItem(3);
        go("alpha");
        // The first search starts at the top of the text and selects the match at offset 0.
        assertEquals(0, view(R.id.g2).getSelectionStart());
        go("alpha");
        // The next match is "Alpha" at offset 11: "alpha beta" is 10 characters, then the newline,
        // so the search ignores case.
        assertEquals(11, view(R.id.g2).getSelectionStart());
        go("alpha");
        // With no further match the search wraps back to the first one at offset 0.
        assertEquals(0, view(R.id.g2).getSelectionStart());
        go("zeta");
        // A text that is absent gives a toast ending with the text and a closing quote.
        assertEquals(editor.getString(R.string.hq) + "zeta\"", ShadowToast.getTextOfLatestToast());
        go("");
        // An empty search gives its own message instead of searching.
        assertEquals(editor.getString(R.string.hx), ShadowToast.getTextOfLatestToast());
        ((CheckBox) editor.findViewById(R.id.g_)).setChecked(true);
        // With the regex box checked, "g.m+" takes g, any character, then as many m as follow, so
        // it selects "gamm" in "gamma".
        go("g.m+");
        assertEquals("gamm", view(R.id.g2).getText().subSequence(view(R.id.g2).getSelectionStart(), view(R.id.g2).getSelectionEnd()).toString());
        go("(");
        // A pattern that does not compile is reported rather than thrown.
        assertEquals(editor.getString(R.string.hy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replacesPlainRegexAndInvalidRegexAsPlain() {
        // Menu item 4 brings up the replace field that is filled next.
        shadowOf(editor).clickMenuItem(4);
        view(R.id.g8).setText("x");
        go("alpha");
        // Only the first match is replaced, and the capitalised "Alpha" later in the text stays.
        assertEquals("x beta\nAlpha gamma", view(R.id.g2).getText().toString());
        ((CheckBox) editor.findViewById(R.id.g_)).setChecked(true);
        go("[ab]e");
        // As a regex, "[ab]e" matches "be" at offset 2 of "x beta", giving "x xta".
        assertEquals("x xta\nAlpha gamma", view(R.id.g2).getText().toString());
        view(R.id.g2).setText("a(b");
        go("(");
        // "(" does not compile as a regex, so it is replaced as plain text, and the toast below
        // says so.
        assertEquals("axb", view(R.id.g2).getText().toString());
        assertEquals(editor.getString(R.string.hz), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fontSizeBarStoresTheSize() {
        SeekBar bar = editor.findViewById(R.id.g6);
        bar.setProgress(12);
        // The listener is called by hand because setting the progress in code does not trigger the
        // touch callbacks.
        editor.onStopTrackingTouch(bar);
        // Progress 12 is expected to store a font size of 20 under editor_font_size.
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(editor).getInt("editor_font_size", 0));
        // The label beside the bar shows the stored size, not the raw progress.
        assertEquals(editor.getString(R.string.ht) + 20, ((TextView) editor.findViewById(R.id.ga)).getText().toString());
    }

    @Test
    public void saveWritesTheText() throws Exception {
        view(R.id.g2).setText("changed");
        // Menu item 5 saves the text back to the file it was read from.
        shadowOf(editor).clickMenuItem(5);
        assertEquals("changed", new String(Files.readAllBytes(note.toPath())));
    }

    @Test
    public void recreatedEditorKeepsTheTextAndSavesToTheSameFile() throws Exception {
        view(R.id.g2).setText("edited");
        // Recreation stands for a configuration change; the text in the field must survive it.
        editor = controller.recreate().get();
        assertEquals("edited", view(R.id.g2).getText().toString());
        shadowOf(editor).clickMenuItem(5);
        // The save after recreation still goes to note.txt, so the file the editor works on is
        // kept across recreation.
        assertEquals("edited", new String(Files.readAllBytes(note.toPath())));
    }

    @Test
    public void failedReadClosesAndFailedSaveIsReported() {
        // A second tap queues another start of the editor, used below with the file already gone.
        tap("note.txt");
        note.delete();
        // An editor that cannot read its file finishes during setup instead of showing an empty
        // text.
        assertTrue(Robolectric.buildActivity(Editor.class, shadowOf(activity).getNextStartedActivity()).setup().get().isFinishing());
        // A directory at the file's path makes the first editor's save fail.
        note.mkdir();
        shadowOf(editor).clickMenuItem(5);
        // The failure toast starts with the failed message formatted with the file; extra detail
        // may follow it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(editor.getString(R.string.failed, note)));
    }

    @Test
    public void openPutsThePickedDocumentInAndCloseFinishes() throws Exception {
        File other = new File(storage, "other.txt");
        Files.write(other.toPath(), "picked".getBytes());
        // Menu item 1 asks the system document picker for a file instead of reading one itself.
        shadowOf(editor).clickMenuItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A picked file Uri is handed back as the picker's result, and the editor loads its
        // content.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals("picked", view(R.id.g2).getText().toString());

        // Menu item 2 closes the editor.
        shadowOf(editor).clickMenuItem(2);
        assertTrue(editor.isFinishing());
    }
}
