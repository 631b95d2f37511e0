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

/**
 * The PlaylistManager is designed to be called from other components to perform a
 * number of Playlist related tasks, including:
 * <ul>
 * <li>loading an entire playlist.</li>
 * <li>saving an entire playlist.</li>
 * <li>expanding a "skeleton" playlist.</li>
 * </ul>
 * The various actions are initiated by calling {@link android.content.Context#startService}
 * with the relevant intent (see <code>onHandleIntent</code>) then completion notification is
 * via broadcast intents.
 */
public class Audio338067_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.obvavik.maherzain.Audio338067.PlaylistManager";

	/**
	 * Extra keys use a different prefix from the action names, so senders must use these constants
	 * rather than building keys from ACTION_PREFIX.
	 */
	public static final String EXTRA_PREFIX = "com.obvavik.maherzain.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	public static final String BROADCAST_PREFIX =  ACTION_PREFIX + ".broadcast";

	/**
	 * Broadcast sent when a playlist has been fully loaded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static so it outlives each service instance; ACTION_EXPAND and ACTION_SAVE both work
	 * on it.
	 */
	private static Playlist lastPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Storage loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio338067_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// normal is to load any file, regardless of age
		long maxAge = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		
		return intent;
	}
	
	public Audio338067_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(Audio338067_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Load the playlist file, so long as it is not older than the maxAge parameter.
	 * Reading the file can be slow, so this method should not be called on the UI thread.
	 * @param filename
	 * @param maxAgeMillis the allowed age of the playlist file; 0 or less disables the age check.
	 * @return the raw playlist, if read successfully, else null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.Storage();
		if (loader != null) {
			try {
				long fileAge;
				// Now is captured before the read, so the time spent loading is not added to the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileAge = now - loader.timestamp;
					// The age check only applies when maxAgeMillis is above 0. A negative age,
					// meaning a file timestamp later than now, also counts as stale. For example,
					// with a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms before
					// now is STALE.
					if ((maxAgeMillis > 0) 
							&& ((fileAge < 0) || fileAge > maxAgeMillis)) {
						// we're done, the playlist file is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					// we'll tell the world we've been successful...
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Allow any other component to determine the status of this service.
	 * @param context
	 * @return the last status stored by the Playlist Service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status is kept in SharedPreferences, not only in the field, so components without a
		// reference to this service can read it.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		String pref;
		if (prefs != null && prefs.contains("STATUS")) {
			pref = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name does not match a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(pref);
		}
		return result;
	}

	public static String getActionPrefix() {
		// The trailing dot lets callers test action strings with startsWith without matching a
		// longer prefix.
		return ACTION_PREFIX + ".";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Storage(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				// ignore and use other broadcast message below
				e.printStackTrace();
			}
		}
		// invalid arguments or the write failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
        // The broadcast carries the current status, so callers must call setStatus before
        // broadcastError for receivers to see the reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus lastStatus = readStatus(context);
		if (lastStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus lastStatus = readStatus(context);
		// EXPANDING counts as loading because an expansion can end in a save.
		if (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus lastStatus = readStatus(context);
		// EXPANDING counts as saving because an expansion can end in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		if (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any broadcast. onCreate always runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left uncancelled, so only loads are cut short when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.Storage.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// all actions are handled on the worker thread, so completion
		// is notified via broadcasts
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String mainFilename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				if (mainFilename == null || "".equals(mainFilename)) {
					// have nothing to load so just notify listeners and exit
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(mainFilename, null);
				} else {
					playlist = loadPlaylist(mainFilename, maxAgeMillis);
					// another call may occur to cancel load before we finish from the above
					// loading of the file so check again here and process the file if it was read
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(mainFilename, null);
					} else if (playlist != null) {
				        Intent broadcastIntent;
						if (playlist != null) {
					        broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
					        // The playlist is stored before the broadcast, so receivers that call
					        // getLastPlaylist get this playlist.
					        setLastPlaylist(playlist);
					        broadcastIntent.putExtra(EXTRA_FILENAME, mainFilename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
				        Intent broadcastIntent;
						// nothing was loaded so notify listeners
				        broadcastIntent = new Intent();
				        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, mainFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the last playlist with the track data from the given
				// resource arrays.  Optionally, the expanded playlist can be saved
				// to a file.
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getLastPlaylist();
				String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null) {
                    // Each missing id extra defaults to 0, which is not a valid resource id. All
                    // four arrays are therefore required for getStringArray.
                    int expandedFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expandedTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expandedDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int expandedTrackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveExpansion = false;
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			        // Only an empty string turns saving off. A missing (null) filename still
			        // allows saveExpansion, and savePlaylist then reports ERROR_SAVING.
			        if (!"".equals(playlistFilename)) {
                        saveExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	        	
			        }
					if (!cancelled) {
						Resources resources = null;
						if (currentPlaylist != null) {
							resources = getResources();
						}
						if (resources != null) {
                            expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                String[] expandedFilenames = resources.getStringArray(expandedFilesRes);
                                String[] expandedTitles = resources.getStringArray(expandedTitlesRes);
                                String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsRes);
                                String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesRes);
                                // The rebuilt playlist keeps the id and metadata of the skeleton;
                                // only the tracks come from the resource arrays.
                                expander.description = currentPlaylist.description;
        						expander.artist = currentPlaylist.artist;
        						expander.folder = currentPlaylist.folder;
        						expander.language = currentPlaylist.language;
                                playlist = expander.addTracks(expandedFilenames, expandedTitles, 
                                		expandedDescriptions, expandedTrackTypes)
                                					.build();
                            }
                        }
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					if (expander != null && expander.isCancelled()) {
						// expansion was cancelled, still need to notify in case UI is active
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
				        Intent broadcastIntent;
					    if (playlist != null) {
					        broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
					        // The playlist is stored before the broadcast, so receivers and a
					        // later ACTION_SAVE see the expanded playlist.
					        setLastPlaylist(playlist);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveExpansion) {
							// we also save the expanded file
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						// no expanded playlist, so notify consumers which playlist
						// failed to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// nothing to expand so just finish
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set first so isSaving reports true even when there is no last playlist
				// and the save fails at once.
				setStatus(PlaylistStatus.SAVING);
				// save the 'last' playlist
				Playlist playlist = getLastPlaylist();
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// set a flag, rather than the status, that is read by the
				// ongoing processing in onHandleIntent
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

}
