/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, against a single static current playlist. Each step records a status both in a
 * field and in SharedPreferences, so other components can read it through the static getStatus
 * helpers without a running service. Outcomes are announced with local broadcasts whose extras
 * carry the filename, the playlist id or the status. CANCEL is acted on in onStartCommand on the
 * main thread: it sets the cancelled flag and cancels the active storage or builder, and the
 * worker checks for this after loading or expanding.
 */
package com.obvavik.maherzain;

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

public class Audio338065_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances; LOAD and EXPAND replace it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist						currentPlaylist	= null;
	private LocalBroadcastManager				broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus				status			= PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent storage object, for a load or a save; the main thread may mark it
	 * CANCELLED while the worker uses it.
	 */
	private volatile Playlist.Storage	loader			= null;
	private volatile Playlist.Builder	expander		= null;
	/**
	 * Once set by a CANCEL intent, later LOAD requests in this instance report CANCELLED_LOADING
	 * and EXPAND requests report CANCELLED_EXPANDING.
	 */
	private volatile boolean					cancelled		= false;
	
	public Audio338065_PlaylistManager() {
		super("Audio338065_PlaylistManager");
	}
	
	static Intent loadIntent( Context context, String playlistFilename ) {
		Intent load_intent = new Intent(ACTION_LOAD, null, context, Audio338065_PlaylistManager.class);
		load_intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 disables the age check in loadPlaylist
		load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load_intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed; in that last case the status stays LOADING. Example: with a one-day
	 * limit of 86,400,000 ms and a file stamped two days ago, age is 172,800,000, so the status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist( final String playlistFilename, long oldest_to_load_millisecs ) {
		Playlist loaded_playlist = null;
		
		loader = new Playlist.Storage();
		if (loader != null) {
			try {
				// Captured before the load, so age is measured from the start of the request.
				final long current = System.currentTimeMillis();
				
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = current - loader.timestamp;
					
					if (oldest_to_load_millisecs > 0) {
						// A negative age, meaning a timestamp in the future, is treated as stale
						// as well.
						if ((age < 0) || (age > oldest_to_load_millisecs)) {
							setStatus(PlaylistStatus.STALE);
							
							return loaded_playlist;
						}
					}
					
					loaded_playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the playlist before onHandleIntent sends its
					// broadcast.
					AudioService.onPlaylistLoaded(loaded_playlist);
				}
			} catch (final FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded_playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus( ContextWrapper wrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Every action and broadcast name is built from this, e.g. ACTION_LOAD is the prefix plus
	 * "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.obvavik.maherzain." + "Audio338065" + ".PlaylistManager.";
	}
	
	static void setPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * carrying that filename, which may be null.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the loader field, so onDestroy can see that a save is in progress.
			loader = new Playlist.Storage(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (final IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the stored preference in step, so getStatus in other components sees
	 * each change.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		
		saveStatus(PREFS_STATUS_KEY, status);
	}
	
	private void broadcastSaved( String filename ) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus( String status_key, PlaylistStatus status ) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(status_key, status.name());
				
				// commit writes synchronously, so the new status can be read back as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Puts the current status in the broadcast, so setStatus must be called before this.
	 */
	private void broadcastError( String filename, String playlist_id ) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper wrapper ) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper wrapper ) {
		PlaylistStatus status = getStatus(wrapper);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding( ContextWrapper wrapper ) {
		PlaylistStatus status = getStatus(wrapper);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a save in progress runs on; a running or
		// pending load or expansion is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.Storage.State.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					
					// Checked after the load returns, since cancellation arrives from the main
					// thread while it runs.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
					}
					else {
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why, e.g. STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without throwing.
						broadcast_intent.putExtra(EXTRA_STATUS, status.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast_intent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so this request works on one playlist even if the static field
				// changes.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					final String playlist_id = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;
					final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// runs and reports ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else {
						if (unexpandedPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								expander = new Playlist.Builder(unexpandedPlaylist.id,
										unexpandedPlaylist.folder);
								if (expander != null) {
									String[] files = resources.getStringArray(filesArrayResourceId);
									String[] titles = resources.getStringArray(titlesArrayResourceId);
									String[] descriptions = resources.getStringArray(descriptionsArrayResourceId);
									String[] types = resources.getStringArray(trackTypesArrayResourceId);
									
									// The builder starts from the current playlist's arrays, and
									// the arrays read from resources are then passed to addTracks.
									expander.files = unexpandedPlaylist.files;
									expander.descriptions = unexpandedPlaylist.descriptions;
									expander.titles = unexpandedPlaylist.titles;
									expander.trackTypes = unexpandedPlaylist.trackTypes;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					
					// Checked after build, since a CANCEL can land while tracks are being added.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast_intent);
						}
						
						// Saving comes after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.Storage.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The one preferences file that saveStatus writes and getStatus reads.
	 */
	private static final String	PREFS_NAME							= "com.obvavik.maherzain.Audio338065.PlaylistManager";
	private static final String	PREFS_STATUS_KEY					= "STATUS";
	
	private static final String	ACTION_CANCEL						= getActionPrefix() + "action.CANCEL";
	private static final String	ACTION_EXPAND						= getActionPrefix() + "action.EXPAND";
	private static final String	ACTION_LOAD							= getActionPrefix() + "action.LOAD";
	private static final String	ACTION_SAVE							= getActionPrefix() + "action.SAVE";
	
	private static final String	EXTRA_SAVE_AFTER_EXPANDING			= "com.obvavik.maherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID			= "com.obvavik.maherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_FILES_RES_ID					= "com.obvavik.maherzain.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID					= "com.obvavik.maherzain.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_STATUS						= "com.obvavik.maherzain.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_MAX_AGE_MILLISECS				= "com.obvavik.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_FILENAME						= "com.obvavik.maherzain.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_TRACK_TYPES_RES_ID			= "com.obvavik.maherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_PLAYLIST_ID					= "com.obvavik.maherzain.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String	ACTION_BROADCAST_PLAYLIST_EXPANDED	= getActionPrefix()
																			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String	ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix()
																			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	ACTION_BROADCAST_PLAYLIST_SAVED		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String	ACTION_BROADCAST_ERROR				= getActionPrefix() + "broadcast.ERROR";
	private static final String	ACTION_BROADCAST_PLAYLIST_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
}
