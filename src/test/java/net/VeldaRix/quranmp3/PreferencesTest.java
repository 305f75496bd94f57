/*
 * Follows the preferences path from the podcast screen. Its menu item starts PodcastPreferences,
 * whose fragment offers one list entry per PlayMode, and the value chosen there is what
 * PodcastPreferences.getPlayMode returns. Screens and services go through OpenScreens so that
 * tearDown can close them.
 */
package net.VeldaRix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @After
    public void tearDown() {
        OpenScreens.closeAll();
    }

    @Test
    public void podcastMenuOpensPreferencesWhosePlayModeChoiceGetPlayModeReturns() {
        // The podcast screen uses these services once it starts, so they are bound before it
        // opens.
        OpenScreens.bindServices();
        Podcast36219 podcast = OpenScreens.start(Podcast36219.class, null);
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        // Robolectric records the started intent without launching it, so the preferences screen
        // is started by hand below.
        Intent opened = shadowOf(podcast).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());

        PodcastPreferences screen = OpenScreens.start(PodcastPreferences.class, opened);
        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(PlayMode.values().length, playMode.getEntries().length);
        // With no stored choice yet, the default is STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(screen));

        playMode.setValue(PlayMode.DOWNLOAD.name());
        // Idling runs any work the change posted before the stored mode and the summary are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
        assertEquals("Download", playMode.getSummary().toString());
    }
}
