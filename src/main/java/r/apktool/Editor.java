/*
 * Loads one text file into an editable text view, lets the user search or replace in it, and saves
 * the edited text back to the same path as UTF-8. onCreate reads the path and the stored settings
 * (theme, font size, regex mode), fills the editor, and wires the seek bar, check box and button
 * to this activity. The button calls doSearch or doReplace depending on which control rows the
 * menu has made visible. Font size and regex mode are written back to the shared preferences
 * whenever the user changes them, so the next launch starts with them.
 */
package r.apktool;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import r.apktool.textedit.EditTextProvider;
import r.apktool.textedit.FileActions;
import r.apktool.textedit.FileActionsFactory;

public class Editor extends AppCompatActivity implements EditTextProvider, View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Path of the edited file; the save action writes to it, and onSaveInstanceState keeps it
     * across recreation.
     */
    private String filePath;
    private EditText textEditor;
    private CheckBox regbox;
    private EditText searchEdit;
    private EditText replaceEdit;
    private FileActions fileActions;
    private TextView fontSizeLabel;
    /**
     * Mirrors the check box and the "use_regexp" preference, and picks regex or plain mode in
     * doSearch and doReplace.
     */
    private boolean regex = false;
    SharedPreferences sharedPreferences;

    // Read file content into a string; null when it can't be read
    private String readFile(File file) {
        // readLine drops each line terminator and lines are rejoined with "\n" and no trailing
        // newline, so "a\r\nb\n" comes back as "a\nb".
        String line;
        StringBuffer buffer = new StringBuffer();
        FileInputStream fileStream = null;
        BufferedReader textReader = null;

        try {
            fileStream = new FileInputStream(file);
            textReader = new BufferedReader(new InputStreamReader(fileStream));

            int i=0;
            while((line = textReader.readLine()) != null ) {
                if(i>0) {
                    buffer.append("\n");
                }
                buffer.append(line);
                i++;
            }

            return buffer.toString();
        }
        catch (OutOfMemoryError readException) {
            readException.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
                if (textReader != null) {
                    textReader.close();
                }
            }
            catch (Exception e) {
                // Errors while closing are ignored
            }
        }

        return null;
    }

    // Write string to a file
    private void writeToFile(String data, File file) throws IOException {
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            outputStreamWriter.write(data);
        } finally {
            outputStreamWriter.close();
        }
    }

    @Override
    public EditText getTextEditor() {
        return textEditor;
    }

    /**
     * Replaces every occurrence in the whole text, not just the selection; in regex mode "$n" in
     * the replacement refers to groups, e.g. search "(\d)" with "<$1>" turns "a1b2" into
     * "a<1>b<2>".
     */
    public void doReplace() {
        String str = textEditor.getText().toString();
        String replaceWhat = searchEdit.getText().toString();
        String replaceWith = replaceEdit.getText().toString();
        if (regex) {
            try {
                Pattern pattern = Pattern.compile(replaceWhat);
                Matcher matcher = pattern.matcher(str);
                str = matcher.replaceAll(replaceWith);
                textEditor.setText(str);
                return;
            } catch (Throwable tr) {
                // An invalid pattern shows a message and then falls through to the literal replace
                // below instead of returning.
                Toast.makeText(this, getString(R.string.hz), Toast.LENGTH_SHORT).show();
            }
        }
        // Literal and case-sensitive, unlike plain search, which ignores case.
        str = str.replace(replaceWhat, replaceWith);
        textEditor.setText(str);
    }

    public void doSearch() {
        // Searching from the selection end makes repeated calls step through matches: in "ab ab"
        // with 0..2 selected the next match is 3..5, and after the last match the search wraps to
        // 0.
        int startPos = textEditor.getSelectionEnd();
        String str = textEditor.getText().toString();
        String wordToFind = this.searchEdit.getText().toString();
        Pattern pattern;
        Matcher matcher;
        int wordStart;
        int wordEnd;
        if (regex) {
            try {
                pattern = Pattern.compile(wordToFind);
                matcher = pattern.matcher(str);
                boolean res;
                // If nothing matches after startPos, the second find from 0 wraps around to the
                // first match in the text.
                res = matcher.find(startPos);
                if (res == false) {
                    res = matcher.find(0);
                }
                if (res) {
                    wordStart = matcher.start();
                    wordEnd = matcher.end();
                } else {
                    Toast.makeText(this, (getString(R.string.hq) + wordToFind + "\""), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Throwable ignored) {
                // Pattern syntax errors land here and show a message instead of moving the
                // selection.
                Toast.makeText(this, getString(R.string.hy), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Plain search ignores case and starts at the selection end, so the match just
            // selected is skipped and one right after it is found.
            String lowerText = str.toLowerCase();
            String lowerWord = wordToFind.toLowerCase();
            wordStart = lowerText.indexOf(lowerWord, startPos);
            if (wordStart == -1) {
                wordStart = lowerText.indexOf(lowerWord, 0);
                if (wordStart == -1) {
                    Toast.makeText(this, (getString(R.string.hq) + lowerWord + "\""), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            wordEnd = wordStart + lowerWord.length();
        }

        // Focus is taken before setting the selection so the found range is shown in the focused
        // editor.
        textEditor.requestFocus();
        textEditor.setSelection(wordStart, wordEnd);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        regex = regbox.isChecked();
        // commit writes synchronously, so the setting is stored before the handler returns.
        sharedPreferences.edit().putBoolean("use_regexp", regex).commit();
    }

    @Override
    public void onClick(View view) {
        // One button serves both modes: when the layout R.id.g9 is visible (menu item 4 shows it)
        // it replaces, otherwise it searches; an empty search text only shows a message.
        String ss = searchEdit.getText().toString();
        if (!ss.isEmpty()) {
            LinearLayout reControls = findViewById(R.id.g9);
            if (reControls.getVisibility() != View.VISIBLE) {
                this.doSearch();
            } else {
                this.doReplace();
            }
        } else {
            Toast.makeText(this, getString(R.string.hx), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the night mode is set before the layout
        // is inflated.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        applyTheme(this, sharedPreferences);

        setContentView(R.layout.bq);
        setTitle("");
        // The path is handed over once in the preference, and kept in the saved state after that
        filePath = savedInstanceState == null ? sharedPreferences.getString("ansplit_zip", "")
                : savedInstanceState.getString("ansplit_zip");

        textEditor = findViewById(R.id.g2);
        replaceEdit = findViewById(R.id.g8);

        // Trim path to filename
        File file = new File(filePath);
        String content = this.readFile(file);
        String title = file.getName();
        // An unreadable file is not shown as empty text, which a save would write back over it
        if (content == null) {
            Toast.makeText(this, getString(R.string.failed, title), Toast.LENGTH_LONG).show();
            finish();
        }

        EditText titleView = findViewById(R.id.g5);
        titleView.setText(title);

        textEditor.setText(content);

        this.fileActions = FileActionsFactory.getInstance(getFragmentManager());
        searchEdit = findViewById(R.id.fw);
        findViewById(R.id.g3).setOnClickListener(this);

        // The seek bar stores size minus 8, so the default size 15 becomes progress 7, and the
        // listeners add 8 back.
        int fontSize = this.sharedPreferences.getInt("editor_font_size", 15); //DEFAULT EDIT TXT SIZE (TS)
        SeekBar seekBar = findViewById(R.id.g6);
        seekBar.setProgress(fontSize - 8);
        seekBar.setOnSeekBarChangeListener(this);

        fontSizeLabel = findViewById(R.id.ga);
        this.setFontSizeLabel(fontSize);

        textEditor.setTextSize(fontSize);
        regex = sharedPreferences.getBoolean("use_regexp", false);
        regbox = findViewById(R.id.g_);
        regbox.setChecked(regex);
        regbox.setOnCheckedChangeListener(this);

        // Clearing the key makes the handed-over path serve only this launch; a recreation reads
        // it from the saved state instead.
        this.sharedPreferences.edit().putString("ansplit_zip", "").apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needed because onCreate has already cleared the preference that first supplied the path.
        outState.putString("ansplit_zip", filePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1 to 6 added here are the cases handled in onOptionsItemSelected.
        MenuItem open = menu.add(0, 1, 1, getString(R.string.hp));
        open.setIcon(R.drawable.bz);
        open.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem close = menu.add(0, 2, 2, getString(R.string.ho));
        close.setIcon(R.drawable.by);
        close.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem finder = menu.add(0, 3, 3, getString(R.string.a3));
        finder.setIcon(R.drawable.c0);
        finder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem replace = menu.add(0, 4, 4, getString(R.string.hr));
        replace.setIcon(R.drawable.c4);
        replace.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem save = menu.add(0, 5, 5, getString(R.string.hm));
        save.setIcon(R.drawable.bx);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem properties = menu.add(0, 6, 6, getString(R.string.aw));
        properties.setIcon(R.drawable.c5);
        properties.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case 1: {
                this.fileActions.open();
                break;
            }
            case 2: {
                this.fileActions.close();
                break;
            }
            case 3: {
                LinearLayout searchControls = findViewById(R.id.g4);
                // Toggling search also hides R.id.g9, so the button goes back to searching.
                searchControls.setVisibility(searchControls.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                LinearLayout reControls = findViewById(R.id.g9);
                reControls.setVisibility(View.GONE);
                break;
            }
            case 4: {
                LinearLayout reControls = findViewById(R.id.g9);
                // Both rows take the new state of R.id.g9: turning replace on shows R.id.g4 as
                // well, turning it off hides both.
                int visibility = reControls.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE;
                reControls.setVisibility(visibility);
                LinearLayout searchControls = findViewById(R.id.g4);
                searchControls.setVisibility(visibility);
                break;
            }
            case 5: {
                // Writes the whole editor text over filePath, replacing the file's previous
                // content.
                File file = new File(filePath);
                String updatedContent = this.textEditor.getText().toString();
                try {
                    writeToFile(updatedContent, file);
                } catch (IOException e) {
                    // A failed write is reported, and the text stays in the editor.
                    Toast.makeText(this, getString(R.string.failed, e.getMessage()), Toast.LENGTH_LONG).show();
                    break;
                }
                Toast.makeText(this, getString(R.string.hn), Toast.LENGTH_LONG).show();
                break;
            }
            case 6: {
                LinearLayout propsLayout = findViewById(R.id.g7);
                propsLayout.setVisibility(propsLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            }
        }
        // The parent handler runs for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar iSeekBar, int newProgress, boolean fromUser) {
        // Resizes live while dragging; the size is only stored when the touch ends.
        this.textEditor.setTextSize(8 + newProgress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress 10, for example, gives size 18, which becomes the label and the stored
        // "editor_font_size".
        int textSize = 8 + seekBar.getProgress();
        this.setFontSizeLabel(textSize);
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt("editor_font_size", textSize);
        editor.commit();
    }

    public void setFontSizeLabel(int textSize) {
        String str = getString(R.string.ht)+textSize;
        this.fontSizeLabel.setText(str);
    }

    /**
     * Applies the theme preference to activity. The preference is stored as a string and must
     * parse as an int, or Integer.valueOf throws here.
     */
    static void applyTheme(AppCompatActivity activity, SharedPreferences sharedPreferences) {
        int theme = Integer.valueOf(sharedPreferences.getString("theme", Integer.toString(AppCompatDelegate.MODE_NIGHT_YES)));
        // With no stored theme, the default string parses to MODE_NIGHT_YES; the local mode is set
        // only when it differs from the app-wide default.
        if (AppCompatDelegate.getDefaultNightMode() != theme) {
            activity.getDelegate().setLocalNightMode(theme);
        }
    }
}
