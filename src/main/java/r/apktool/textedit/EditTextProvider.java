package r.apktool.textedit;

import android.widget.EditText;

/**
 * An activity that holds the text editor which FileActions fills.
 */
public interface EditTextProvider {
    EditText getTextEditor();
}
