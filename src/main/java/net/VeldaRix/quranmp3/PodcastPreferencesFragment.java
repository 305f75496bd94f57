package net.VeldaRix.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Inflates the preference screen, installs it and looks up the play mode preference.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        PreferenceManager manager = this.a;
        boolean result = false;
        // The screen is replaced, and the message below posted, only when a different screen was
        // inflated.
        if (preferenceScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Same key as PodcastPreferences.getPlayMode. The cast fails if that preference is not a
        // ListPreference.
        this.playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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

        // Refreshed on resume because changes made while paused are not delivered to this
        // listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        final Preference pref = this.a(key);

        // Only list preferences are updated; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;

            pref.a(listPref.f());
        }
    }

}
