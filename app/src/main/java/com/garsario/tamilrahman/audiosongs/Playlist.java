/*
 * Models a playlist and the two ways to obtain one. PlaylistFile reads a private file into a
 * JSONObject that the Playlist(PlaylistFile, Context) constructor turns into fields and tracks,
 * and it writes a playlist back in the same shape. PlaylistExpander starts from an id and a name,
 * adds tracks from parallel arrays and copies its detail fields in build(). Both helpers keep a
 * volatile state that another thread can set to CANCELLED, and they check it between steps rather
 * than being interrupted.
 */
package com.garsario.tamilrahman.audiosongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, title, description, genre, artwork and tracks. A PlaylistFile loads and
 * saves one as a JSON object in the app's private files; a PlaylistExpander builds one with its
 * tracks.
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String description;
    public String genre;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Only PlaylistExpander calls this, so outside this class a playlist without a file comes from
     * an expander.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that a loaded file holds. A file needs no context to be read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // json is set only by a load() whose text parsed. PlaylistManager builds a playlist only
        // after checking that the loader is neither cancelled nor FAILED.
        JSONObject json = file.json;
        // optString() returns "" for an absent key, so a file lacking a field still loads, with ""
        // in that field.
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.title = json.optString("title");
        this.description = json.optString("description");
        this.genre = json.optString("genre");
        this.artwork = json.optString("artwork");
        JSONArray tracks = json.optJSONArray("tracks");
        // A missing or non-array tracks value leaves the track list empty.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            this.tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a name. The file's age is
     * the time since it was last saved.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * volatile because PlaylistManager sets CANCELLED on the main thread while load() runs on
         * the worker thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestampMillis;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; one that is not a playlist ends FAILED.
         */
        public void load(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    text.append(line);
                }
            }
            // The last-modified time is in milliseconds. PlaylistManager subtracts it from the
            // current time to get the file's age.
            timestampMillis = context.getFileStreamPath(name).lastModified();
            try {
                json = new JSONObject(text.toString());
                // LOADED replaces only RUNNING, so a cancel that lands during the read stays in
                // force. Text that is not JSON ends FAILED without throwing, and json stays null.
                if (state == LoadState.RUNNING) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String name) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // The keys match those the Playlist(PlaylistFile, Context) constructor reads, so a
                // saved playlist loads back with the same values. A null field is left out of the
                // object and loads back as "".
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("genre", playlist.genre)
                        .put("artwork", playlist.artwork)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // Wrapping the exception lets savePlaylist() report every failure as ERROR_SAVING
                // through its single IOException catch.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist of the given id and name with its details and tracks. cancel() may be
     * called from another thread while it runs.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * volatile for the same cross-thread cancel as PlaylistFile.state.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String description;
        public String genre;
        public String artwork;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.playlist = new Playlist(id, name);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING becomes RUNNING, so a cancel made before this call stays in force and
            // the loop adds nothing.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Every array is indexed up to files.length, so titles, descriptions and trackTypes
            // need at least that many entries or ArrayIndexOutOfBoundsException is thrown. A
            // cancel stops the loop before the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The four detail fields are read at this call, so callers set them before build(). A
            // field still null here stays null in the playlist.
            state = ExpandState.EXPANDED;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            return playlist;
        }
    }
}
