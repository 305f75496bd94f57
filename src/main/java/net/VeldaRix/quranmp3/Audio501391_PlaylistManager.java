/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, reports
 * each outcome through local broadcasts, and writes its progress as a status name to private
 * SharedPreferences so other components can poll it through readStatus. Load reads a stored
 * playlist, checks its age and keeps it in a static field shared across the process. Expand builds
 * a fuller playlist from string-array resources starting from that held playlist, optionally
 * saving it. Save writes the held playlist, so expand and save both depend on an earlier
 * successful load. Cancel requests are caught in onStartCommand, which flags the current store and
 * builder while a long request may still be running.
 */
package net.VeldaRix.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501391_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "net.VeldaRix.quranmp3.Audio501391.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so extra keys must come from these constants,
	 * not from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "net.VeldaRix.quranmp3.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_PREFS = "net.VeldaRix.quranmp3.Audio501391.PlaylistManager";

	private static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE	 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME 				= EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID 			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS 		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS 				= EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Default age limit when a load intent has no max-age extra; createLoadIntent always sets 0,
	 * so its loads accept a playlist of any age.
	 */
	private static final Long ONE_DAY_MS = DateUtils.DAY_IN_MILLIS;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.Builder playlistExpander;
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives a single intent and service instance within the process; a
	 * successful load or expand sets it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist( ) {
			return loadedPlaylist;
	}

	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}

	static Intent createLoadIntent( Context context, String filename ) {
		Intent intentLoadPlaylist = new Intent( ACTION_LOAD, null, context,
				Audio501391_PlaylistManager.class );
		intentLoadPlaylist.putExtra( EXTRA_FILENAME, filename );
		intentLoadPlaylist.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intentLoadPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work from any context even when no service
	 * instance exists; they report the last status written, which stays LOADING or EXPANDING if
	 * the process ended mid-operation.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PLAYLIST_MANAGER_PREFS,
				ContextWrapper.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS",
					PlaylistStatus.UNKNOWN.name( ) ) );

		return status;
	}

	public Audio501391_PlaylistManager( ) {
		super( "Audio501391_PlaylistManager" );
	}

	@Override
	public void onCreate( ) {
		super.onCreate( );
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy( ) {
		// While the status is SAVING the store is left alone; otherwise a pending or running store
		// is marked cancelled, and a live builder is cancelled too.
		if ( status != PlaylistStatus.SAVING &&
				playlistStore != null && ( playlistStore.isPending( ) || playlistStore.isRunning( ) )
			 )
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		if ( playlistExpander != null )
			if ( playlistExpander.isPending( ) || playlistExpander.isRunning( ) )
				playlistExpander.cancel( );
		super.onDestroy( );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction( );
			if ( ACTION_LOAD.equals( action ) ) {
				// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_MS );
				if ( !( filename == null || "".equals( filename ) ) ) {
					final Playlist playlist = loadPlaylist( filename, maxAge );
					// The cancel flag, the store state and the builder state are all checked after
					// loading; if any one shows cancellation, a loaded playlist is discarded and
					// an error broadcast is sent instead.
					if ( !cancelled &&
							( playlistStore == null || !playlistStore.isCancelled( ) ) &&
							( playlistExpander == null || !playlistExpander.isCancelled( ) ) ) {
						if ( playlist != null ) {
							if ( playlist != null ) {
								Intent broadcastIntent = new Intent( );
								broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT );
								loadedPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_FILENAME,
										filename );
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,
										loadedPlaylist.id );
								broadcastManager.sendBroadcast( broadcastIntent );
							}
						} else { //Not loaded
							Intent broadcastIntent = new Intent( );
							broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( EXTRA_STATUS, status.name( ) );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					} else {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				} else {
					// A null or empty filename never reaches the store.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist plist = loadedPlaylist;
				Playlist playlist = null;
				boolean saveAfterExpand = false;
				String playlistId = null;
				if ( plist != null ) {
					playlistId = plist.id;

					// Each id defaults to 0 when the extra is absent, so callers must supply all
					// four arrays.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this test, so saving can be requested and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if ( !"".equals( filename ) )
						saveAfterExpand = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
								false );
					if ( !cancelled ) {
						if ( plist != null ) {
							final Resources res = getResources( );
							if ( res != null ) {
								// The builder gets only id and title here; the assignments below
								// copy description, language, category and version so the expanded
								// playlist keeps them.
								playlistExpander = new Playlist.Builder( plist.id, plist.title );

								if ( playlistExpander != null ) {
									final String[] files = res.getStringArray(
											filesResId );
									final String[] titles = res.getStringArray(
											titlesResId );
									final String[] descriptions = res.getStringArray(
											descriptionsResId );
									final String[] trackTypes = res.getStringArray(
											trackTypesResId );
									final Playlist.Builder expander = playlistExpander;
									expander.description = plist.description;
									expander.language = plist.language;
									expander.category = plist.category;
									expander.version = plist.version;
									playlist = expander.
											addTracks( files, titles, descriptions, trackTypes ).
											build( );
								}
							}
						}
					} else {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, plist.id );
					}
				}
				// Builder cancellation takes precedence over a playlist it may already have built.
				if ( plist != null && playlistExpander != null && playlistExpander.isCancelled( ) ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				} else if ( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					// The audio service receives the new playlist before listeners get the
					// EXPANDED broadcast.
					AudioService.onPlaylistExpanded( playlist );
					if ( playlist != null ) {
						Intent broadcastIntent = new Intent( );
						broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT );
						loadedPlaylist = playlist;
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
					// Saving runs synchronously on this worker thread, so its SAVED or error
					// broadcast always follows the EXPANDED one.
					if ( saveAfterExpand ) {
						final String filename = intent.getStringExtra( EXTRA_FILENAME );
						savePlaylist( playlist, filename );
					}
				} else if ( plist == null || !cancelled ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// With no loaded playlist, savePlaylist ends in ERROR_SAVING.
				savePlaylist( loadedPlaylist, filename );
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Each call replaces playlistStore, so cancellation in onStartCommand or onDestroy targets the
	 * store for the current load.
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore( );
		if ( playlistStore != null )
			try {
				// The time is taken before load() so time spent reading is not counted as age.
				// Example: saved two hours earlier, age 7,200,000 ms is within the default
				// 86,400,000 ms, giving FRESH; a saved time in the future gives a negative age and
				// STALE unless maxAge is 0 or less.
				final long currentTime = System.currentTimeMillis( );
				playlistStore.load( this, filename );
				if ( !playlistStore.isCancelled( ) && !playlistStore.hasFailed( ) ) {
					final long ageMillis = currentTime - playlistStore.savedTime;
					// a non-positive maxAge accepts a playlist of any age
					if ( maxAge <= 0 || ( ageMillis >= 0 && ageMillis <= maxAge ) ) {
						playlist = playlistStore.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// Only a fresh playlist is handed to the audio service; a stale one is
						// never read from the store.
						AudioService.onPlaylistLoaded( playlist );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				}
		} catch ( FileNotFoundException e ) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch ( IOException e ) {
			setStatus( PlaylistStatus.ERROR_LOADING );
			e.printStackTrace( );
		}
		return playlist;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running in onHandleIntent. The cancel intent is still passed on and later ignored by
	 * onHandleIntent. The cancelled flag is never cleared, so it stays set for the rest of this
	 * instance's life.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags,
			int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction( );
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( playlistStore != null )
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if ( playlistExpander != null )
					playlistExpander.cancel( );
				stopSelf( );
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * A new store wrapping the playlist replaces the load store. On success it returns early. A
	 * null playlist, a null or empty filename, or an IOException all reach ERROR_SAVING with an
	 * error broadcast naming the file.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			playlistStore = new Playlist.PlaylistStore( playlist );
			if ( playlistStore != null )
				try {
					playlistStore.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
					return;
				} catch ( IOException e ) {
					e.printStackTrace( );
				}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * The field and the preference are updated together; commit() writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatusPreference( "STATUS", status );
	}

	private void saveStatusPreference( String key, PlaylistStatus status ) {
		SharedPreferences prefs = getSharedPreferences( PLAYLIST_MANAGER_PREFS, MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit( );
			if ( editor != null ) {
				editor.putString( key, status.name( ) );
				editor.commit( );
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent( );
		broadcastIntent.setAction( BROADCAST_PLAYLIST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name( ) );
		if ( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	private void broadcastPlaylistSaved( String filename ) {
		Intent broadcastIntent = new Intent( );
		broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

}
