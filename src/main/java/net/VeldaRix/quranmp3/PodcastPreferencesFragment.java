/*
 * Shows the preference screen inflated from XML and keeps each list preference's summary equal to
 * its chosen entry. It listens to the default shared preferences only between onResume and
 * onPause, so summaries update while the screen is visible.
 */
package net.VeldaRix.quranmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Inflates the preference screen, installs it and looks up the play mode preference.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The key must name a ListPreference in the XML; it is the same key that
        // PodcastPreferences.getPlayMode reads.
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored value must match one of the entries, since getEntry returns null otherwise.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // findPreference returns null for keys that are not on this screen, and instanceof is
        // false for null, so those keys are ignored.
        final Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;

            pref.setSummary(listPref.getEntry());
        }
    }

}
