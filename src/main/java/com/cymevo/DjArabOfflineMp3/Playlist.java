/*
 * Holds a player playlist and moves it between memory, storage and expansion. PlaylistFile turns a
 * Playlist into Properties text in an app private file and back, and the Playlist(PlaylistFile,
 * Context) constructor copies what a finished load produced. PlaylistExpander adds tracks from
 * parallel arrays, and build turns the result into a new Playlist. Both helpers keep a volatile
 * state that another thread can set to CANCELLED, and their loops check it at each step, so a
 * cancelled load or expansion never publishes its result.
 */
package com.cymevo.DjArabOfflineMp3;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A playlist of the audio player: its description and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String imageName;
    public int flags;
    public List<Track> tracks = new ArrayList<>();

    /**
     * All fields are final, so a list copy that shares Track objects is enough to keep two
     * playlists apart.
     */
    public static class Track {
        public final String filename;
        public final String title;
        public final String description;
        public final String type;

        public Track(String filename, String title, String description, String type) {
            this.filename = filename;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public Playlist() {
    }

    /**
     * The playlist that the file loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Requires a PlaylistFile whose playlist is set, that is, one made with a playlist or one
        // whose load reached DONE; after a failed, cancelled or missing-file load that field is
        // null and this throws NullPointerException.
        this(file.playlist.id, file.playlist.title, file.playlist.description,
                file.playlist.imageName, file.playlist.flags, file.playlist.tracks);
    }

    private Playlist(String id, String title, String description, String imageName, int flags,
                     List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageName = imageName;
        this.flags = flags;
        this.tracks = new ArrayList<>(tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a name. The file is the
     * playlist's properties in plain text, with the time it was saved. A load or save stops once
     * state is CANCELLED.
     */
    public static class PlaylistFile {
        public enum FileState {
            LOADING, SAVING, DONE, CANCELLED, FAILED
        }

        /**
         * Volatile so that another thread can cancel a running load or save by setting CANCELLED;
         * a missing file leaves it LOADING, since FileNotFoundException escapes before any state
         * change.
         */
        public volatile FileState state;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
            state = FileState.LOADING;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            state = FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a playlist
         * ends with state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                state = FileState.FAILED;
                return;
            }
            Playlist loaded = new Playlist();
            try {
                // A missing timestamp, flags or tracks key gives null, and parsing null throws
                // NumberFormatException, so such a file also ends FAILED.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                loaded.id = properties.getProperty("id");
                loaded.title = properties.getProperty("title");
                loaded.description = properties.getProperty("description");
                loaded.imageName = properties.getProperty("imageName");
                loaded.flags = Integer.parseInt(properties.getProperty("flags"));
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String filenameKey = "track." + i + ".filename";
                    // Only the file name is required; a missing title, description or type loads
                    // as null. A track saved with a null file name has no filename key, so that
                    // file fails here.
                    if (!properties.containsKey(filenameKey)) {
                        state = FileState.FAILED;
                        return;
                    }
                    loaded.tracks.add(new Track(properties.getProperty(filenameKey),
                            properties.getProperty("track." + i + ".title"),
                            properties.getProperty("track." + i + ".description"),
                            properties.getProperty("track." + i + ".type")));
                }
            } catch (NumberFormatException e) {
                state = FileState.FAILED;
                return;
            }
            // A load cancelled midway keeps CANCELLED and leaves the previous playlist in place.
            if (!isCancelled()) {
                playlist = loaded;
                state = FileState.DONE;
            }
        }

        /**
         * Writes the playlist and the time. A save cancelled before it writes throws
         * InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            Properties properties = new Properties();
            // put skips null values, so a null id, title, description or image name is simply
            // absent and load reads it back as null.
            put(properties, "timestamp", String.valueOf(System.currentTimeMillis()));
            put(properties, "id", playlist.id);
            put(properties, "title", playlist.title);
            put(properties, "description", playlist.description);
            put(properties, "imageName", playlist.imageName);
            put(properties, "flags", String.valueOf(playlist.flags));
            put(properties, "tracks", String.valueOf(playlist.tracks.size()));
            // The count was written first; a cancel inside this loop leaves fewer entries than it
            // declares, which is why a cancelled save throws below instead of writing.
            for (int i = 0; i < playlist.tracks.size() && !isCancelled(); i++) {
                Track track = playlist.tracks.get(i);
                put(properties, "track." + i + ".filename", track.filename);
                put(properties, "track." + i + ".title", track.title);
                put(properties, "track." + i + ".description", track.description);
                put(properties, "track." + i + ".type", track.type);
            }
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Properties.store flushes the writer after the entries, so closing only the
                // underlying stream loses no buffered text.
                properties.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), null);
            }
            state = FileState.DONE;
        }

        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Expands a playlist's tracks with those of the player's arrays.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, EXPANDING, EXPANDED, FAILED, CANCELLED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String description;
        public String imageName;
        public int flags;
        private final String id;
        private final List<Track> tracks;
        private List<Track> expanded;

        public PlaylistExpander(String id, List<Track> tracks) {
            this.id = id;
            this.tracks = tracks;
        }

        /**
         * cancel and moveTo share the lock, so a transition that checked for cancellation cannot
         * then overwrite a CANCELLED set in between; here, once CANCELLED, state does not change.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private synchronized void moveTo(ExpandState next) {
            if (!isCancelled()) {
                state = next;
            }
        }

        /**
         * The tracks given, then one for each entry of the arrays whose file name none of those
         * has. Arrays of unequal length fail.
         */
        public PlaylistExpander expand(String[] filenames, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            moveTo(ExpandState.EXPANDING);
            // The arrays are parallel, entry i of each describing one track, so any length
            // mismatch fails before a track is added.
            if (filenames.length != titles.length || filenames.length != descriptions.length
                    || filenames.length != trackTypes.length) {
                moveTo(ExpandState.FAILED);
                return this;
            }
            List<Track> result = new ArrayList<>(tracks);
            Set<String> names = new HashSet<>();
            for (Track track : tracks) {
                names.add(track.filename);
            }
            for (int i = 0; i < filenames.length && !isCancelled(); i++) {
                // Set.add returns false for a name already seen, which drops both names the given
                // tracks hold and later repeats in the arrays: with tracks [b] and filenames [a,
                // b, a], the result is b, a.
                if (names.add(filenames[i])) {
                    result.add(new Track(filenames[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            // A cancel during the loop still stores the partial list here, but moveTo keeps
            // CANCELLED, so build returns null for it.
            expanded = result;
            moveTo(ExpandState.EXPANDED);
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // The caller sets title, description, image name and flags on the public fields before
            // build; the private constructor copies the expanded list.
            return state == ExpandState.EXPANDED
                    ? new Playlist(id, title, description, imageName, flags, expanded) : null;
        }
    }
}
