/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, download caching,
 * ringtone assignment, sharing and a track info dialog through two bound services, AudioService
 * and AudioCacheService. The playlist is either built in place from array resources or loaded,
 * expanded and saved as JSON by Podcast36219_PlaylistManager. The list itself travels through that
 * manager's static current-playlist slot, and the result comes back as a local broadcast. onStart
 * binds both services and registers four local receivers, and onStop undoes all of it. Once the
 * services connect, the list is shared with the audio service and PlaylistCacheTask reconciles
 * cache entries with the player and network state. Long-press menu entries carry an action group
 * id and the track index, and ringtone requests wait in pending fields while permission prompts
 * are open.
 */
package net.VeldaRix.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/*
 * Activity that lists the tracks of a podcast, with caching and playlist support
 */
public class Podcast36219 
	extends AndromoActivity
    implements View.OnClickListener,
        AudioPlaylistAdapter.ItemClickListener,
        AudioPlaylistAdapter.ContextMenuListener
{	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 * GET_TRACK_INFO_DIALOG is the progress dialog shown while metadata is fetched, and
	 * TRACK_INFO_DIALOG is the result dialog that replaces it.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Static flag read by onCreateItemContextMenu to decide whether the Download and Download &
	 * Play entries are offered for remote tracks that are not cached yet.
	 */
	private static boolean downloadEnabled;
	/**
	 * One checker shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Wraps the play intent from buildPlaybackIntent in a service PendingIntent so another
	 * component can start playback later; the Download & Play action gives it to the cache service
	 * as the autoplay intent. The caller passes a fresh request code, which keeps pending intents
	 * for different tracks from being matched as one by the system.
	 */
	static PendingIntent createServicePendingIntent(Context context, Playlist playlist, int trackIndex, String text, int requestCode) {
		Intent trackIntent = buildPlaybackIntent(context, playlist, trackIndex, text);

		return PendingIntent.getService(context, requestCode, trackIntent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService that carries what the service needs to play a track of
	 * this list by itself: the track index, player type 2, the playlist id when a playlist is
	 * given, this manager's action prefix, an optional title, and a pending LOAD intent for the
	 * saved playlist JSON so the service has a way to get the list back.
	 */
	private static Intent buildPlaybackIntent(Context context, Playlist playlist, int trackIndex, String text) {
		Intent trackIntent = new Intent("net.VeldaRix.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		trackIntent.putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", trackIndex);
		trackIntent.putExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			// Pass the playlist id so the service can match the playlist
			trackIntent.putExtra("net.VeldaRix.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}

		// Pass the prefix for the playlist manager
		trackIntent.putExtra("net.VeldaRix.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast36219_PlaylistManager.getActionPrefix());
		// Null and empty titles are both left out, so the extra is present only when there is real
		// text.
		if (text != null && !text.isEmpty()) {
			trackIntent.putExtra("net.VeldaRix.quranmp3.extra.TITLE", text);
		}

		// Pass an intent that asks the playlist manager to load the playlist
		Intent loadIntent = Podcast36219_PlaylistManager.createLoadIntent(context, "Podcast36219_playlist.json");
		// A new request code per call keeps this load PendingIntent distinct; with flags 0 and a
		// repeated code for an equal intent, the system would return the existing PendingIntent
		// with its old extras instead of a new one.
		PendingIntent loadPendingIntent =
			PendingIntent.getService(
				context, RequestCodeGenerator.next(), loadIntent, 0);
		trackIntent.putExtra("net.VeldaRix.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return trackIntent;
	}

	/**
	 * Last text passed to showTrackTitle; saved as StatusText and shown again in onCreate after
	 * the activity is recreated.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each service has a bound/binding pair: binding is set when bindService is called and bound
	 * when the connection reports in. onStart binds only when both are false, and onStop unbinds
	 * when either is set, so bind and unbind stay paired.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Newest cache reconciliation task, kept so onStop can cancel it.
	 */
	private PlaylistCacheTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Text and scroll offset shown in the track info dialog. fillTrackInfo or the metadata
	 * callback sets them before the dialog is shown, onSaveInstanceState stores them and onCreate
	 * reads them back, so the dialog can be rebuilt after recreation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched and the task fetching it; both are null when no fetch
	 * runs. The progress dialog's cancel listener and onDestroy cancel the task.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose info lookup came back null; isNewBad7Html compares against
	 * it so that stream is not asked again. Being volatile, a write from any thread is seen by the
	 * others.
	 */
	volatile String lastBad7Html;

	/**
	 * playlistExpandable is true when track array resources exist, meaning the list is loaded
	 * from, expanded into and saved to JSON by the playlist manager instead of being built in
	 * place. refreshAvailable decides whether the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate; when set, the first track plays once both the list and the service
	 * are ready.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True while a refresh spinner is waiting for its menu item; startRefreshAnimation sets it
	 * only when the item does not exist yet, and onCreateOptionsMenu starts the spinner once the
	 * item is found. Saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	private boolean refreshAvailable;
	/**
	 * True from the moment the result dialog is shown until its OK button or a cancel clears it.
	 * While it is set, onCreate passes 0 instead of one day as the maximum age to loadPlaylist.
	 */
	boolean trackInfoShowing;
	/**
	 * The list this screen shows. It may be replaced by the service's own instance on connect or
	 * by the manager's copy after a load or expand broadcast, so code should not keep an older
	 * reference to it.
	 */
	private Playlist playlist;
	private AudioCacheControl audioCacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;

	/**
	 * -1 until onCreate fills it from ActivityNames.getCurrentId; used for the fallback share
	 * text.
	 */
	int activityId = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index parked while a
	 * permission prompt is open; -1 in both means nothing is pending. Cancelling, denying, or
	 * finishing the request clears them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing behind the earlier one.
	 */
	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastPosition = -536870913;
	/**
	 * onServiceDisconnected clears only serviceBound; serviceBinding stays set, so onStart does
	 * not bind again while onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches read by the menu code: the ringtone, notification and alarm actions run
	 * only when their flag is set, and the share entry is added only when shareEnabled is set.
	 * shareVisible decides whether the share item stays in the options menu.
	 */
	private boolean setRingtoneEnabled = false;
	private boolean setNotificationEnabled = false;
	private boolean setAlarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	private boolean blinkState = false;
	/**
	 * Created along with the activity, so it posts to the thread that built the activity; dialog
	 * changes from task callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when none. Whichever of
	 * onServiceConnected and refreshAdapter first finds both the list and the service ready uses
	 * it, then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService; the binder is a ServiceBinder whose serviceReference yields the
	 * service instance.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			hasPlayerControls();

			// Set up the playlist in the current audio service
			if (playlist != null && audioService != null) {
				// Three cases. If the service holds a non-empty list with the same tracks, this
				// activity adopts the service's instance and points the adapter at it, so index
				// and playback state are shared. If it holds no list or an empty one, this list is
				// handed over. If it holds a different non-empty list, that list is left alone so
				// what is playing keeps playing.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameTracks(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(isCacheSupported());
						isCacheSupported();
						PlaylistListenerHost listener = (PlaylistListenerHost)recyclerView.getAdapter();
						if (listener != null) {
							listener.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(isCacheSupported());
				}

				// Cache states are reconciled now that the service's current item can be read.
				isCacheSupported();
				startCacheSync();

				// A requested track index takes priority over the plain autoplay flag, which plays
				// track 0; both are cleared after use so a later reconnect does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so goto_current_track can become visible now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService keeps its reference here; onDestroy is where it is cleared.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect the shared cache file is switched in first and
	 * this list's own cache file is merged into it; onStart repeats the same pair when the service
	 * is already bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast36219_cache.dat");
			isCacheSupported();
			// Caching is turned on for the service only when it already holds this list's tracks.
			if (audioService != null && playlist != null && playlist.isSameTracks(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			// The adapter gets the cache service so rows can show download state.
			PlaylistListenerHost listener = (PlaylistListenerHost)recyclerView.getAdapter();
			if (listener != null) {
				listener.setCacheControl(cacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The adapter loses its cache control so rows stop reading the gone service;
			// cacheService itself keeps its reference until onStop clears it.
			audioCacheControl = null;
			isCacheSupported();
			PlaylistListenerHost listener = (PlaylistListenerHost)recyclerView.getAdapter();
			if (listener != null) {
				listener.setCacheControl(null);
			}
		}
	};

	/**
	 * Each run flips the current time label between visible and invisible, giving a blink; the
	 * interval is set by PeriodicTask.
	 */
	private PeriodicTask blinkTimer = new PeriodicTask(
		new Runnable() {
    		@Override
    		public final void run() {
    			if (currentTimeView != null) {
    				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
    				blinkState = !blinkState;
    			}
    		}
    	}
	);

	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself one
	 * second later for as long as the service reports playing, so the loop ends by itself once
	 * playback stops. A position of -1 puts -1 on the bar and 0:00 on the label. Without a seek
	 * bar nothing is updated or reposted.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int milliSecs = audioService.getCurrentPosition();
					if (milliSecs != -1) {
						seekBar.setProgress(milliSecs);
						setCurrentTimeText(formatTime(milliSecs));
					}
					else {
						seekBar.setProgress(milliSecs);
						setCurrentTimeText("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				hasPlayerControls();
			}
		}
	};

	/**
	 * Builds share text as title (details) url inside the listening_to string. Album comes first,
	 * then artist, then the date from DateParser formatted with an abbreviated month, joined by ",
	 * ". Example: title "Ep 1", artist "Host", no album or date gives "Ep 1 (Host) url". With none
	 * of the three details the parentheses are dropped; with an empty title only the url is used,
	 * and with neither the string gets an empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					String text = title + " (";
					if (haveAlbum) {
						text += album;

						if (haveArtist) {
							text += ", " + artist;
						}

						if (haveYear) {
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (!haveArtist) {
						if (haveYear) {
							Date date = DateParser.parse(year);
							text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else {
						text += artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
						}
					}

					title = text + ")";
				}

				description = (title.length() > 0 ? title + " " : title) + item.url;
			}
			else {
				String path = item.url;
				if (path != null && path.length() > 0) {
					description = item.url;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog whose
     * OK asks for the permission is shown, or the permission is requested at once. Either way the
     * request code is the ringtone type, 1 to 3, which onRequestPermissionsResult maps back to a
     * RingtoneManager type together with pendingTrackIndex. With the permission, the type is
     * mapped here and the pending pair cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
    	pendingRingtoneType = ringtoneType;
    	pendingTrackIndex = trackIndex;

	    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public final void onClick(DialogInterface dialog, int which) {
					    switch (which) {
						    case DialogInterface.BUTTON_POSITIVE:
							    ActivityCompat.requestPermissions(
								    Podcast36219.this,
								    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							    break;

						    case DialogInterface.BUTTON_NEGATIVE:
						    default:
							    // Cancelled by user
							    pendingRingtoneType = -1;
							    pendingTrackIndex = -1;
							    break;
					    }
				    }
			    };

			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				    @Override
				    public final void onCancel(DialogInterface dialog) {
					    pendingRingtoneType = -1;
					    pendingTrackIndex = -1;
				    }
			    };

			    showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			    return;
		    }

		    ActivityCompat.requestPermissions(this,
			    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		    return;
	    }

        switch (ringtoneType) {
        	case 1:
        		setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;

        	case 2:
        		setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;

        	case 3:
        		setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        		break;

        	// Other type values set nothing but still clear the pending pair below.
        	default:
        		break;
        }

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing how old the file may
	 * be; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.action.LOAD", null, this, Podcast36219_PlaylistManager.class);
		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36219_playlist.json");
		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by the back button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this)
    	    .setMessage(message)
    	    .setPositiveButton(android.R.string.ok, clickListener)
    	    .setNegativeButton(android.R.string.cancel, clickListener)
    	    .setOnCancelListener(cancelListener)
    	    .create()
    	    .show();
    }

    /**
     * Clears the pending fetch, then on the handler's thread swaps the progress dialog for the
     * result dialog. fillTrackInfo must run before showDialog because onPrepareDialog reads the
     * fields it sets.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    	pendingTask = null;
    	pendingTrackItem = null;

    	if (handler != null) {
    		// Show dialog on UI thread
    		handler.post(new Runnable() {
    			@Override
    			public final void run() {    
    	        	removeDialog(GET_TRACK_INFO_DIALOG);
    	        	fillTrackInfo(item, info);
	    			trackInfoScrollY = 0;
	    			trackInfoShowing = true;
	    			showDialog(TRACK_INFO_DIALOG);
	    			isNewBad7Html(item.url);
    			}
    		});
    	}
    }

    /**
     * Applies the mode to the service and this list, then stores its name under REPEAT_MODE in the
     * preferences file that getDefaultRepeatMode reads, so later loads use it. commit writes
     * synchronously. A null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("net.VeldaRix.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
	    	if (msg != null && msg.length() > 0) {
	    		showToast(msg);
	    	}
		}
    }

    /**
     * Creates the toast on first use with empty text; later calls only change its text and show it
     * again.
     */
    private void showToast(String msg) {
		if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
    }

    /**
     * Sets the dialog fields for a stream or a track without file tags. With real stream info the
     * title becomes the item title, a blank line and the current song, and the stream block lists
     * status, listeners, peak, maximum and bitrate, one per line. With no info the title is the
     * item title and the stream block is empty. Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    	String shoutcast;
    	// ShoutcastInfo.none() is compared by reference as the marker for no stream data.
    	if (info != null && info != ShoutcastInfo.none()) {
    		String crLf = System.getProperty("line.separator");
    		trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crLf + crLf + info.getSongTitle() : item.title;
    		shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf
    				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crLf
   					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + crLf
   					+ getString(R.string.metadata_max_listeners, info.maxListeners) + crLf
   					+ getString(R.string.metadata_bitrate, info.bitrate);
    	}
    	else {
    		trackInfoTitle = item.title;
    		shoutcast = "";
    	}

    	trackInfoShoutcast = shoutcast;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.description;
    }

    // Always false: this list has no player controls of its own
    private static boolean hasPlayerControls() {
    	return false;
    }

    /**
     * True for a non-null URL other than the one whose lookup last failed, so a failed stream is
     * asked again only after another stream has failed.
     */
    private boolean isNewBad7Html(String path) {
    	return path != null && !path.equals(lastBad7Html);
    }

    /**
     * Checks the file on disk at the path the cache service gives for it; false when the service
     * is gone or the name is null or empty.
     */
    private boolean offlineFileExists(String fileName) {
    	return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int milliSecs) {
    	return FormatUtils.formatTime(milliSecs);
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package. The screen is opened for result with request code 50, so onActivityResult can
     * resume the ringtone request when the user returns; declining or cancelling clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
    	pendingRingtoneType = ringtoneType;
    	pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
            public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.VeldaRix.quranmp3"));
					startActivityForResult(intent, 50);
				}
				break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancelled by user
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
        };

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

    /**
     * Looks the title view up on first use; playTrack and onStop reset it to null so the next call
     * finds it again.
     */
    private void showTrackTitle(String s) {
		statusText = s;
	    if (trackTitleView == null) {
		    trackTitleView = (TextView)findViewById(R.id.track_title);
	    }

	    if (trackTitleView != null) {
		    trackTitleView.setText(s);
	    }
    }

    // Hands the given playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isStrictComparison();
				// When the service still holds this activity's current list, no track is
				// re-selected. Otherwise the new list must have the same tracks as the service's,
				// or the method returns and leaves the service untouched.
				if (!serviceList.isSamePlaylist(playlist)) {
					if (!serviceList.isSameTracks(newPlaylist)) {
						return;
					}

					// The service list's own index is used only if it points at the item the
					// service is playing. If not, that item is looked up in the new list, first as
					// an item and then by URL; with nothing playing the index becomes -1.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// Find the same track in the new list
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(audioItem.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's selection as it is.
					if (newPlaylist.isValidIndex(trackIndex)) {
						// Set the playing track
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The player state is copied so that context menus built from playlist.playbackState
				// agree with the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service holds no list at all, in which case the new list is
			// handed over without any index work.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
    }

    // Always false: the now playing text is not shown in this list
    private static boolean showsNowPlayingText() {
    	return false;
    }

	/**
	 * Selects the track, then, if the adapter has that item and the service is connected, hands
	 * this list to the service and starts it with a play intent for the index. Without a service
	 * nothing plays. The service is bound afterwards if it is not yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item;
		PlaylistListenerHost listener = (PlaylistListenerHost)recyclerView.getAdapter();
		if (listener != null) {
			item = listener.getItem(trackIndex);
		}
		else {
			item = null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// A saved position of 0 or more goes along as SEEK_TO, so a track resumes where it
				// stopped; the Rewind action sets it to 0 for a fresh start.
				int seekTo = cacheService.getProgress(item.url);
				if (seekTo >= 0) {
					intent.putExtra("net.VeldaRix.quranmp3.extra.SEEK_TO", seekTo);
				}
			}

			startService(intent);
			// Cleared so the next showTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, not a live stream,
     * and phone hardware; each failure shows its own toast and stops. The copy and registration
     * are left to SetRingtoneService, which gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
        	Toast.makeText(this,
        			R.string.error_no_playlist,
            		Toast.LENGTH_LONG).show();
        	return;
        }

		AudioItem item = null;
    	if (playlist.isValidIndex(trackIndex)) {
    		item = playlist.getItem(trackIndex);
    	}

    	if (item == null) {
        	Toast.makeText(this,
        			R.string.error_could_not_get_selected_item,
            		Toast.LENGTH_LONG).show();
        	return;
    	}

    	// Check that it's not a live stream
    	if (item.type.isLiveStream()) {
			String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
    	}

    	// Only the ringtone type needs a phone; notification and alarm sounds are allowed on
    	// devices without one.
    	if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
    	}

    	Intent intent = new Intent(this, SetRingtoneService.class);
    	intent.putExtra("net.VeldaRix.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.VeldaRix.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	intent.putExtra("net.VeldaRix.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    	startService(intent);
    }

    // Always true: the audio cache is used by this list
    private static boolean isCacheSupported() {
    	return true;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int resId;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone;			 break;
    	case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
    	case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; 		 break;
    	default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}

    	return getString(resId);
    }

    /**
     * Reads the repeat mode stored by setRepeatMode, OFF when none; Enum.valueOf throws if the
     * stored text is not a mode name.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
    	return Playlist.RepeatMode.valueOf(getSharedPreferences("net.VeldaRix.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE)
    			.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    // Always false: playback does not start when the playlist is loaded
    private static boolean isAutoPlayOnLoad() {
    	return false;
    }

	/**
	 * Lowercases the type and appends _event, giving podcast_event.
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts an EXPAND of the list from the array resources. A blank playlist with this list's
	 * path, manual ordering, repeat off and the episode activity as detail screen is placed in the
	 * manager's static slot before the intent goes out, together with the four resource ids, the
	 * JSON file name and SAVE_AFTER_EXPANDING. The reply is a PLAYLIST_EXPANDED broadcast, which
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36219_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(getClass().getName(), null);
		builder.path = "Podcast36219/podcast_playlist_2";
		builder.ordering = Playlist.Ordering.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "net.VeldaRix.quranmp3.Podcast36219_Episode";
		Podcast36219_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36219_track_files);
		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36219_track_titles);
		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36219_track_descriptions);
		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36219_track_types);
		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36219_playlist.json");
		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call; later calls only swap its playlist and, when bound,
	 * its cache control. Then restores the saved scroll position. When both list and service are
	 * ready it also handles autoplay: the requested index, or track 0 when only the flag is set,
	 * plays if the service is stopped or paused on a different list, otherwise the request is
	 * dropped.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistListenerHost(this, this, this, playlist, cacheService));
		}
		else {
			PlaylistListenerHost listener = (PlaylistListenerHost)recyclerView.getAdapter();
			if (listener != null) {
				listener.setPlaylist(playlist);
				if (cacheService != null) {
					listener.setCacheControl(cacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameTracks(audioService.getPlaylist());
				// Java precedence reads this as isStopped() || (isPaused() && !samePlaylist), so a
				// paused track of this same list is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}

				boolean samePlaylist = playlist.isSameTracks(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Yields SEQUENTIAL, which onCreate, expandPlaylist and the manager receiver copy into the
	 * list.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getDefaultShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the row index stored by saveScrollPosition in this activity's own preferences, 0
	 * when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row plus this list's playback state name and current index;
	 * called from onPause and before a refresh.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The layout manager reports -1 when no row is fully visible, as with an empty list; 0
			// is stored instead.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

    /**
     * True when the service is connected and holds a list with the same tracks; the prev and next
     * buttons and the service receiver use it to decide whether the service owns playback.
     */
    private boolean isPlayingThisPlaylist() {
    	return (audioService != null) && (playlist != null) && playlist.isSameTracks(audioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime check, so writing settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {
		boolean canWrite = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWrite = Settings.System.canWrite(this);
    	}
    	
    	return canWrite; 
    }

    /**
     * Starts a new reconciliation task on each call; the field keeps the newest so onStop can
     * cancel it.
     */
    private void startCacheSync() {
    	cacheSyncTask = new PlaylistCacheTask();
    	if (cacheSyncTask != null) {
    		cacheSyncTask.execute();
    	}
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise a phone type of NONE means no
     * phone hardware.
     */
    private boolean hasPhoneHardware() {
    	boolean hasPhone = true;

    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (manager != null) {
    		hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    	}
    	
    	return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
    	String state = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Puts the spinner action view on the refresh item if it exists and clears the waiting flag;
     * otherwise sets the flag so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
    	boolean pending;
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    		pending = false;
    	}
    	else {
    		// Start once the menu item exists
    		pending = true;
    	}

    	refreshInProgress = pending;
    }

    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    	}

    	refreshInProgress = false;
    }

	/**
	 * The intent carries only the file name; the list itself travels through the manager's static
	 * slot, set just before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.action.SAVE", null, this, Podcast36219_PlaylistManager.class);
		intent.putExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36219_playlist.json");

		// Store the playlist for the receiver to retrieve
		Podcast36219_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row through AdHelper.runAfterInterstitial. The list
	 * goes through the manager's static slot, not the intent, and CLEAR_TOP finishes screens above
	 * an episode screen already in the task. Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast36219_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast36219_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.runAfterInterstitial(this, new StartActivityTask(this, intent));
	}

	/**
	 * Builds the long-press menu for a row. Each entry's group id names the action
	 * onContextItemSelected runs, and its item id is the track index. Remote tracks whose file is
	 * not ready get download, cancel, stream, pause, stop and rewind entries by cache and player
	 * state; local or ready tracks get play, pause, stop, rewind and delete.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a cache service none of the playback or download entries are added; only
			// share can appear.
			if (cacheService != null) {
				boolean isCurrentTrack = true;
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isReady(item.url)) {
					if (downloadEnabled) {
						CacheItem.CacheState state;
						// Download is offered only when the file is not queued, downloading,
						// downloaded or playing; Download & Play is also withheld while the track
						// is streaming.
						boolean canDownload = cacheService != null
							&& (state = cacheService.getStatus(item.url)) != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (cacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState state;
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = cacheService != null
						&& (state = cacheService.getStatus(item.url)) != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// isCurrentTrack stays true only when the service holds this list's tracks and
					// the row is the list's current index.
					if (!(audioService != null && playlist.isSameTracks(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
						isCurrentTrack = false;
					}

					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}

					// Rewind appears for the current track when the service is past position 0,
					// and for any other track whose saved cache progress is above 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.url) > 0) {
						menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSameTracks(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
						isCurrentTrack = false;
					}

					// Reads the state stored on the list, which syncServicePlaylist copies from
					// the service, rather than asking the service.
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered for any other track, and for the current one unless it is
					// playing.
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.url) > 0) {
						menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only once the cache service reports the file ready.
					if (item != null && cacheService.isReady(item.url)) {
						menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid row, with or without a cache service.
			if (shareEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36219_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
 	protected boolean isToolbarEnabled() {
 		return true;
 	}

    /**
     * Request code 50 is the write-settings screen from requestWriteSettingsPermission. If writing
     * is now allowed and a request is parked, it resumes through setRingtoneWithPermission, which
     * may still ask for storage permission; if not, the request is dropped. Other codes go to the
     * base class only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
	    			setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
    	}

    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles taps on the player controls. Play hands this list to the service and starts its
	 * current index, 0 without a list. Pause and stop need a connected service and do nothing
	 * without one.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.VeldaRix.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else if (id == R.id.prev) {
				// When the service is not playing this list, prev and next only move this list's
				// selection and redraw the rows; with no list a toast reports it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
					return;
				}

				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs the action picked from the row menu: the group id chooses the action and the item id is
	 * the track index, as set in onCreateItemContextMenu. Handled groups return true; unknown
	 * groups and an id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)	{
		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
            	case 1:
	    			// Without the write-settings grant the user is sent to the system screen
	    			// first; with it the storage permission check follows.
	    			if (setRingtoneEnabled) {
		    			if (canWriteSettings()) {
		    				setRingtoneWithPermission(1, id);
		    			}
		    			else {
		    				requestWriteSettingsPermission(1, id);
		    			}
	    			}
					break;

            	case 2:
	    			if (setNotificationEnabled) {
		    			if (canWriteSettings()) {
		    				setRingtoneWithPermission(2, id);
		    			}
		    			else {
		    				requestWriteSettingsPermission(2, id);
		    			}
	    			}
	    			break;

            	case 3:
	    			if (setAlarmEnabled) {
		    			if (canWriteSettings()) {
		    				setRingtoneWithPermission(3, id);
		    			}
		    			else {
		    				requestWriteSettingsPermission(3, id);
		    			}
	    			}
	    			break;

            	case 4:
	    			if (shareEnabled) {
		    			Intent intent = null;
		    			if (playlist != null) {
		    				AudioItem shareItem = playlist.getItem(id);
		    				if (shareItem != null) {
		    					// The shared text describes the chosen row; with no row or no list
		    					// a toast explains and nothing is sent.
		    					String shareText = describeTrack(shareItem);
		    					if (shareText.length() == 0) {
		    						shareText = getString(R.string.listening_to, ActivityNames.getName(this, activityId));
		    					}

		    					intent = new Intent(Intent.ACTION_SEND);
		    					intent.setType("text/plain");
		    					intent.putExtra(Intent.EXTRA_TEXT, shareText);
		    				}
		    				else {
		    		        	Toast.makeText(this,
		    		        			R.string.error_could_not_get_selected_item,
		    		            		Toast.LENGTH_LONG).show();
		    				}
		    			}
		    			else {
		    	        	Toast.makeText(this,
		    	        			R.string.error_no_playlist,
		    	            		Toast.LENGTH_LONG).show();
		    			}

		    			if (intent != null) {
		    				startActivity(intent);
		    			}
	    			}
	    			break;
	    			
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							pendingTrackItem = trackItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				}
				break;

				case 11: {
					// Download & Play
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// Download & Play: a PendingIntent that will play this row is passed
							// as the autoplay intent of the download, either directly to the bound
							// cache service or, when unbound, in a DOWNLOAD intent with AUTOPLAY
							// set. Only remote tracks that are not live streams qualify.
							int requestCode = RequestCodeGenerator.next();
							PendingIntent playIntent = createServicePendingIntent(this, playlist, id, trackItem.title, requestCode);
							if (playIntent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(trackItem.url, false, true, playIntent);
								}
								else {
									Intent intent = new Intent("net.VeldaRix.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", trackItem.url);
									intent.putExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY", true);
									intent.putExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 12: {
					// Download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// Download only: the same two routes as above, without autoplay.
							if (cacheService != null) {
								cacheService.download(trackItem.url, false);
							}
							else {
								Intent intent = new Intent("net.VeldaRix.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", trackItem.url);
								intent.putExtra("net.VeldaRix.quranmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

				case 13: {
					// Cancel Download
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.url);
						}
					}
				}
				break;

				case 14:
				case 15: {
					// Stream or Play
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 16: {
					// Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the row is the current index of the list
						// the service holds; for any other row they do nothing.
						if (playlist.isSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 17: {
					// Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

				case 18: {
					// Rewind
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// Rewind: for the playing row the service seeks to 0, and for any row the
						// saved cache progress is set to 0, so the next playTrack sends SEEK_TO 0.
						// Rows are redrawn only if something changed.
						if (playlist.isSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackUrl(id), 0);
							}

							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUrl(id), 0);
							changed = true;
						}

						// Update the UI if we did any work
						if (changed) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							// Delete: removes the cached file through the bound service or, when
							// unbound, a DELETE intent to it.
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackItem.url);
							}
							else {
								Intent intent = new Intent("net.VeldaRix.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.VeldaRix.quranmp3.extra.FROM_URI", trackItem.url);
								startService(intent);
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list view, restores the dialog and refresh state, then obtains the playlist.
		// With the manager idle, a list backed by track resources is loaded from JSON, and one
		// without them is built from the array resources and shown at once. With the manager busy,
		// the screen waits for its broadcast and resumes the spinner if an expand is running.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36219_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);		
		
		if (activityId == -1) {
			activityId = ActivityNames.getCurrentId(this);
		}

		// True when the result dialog was showing or a metadata fetch was running when the state
		// was saved.
		boolean restoredInProgress;
		if (savedInstanceState != null) {
			restoredInProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoredInProgress;					
	    	lastBad7Html = savedInstanceState.getString("LastBad7Html");
	    	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (pendingTrackItem != null) {
	    		restoredInProgress = true;
	    	}

	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		showTrackTitle(statusText);
	    	}

	    	refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoredInProgress = false;
		}

		// Check if the intent gives us an autoplay track index
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Skips starting a load while a load or expand already runs, so two requests are not in
		// flight together.
		if (!Podcast36219_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasTrackResources(this, R.array.Podcast36219_track_types, R.array.Podcast36219_track_files);
		    // The saved file may be one day old, unless the track info dialog was involved, in
		    // which case 0 is passed.
		    if (playlistExpandable) {
		    	refreshAvailable = true;

		    	// Load the playlist from JSON
				loadPlaylist(!trackInfoShowing && !restoredInProgress ? DateUtils.DAY_IN_MILLIS : 0L);
		    }
		    else {
		    	// Create the playlist from array resources
				Playlist.Builder builder = new Playlist.Builder(getClass().getName(), null);
				builder.path = "Podcast36219/podcast_playlist_2";

				// Files, titles, descriptions and types come from four parallel array resources.
				Playlist.Builder trackBuilder = builder.addTracksFromResources(this, R.array.Podcast36219_track_files, R.array.Podcast36219_track_titles, R.array.Podcast36219_track_descriptions, R.array.Podcast36219_track_types);
				trackBuilder.ordering = Playlist.Ordering.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "net.VeldaRix.quranmp3.Podcast36219_Episode";
				this.playlist = trackBuilder.build();

				// Update the playlist adapter
				refreshAdapter();
		    }
		}
		else {
			// Loading or expanding already, wait for the playlist manager broadcast
		    if (savedInstanceState == null) {
		    	// After recreation these flags come from the saved state instead.
		    	refreshAvailable = playlistExpandable = Playlist.hasTrackResources(this, R.array.Podcast36219_track_types, R.array.Podcast36219_track_files);
			}
	
		    if (Podcast36219_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
    
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds each dialog once; Android keeps it until removeDialog and calls onPrepareDialog every
	 * time it is shown, which is where content is filled.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create();
				break;
				
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Backing out of the progress dialog cancels the running fetch and removes the
				// dialog, so the next request builds a new one; with no task running it does
				// nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
			}
			break;
				
			default:
				dialog = super.onCreateDialog(id);
			break;
		}
        
		return dialog;
	}

	/**
	 * Keeps share only when shareVisible and refresh only when refreshAvailable. The refresh item
	 * is remembered so startRefreshAnimation can put a spinner on it, and a spinner requested
	 * before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {									
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		}
		else {
	    	refreshMenuItem = null;	
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops a metadata fetch still running; the fetch fields and the service reference are
		// dropped as the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		// handled starts true and is turned false for actions that did nothing, so those fall
		// through to the base class.
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
            // Opens the episode screen only when the service holds this list and it has a current
            // index; otherwise no_current_track is shown.
            case R.id.goto_current_track: {
            	boolean shown = false;
	            if (playlist != null && audioService != null) {
	            	boolean isPlaying = playlist.isSameTracks(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isPlaying && trackIndex != -1) {
	                	Intent intent = new Intent(this, Podcast36219_Episode.class);
	                	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                	intent.putExtra("TRACK_INDEX", trackIndex);
	                	Podcast36219_PlaylistManager.setCurrentPlaylist(playlist);
	                	startActivity(intent);
	                	shown = true;
					}
	            }

	            if (!shown) {
		        	Toast.makeText(this,
		        			R.string.no_current_track,
		            		Toast.LENGTH_LONG).show();				            
	            }
            }
	        break;

	    	case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			break;

			// The scroll position is saved before expanding so refreshAdapter can restore it when
			// the new list arrives.
			case R.id.refresh: 
				saveScrollPosition();
			    expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all: 
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off: 
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single: 
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;

        	case R.id.share: {
    			String shareText = "";
        		// The service's now-playing text is used unless it equals the no_track string. The
        		// track path is then appended after a space. With nothing playing, the playlist's
        		// current item is described instead. As a last resort the text names
        		// ActivityNames.getName for activityId.
        		if (audioService != null && audioService.hasCurrentTrack()) {
        			String nowPlaying = audioService.getNowPlayingText();
        			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
        				shareText = getString(R.string.listening_to, nowPlaying);
    				}

        			AudioItem shareItem = audioService.getCurrentItem();
        			if (shareItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += shareItem.url;
        			}
        		}
        		else if (playlist != null && playlist.getCurrentIndex() != -1) {
        			shareText = describeTrack(playlist.getCurrentItem());
				}

    			if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityNames.getName(this, activityId));
    			}

        		Intent intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("text/plain");
        		intent.putExtra(Intent.EXTRA_TEXT, shareText);
        		startActivity(intent);
        	}
        	break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
			}
			break;
				    
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
			}
			break;

        	case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

       	default:
       		handled = false;
        }

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves the scroll position each time the screen leaves the foreground.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {        
        // GET_TRACK_INFO_DIALOG starts the metadata fetch for pendingTrackItem. Live streams query
        // stream info unless this URL already failed, in which case the dialog shows with no
        // stream data. Other tracks read file tags, from the assets through AssetInfoTask or from
        // the URL through RemoteInfoTask. TRACK_INFO_DIALOG copies the stored fields into the
        // result view.
        super.onPrepareDialog(id, d);
        switch (id) {
	        case GET_TRACK_INFO_DIALOG: {
	        	final AudioItem item = pendingTrackItem;
	        	if (item != null) {
	        		if (item.type.isLiveStream()) {
	    				if (isNewBad7Html(item.url)) {
	    					pendingTrackItem = item;

		    				// Fetch shoutcast information
							StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
								@Override
								public void onStreamInfoReady(ShoutcastInfo info) {
									// A null result marks the URL as failed and still shows the
									// dialog with just the title and description.
									if (info == null) {
										// Remember the failing stream so it isn't asked again
										lastBad7Html = item.url;
										showTrackInfo(item, ShoutcastInfo.none());
									}
									else {
										showTrackInfo(item, info);
									}
								}
							};

							StreamInfoTask task = new StreamInfoTask(callback);
		    				pendingTask = task;
		    				task.execute(item.url);
		    				return;
	    				}

	    				showTrackInfo(item, ShoutcastInfo.none());
	    				return;
	        		}

	        		pendingTrackItem = item;
	        		TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
	        			@Override
	        			public void onTrackInfoReady(AudioFileInfo info) {
	        				// Clears the pending fetch and fills the fields: a non-empty tag title
	        				// wins over the item title, and with no info album, artist and year
	        				// are empty. The dialog switch is posted to the handler.
	        				pendingTask = null;
	        				pendingTrackItem = null;
	        				trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
	        				trackInfoAlbum = info != null ? info.album : "";
	        				trackInfoArtist = info != null ? info.artist : "";
	        				trackInfoYear = info != null ? info.year : "";
	        				trackInfoShoutcast = "";
	        				trackInfoDescription = item.description;
	        				trackInfoScrollY = 0;
	        				if (handler != null) {
	        					handler.post(new Runnable() {
	        						@Override
	        						public void run() {
	        							removeDialog(GET_TRACK_INFO_DIALOG);
	        							trackInfoShowing = true;
	        							showDialog(TRACK_INFO_DIALOG);
	        						}
	        					});
	        				}
	        			}
	        		};

	        		// Assets sit under the playlist folder when it is set: folder "audio" with
	        		// path "a.mp3" opens "audio/a.mp3"; a null or empty folder uses the path as
	        		// is.
	        		if (item.isAsset()) {
	        			AssetInfoTask task = new AssetInfoTask(callback);
	        			pendingTask = task;
	        			try {
	        				String path = item.url;
	        				String audioFolder = playlist.folder;
	        				String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + path : path;
	        				task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
	        				return;
	        			}
	        			catch (IOException e) {
	        				// If the asset cannot be opened there is nothing to show, so the fetch
	        				// is dropped and the progress dialog removed.
	        				e.printStackTrace();
	        				pendingTask = null;
	        				pendingTrackItem = null;
	        				if (handler != null) {
	        					handler.post(new Runnable() {
	        						@Override
	        						public void run() {
	        							removeDialog(GET_TRACK_INFO_DIALOG);
	        						}
	        					});
	        				}
	        				return;
	        			}
	        		}

	        		RemoteInfoTask task = new RemoteInfoTask(callback);
	        		pendingTask = task;
	        		task.execute(item.url);
	        		return;
				}

				// No track to fetch, so the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
	        }
    		break;
	    		
	    	case TRACK_INFO_DIALOG:
				// Each section (artist, album, year, stream and description) shows its heading,
				// divider and text when the value is non-empty and hides all three otherwise; an
				// empty title shows track_has_no_title.
				if (trackInfoShowing && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}

						textView.setText(title);
					}
					
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					
					final String artist = trackInfoArtist;
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (artist != null && artist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(artist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					final String album = trackInfoAlbum;
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (album != null && album.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(album);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					final String year = trackInfoYear;
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (year != null && year.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(year);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					String shoutcast = trackInfoShoutcast;
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (shoutcast != null && shoutcast.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(shoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					String description = trackInfoDescription;
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (description != null && description.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);
							// The stored scroll offset is applied after layout by posting to the
							// view, and only when a description is present.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}					
				}
				break;
	    }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows goto_current_track under the same test onOptionsItemSelected uses before opening
		// the episode screen.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSameTracks(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isPlaying && trackIndex != -1) {
					enabled = true;
				}
			}

			gotoItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission; a grant
		// applies the stored track index with the matching RingtoneManager type. Denied or empty
		// results do nothing, and the pending pair is cleared after any code, including those
		// passed to the base class.
		switch (requestCode) {
        case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
    	    break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
    	    break;

        case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
    	    break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	    }

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// For resource-backed lists, an EXPANDED manager status starts another expand and a SAVED
		// status reloads the list with a one-day maximum age; other statuses leave the list as it
		// is.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast36219_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the dialog fields, the pending fetch item, the failed-stream URL, the refresh
		// flags and the status text under the keys onCreate reads.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}

    	outState.putString("LastBad7Html", lastBad7Html);

    	// Get scroll position, if we're showing track info dialog
    	outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    	// The dialog's scroll offset is read from its view only while the dialog is showing;
    	// otherwise no offset is stored and onCreate reads 0.
    	if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}

    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds both services and registers the four local receivers, each only if not done yet,
		// matching the teardown in onStop.
		super.onStart();

		playMode = PodcastPreferences.getPlayMode(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.VeldaRix.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 2);	    	        
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started before it is bound, so it keeps running after this activity
		// unbinds; when it is still bound, the cache files are switched and merged again.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("net.VeldaRix.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheServiceBound && cacheService != null) {
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast36219_cache.dat");
		}
		
		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent within
		// this app's process reach them.
		if (cacheServiceReceiver == null) {
   	        IntentFilter receiverFilter = new IntentFilter("net.VeldaRix.quranmp3.AudioCache.broadcast.DOWNLOADED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.AudioCache.broadcast.DELETED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.AudioCache.broadcast.LOADED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.AudioCache.broadcast.CANCELLED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.AudioCache.broadcast.ERROR");	    	        
   	        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

   	        cacheServiceReceiver = new AudioCacheServiceReceiver();
   	        if (cacheServiceReceiver != null) {
		        localBroadcastManager.registerReceiver(cacheServiceReceiver, receiverFilter);
   		    }
		}

   	    if (audioServiceReceiver == null) {
   	        IntentFilter receiverFilter = new IntentFilter("net.VeldaRix.quranmp3.broadcast.STATE_CHANGED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.broadcast.POSITION_CHANGED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.broadcast.TRACK_CHANGED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.broadcast.ERROR");	    	        
   	        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

   	        audioServiceReceiver = new AudioServiceReceiver();
   	        if (audioServiceReceiver != null) {
		        localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
   		    }
		}

   	    if (setRingtoneReceiver == null) {
   	        IntentFilter receiverFilter = new IntentFilter("net.VeldaRix.quranmp3.SetRingtoneService.RINGTONE_SET");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.SetRingtoneService.ERROR");	    	        
   	        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

   	        setRingtoneReceiver = new SetRingtoneReceiver();
   	        if (setRingtoneReceiver != null) {
		        localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
   		    }
		}
   	    
   	    if (playlistManagerReceiver == null) {
   	        IntentFilter receiverFilter = new IntentFilter("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_LOADED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_SAVED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   	        receiverFilter.addAction("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.ERROR");	    	        
   	        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

   	        playlistManagerReceiver = new PlaylistManagerReceiver();
   	        if (playlistManagerReceiver != null) {
		        localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
   		    }
		}
	}

	@Override
	public void onStop() {
		// Reverses onStart. The cache task is cancelled, both services are unbound, and each
		// receiver is unregistered and nulled so onStart registers fresh ones.
		super.onStop();

		// A resource-backed list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast36219_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound =  false;
			serviceBinding = false;
		}

		// The adapter drops its cache control before the cache service reference is cleared below,
		// so rows do not read an unbound service.
		PlaylistListenerHost listener = (PlaylistListenerHost)recyclerView.getAdapter();
		if (listener != null) {
			listener.setCacheControl(null);
		}

		// Persist the cache
		AudioCacheService.triggerSave(this, cacheService);

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

   	    if (cacheServiceReceiver != null) {
   	        localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
   	        cacheServiceReceiver = null;
   	    }
   	    
   	    if (audioServiceReceiver != null) {
   	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
   	        audioServiceReceiver = null;
   	    }

   	    if (setRingtoneReceiver != null) {
   	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
   	        setRingtoneReceiver = null;
   	    }
   	    
   	    if (playlistManagerReceiver != null) {
   	        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
   	        playlistManagerReceiver = null;
   	    }

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextRgb) {
		// A swatch of -1 keeps the previous toolbar colour.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if (!"net.VeldaRix.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	"net.VeldaRix.quranmp3.SetRingtoneService.ERROR".equals(action);
	        }
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current list, apply
	 * the user's repeat and shuffle modes instead of the stored ones, sync it into the service and
	 * refresh the rows; LOADED also saves it back. NOT_LOADED falls back to expanding from the
	 * resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service gets the new list only if it
				// exists and holds no list or one with the same tracks as the list being replaced.
				// If the service plays another screen's list, it is left alone.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameTracks(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	Playlist nextPlaylist = Podcast36219_PlaylistManager.getCurrentPlaylist();
		    	if (nextPlaylist != null) {
		    		playlist = nextPlaylist;

		    		// Get the user settings, instead of the saved settings
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;

		    		syncServicePlaylist(playlist);
					refreshAdapter();

					// Save it back
					savePlaylist();

					if (updateService) {
						// Make sure the audio service uses the right list the next
						// time we send it a play intent
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isAutoPlayOnLoad();
					hasPlayerControls();
					isCacheSupported();
					supportInvalidateOptionsMenu();
				}
				return;
			}

		    if ("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	// The UI already displays the tracks from array resources, so just start the expand intent
		    	expandPlaylist();
		    	return;
		    }

			if ("net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameTracks(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	Playlist nextPlaylist = Podcast36219_PlaylistManager.getCurrentPlaylist();
		    	if (nextPlaylist != null) {
		    		playlist = nextPlaylist;

		    		// Get the user settings, instead of the saved settings
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;

		    		syncServicePlaylist(playlist);
					refreshAdapter();

					if (updateService) {
						// Make sure the audio service uses the right list the next
						// time we send it a play intent
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isCacheSupported();
					supportInvalidateOptionsMenu();
				}
	
		    	stopRefreshAnimation();
		    	return;
			}

			if (!"net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.VeldaRix.quranmp3.Podcast36219.PlaylistManager.broadcast.ERROR".equals(action)) {
				String pmStatus = intent.getStringExtra("net.VeldaRix.quranmp3.PlaylistManager.extra.STATUS");
				if (pmStatus != null) {
					// PlaylistStatus.valueOf throws for a status text that is not a constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(pmStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

   /**
    * Handles cache service broadcasts: a status change redraws the rows, a deletion of one of this
    * list's files shows a toast, a reload of either cache file restarts reconciliation and
    * redraws, and an error with a message is shown as a toast.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSupported();
			String action = intent.getAction();
			if ("net.VeldaRix.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update the UI
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
			else if ("net.VeldaRix.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "net.VeldaRix.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		        String uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
	   	        if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUrl(uri);						
	   	        }
		    }
	        else if ("net.VeldaRix.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
		        String uri = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FROM_URI");
	   	        if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUrl(uri) != -1) {
    	        	Toast.makeText(Podcast36219.this,
    	    	        	R.string.downloaded_file_deleted,
    	    		        Toast.LENGTH_LONG).show();
	   	        }
	        }
	        else if ("net.VeldaRix.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
		        String name = intent.getStringExtra("net.VeldaRix.quranmp3.extra.FILENAME");
	   	        // Only the shared cache file and this list's own file trigger a resync; reloads of
	   	        // other lists' cache files are ignored.
	   	        if (name != null && (name.equals("audio_cache.dat") || name.equals("Podcast36219_cache.dat"))) {
	   	        	startCacheSync();

					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
	   	        }
	        }
	        else if (!"net.VeldaRix.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)
	        	&& "net.VeldaRix.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
	        	// Display error message
		        String msg = intent.getStringExtra("net.VeldaRix.quranmp3.extra.ERROR_MESSAGE");
		        if (msg != null && msg.length() > 0) {
		        	Toast.makeText(Podcast36219.this, msg, Toast.LENGTH_LONG).show();
		        }
	        }
		}
	}

	/**
	 * Handles player broadcasts. A state change redraws the rows, a position change moves the seek
	 * bar and time label when a seek bar exists, and an error with a message replaces the track
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts about a list other than this one's tracks are dropped here, so rows of an
			// unrelated list are not redrawn.
			if (!isPlayingThisPlaylist()) {
				// Not our track
				return;
			}
			
			if ("net.VeldaRix.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.VeldaRix.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("net.VeldaRix.quranmp3.extra.PLAYER_TYPE", 0);
				
				// Update the UI
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
	    			recyclerAdapter.notifyDataSetChanged();
				}
	        }
	        else if ("net.VeldaRix.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	        		// Update the seek bar
	        		int position = intent.getIntExtra("net.VeldaRix.quranmp3.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setCurrentTimeText(formatTime(position));
	        		return;
	        	}

	        	hasPlayerControls();
	        }
	        else if ("net.VeldaRix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	showsNowPlayingText();
	        }
	        else if (!"net.VeldaRix.quranmp3.broadcast.TRACK_CHANGED".equals(action)
	        	&& "net.VeldaRix.quranmp3.broadcast.ERROR".equals(action)) {
	        	String msg = intent.getStringExtra("net.VeldaRix.quranmp3.extra.ERROR_MESSAGE");
	        	if (msg != null) {
	        		showTrackTitle(msg);
	        	}
	        }
	    }
	}

 	/**
 	 * Reconciles the cache entries of this list's items with the network state and the player
 	 * state in the background, and redraws the rows afterwards if anything changed.
 	 */
 	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... parameters) {
			boolean changed = false;
			// onStop and onDestroy null the fields while a task may still run, so it keeps its own.
			final AudioCacheService cacheService = Podcast36219.this.cacheService;
			final AudioService audioService = Podcast36219.this.audioService;
			if (playlist != null && cacheService != null) {
				// Offline copies stay pinned only while NetworkState.isWifi() is true, and queued
				// downloads start only while NetworkState.isCellular() is true.
				boolean offlineEnabled = NetworkState.isWifi();
				boolean autoDownloadEnabled = NetworkState.isCellular();

				// Update status of all items in cache, based on current play state
				if (audioService != null) {
					// The playing item is read from the service only when it holds this list's
					// tracks.
					boolean playlistIsPlaying = playlist.isSameTracks(audioService.getPlaylist());
					AudioItem audioItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// The loop stops before the next item once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean itemIsPlaying = item.isSameTrack(audioItem);
							if (cacheService.isCached(key)) {
								// A pinned entry is unpinned when offline use is off or its file
								// is gone. A downloaded, unpinned entry is pinned when offline use
								// is on and the file exists, and is otherwise reset to NONE so it
								// can be fetched again.
								CacheItem cacheItem = cacheService.getCacheItem(key);

								// Keep the offline files up to date with the pinned flag
								if (cacheItem.pinned) {
									if (!(offlineEnabled && offlineFileExists(cacheItem.fileName))) {
										// Offline item is missing, unpin it
										cacheService.setPinned(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (offlineEnabled && offlineFileExists(cacheItem.fileName)) {
										cacheService.setPinned(key, true);
									}
									else {
		    							// Turn off downloaded state, so it can be downloaded again
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued remote, non-live items are handed to the download queue.
								// An entry still marked PLAYING or STREAMING that is no longer
								// this list's playing item is set to STOPPED.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									// Download from queue, if it can be downloaded
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.url, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playlistIsPlaying || !itemIsPlaying)) {
									// Not the playing item anymore, stop
									cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Set the state of the item currently playing
							if (playlistIsPlaying && itemIsPlaying) {
								// The playing row gets STREAMING or PLAYING while the service
								// plays and PAUSED while it is paused; in any other player state
								// the row is left as it is and not counted as a change.
								CacheItem.CacheState cacheState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}

									cacheState = CacheItem.CacheState.PAUSED;
								}

								cacheService.setStatus(key, cacheState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the pin and downloaded states are reconciled; entries
					// already consistent are skipped and do not mark a change.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (cacheService.isCached(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);

								// Keep the offline files up to date with the pinned flag
								if (cacheItem.pinned) {
									if (offlineEnabled && offlineFileExists(cacheItem.fileName)) {
										continue;
									}

									// Offline item is missing, unpin it
									cacheService.setPinned(key, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (offlineEnabled && offlineFileExists(cacheItem.fileName)) {
										cacheService.setPinned(key, true);
									}
									else {
		    							// Turn off downloaded state, so it can be downloaded again
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Redraws only when the task finished uncancelled, changed something, and the list
			// view still exists.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
