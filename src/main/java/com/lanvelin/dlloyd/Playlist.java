package com.lanvelin.dlloyd;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String playlistId;
    public final String title;
    public final String description;
    public final String category;
    public final String imageName;
    public final List<Track> tracks;

    private Playlist(String playlistId, String title, String description, String category, String imageName,
                     List<Track> tracks) {
        this.playlistId = playlistId;
        this.title = title;
        this.description = description;
        this.category = category;
        this.imageName = imageName;
        this.tracks = tracks;
    }

    /**
     * A playlist made from a loaded store. The context and flags are not needed for it.
     */
    public Playlist(PlaylistStore store, Context context, byte flags) {
        this(store.playlistId, store.title, store.description, store.category, store.imageName, store.tracks);
    }

    /**
     * Loads and saves a playlist in the app's files folder as a properties file, with the time it
     * was saved.
     */
    public static class PlaylistStore {
        public enum SaveState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        public volatile SaveState state = SaveState.PENDING;
        public long timestamp;
        String playlistId;
        String title;
        String description;
        String category;
        String imageName;
        List<Track> tracks = new ArrayList<>();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            playlistId = playlist.playlistId;
            title = playlist.title;
            description = playlist.description;
            category = playlist.category;
            imageName = playlist.imageName;
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == SaveState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. Content that can't be read leaves the
         * store FAILED; a cancel stops a running load and leaves it CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = SaveState.RUNNING;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(new InputStreamReader(in, "UTF-8"));
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                int count = Integer.parseInt(properties.getProperty("tracks"));
                playlistId = properties.getProperty("playlistId");
                title = properties.getProperty("title");
                description = properties.getProperty("description");
                category = properties.getProperty("category");
                imageName = properties.getProperty("imageName");
                tracks = new ArrayList<>();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new Track(properties.getProperty("track." + i + ".file"),
                            properties.getProperty("track." + i + ".title"),
                            properties.getProperty("track." + i + ".description"),
                            properties.getProperty("track." + i + ".trackType")));
                }
            } catch (IllegalArgumentException e) {
                state = SaveState.FAILED;
            }
            if (state == SaveState.RUNNING) {
                state = SaveState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = SaveState.RUNNING;
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestamp));
            properties.setProperty("tracks", Integer.toString(tracks.size()));
            setProperty(properties, "playlistId", playlistId);
            setProperty(properties, "title", title);
            setProperty(properties, "description", description);
            setProperty(properties, "category", category);
            setProperty(properties, "imageName", imageName);
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                setProperty(properties, "track." + i + ".file", track.file);
                setProperty(properties, "track." + i + ".title", track.title);
                setProperty(properties, "track." + i + ".description", track.description);
                setProperty(properties, "track." + i + ".trackType", track.trackType);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(new OutputStreamWriter(out, "UTF-8"), null);
            }
            state = SaveState.DONE;
        }

        private static void setProperty(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Gives a playlist's tracks the title, description and track type found at the index where
     * their file stands in the metadata's files.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, CANCELLED, DONE }

        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String description;
        public String category;
        public String imageName;
        private final String playlistId;
        private final List<Track> tracks;
        private List<String> files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String playlistId, List<Track> tracks) {
            this.playlistId = playlistId;
            this.tracks = tracks;
        }

        public PlaylistExpander addMetadata(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = Arrays.asList(files);
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The expanded playlist, or null when the expand is cancelled.
         */
        public Playlist expand() {
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            List<Track> expanded = new ArrayList<>();
            for (Track track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                int index = files.indexOf(track.file);
                expanded.add(index < 0 ? track
                        : new Track(track.file, titles[index], descriptions[index], trackTypes[index]));
            }
            state = ExpandState.DONE;
            return new Playlist(playlistId, title, description, category, imageName, expanded);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
