/*
 * Shows an audio playlist, drives playback through a bound AudioService and keeps each track's
 * download state in step with a bound AudioCacheService. onCreate builds the list at once from
 * string-array resources, or asks Audio612338_PlaylistManager to load or expand it; that answer
 * arrives later as a local broadcast handled by PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop reverses these steps. Playback changes
 * come back from the service as broadcasts to AudioServiceReceiver, which updates the seek bar,
 * title, play and pause buttons and list rows. Context-menu actions, the ringtone permission steps
 * and the two track-info dialogs share pending fields that carry a request across dialogs, system
 * screens and recreation, while shuffle and repeat modes persist in a shared preferences file.
 */
package com.quavebex.gusazmi;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for each transport button wired in onCreate, and as PlaylistAdapter's
 * row-tap and context-menu listener, so row gestures arrive here as a track index into playlist.
 */
public class Audio612338 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * Static, so one resolver is shared by every instance of this screen; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentResolver parentReachability = new AndromoActivity.ParentResolver();
    /**
     * Position of this class's simple name in R.array.activity_000_classes, found in onCreate, or
     * -1 when no entry matches; ActivityUtils.getActivityTitle uses it for the fallback share
     * text.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is compared with R.string.no_track to decide whether a
     * real title is already on screen, and it is saved across recreation under "StatusText".
     */
    private String statusText;
    /**
     * Filled by audioServiceConnection. Neither onServiceDisconnected nor onStop clears it;
     * onDestroy does, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Kind of tone being set (1 ringtone, 2 notification, 3 alarm, matching the context-menu
     * groups and the permission request codes) and the track index it is for; -1 in both means no
     * request is in flight. They carry one request across the write-settings screen and the
     * storage permission prompt.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and the time labels; applyColorTheme,
     * called at the end of onCreate, overwrites this and accentColor.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyColorTheme derives it
     * from the toolbar theme's secondary text color when that theme exists, otherwise it equals
     * normalColor.
     */
    private int accentColor = -536870913;
    /**
     * Set before bindService so onStart does not bind a second time while the first connection is
     * still pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected, so a disabled action does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu whether the share action is pinned to the toolbar as an icon
     * or removed from the menu.
     */
    private boolean shareMenuVisible = true;
    private boolean textBlinking = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread,
     * where dialogs can be shown and removed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog, onSaveInstanceState and
     * the cover helpers; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Display rotation captured in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * True while dialog 2 is meant to be visible. Both of its dismiss paths clear it, and it is
     * saved so the scroll offset is captured and the dialog contents restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog: onSaveInstanceState reads it from the scroll view,
     * onPrepareDialog posts it back, and each new fetch resets it to 0 so fresh info starts at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * Text for dialog 2's rows. onPrepareDialog hides a row whose value is null or empty, and all
     * six values are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; cleared when the fetch finishes,
     * fails or is cancelled. It is saved as a Parcelable under "GettingTrackInfo", and its
     * presence on restore makes onCreate reload an expandable list with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for pendingTrackItem; cancelled with interruption by dialog 3's cancel
     * listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewStreamUrl compares stream URLs against this value. It is kept across recreation under
     * the key "LastBad7Html", which must match in onCreate and onSaveInstanceState.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the playlist comes from Audio612338_PlaylistManager instead of the fixed resource
     * arrays; it gates saving in onStop and reloading in onRestart, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed by
     * whichever of onServiceConnected or updateAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private boolean configChanging;
    /**
     * Shows playlist through a PlaylistAdapter that updateAdapter creates once and afterwards
     * re-points at each new list.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It can be swapped for the service's own instance when both
     * describe the same list, or for a list loaded or expanded by the playlist manager; onStop
     * saves it when expandable.
     */
    private Playlist playlist;
    /**
     * Reacts to the bind made in onStart or playTrack. It reconciles this screen's list with
     * whatever the service already holds, then runs any pending auto-play, so a track requested
     * before binding finished starts once the service is known.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference; a null result leaves
            // audioService null, which every check below allows for.
            Audio612338.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio612338.this.serviceBound = true;
            // Redrawn now because onStart drew the controls before the service was known, which
            // shows the no-track state.
            Audio612338.this.refreshPlaybackUi();
            // A service already paused on this list makes the elapsed time blink, the same as a
            // Paused broadcast would.
            if (Audio612338.this.audioService != null && Audio612338.this.isPlayingThisPlaylist()
                    && Audio612338.this.audioService.getState() == AudioService.State.Paused) {
                Audio612338.this.startBlinking();
            }
            if (Audio612338.this.playlist != null && Audio612338.this.audioService != null) {
                Playlist ps = Audio612338.this.audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that isSame as ours, and we
                // adopt its instance so the current index and state in the rows match what plays;
                // it holds nothing or an empty list, and it takes ours; or it holds a different
                // list, which is left alone so its playback is not disturbed.
                if (ps != null && ps.size() != 0) {
                    if (Audio612338.this.playlist.isSame(ps)) {
                        Audio612338.this.playlist = ps;
                        Audio612338.this.audioService.startPosition = 0;
                        Audio612338.this.audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio612338.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(ps);
                        }
                    }
                } else {
                    Audio612338.this.audioService.setPlaylist(Audio612338.this.playlist);
                    Audio612338.this.audioService.startPosition = 0;
                    Audio612338.this.audioService.setResumeRequested(false);
                }
                // An explicit track from the intent wins over autoPlayFirst; both are cleared
                // after use so a later reconnect does not restart playback.
                if (Audio612338.this.autoPlayTrack >= 0) {
                    Audio612338.this.playTrack(Audio612338.this.autoPlayTrack);
                    Audio612338.this.autoPlayTrack = -1;
                    Audio612338.this.autoPlayFirst = false;
                } else if (Audio612338.this.autoPlayFirst) {
                    Audio612338.this.playTrack(0);
                    Audio612338.this.autoPlayFirst = false;
                }
            }
            // Drawn after the service is known because the mode getters can fall back on the
            // service when no list is loaded.
            Audio612338.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            Audio612338.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Points the cache service at the shared file "audio_cache.dat", folds in this screen's older
     * per-screen cache file when needed, then starts a CacheSyncTask to reconcile cache entries
     * with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio612338.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            Audio612338.this.cacheBound = true;
            AudioCacheService cacheService = Audio612338.this.audioCacheService;
            // Example: a cache open as "other.dat" is saved and closed before switching; a cache
            // open under a null or empty name is switched with the flag true; with no cache loaded
            // at all the file is set with the flag false. Nothing changes when "audio_cache.dat"
            // is already current.
            if (cacheService.cache != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                    if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                        cacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        // Save the previously open cache before switching to this one
                        cacheService.startSave(cacheService.currentFileName);
                        cacheService.closeCache(cacheService.currentFileName);
                        cacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.setCurrentFile("audio_cache.dat", false);
            }
            // Merges "Audio612338_cache.dat" into the current cache through AudioCacheLoader, with
            // MERGE_AND_DELETE set, when the service reports no such cache and that file is not
            // the one already open.
            if (!AudioCacheService.hasCache(cacheService, "Audio612338_cache.dat")
                    && !"Audio612338_cache.dat".equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.quavebex.gusazmi.extra.FILENAME", "Audio612338_cache.dat");
                intent.putExtra("com.quavebex.gusazmi.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The task reads this screen through its activity field, so that field must be set
            // before execute; a new task is started on each connection, and onStop cancels it.
            Audio612338.this.cacheSyncTask = new CacheSyncTask();
            Audio612338.this.cacheSyncTask.activity = Audio612338.this;
            Audio612338.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The audioCacheService reference itself is left in place; only the flag and
            // audioCache are reset.
            Audio612338.this.cacheBound = false;
            Audio612338.this.audioCache = null;
        }
    };
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshMenu runs before the menu item exists, so onCreateOptionsMenu expands
     * the action once it is created; saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * The refresh item whose expanded action view marks expansion in progress; null when the menu
     * has no refresh action or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * These views are looked up lazily on first use; onStop drops titleView and seekBar so they
     * are found again on the next start.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private AudioCacheApi audioCache;
    /**
     * Each tick swaps the elapsed-time label between visible and invisible, which keeps its
     * space. textBlinking holds the state the next tick will apply.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (Audio612338.this.currentTimeView != null) {
                Audio612338.this.currentTimeView.setVisibility(Audio612338.this
                        .textBlinking ? View.VISIBLE : View.INVISIBLE);
                Audio612338.this.textBlinking = !Audio612338.this.textBlinking;
            }
        }
    });
    /**
     * Polls the service for its position every 1000 ms and reposts itself only while the service
     * reports playing, so pausing or stopping ends the loop; refreshPlaybackUi starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio612338.this.audioService != null && Audio612338.this.seekBar !=
                    null) {
                int seekPosition = Audio612338.this.audioService.getPosition();
                // getPosition returns -1 when there is no position, and the label then shows 0:00.
                if (seekPosition != -1) {
                    Audio612338.this.seekBar.setProgress(seekPosition);
                    Audio612338.this.setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    Audio612338.this.seekBar.setProgress(seekPosition);
                    Audio612338.this.setCurrentTime("0:00");
                }
                if (Audio612338.this.audioService.isPlaying()) {
                    Audio612338.this.seekBar.postDelayed(Audio612338.this.seekBarUpdater,
                            1000);
                }
            }
        }
    };

    /**
     * The same array onCreate searches to set activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612338_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the controls bar's color unchanged; the foreground goes to
     * applyColorTheme, where -1 means derive the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout v = (LinearLayout) this.findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(fgColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the saved tone request continues
     * with the storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequest != -1 && this.pendingTrack != -1) {
                    this.requestStoragePermission(this.pendingRequest, this.pendingTrack);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport bar. Play hands this screen's list to the service and starts it at the
     * list's current index; pause and stop are plain service intents; previous and next go to the
     * service when it plays this list, and otherwise only move the highlighted track.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The list is re-sent on every play so the service plays this screen's list
                    // even if it was holding another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this
                            .audioService.getClass());
                    // With no playlist loaded the service is asked for index 0.
                    playIntent.putExtra("com.quavebex.gusazmi.extra.TRACK_INDEX", this
                            .playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.quavebex.gusazmi.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this
                            .audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this
                            .audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this
                            .audioService.getClass()));
                } else {
                    // With no service on this list, the selection moves locally and the rows are
                    // redrawn to show the new current track; nothing starts playing.
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this
                            .audioService.getClass()));
                } else {
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; setShuffleMode persists the choice,
                // updates the indicator and shows the toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string
                            .audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string
                            .audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string
                                .repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string
                                .repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string
                                .repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * is the row index, which onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm,
     * 4 share, 6 info, 11 download and play, 12 download, 13 cancel, 14 play, 15 play downloaded,
     * 16 pause, 17 stop, 18 reset, 19 delete download.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // A missing playlist or an invalid index yields an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only on a device that reports telephony.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string
                        .audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string
                        .audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string
                        .audio_context_menu_share);
            }
            // The download and playback actions are offered only where their handlers act.
            if (item != null) {
                // Both values are false while the cache service is not bound, so then the entries
                // below treat the track as neither cached nor downloading.
                boolean cached = this.audioCacheService != null && this.audioCacheService.isCached(item.uri);
                boolean downloading = this.audioCacheService != null && this.audioCacheService.isDownloading(item.uri);
                // Pause, stop and reset apply only when the service holds this list and this row
                // is its current track.
                boolean serviceOnThisTrack = this.audioService != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                // Example: a downloadable file that is neither cached nor downloading gets
                // download-and-play and download; once cached it gets play-downloaded and delete
                // instead, and while downloading it gets cancel.
                if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play_downloaded);
                } else {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }
                if (serviceOnThisTrack && this.audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                if (serviceOnThisTrack && !this.audioService.isStopped()) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_reset);
                }
                if (cached) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * A negative index, such as RecyclerView's NO_POSITION, is ignored.
     */
    @Override
    public void onItemClicked(int index) {
        if (index < 0) return;
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the row index set in onCreateContextMenu and the group id is the action;
     * an item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // A service intent built by a case is started once after the switch, and trackEvent marks
        // playback actions; a case that starts its own intent clears serviceIntent so it is not
        // sent twice.
        Intent serviceIntent = null;
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Tone groups 1 to 3: when the app may already write system settings, go straight to
            // the storage permission step; otherwise ask for write-settings access first. The
            // group number travels on as the request kind.
            case 1:
                if (!this.ringtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, index);
                    break;
                }
                this.requestWriteSettingsPermission(1, index);
                break;
            case 2:
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, index);
                    break;
                }
                this.requestWriteSettingsPermission(2, index);
                break;
            case 3:
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, index);
                    break;
                }
                this.requestWriteSettingsPermission(3, index);
                break;
            case 4:
                if (!this.shareEnabled) break;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        String message = this.listeningToText(audioItem);
                        // listeningToText returns empty for an item with neither title nor URI;
                        // the activity title then fills the message.
                        if (message.length() == 0) {
                            message = this.getString(R.string.listening_to, ActivityUtils.getActivityTitle
                                    (this, this.activityIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            // Download without playing: through the bound cache service directly or, when it is
            // not bound, through an intent started after the switch. Live streams and
            // non-downloadable items are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) break;
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(audioItem.uri);
                            break;
                        } else {
                            serviceIntent = new Intent(
                                    "com.quavebex.gusazmi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.quavebex.gusazmi.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            // Download and play: a PendingIntent to AudioService's PLAY action goes to the cache
            // service, directly or under AUTOPLAY_INTENT. It carries the track index, playlist id,
            // manager prefix and title, plus a second PendingIntent that loads the saved playlist
            // file.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so two play intents for different
                        // tracks with one request code would resolve to the same PendingIntent and
                        // keep the first one's extras; each takes its code from
                        // RequestCodes.next().
                        int playRequestCode = RequestCodes.next();
                        PendingIntent resultPendingIntent = null;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.quavebex.gusazmi" +
                                ".audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quavebex.gusazmi.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.quavebex.gusazmi.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.quavebex.gusazmi.extra.PLAYLIST_ID",
                                    this.playlist.id);
                        }
                        playIntent.putExtra("com.quavebex.gusazmi.extra" +
                                        ".PLAYLIST_MANAGER_PREFIX",
                                Audio612338_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quavebex.gusazmi.extra.TITLE", title);
                        }
                        // Points at "Audio612338_playlist.json", the same file savePlaylist and
                        // loadPlaylist use.
                        Intent playlistLoadIntent =
                                Audio612338_PlaylistManager.createLoadIntent(this,
                                        "Audio612338_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, loadRequestCode,
                                        playlistLoadIntent, 0);
                        playIntent.putExtra("com.quavebex" +
                                        ".gusazmi.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        resultPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (resultPendingIntent != null) {
                            // Without a bound cache service the download goes through a
                            // started-service intent; serviceIntent is cleared afterwards so the
                            // shared start after the switch does not send it again.
                            if (this.audioCacheService == null) {
                                serviceIntent = new Intent(
                                        "com.quavebex.gusazmi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.quavebex.gusazmi.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.quavebex.gusazmi.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                this.startService(serviceIntent);
                                serviceIntent = null;
                            } else {
                                this.audioCacheService.download(audioItem.uri, false, true, resultPendingIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
                break;
            // Cancelling acts only on an entry whose status is QUEUED or DOWNLOADING; the request
            // goes to FileDownloader with the URI, a timestamp and the name of the open cache
            // file.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.quavebex.gusazmi.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.quavebex.gusazmi.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.quavebex.gusazmi.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both entries take the same playTrack path; only their menu labels differ here.
            case 14:
            case 15:
                this.playTrack(index);
                trackEvent = true;
                break;
            // Groups 16 to 18 act only when the service holds this list and this row is its
            // current track, the same test onCreateContextMenu used to offer them.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean serviceOnThisTrack = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        serviceOnThisTrack = true;
                    }
                    if (serviceOnThisTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeRequested(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this
                                .audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean serviceOnThisTrack = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        serviceOnThisTrack = true;
                    }
                    if (serviceOnThisTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeRequested(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this
                                .audioService.getClass()));
                    }
                }
                break;
            // Reset rewinds the playing track with seekTo(0) and clears the position the cache
            // keeps for this track's URI; for a track that is not playing, only the cached
            // position is cleared, and only when the cache service is bound. Rows are redrawn when
            // anything was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    boolean serviceOnThisTrack = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        serviceOnThisTrack = true;
                    }
                    if (serviceOnThisTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeRequested(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getTrackUri(index), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getTrackUri(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Without a bound cache service, the DELETE intent is kept in serviceIntent and
            // started after the switch.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            serviceIntent = new Intent(
                                "com.quavebex.gusazmi.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", audioItem.uri);
                            break;
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the fetch
            // for pendingTrackItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (serviceIntent != null) {
            this.startService(serviceIntent);
        }
        if (trackEvent) {
            getEventName();
            this.getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, and obtains a playlist: built at once
     * from resource arrays when not expandable, or requested from Audio612338_PlaylistManager,
     * whose answer arrives later as a broadcast. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio612338_activity_title);
        // The controls layout is inflated into the stub; a failed inflate hides the stub.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep their own id rather than taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These fields may already hold a view from an earlier lookup, so only missing ones are
        // searched.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imagebutton = (ImageButton) this.findViewById(R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) this.findViewById(R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        // A fixed size tells RecyclerView its own bounds do not depend on the adapter contents, so
        // row changes need not remeasure the list.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The full class name is matched against the package name plus each array entry. For
        // example, the entry "Audio612338" in package com.quavebex.gusazmi matches
        // "com.quavebex.gusazmi.Audio612338".
        if (this.activityIndex == -1) {
            String[] navigationClassNames = this.getResources()
                    .getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0; i < navigationClassNames.length; i++) {
                if (className.equals(packagePrefix + navigationClassNames[i])) {
                    foundIndex = i;
                    break;
                }
            }
            this.activityIndex = foundIndex;
        }
        boolean hasTrackInfo = false;
        // Each key read here is written by onSaveInstanceState; a restored status text is put back
        // on the title at once.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent carries no track to auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the playlist manager is not busy loading or expanding, a list is obtained now;
        // otherwise the pending work will deliver one by broadcast.
        if (!Audio612338_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            // An expandable list is loaded from its saved file and the refresh action is kept in
            // the menu; the one-day max age becomes 0 when a track-info dialog was showing or
            // being fetched.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || hasTrackInfo) {
                    maxAge = 0;
                }
                this.loadPlaylist(maxAge);
            } else {
                String[] trackFiles = null;
                String[] trackTitles = null;
                String[] trackDescriptions = null;
                String[] trackTypes = null;
                Resources r = null;
                // Non-expandable: the list comes straight from four parallel string arrays (files,
                // titles, descriptions, types) with the stored shuffle and repeat modes, and is
                // shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio612338/playlist_1054957_805983_612338";
                builder.expansion = Playlist.Builder.Expansion.NOT_EXPANDABLE;
                r = this.getResources();
                trackFiles = r.getStringArray(R.array.Audio612338_track_files);
                trackTitles = r.getStringArray(R.array.Audio612338_track_titles);
                trackDescriptions = r.getStringArray(R.array.Audio612338_track_descriptions);
                trackTypes = r.getStringArray(R.array.Audio612338_track_types);
                builder.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.updateAdapter();
            }
        } else {
            // On a fresh start the flags are derived now; after recreation the restored values
            // stand. An expansion already running shows the progress action.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio612338_PlaylistManager.isExpanding(this)) this.showRefreshMenu();
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyColorTheme take its colors from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows fetched track info and dialog 3 is the progress shown while fetching;
     * showDialog keeps each created dialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog alertDialog;
        switch (which) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout
                        .audio_track_info, null);
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle(R.string.track_info_dialog_title);
                // Both dismissals clear showingTrackInfo so recreation does not bring the dialog
                // back.
                alertDialog = dlgAlert.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int index) {
                        Audio612338.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio612338.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling stops the fetch, forgets the pending item so it is not saved for
                // recreation, and removes the dialog so the next showDialog(3) creates a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                alertDialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string
                        .getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio612338.this.trackInfoTask != null) {
                            Audio612338.this.trackInfoTask.cancel(true);
                            Audio612338.this.trackInfoTask = null;
                            Audio612338.this.pendingTrackItem = null;
                            Audio612338.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                alertDialog = super.onCreateDialog(which);
                break;
        }
        return alertDialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * fetch that fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            View v;
            View vLine;
            TextView v2;
            if (this.showingTrackInfo && this.trackInfoView != null) {
                v2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (v2 != null) {
                    // An empty or missing title falls back to R.string.track_has_no_title; the
                    // title row is never hidden.
                    v2.setText(this.trackInfoTitle != null && this.trackInfoTitle
                            .length() > 0 ? this.trackInfoTitle : this.getString(R
                            .string.track_has_no_title));
                }
                // Each optional row is a heading, a divider and a text view, shown together when
                // its value is non-empty and hidden with GONE otherwise, so empty rows take no
                // space.
                v = this.trackInfoView.findViewById(R.id.artist_heading);
                vLine = this.trackInfoView.findViewById(R.id.artist_line);
                v2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (vLine != null) vLine.setVisibility(View.VISIBLE);
                    if (v2 != null) {
                        v2.setText(this.trackInfoArtist);
                        v2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (vLine != null) vLine.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                }
                v = this.trackInfoView.findViewById(R.id.album_heading);
                vLine = this.trackInfoView.findViewById(R.id.album_line);
                v2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (vLine != null) vLine.setVisibility(View.VISIBLE);
                    if (v2 != null) {
                        v2.setText(this.trackInfoAlbum);
                        v2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (vLine != null) vLine.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                }
                v = this.trackInfoView.findViewById(R.id.year_heading);
                vLine = this.trackInfoView.findViewById(R.id.year_line);
                v2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (vLine != null) vLine.setVisibility(View.VISIBLE);
                    if (v2 != null) {
                        v2.setText(this.trackInfoYear);
                        v2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (vLine != null) vLine.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                }
                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                v2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (vLine != null) vLine.setVisibility(View.VISIBLE);
                    if (v2 != null) {
                        v2.setText(this.trackInfoShoutcast);
                        v2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (vLine != null) vLine.setVisibility(View.GONE);
                    if (v2 != null) v2.setVisibility(View.GONE);
                }
                View vHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View vLine2 = this.trackInfoView.findViewById(R.id.description_line);
                TextView tvDescription =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription
                        .length() > 0) {
                    if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                    if (vLine2 != null) vLine2.setVisibility(View.VISIBLE);
                    if (tvDescription != null) {
                        tvDescription.setText(this.trackInfoDescription);
                        tvDescription.setVisibility(View.VISIBLE);
                        // The saved offset is posted rather than applied at once, so it runs after
                        // the current setup of the dialog has finished.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio612338.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vHeading != null) vHeading.setVisibility(View.GONE);
                    if (vLine2 != null) vLine2.setVisibility(View.GONE);
                    if (tvDescription != null) tvDescription.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch. Live streams load stream metadata unless the
            // URL matches lastBadStreamUrl. Asset files go through AssetTrackInfoTask and everything
            // else goes through UriTrackInfoTask.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadStreamUrl, or a null URL, skips the network fetch and shows
                    // the info with StreamMetadata.none().
                    if (this.isNewStreamUrl(item.uri)) {
                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(StreamMetadata metadata) {
                                Audio612338.this.showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        // A bad status page makes this item's URL lastBadStreamUrl.
                        task.responseListener = new TrackInfoStreamListener(this, item);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.none());
                    return;
                }
                // Both outcomes fill the fields, clear the fetch state, swap dialog 3 for dialog 2
                // and start the info at its top; failure keeps only the item's own title and
                // description.
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public final void onTrackInfoDone(String file,
                                                       String artist, String title) {
                        // An artist equal to the file name, ignoring case, is dropped. Example:
                        // file "Song" with artist "song" leaves no artist row.
                        if (file != null && file.length() > 0 && file
                                .equalsIgnoreCase(artist)) artist = null;
                        // A missing or empty tag title falls back to the playlist's title for the
                        // item.
                        Audio612338.this.trackInfoTitle = title != null && title
                                .length() > 0 ? title : item.title;
                        Audio612338.this.trackInfoArtist = artist != null &&
                                artist.length() > 0 ? artist :
                                null;
                        Audio612338.this.trackInfoAlbum = null;
                        Audio612338.this.trackInfoYear = null;
                        Audio612338.this.trackInfoShoutcast = null;
                        Audio612338.this.trackInfoDescription = item
                                .description;
                        Audio612338.this.trackInfoScrollY = 0;
                        Audio612338.this.showingTrackInfo = true;
                        Audio612338.this.trackInfoTask = null;
                        Audio612338.this.pendingTrackItem = null;
                        Audio612338.this.removeDialog(3);
                        Audio612338.this.showDialog(2);
                    }

                    @Override
                    public final void onTrackInfoFailed() {
                        Audio612338.this.trackInfoTitle = item.title;
                        Audio612338.this.trackInfoArtist = null;
                        Audio612338.this.trackInfoAlbum = null;
                        Audio612338.this.trackInfoYear = null;
                        Audio612338.this.trackInfoShoutcast = null;
                        Audio612338.this.trackInfoDescription = item
                                .description;
                        Audio612338.this.trackInfoScrollY = 0;
                        Audio612338.this.showingTrackInfo = true;
                        Audio612338.this.trackInfoTask = null;
                        Audio612338.this.pendingTrackItem = null;
                        Audio612338.this.removeDialog(3);
                        Audio612338.this.showDialog(2);
                    }
                };
                // Assets are opened inside the playlist's folder when it has one: folder "music"
                // and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(this.getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new ItemTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read by UriTrackInfoTask
                // from its URI.
                UriTrackInfoTask task = new UriTrackInfoTask(callback);
                this.trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no item to look up, the progress dialog is removed on the next loop pass and a
            // toast says the info could not be got.
            if (this.uiHandler != null) {
                this.uiHandler.post(new TrackInfoUnavailableRunnable(this));
            }
        }
    }

    /**
     * Share is pinned as an icon when shareMenuVisible, else removed; refresh is kept only when
     * needRefreshAction, and a progress request recorded earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        MenuItem menuItem = null;
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) this.showRefreshMenu();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and the already filled menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Marks the checked entry of each mode submenu from the current modes; a repeat mode outside
     * ONE_TRACK and ALL_TRACKS marks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean disposition = false;
        switch (item.getItemId()) {
            case R.id.share:
                String str = "";
                // Share text prefers what a prepared service reports as now playing, skipping the
                // no-track text, and appends the playing item's URI if that item shares it.
                // Example: text "Song" and URI "u" give listening_to filled with "Song", then "
                // u". Without a prepared service the list's current item is used, and with neither
                // the activity title.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String serviceTitle = this.audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle
                            .equals(this.getString(R.string.no_track))) {
                        str = this.getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.shouldShareUri()) {
                        if (str.length() > 0) str += " ";
                        str += serviceItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = this.listeningToText(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = this.getString(R.string.listening_to, ActivityUtils.getActivityTitle(this,
                            this.activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                this.startActivity(shareIntent);
                disposition = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    disposition = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    disposition = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    disposition = true;
                }
                break;
            // This screen has no jump to the current track; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                disposition = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this
                            .audioService.getClass()));
                }
                disposition = true;
                break;
            // Saves the scroll position before expansion replaces the list, then asks the playlist
            // manager to expand it again.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                disposition = true;
                break;
            default:
                disposition = false;
        }
        // Unhandled items, and the shuffle items, which leave disposition false, also reach the
        // superclass.
        return disposition || super.onOptionsItemSelected(item);
    }

    /**
     * Binds both services and registers the three local receivers; each step is guarded so
     * repeated starts do not bind or register twice. The controls are drawn at once, and again
     * when the audio service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // With bindService this START intent is what the service's onBind receives;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent playIntent = new Intent("com.quavebex.gusazmi.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.quavebex.gusazmi.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.audioServiceConnection, Context
                    .BIND_AUTO_CREATE);
        }
        // Playback events from the service: state, now-playing text, position, track change and
        // error.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.gusazmi.broadcast.STATE_CHANGED");
            filter.addAction("com.quavebex.gusazmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavebex.gusazmi.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavebex.gusazmi.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavebex.gusazmi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // Results of SetRingtoneService, which setRingtoneFromItem starts.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quavebex.gusazmi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavebex.gusazmi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
                        filter);
            }
        }
        // Playlist manager outcomes for load, failed load, save, expansion and error.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.quavebex.gusazmi.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        this.refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable list unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers and stops
     * the blink.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio612338_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();
        // The task checks isCancelled between items, so it stops after the item in hand.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blinking starts again when the service reconnects in onStart.
        this.stopBlinking();
        // Dropped so refreshPlaybackUi and setTrackTitle look the views up again on the next
        // start.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list scroll and playlist state are saved on every pause, so restoreListScroll can reopen
     * at the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Keys must match those read in onCreate. pendingTrackItem is written only while a fetch is
     * pending, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll key is written only while dialog 2 is up with its view; otherwise it is
        // absent and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1 to 3 are the tone kinds used by requestStoragePermission. A grant sets that
     * tone for pendingTrack; a denial does nothing. The pending request is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrack, RingtoneManager
                            .TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrack, RingtoneManager
                            .TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrack, RingtoneManager
                            .TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * On return to an expandable screen, reads the manager's last status: EXPANDED re-runs
     * expansion and SAVED reloads the file with a one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio612338_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks Audio612338_PlaylistManager to load "Audio612338_playlist.json" subject to maxAge in
     * milliseconds. The answer is PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.quavebex.gusazmi.Audio612338.PlaylistManager.action.LOAD", null, this,
                Audio612338_PlaylistManager.class);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME",
                "Audio612338_playlist.json");
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(intent);
    }

    /**
     * The list is handed over through setLoadedPlaylist before the SAVE intent, which names only
     * the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.quavebex.gusazmi.Audio612338.PlaylistManager.action.SAVE", null, this,
                Audio612338_PlaylistManager.class);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME",
                "Audio612338_playlist.json");
        Audio612338_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a fresh expansion from the resource arrays. A default list with the same id and
     * current modes is registered first, the array resource ids and file name go in the intent,
     * and saving after expansion is requested. The progress action shows until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.quavebex.gusazmi.Audio612338.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio612338_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio612338/playlist_1054957_805983_612338";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist defaultPlaylist = builder.build();
        Audio612338_PlaylistManager.setLoadedPlaylist(defaultPlaylist);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio612338_track_files);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio612338_track_titles);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra" +
                        ".DESCRIPTIONS_RES_ID",
                R.array.Audio612338_track_descriptions);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio612338_track_types);
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME",
                "Audio612338_playlist.json");
        intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra" +
                ".SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * Installs playlist in the list view, restores the saved scroll row, and then runs a pending
     * auto-play if the service is known.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            this.restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on another list. Example: paused on this same list, the track
                    // is not restarted, but autoPlayTrack is still cleared.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                } else {
                    // Nothing pending, so there is nothing to clear.
                    return;
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * This shared preferences file keeps PLAYLIST_MODE and REPEAT_MODE under a fixed name.
     * getPreferences(Context.MODE_PRIVATE), used for list state, is instead private to this activity class.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.quavebex.gusazmi.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Builds "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the wish in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean waitUntilPrepared = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            waitUntilPrepared = false;
        }
        this.progressPending = waitUntilPrepared;
    }

    /**
     * Collapses the progress action and clears any recorded wish to show it.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString
                        (ringtoneType));
        }
        return this.getString(id);
    }

    /**
     * Second step of setting a tone, which needs WRITE_EXTERNAL_STORAGE. With the permission
     * granted, the tone is set at once and the pending request cleared. Otherwise the request
     * stays pending, and the system prompt, shown directly or after a rationale dialog, answers in
     * onRequestPermissionsResult with the request kind as its code.
     */
    private void requestStoragePermission(int what, int index) {
        this.pendingRequest = what;
        this.pendingTrack = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest
                    .permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest still holds the request kind, so the
                                        // request code matches the cases
                                        // onRequestPermissionsResult handles.
                                        ActivityCompat.requestPermissions(Audio612338
                                                        .this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio612338.this.pendingRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        Audio612338.this.pendingRequest = -1;
                                        Audio612338.this.pendingTrack = -1;
                                        return;
                                    default:
                                        Audio612338.this.pendingRequest = -1;
                                        Audio612338.this.pendingTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                Audio612338.this.pendingRequest = -1;
                                Audio612338.this.pendingTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest
                    .permission.WRITE_EXTERNAL_STORAGE}, what);
            return;
        }
        switch (what) {
            case 1:
                this.setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * First step of setting a tone when the app may not write system settings: explains why, then
     * opens this app's page of the write-settings screen with request code 50, which
     * onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int what, int index) {
        this.pendingRequest = what;
        this.pendingTrack = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.quavebex.gusazmi"));
                                Audio612338.this.startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio612338.this.pendingRequest = -1;
                                Audio612338.this.pendingTrack = -1;
                                return;
                            default:
                                Audio612338.this.pendingRequest = -1;
                                Audio612338.this.pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        Audio612338.this.pendingRequest = -1;
                        Audio612338.this.pendingTrack = -1;
                    }
                });
    }

    /**
     * Only a writable mount counts; a read-only mount fails this check.
     */
    private static boolean isExternalStorageMounted() {
        String mediaState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context
                .TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager, or when the phone type is anything other
        // than PHONE_TYPE_NONE.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Write-settings access became a runtime grant in Android 6.0 (API 23); earlier versions have
     * it from install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by its which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index to this activity's private preferences; commit writes
     * synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stored mode first, then the loaded list's mode, then the service's, then SEQUENTIAL. With
     * preferences available the stored lookup supplies its own default, so the later fallbacks
     * apply only when getModePreferences gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getStoredShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getStoredRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the list, updates the indicator, stores it under
     * "REPEAT_MODE" and shows message when non-empty; the menu paths pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) this.showToast(message);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks icon and tint per mode: OFF uses the plain icon in accentColor, ONE_TRACK the
     * single-track icon in normalColor, and ALL_TRACKS the plain icon, whose final tint is the
     * normalColor filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorToSet;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    colorToSet = this.accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    colorToSet = this.normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    colorToSet = this.normalColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorToSet, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this list, reshuffling it for SHUFFLE, and on the service's list, stores it
     * under "PLAYLIST_MODE", updates the indicator and shows message when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioServicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        if (this.audioService != null) audioServicePlaylist = this.audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            // For SHUFFLE the service's list reshuffles itself when this list has no order, or
            // when it has items and the order sizes differ; otherwise it takes this list's order.
            // Example: a 5-entry order against a 4-item service list makes the service reshuffle.
            audioServicePlaylist.shuffleMode = shuffleMode;
            // Reuse this list's shuffle order when it matches the service's list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) if (this.playlist == null || this.playlist
                    .shuffleOrder == null || (audioServicePlaylist.items != null && audioServicePlaylist
                    .items.size() != 0 && this.playlist.shuffleOrder.size() !=
                    audioServicePlaylist.items.size())) audioServicePlaylist.shuffle();
            else {
                // Copied into a new list so later shuffles of either list do not change the
                // other's order.
                audioServicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) this.showToast(message);
    }

    /**
     * SHUFFLE keeps the current icon and tints it normalColor; SEQUENTIAL resets the icon and
     * tints it accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorToSet;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R
                            .drawable.ic_shuffle_black_24dp));
                    colorToSet = this.accentColor;
                    break;
                case SHUFFLE:
                    colorToSet = this.normalColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R
                            .drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorToSet, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * A color of -1 means read the text color of the toolbar theme; when that theme attribute is
     * unset, normalColor keeps its previous value. accentColor is the theme's secondary text color
     * for normalColor, or normalColor itself without a theme. Buttons and time labels take
     * normalColor; the shuffle and repeat indicators take accentColor.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.normalColor = color;
            }
        } else {
            this.normalColor = color;
        }
        this.accentColor = this.normalColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
                    this.normalColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.normalColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.normalColor);
        }
    }

    /**
     * True when the service is known, a list is loaded and the service holds a list isSame as it;
     * the service need not be playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist
                .isSame(this.audioService.getPlaylist());
    }

    /**
     * Resolves path through the cache service to a file and checks that it exists; false without a
     * bound cache service or with a null or empty path.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Hands loadedPlaylist to the service while keeping its current track. When the service's list
     * differs field by field from playlist, it must still describe the same list as loadedPlaylist
     * or nothing is handed over. The current index then comes from the service's list if it still
     * points at the playing item, else from a search of loadedPlaylist, first by equals and then
     * by URI ignoring case.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist that = this.playlist;
                boolean equal = true;
                // Both callers assign loadedPlaylist to playlist first, so this compares the
                // service's list with the new one.
                if (that != serviceList) {
                    if (that != null) {
                        if (!ObjectUtils.equal(serviceList.type, that.type)
                                || !ObjectUtils.equal(serviceList.id, that.id)
                                || !ObjectUtils.equal(serviceList.title, that.title)
                                || !ObjectUtils.equal(serviceList.folder, that.folder)
                                || !ObjectUtils.equal(serviceList.shuffleMode, that.shuffleMode)
                                || !ObjectUtils.equal(serviceList.ownerClassName, that.ownerClassName)
                                || !ObjectUtils.equal(serviceList.repeatMode, that.repeatMode)
                                || !ObjectUtils.equal(serviceList.expansion, that.expansion)
                                || !ObjectUtils.equal(serviceList.items, that.items)
                                || !ObjectUtils.equal(serviceList.shuffleOrder, that.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!serviceList.isSame(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service plays uri "A.mp3" and the new list holds "a.mp3" at
                    // index 3 as an item not equal to it; the equals pass finds nothing and the
                    // URI pass picks 3.
                    int trackToPlay = serviceList.getCurrentIndex();
                    if (trackToPlay == -1 || !AudioItem.isSame(serviceList.getItem(trackToPlay),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        trackToPlay = -1;
                        if (currentItem != null) {
                            // Look the playing item up in the new list, first by identity, then by uri
                            if (loadedPlaylist.items != null) {
                                int count = loadedPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        trackToPlay = i;
                                        break;
                                    }
                                }
                            }
                            if (trackToPlay == -1) {
                                String currentUri = currentItem.uri;
                                if (loadedPlaylist.items != null && currentUri != null) {
                                    int count = loadedPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (currentUri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                            trackToPlay = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 from a failed search leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(trackToPlay)) {
                        loadedPlaylist.setCurrentIndex(trackToPlay);
                    }
                }
                loadedPlaylist.state = this.audioService.getState();
            }
            // With no list in the service, the loaded list is handed over without any index
            // matching.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Checks in order: writable external storage, a loaded list, a valid row, a non-live item, and
     * telephony for the ringtone type; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the list's folder and the type, and replies by broadcast
     * to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) item = this.playlist.getItem(position);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string
                                            .unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.quavebex.gusazmi" +
                                ".SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.quavebex.gusazmi" +
                                        ".SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        serviceIntent.putExtra("com.quavebex.gusazmi.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        this.startService(serviceIntent);
                        return;
                    }

                    Toast.makeText(this, this.getString(R.string
                                    .unable_to_set_live_stream, this
                                    .getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();

                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                        .LENGTH_LONG).show();

                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this
                .getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

    }

    /**
     * Redraws the transport bar from the service. When the service holds this list, the seek bar
     * is enabled, ranged to the track duration once prepared and kept moving by seekBarUpdater
     * while playing. Otherwise every control goes back to the no-track state and the list rows are
     * redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is set, or the no-track text is shown, so a message already
                    // on screen stays.
                    if (this.titleView == null || this.statusText == null || this
                            .statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    this.setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : ("0:00"));
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress,
                                                        boolean fromUser) {
                        // fromUser filters out setProgress calls made by the updater and
                        // broadcasts, so only drags reach seekTo; a drag while another list plays
                        // just moves the label.
                        if (fromUser && Audio612338.this.audioService != null) {
                            if (Audio612338.this.isPlayingThisPlaylist()) {
                                Audio612338.this.audioService.seekTo(progress);
                            }
                            Audio612338.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Rewinds the bar and label without telling the service.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * statusText is kept in step with the view so it survives recreation even before the view
     * exists.
     */
    private void setTrackTitle(String statusOrMessageText) {
        this.statusText = statusOrMessageText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusOrMessageText);
        }
    }

    /**
     * Pause replaces play only while isPlaying is true and the service holds this list; in every
     * other case play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The running flag keeps a second call from queuing another first tick.
     */
    private void startBlinking() {
        if (this.blinkHandler != null) {
            BlinkHandler handler = this.blinkHandler;
            if (!handler.running) {
                handler.handler.postDelayed(handler.runnable, handler.interval);
                handler.running = true;
            }
        }
    }

    /**
     * Nothing is stopped while the time view has not been looked up; otherwise the label is made
     * visible so it does not stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks index as current and, when the adapter has that row and the service is known, sends
     * the service this list and a PLAY intent for it. If the connection is not up, the same intent
     * is used to bind, so onServiceConnected redraws the controls.
     */
    private void playTrack(int index) {
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = adapter.getItem(index);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeRequested(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this
                    .audioService.getClass());
            playIntent.putExtra("com.quavebex.gusazmi.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Cleared so the next title update looks the view up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioServiceConnection, Context
                        .BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns false for a null URL or for the URL stored in lastBadStreamUrl.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    /**
     * Fills the dialog 2 fields for a live stream. With metadata the title gains two line breaks
     * and the stream's current title, and the stream block lists online status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year become empty so
     * their rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.none()) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + nl + nl + metadata.getTitle() : item.title;
            // A non-zero streamStatus shows the online text; zero shows offline.
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(nl)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(nl)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(nl)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when stream metadata arrives or is skipped. The pending state is cleared at once, and
     * the swap from dialog 3 to dialog 2 is posted to uiHandler so it runs on the main thread
     * whichever thread calls in.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio612338.this.removeDialog(3);
                    Audio612338.this.fillTrackInfo(item, metadata);
                    Audio612338.this.trackInfoScrollY = 0;
                    Audio612338.this.showingTrackInfo = true;
                    Audio612338.this.showDialog(2);
                    Audio612338.this.isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /** Clears the info dialog's cover, so an earlier track's art is not shown with new info. */
    void refreshCover() {
        ImageView cover = this.trackInfoView != null
                ? (ImageView) this.trackInfoView.findViewById(R.id.cover) : null;
        if (cover != null) {
            cover.setImageDrawable(null);
        }
    }

    /** Shows the info dialog's cover only while it holds the track's art. */
    void loadCover() {
        ImageView cover = this.trackInfoView != null
                ? (ImageView) this.trackInfoView.findViewById(R.id.cover) : null;
        if (cover != null) {
            cover.setVisibility(cover.getDrawable() != null ? View.VISIBLE : View.GONE);
        }
    }

    /** Starts the info about to be shown at its top, as the other paths to dialog 2 do. */
    void refreshInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Builds the share text. For example, title "Song" with artist "A" and conductor "C" gives
     * "Song (A, C)", followed by " " and the URI if the item shares it. Without a title, only the
     * URI is used. The result is wrapped in listening_to, or empty when there is neither.
     */
    private String listeningToText(AudioItem audioItem) {
        String strListeningTo = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String composer = audioItem.composer;
                String conductor = audioItem.conductor;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasConductor = conductor != null && conductor.length() > 0;
                String listeningToTitle = audioItem.title;
                if (hasArtist || hasComposer || hasConductor) {
                    listeningToTitle += " (";
                    if (hasArtist) {
                        listeningToTitle += artist;
                        if (hasComposer) {
                            listeningToTitle += ", " + composer;
                        }
                        if (hasConductor) {
                            listeningToTitle = listeningToTitle + ", " + conductor;
                        }
                    } else if (hasComposer) {
                        listeningToTitle += composer;
                        if (hasConductor) {
                            listeningToTitle = listeningToTitle + ", " + conductor;
                        }
                    } else if (hasConductor) {
                        listeningToTitle += conductor;
                    }
                    listeningToTitle += ')';
                }
                if (audioItem.shouldShareUri()) {
                    if (listeningToTitle.length() > 0) {
                        listeningToTitle += ' ';
                    }
                    listeningToTitle += audioItem.uri;
                }
                strListeningTo = listeningToTitle;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                strListeningTo = audioItem.uri;
            }
        }

        return strListeningTo.length() > 0 ? getString(R.string.listening_to, strListeningTo) : "";
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing,
     * walking playlist in the background. It reports whether any entry changed so onPostExecute
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio612338 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Boolean doInBackground(Void[] args) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Read-only storage counts as mounted here, unlike isExternalStorageMounted.
                String extState = Environment.getExternalStorageState();
                boolean extMounted =
                        Environment.MEDIA_MOUNTED.equals(extState) || Environment
                                .MEDIA_MOUNTED_READ_ONLY.equals(extState);
                // Queued downloads are started only when ConnectivityChecker allows downloading.
                boolean downloadInBackground = ConnectivityChecker.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSame(this.activity
                            .audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // With another list playing, the match below is never used, since
                        // playingThisPlaylist gates every status change that depends on it.
                        currentItem = AudioItem.empty();
                    }
                    changed = false;
                    int count = this.activity.playlist.size();
                    int i = 0;
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemAndCurrentMatch = false;
                            // Both URIs are normalized and compared ignoring case.
                            if (currentItem != null && item.uri != null && currentItem
                                    .uri != null) {
                                String normalizedItemUri = AudioItem.normalizeUri(item.uri);
                                String currentUri = AudioItem.normalizeUri(currentItem
                                        .uri);
                                if (normalizedItemUri.equalsIgnoreCase(currentUri)) {
                                    itemAndCurrentMatch = true;
                                }
                            }
                            if (this.activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(itemUri);
                                // A downloaded entry whose file is gone, or whose storage is not
                                // mounted, loses its flag; an entry marked DOWNLOADED without the
                                // flag gets it back if the file exists, or drops to NONE.
                                if (ci.downloaded) {
                                    boolean validCache = extMounted && this.activity
                                            .cachedFileExists(ci.filePath);
                                    if (!validCache) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean validCache = extMounted && this.activity
                                            .cachedFileExists(ci.filePath);
                                    if (validCache) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = ci
                                        .status;
                                if (downloadInBackground && status == CacheItem.CacheStatus
                                        .QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingThisPlaylist || !itemAndCurrentMatch) {
                                        this.activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // is.
                            if (playingThisPlaylist && itemAndCurrentMatch) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheStatus.PLAYING);

                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    changed = false;
                    int count = this.activity.playlist.size();
                    int i = 0;
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(itemUri);
                                if (ci.downloaded) {
                                    boolean validCache = extMounted && this.activity
                                            .cachedFileExists(ci.filePath);
                                    if (!validCache) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean validCache = extMounted && this.activity
                                            .cachedFileExists(ci.filePath);
                                    if (validCache) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or a pass with no changes skips the redraw.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavebex.gusazmi.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.quavebex.gusazmi.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces playlist with the
     * stored modes applied, is synced with the service and shown; a failed load starts expansion;
     * saves are ignored; an ERROR_EXPANDING status hides the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentList = false;
            if ("com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service holding no list counts as playing it.
                playingCurrentList = false;
                if (Audio612338.this.audioService != null) {
                    playingCurrentList = Audio612338.this.audioService.getPlaylist() == null
                            || Audio612338.this.audioService.getPlaylist().isSame(Audio612338.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Audio612338.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio612338.this.getShuffleMode();
                Playlist loadedPlaylist = Audio612338_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio612338.this.playlist = loadedPlaylist;
                    Audio612338.this.playlist.repeatMode = repeatMode;
                    Audio612338.this.playlist.shuffleMode = shuffleMode;
                    Audio612338.this.syncServicePlaylist(Audio612338.this.playlist);
                    Audio612338.this.updateAdapter();
                    Audio612338.this.updateModeIndicators();
                    Audio612338.this.savePlaylist();
                    // When the service was on the old list or on none, it is given the new
                    // instance and its start position reset.
                    if (playingCurrentList) {
                        Audio612338.this.audioService.setPlaylist(Audio612338.this.playlist);
                        Audio612338.this.audioService.startPosition = 0;
                    }
                    Audio612338.this.refreshPlaybackUi();
                    if (Audio612338.this.audioService != null && Audio612338.this.isPlayingThisPlaylist()
                            && Audio612338.this.audioService.getState() == AudioService.State.Paused) {
                        Audio612338.this.startBlinking();
                    }
                }
            } else if ("com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio612338.this.expandPlaylist();
            } else if ("com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingCurrentList = false;
                if (Audio612338.this.audioService != null) {
                    playingCurrentList = Audio612338.this.audioService.getPlaylist() == null
                            || Audio612338.this.audioService.getPlaylist().isSame(Audio612338.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Audio612338.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio612338.this.getShuffleMode();
                Playlist loadedPlaylist = Audio612338_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio612338.this.playlist = loadedPlaylist;
                    Audio612338.this.playlist.repeatMode = repeatMode;
                    Audio612338.this.playlist.shuffleMode = shuffleMode;
                    Audio612338.this.syncServicePlaylist(Audio612338.this.playlist);
                    Audio612338.this.updateAdapter();
                    Audio612338.this.updateModeIndicators();
                    if (playingCurrentList) {
                        Audio612338.this.audioService.setPlaylist(Audio612338.this.playlist);
                        Audio612338.this.audioService.startPosition = 0;
                    }
                }
                Audio612338.this.hideRefreshMenu();
            } else if (!"com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.quavebex.gusazmi.Audio612338.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.quavebex" +
                            ".gusazmi.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(statusText)) {
                            case ERROR_EXPANDING:
                                Audio612338.this.hideRefreshMenu();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, and ignores every one of them while the
     * service holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio612338.this.isPlayingThisPlaylist()) {
                if ("com.quavebex.gusazmi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.quavebex.gusazmi.extra.STATE");
                    intent.getIntExtra("com.quavebex.gusazmi.extra.PLAYER_TYPE", 0);
                    // Stopped rewinds the bar and clears the title unless it already shows
                    // no-track; Paused starts the blink; Playing redraws everything; Preparing
                    // shows the new title with the pause button and a rewound bar. The rows are
                    // redrawn after every state change.
                    switch (AudioService.State.valueOf(stateText)) {
                        case Stopped:
                            Audio612338.this.resetProgress();
                            Audio612338.this.updatePlayPauseButtons(false);
                            Audio612338.this.stopBlinking();
                            if (Audio612338.this.statusText != null && !Audio612338.this.statusText.equals(Audio612338.this.getString(R.string
                                    .no_track))) {
                                Audio612338.this.setTrackTitle("");
                                break;
                            }
                            break;
                        case Paused:
                            Audio612338.this.updatePlayPauseButtons(false);
                            Audio612338.this.startBlinking();
                            break;
                        case Playing:
                            Audio612338.this.refreshPlaybackUi();
                            Audio612338.this.updatePlayPauseButtons(true);
                            Audio612338.this.stopBlinking();
                            break;
                        case Preparing:
                            if (Audio612338.this.audioService != null) {
                                Audio612338.this.setTrackTitle(Audio612338.this.audioService
                                        .getNowPlayingText());
                            }
                            Audio612338.this.updatePlayPauseButtons(true);
                            Audio612338.this.stopBlinking();
                            if (Audio612338.this.seekBar != null) {
                                Audio612338.this.seekBar.setProgress(0);
                            }
                            Audio612338.this.setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio612338.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else if ("com.quavebex.gusazmi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio612338.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.quavebex.gusazmi.extra.SEEK_POSITION", 0);
                        Audio612338.this.seekBar.setProgress(position);
                        Audio612338.this.setCurrentTime(TimeFormat.format(position));
                        return;
                    }
                    return;
                } else if ("com.quavebex.gusazmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.quavebex.gusazmi" +
                            ".extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track label; while the service is stopped, new text
                    // blanks a real title instead of replacing it.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio612338.this.getString(R.string.no_track);
                    } else if (Audio612338.this.audioService != null && Audio612338
                            .this.audioService.getState() == AudioService.State.Stopped && Audio612338
                            .this.statusText != null && !Audio612338.this.statusText.equals(Audio612338.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio612338.this.setTrackTitle(nowPlayingText);
                    return;
                } else if (!"com.quavebex.gusazmi.broadcast.TRACK_CHANGED".equals(action)) {
                    // An error message replaces the title; TRACK_CHANGED needs no handling here.
                    if ("com.quavebex.gusazmi.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com" +
                                ".quavebex.gusazmi.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio612338.this.setTrackTitle(errorMessage);
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
