package r.apktool.textedit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A fragment without a view that opens a document into the editor of its activity, which must be
 * an EditTextProvider, and closes that activity.
 */
public class FileActions extends Fragment {
    private static final int OPEN_DOCUMENT = 1;

    // Starts the system's document picker; the chosen document arrives in onActivityResult.
    public void open() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");
        startActivityForResult(intent, OPEN_DOCUMENT);
    }

    public void close() {
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != OPEN_DOCUMENT || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;

        StringBuilder text = new StringBuilder();
        try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) != -1; )
                text.append(buffer, 0, n);
        } catch (IOException e) {
            return;
        }
        ((EditTextProvider) getActivity()).getTextEditor().setText(text);
    }
}
