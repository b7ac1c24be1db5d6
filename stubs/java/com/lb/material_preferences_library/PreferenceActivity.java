// Stand-in for the com.lb material-preferences library: an AppCompatActivity titled setTile() that
// shows the preference screen of getPreferencesXmlId() in a PreferenceFragment; findPreference
// works right after super.onCreate.
package com.lb.material_preferences_library;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

public abstract class PreferenceActivity extends AppCompatActivity {
    private static final String TAG_FRAGMENT = "preferences";
    private static final int CONTAINER_ID = 0x00ff0001;

    protected abstract int getPreferencesXmlId();

    protected abstract String setTile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(setTile());
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        if (getFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null) {
            Bundle args = new Bundle();
            args.putInt(PreferencesFragment.ARG_XML, getPreferencesXmlId());
            PreferencesFragment f = new PreferencesFragment();
            f.setArguments(args);
            getFragmentManager().beginTransaction().replace(CONTAINER_ID, f, TAG_FRAGMENT).commit();
        }
        getFragmentManager().executePendingTransactions();
    }

    public Preference findPreference(CharSequence key) {
        PreferenceFragment f = (PreferenceFragment) getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        return f == null ? null : f.findPreference(key);
    }

    public static class PreferencesFragment extends PreferenceFragment {
        static final String ARG_XML = "preferences_xml";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getArguments().getInt(ARG_XML));
        }
    }
}
