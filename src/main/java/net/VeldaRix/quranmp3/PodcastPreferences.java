package net.VeldaRix.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    // Standard toolbar for any activity.
    protected Toolbar toolbar;

    /**
     * Get the default play mode saved in the pref store.
     *
     * @param c The context of the current activity.
     * @return The default play mode as setup in preferences.
     */
    public static PlayMode getPlayMode(final Context c) {
        // STREAM is used when nothing is stored. The key must match the one the preferences
        // fragment looks up, and valueOf throws on a stored name that is not a PlayMode.
        PlayMode result = PlayMode.STREAM;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        if(prefs != null)
            result = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main content layout for the preferences activity.
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Get tool bar and attach it to the action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without this toolbar keep the default action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Configure the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Home closes the screen, and the item still goes to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Tells AdHelper each time this screen stops.
        AdHelper.onActivityStopped(this);
    }

}
