package com.quavebex.gusazmi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen with the place and the modes of playback. next and previous follow
 * shuffleOrder while shuffleMode is SHUFFLE.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** MANUAL is a skip by the user, TRACK_ENDED the end of a track, which follows repeatMode. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }
    public enum Type { AUTOMATIC }

    String id;
    String title;
    /** Asset subfolder of the tracks; null or empty means the root of the assets. */
    String folder;
    Type type;
    String ownerClassName;
    Builder.Expansion expansion;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State state = AudioService.State.Stopped;
    int currentIndex = -1;
    int position;

    private Playlist() {
    }

    /** The playlist the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        folder = json.optString("folder", null);
        type = value(Type.class, json.optString("type", null));
        ownerClassName = json.optString("ownerClassName", null);
        expansion = value(Builder.Expansion.class, json.optString("expansion", null));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        currentIndex = json.optInt("currentIndex", -1);
        position = json.optInt("position");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = o.optString("title", null);
            item.description = o.optString("description", null);
            item.uri = o.optString("uri", null);
            item.artist = o.optString("artist", null);
            item.composer = o.optString("composer", null);
            item.conductor = o.optString("conductor", null);
            item.type = AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.FILE.name()));
            items.add(item);
        }
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    /** The same list (same id), whatever its tracks and place. */
    boolean isSame(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when index is out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrent(int index) {
        return index == currentIndex;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Moves back one track, from the first to the last. Returns whether there is a track. */
    boolean previous() {
        if (size() == 0) return false;
        int step = orderOf(currentIndex) - 1;
        currentIndex = trackAt(step < 0 ? size() - 1 : step);
        return true;
    }

    /**
     * Moves on one track and returns whether there is one to play. MANUAL always moves, from the
     * last to the first. At a track's end ONE_TRACK stays on it, ALL_TRACKS moves like MANUAL and
     * OFF stops at the last track.
     */
    boolean next(AdvanceReason reason) {
        if (size() == 0) return false;
        boolean trackEnded = reason == AdvanceReason.TRACK_ENDED;
        if (trackEnded && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        int step = orderOf(currentIndex) + 1;
        if (step >= size()) {
            if (trackEnded && repeatMode == RepeatMode.OFF) return false;
            step = 0;
        }
        currentIndex = trackAt(step);
        return true;
    }

    /** Where index stands in the play order; -1 when it is not a track. */
    private int orderOf(int index) {
        return isShuffling() ? shuffleOrder.indexOf(index) : (isValidIndex(index) ? index : -1);
    }

    private int trackAt(int step) {
        return isShuffling() ? shuffleOrder.get(step) : step;
    }

    /** Shuffles first when the order is missing or does not fit the tracks. */
    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return true;
    }

    /** Makes a new random play order of all the tracks. */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /** Whether the screen's tracks include a remote playlist, which must be expanded first. */
    static boolean isExpandable(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio612338_track_types))
                .contains(AudioItem.Type.PLAYLIST.name());
    }

    private static <E extends Enum<E>> E value(Class<E> type, String name) {
        return name == null ? null : Enum.valueOf(type, name);
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /** Makes a playlist from the parallel per-track arrays of the resources. */
    public static class Builder {
        public enum Expansion { NOT_EXPANDABLE, EXPANDABLE }

        String id;
        String title;
        Expansion expansion;
        Type type;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        int currentIndex = -1;
        int position;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        /** types holds AudioItem.Type names. */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                add(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i]));
            }
            return this;
        }

        private void add(String uri, String title, String description, AudioItem.Type type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            items.add(item);
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.expansion = expansion;
            playlist.type = type;
            if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.currentIndex = currentIndex;
            playlist.position = position;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Writes and reads a playlist as JSON in the app's storage, with the time it was saved. */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no file; a file that is not JSON fails. */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                if (!isCancelled()) state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            JSONObject o = new JSONObject();
            try {
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("type", name(playlist.type));
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("expansion", name(playlist.expansion));
                o.put("shuffleMode", name(playlist.shuffleMode));
                o.put("repeatMode", name(playlist.repeatMode));
                o.put("currentIndex", playlist.currentIndex);
                o.put("position", playlist.position);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("composer", item.composer)
                            .put("conductor", item.conductor).put("type", item.type.name()));
                }
                o.put("items", array);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(o.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.DONE;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Replaces each remote playlist among the tracks by its entries, read over HTTP from an .m3u
     * or .pls file. A playlist that cannot be read is left out.
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Matches the key=value lines of a .pls file, such as File1=... or NumberOfEntries=2. */
        private static final Pattern PLS_LINE = Pattern.compile("(\\p{Alpha}+)\\d*=(.*)");

        volatile State state = State.PENDING;
        int currentIndex;
        RepeatMode repeat;
        ShuffleMode shuffle;
        int position;
        private final String id;
        private final String name;
        private volatile HttpURLConnection connection;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Also breaks off a download in progress. */
        void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Returns a builder with the tracks, and with the place and modes set on this expander. */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) state = State.RUNNING;
            Builder builder = new Builder(null);
            builder.id = id;
            builder.title = name;
            builder.expansion = Builder.Expansion.EXPANDABLE;
            builder.currentIndex = currentIndex;
            builder.repeatMode = repeat;
            builder.shuffleMode = shuffle;
            builder.position = position;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    builder.add(files[i], titles[i], descriptions[i], type);
                    continue;
                }
                try {
                    fetch(new URL(files[i]), builder);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isCancelled()) state = State.FAILED;
                }
            }
            if (state == State.RUNNING) state = State.DONE;
            return builder;
        }

        /** Adds the entries of the playlist at url; an entry without a title is named by its uri. */
        private void fetch(URL url, Builder builder) throws IOException {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            connection = c;
            int first = builder.items.size();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String title = null;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (pls.matches()) {
                        if ("File".equalsIgnoreCase(pls.group(1))) {
                            String uri = new URL(url, pls.group(2).trim()).toString();
                            builder.add(uri, uri, null, AudioItem.Type.FILE);
                        } else if ("Title".equalsIgnoreCase(pls.group(1)) && builder.items.size() > first) {
                            builder.items.get(builder.items.size() - 1).title = pls.group(2).trim();
                        }
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")) {
                        String uri = new URL(url, line).toString();
                        builder.add(uri, title != null ? title : uri, null, AudioItem.Type.FILE);
                        title = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }
    }
}
