package com.quavebex.gusazmi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4)
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    int startPosition;

    State getState() { throw new UnsupportedOperationException(); }
    boolean isPlaying() { throw new UnsupportedOperationException(); }
    boolean isPaused() { throw new UnsupportedOperationException(); }
    boolean isStopped() { throw new UnsupportedOperationException(); }
    boolean isPrepared() { throw new UnsupportedOperationException(); }
    boolean isStreaming() { throw new UnsupportedOperationException(); }
    int getPosition() { throw new UnsupportedOperationException(); }
    int getDuration() { throw new UnsupportedOperationException(); }
    void seekTo(int millis) { throw new UnsupportedOperationException(); }
    Playlist getPlaylist() { throw new UnsupportedOperationException(); }
    void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    void setResumeRequested(boolean resume) { throw new UnsupportedOperationException(); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    String getNowPlayingText() { throw new UnsupportedOperationException(); }
    Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException(); }
    Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException(); }
    void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException(); }
    String getPlayAction() { throw new UnsupportedOperationException(); }
    String getPauseAction() { throw new UnsupportedOperationException(); }
    String getStopAction() { throw new UnsupportedOperationException(); }
    String getPreviousAction() { throw new UnsupportedOperationException(); }
    String getNextAction() { throw new UnsupportedOperationException(); }
    static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException(); }
    static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException(); }

    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
