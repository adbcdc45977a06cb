package com.quavebex.gusazmi;

import android.content.Context;

import java.io.IOException;
import java.util.List;

// SKELETON: to be written (issue 3)
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceReason { MANUAL, TRACK_ENDED }
    public enum Type { AUTOMATIC }

    String id;
    String title;
    String folder;
    Type type;
    String ownerClassName;
    Builder.Expansion expansion;
    List<AudioItem> items;
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State state = AudioService.State.Stopped;
    int currentIndex = -1;
    int position;

    Playlist(PlaylistLoader loader, Context context) { throw new UnsupportedOperationException(); }

    int size() { throw new UnsupportedOperationException(); }
    boolean isSame(Playlist other) { throw new UnsupportedOperationException(); }
    boolean isValidIndex(int index) { throw new UnsupportedOperationException(); }
    AudioItem getItem(int index) { throw new UnsupportedOperationException(); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    int getCurrentIndex() { throw new UnsupportedOperationException(); }
    void setCurrentIndex(int index) { throw new UnsupportedOperationException(); }
    boolean isCurrent(int index) { throw new UnsupportedOperationException(); }
    String getTrackUri(int index) { throw new UnsupportedOperationException(); }
    boolean previous() { throw new UnsupportedOperationException(); }
    boolean next(AdvanceReason reason) { throw new UnsupportedOperationException(); }
    void shuffle() { throw new UnsupportedOperationException(); }
    static boolean isExpandable(Context context) { throw new UnsupportedOperationException(); }
    static void ensureInitialized() { throw new UnsupportedOperationException(); }

    public static class Builder {
        public enum Expansion { NOT_EXPANDABLE, EXPANDABLE }

        String id;
        Expansion expansion;
        Type type;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;

        Builder(Context context) { throw new UnsupportedOperationException(); }
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
        Playlist build() { throw new UnsupportedOperationException(); }
    }

    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;

        PlaylistLoader() { throw new UnsupportedOperationException(); }
        PlaylistLoader(Playlist playlist) { throw new UnsupportedOperationException(); }
        void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        boolean isCancelled() { throw new UnsupportedOperationException(); }
    }

    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        int currentIndex;
        RepeatMode repeat;
        ShuffleMode shuffle;
        int position;

        PlaylistExpander(String id, String name) { throw new UnsupportedOperationException(); }
        void cancel() { throw new UnsupportedOperationException(); }
        boolean isCancelled() { throw new UnsupportedOperationException(); }
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
    }
}
