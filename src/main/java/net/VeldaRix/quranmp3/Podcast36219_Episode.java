/*
 * Takes the playlist from Podcast36219_PlaylistManager.getCurrentPlaylist and closes at once when
 * it or the index is unusable; otherwise it fills the title, date and description views. Between
 * onStart and onStop the screen is bound to AudioService. Only after onServiceConnected has stored
 * the service does a tap on Play hand it the playlist, turn caching on and start it with the play
 * action.
 */
package net.VeldaRix.quranmp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Shows one episode of Podcast36219's current playlist (extra TRACK_INDEX): its title, date and
 * description. Play hands the playlist to AudioService and plays the episode, as Podcast36219
 * plays a track.
 */
public class Podcast36219_Episode extends AndromoActivity implements View.OnClickListener {

    private Playlist playlist;
    private int trackIndex;
    /**
     * Set from the binder on connect and null until then; while it is null a tap on Play is
     * ignored.
     */
    private AudioService audioService;
    private boolean serviceBound;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read through ServiceBinder's weak reference, so this cast relies on
            // AudioService returning a ServiceBinder from onBind.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast36219_episode);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast36219_activity_title);
        playlist = Podcast36219_PlaylistManager.getCurrentPlaylist();
        // A missing extra reads as -1 and goes through isValidIndex like any other index.
        trackIndex = getIntent().getIntExtra("TRACK_INDEX", -1);
        AudioItem item = playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            finish();
            // finish() does not end onCreate, so the return keeps the views from being filled from
            // a null item.
            return;
        }
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        // Without a date the date view keeps its layout text; a given date is shown with an
        // abbreviated month and no time.
        if (item.date != null && item.date.length() > 0) {
            ((TextView) findViewById(R.id.episode_date)).setText(DateUtils.formatDateTime(this,
                    DateParser.parse(item.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        }
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
        findViewById(R.id.episode_play).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bind intent carries the START action and player type 2, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        Intent intent = new Intent("net.VeldaRix.quranmp3.audio.action.START", null, this, AudioService.class);
        intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 2);
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(audioServiceConnection);
        serviceBound = false;
    }

    @Override
    public void onClick(View view) {
        if (audioService != null) {
            // The index is put on the playlist before the service receives it, and the same index
            // also travels in the play intent.
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
        }
    }
}
