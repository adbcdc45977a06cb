package com.quavebex.gusazmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer. It is started with the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions and bound with START, tells its clients what happens through
 * local broadcasts, and shows a foreground notification while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.quavebex.gusazmi.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.quavebex.gusazmi.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.quavebex.gusazmi.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.quavebex.gusazmi.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.quavebex.gusazmi.audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, so the playlist manager's static calls can reach it. Set in onCreate
     * and cleared in onDestroy, both on the main thread.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds, when a resume was requested.
     */
    int startPosition;
    private boolean resumeRequested;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * A notification's PLAY for a playlist this service does not hold waits here until the
     * manager has loaded that playlist.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True once the player has prepared its track, that is while playing or paused.
     */
    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * True when the current track comes over the network rather than from an asset or the cache.
     */
    boolean isStreaming() {
        return streaming;
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 when no track is prepared.
     */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = newBroadcast("com.quavebex.gusazmi.broadcast.POSITION_CHANGED");
            intent.putExtra("com.quavebex.gusazmi.extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setResumeRequested(boolean resume) {
        resumeRequested = resume;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * On the main thread, a running service takes a playlist that is the same as the one it holds,
     * keeping its current index and state, or the one a notification's PLAY waits for, and then
     * plays the waiting track.
     */
    private static void offerPlaylist(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null) return;
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrack);
                } else if (service.playlist != null && service.playlist.isSame(loaded)) {
                    if (loaded.isValidIndex(service.playlist.getCurrentIndex())) {
                        loaded.setCurrentIndex(service.playlist.getCurrentIndex());
                    }
                    loaded.state = service.state;
                    service.playlist = loaded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START only binds. A PLAY from a notification that names a playlist this service does not
     * hold sends its PLAYLIST_LOAD_INTENT and plays the track once the playlist arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.quavebex.gusazmi.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.quavebex.gusazmi.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.quavebex.gusazmi.extra.PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Prepares the track at index of the playlist and plays it once prepared. An asset is read
     * from the playlist's folder, a track the audio cache holds from its downloaded file, and
     * anything else from its URL.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = nowPlayingText(currentItem);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                String path = cachedPath(currentItem.uri);
                streaming = path == null;
                player.setDataSource(path != null ? path : currentItem.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        Intent intent = newBroadcast("com.quavebex.gusazmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.quavebex.gusazmi.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
        broadcastManager.sendBroadcast(newBroadcast("com.quavebex.gusazmi.broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
        player.prepareAsync();
    }

    /**
     * The downloaded file of uri when the audio cache the screen opens marks it cached and the
     * file is there, otherwise null.
     */
    private static String cachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            if (path != null && new File(path).exists()) return path;
        }
        return null;
    }

    /**
     * "artist - title" when the item has an artist, else its title, else its URI.
     */
    private static String nowPlayingText(AudioItem item) {
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        return item.artist != null && item.artist.length() > 0 ? item.artist + " - " + title : title;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumeRequested && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        resumeRequested = false;
        mp.start();
        setState(State.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /**
     * A track that ends moves on as the playlist's repeat and shuffle modes say; when there is no
     * next track, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Stops and reports that the current track could not be played.
     */
    private void fail() {
        stop();
        Intent intent = newBroadcast("com.quavebex.gusazmi.broadcast.ERROR");
        intent.putExtra("com.quavebex.gusazmi.extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        release();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state on the playlist too, so its rows can show it, and broadcasts it.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast("com.quavebex.gusazmi.broadcast.STATE_CHANGED");
        intent.putExtra("com.quavebex.gusazmi.extra.STATE", newState.name());
        intent.putExtra("com.quavebex.gusazmi.extra.PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Shows what plays.
     */
    private Notification buildNotification() {
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
