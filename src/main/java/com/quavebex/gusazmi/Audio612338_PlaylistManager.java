/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose actions begin with getPrefix().
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can query progress through the static readStatus helpers without binding to the
 * service. The latest loaded or expanded playlist is kept in the static loadedPlaylist, which
 * EXPAND uses as its seed and SAVE writes out. A CANCEL intent acts in onStartCommand on the main
 * thread, marking the current loader and expander, while onHandleIntent checks those marks after
 * the work returns.
 */
package com.quavebex.gusazmi;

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

public class Audio612338_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the running loader or expander
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance within the process.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio612338_PlaylistManager() {
		super("Audio612338_PlaylistManager");
	}

	/**
	 * Only action strings use this prefix; extra keys use their own constant prefix.
	 */
	public static String getPrefix() {
        return "com.quavebex.gusazmi.Audio612338.PlaylistManager.";
	}
	
	/**
	 * Carries the current status so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * maxAgeMillis <= 0 turns off the age check. Example: with one day (86,400,000 ms), a file
	 * saved 25 hours ago is STALE and null is returned. A timestamp in the future also counts as
	 * stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stored in the field before loading so a CANCEL arriving meanwhile can mark this loader
		// cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		Playlist playlist = null;
		try {
			// The time is taken before loading, so the load's own duration does not count toward
			// the age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled or failed load returns null and leaves the status as the caller set it.
			if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.State.FAILED) {
				final long age = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent publishes it and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * A null or empty filename or a null playlist fails straight away with ERROR_SAVING; otherwise
	 * status goes SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
	    if (playlist == null || filename == null || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    	return;
	    }
	    setStatus(PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy leaves this loader uncancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Field and preferences are updated together so in-process and preference readers agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
        saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = this.getSharedPreferences(
        	"com.quavebex.gusazmi.Audio612338.PlaylistManager", 
        	MODE_PRIVATE
        );
        if (preferences != null) {
        	final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the next
                // step runs.
                editor.commit();
            }
        }
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name matching no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
        	"com.quavebex.gusazmi.Audio612338.PlaylistManager", 
        	MODE_PRIVATE
        );
        if (preferences != null) {
        	if (preferences.contains("STATUS")) {
        		result = PlaylistStatus.valueOf(
        			preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
        		);
        	}
        }
        return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}

	/**
	 * A max age of 0 turns off the staleness check; without this extra onHandleIntent uses one
	 * day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
			getPrefix() + "action.LOAD", 
			null, 
			context, 
			Audio612338_PlaylistManager.class
		);
    	intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only while pending or running; the expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) { // if we're just saving, do not cancel
			if (playlistLoader != null) {
				if (playlistLoader.state == Playlist.PlaylistLoader.State.PENDING
						|| playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
					|| playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.quavebex.gusazmi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancellation outranks a successful read: loadedPlaylist is not replaced
					// and an error is broadcast instead.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers can fetch it through
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
							i.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						} else {
							final Intent i = new Intent();
							i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// seedPlaylist is the snapshot being expanded; loadedPlaylist is replaced only on
				// success.
				final Playlist playlist, seedPlaylist = loadedPlaylist;
				if (seedPlaylist != null) {
					final String playlistId = seedPlaylist.id;
					// All four ids must name string-array resources; a missing extra yields 0.
					final int filesResId = intent.getIntExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.quavebex.gusazmi.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.quavebex.gusazmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.quavebex.gusazmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME");
			        // An empty filename turns off saving after expansion even when the flag is
			        // true.
			        final boolean saveAfterExpanding = (!"".equals(filename) && 
			        intent.getBooleanExtra("com.quavebex.gusazmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, seedPlaylist.id); // we know it was loaded
			        	playlist = null;
			        } else if (seedPlaylist != null) {
			        	final Resources resources = getResources();
			        	if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] tracktypes = resources.getStringArray(trackTypesResId);
								// Copies the seed's current track, repeat and shuffle modes and
								// position, so playback state carries over.
								playlistExpander.currentIndex = seedPlaylist.currentIndex;
								playlistExpander.repeat = seedPlaylist.repeatMode;
								playlistExpander.shuffle = seedPlaylist.shuffleMode;
								playlistExpander.position = seedPlaylist.position;
								playlist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
							} else playlist = null;
			        	} else playlist = null;
			        } else playlist = null;
			        // Checked before the result, so a cancelled expansion discards any playlist it
			        // built.
			        if (playlistExpander != null && playlistExpander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId); // we know it was loaded
			        } else if (playlist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// Order: AudioService is told, loadedPlaylist is replaced, the broadcast
				    	// is sent, then the optional save runs on this same thread, so the next
				    	// queued intent waits for it.
				    	AudioService.onPlaylistExpanded(playlist);
						final Intent i = new Intent();
						i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						i.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
			        } else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId); // we know it was loaded
			        }
				} else {
					// Reached when EXPAND arrives before any playlist has been loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null); // don't know if it was loaded
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever loadedPlaylist holds; a null one ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME"));
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// mark work already running in onHandleIntent; stopSelf then ends the service, which
			// runs onDestroy.
			if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				this.stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, where CANCEL does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}

}
