package r.apktool;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

//настройка управления UI
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read night mode preference and apply it if it differs
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The mode is applied only to this activity, and only when it differs from the app-wide
        // default.
        Editor.applyTheme(this, sp);

        // actual layout and inflating the preferences
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the fragment itself. Replacing it again
            // would drop that restored state.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    new SettingsFragmentCompat())
                    .commit();
        }
    }

}
