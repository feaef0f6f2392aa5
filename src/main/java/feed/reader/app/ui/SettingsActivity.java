/*
 * Shows the preferences from R.xml.preferences in a framework PreferenceFragment placed in the
 * activity's content view. The theme is applied before super.onCreate.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.djchokamusic.app.R;

import feed.reader.app.utils.ThemeUtils;

/**
 * The preferences that a user sets; the screens watch their keys.
 */
public class SettingsActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding one only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Public and static so the framework can re-create it by its no-argument constructor after a
     * configuration change.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
