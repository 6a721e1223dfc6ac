package com.valvotor.D.Cello.N;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the defaults for its tracks, and the tracks. A compact playlist has
 * no tracks yet; Expander makes them from resource arrays.
 */
public class Playlist {

    String id;
    String name;
    String defaultArtist;
    String defaultAlbum;
    String defaultCover;
    String defaultTrackType;
    final List<Track> tracks = new ArrayList<>();

    /** One track. Artist, album and cover are the playlist's defaults at expansion. */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;
        final String artist;
        final String album;
        final String cover;

        Track(String file, String title, String description, String trackType, String artist,
              String album, String cover) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
            this.artist = artist;
            this.album = album;
            this.cover = cover;
        }
    }

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Builds the playlist that {@code loaded} read. The context is not needed for that. */
    Playlist(Storage loaded, Context context) {
        Playlist read = loaded.playlist;
        id = read.id;
        name = read.name;
        defaultArtist = read.defaultArtist;
        defaultAlbum = read.defaultAlbum;
        defaultCover = read.defaultCover;
        defaultTrackType = read.defaultTrackType;
        tracks.addAll(read.tracks);
    }

    /**
     * Loads a playlist from an app file or saves one to it. The file is a JSON object holding the
     * playlist's fields, its tracks as an array of objects under "tracks", and under "savedAt" the
     * time of saving in milliseconds since the epoch. A null field is left out.
     */
    static class Storage {

        enum StorageState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Another thread may set CANCELLED to stop a load or save. */
        volatile StorageState state = StorageState.PENDING;

        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        long savedAt;

        /** The playlist to save, or the one load read. */
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * Reads the app file {@code filename}. A missing file throws FileNotFoundException and one
         * that is not a playlist throws IOException, both leaving the state FAILED. When cancelled,
         * returns with nothing read.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = StorageState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (isCancelled()) return;
                        bytes.write(buffer, 0, n);
                    }
                }
                if (isCancelled()) return;
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                savedAt = json.getLong("savedAt");
                playlist = fromJson(json);
            } catch (JSONException e) {
                end(StorageState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                end(StorageState.FAILED);
                throw e;
            }
            end(StorageState.DONE);
        }

        /**
         * Writes the playlist and the current time to the app file {@code filename}, replacing it.
         * A save cancelled before it writes throws InterruptedIOException and leaves the file as
         * it was.
         */
        void save(Context context, String filename) throws IOException {
            if (isCancelled()) throw new InterruptedIOException("Saving cancelled: " + filename);
            state = StorageState.RUNNING;
            byte[] bytes;
            try {
                bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                end(StorageState.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            if (isCancelled()) throw new InterruptedIOException("Saving cancelled: " + filename);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                end(StorageState.FAILED);
                throw e;
            }
            end(StorageState.DONE);
        }

        /** Sets an end state unless the storage was cancelled meanwhile. */
        private void end(StorageState endState) {
            if (!isCancelled()) state = endState;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (Track track : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("trackType", track.trackType)
                        .put("artist", track.artist)
                        .put("album", track.album)
                        .put("cover", track.cover));
            }
            return new JSONObject()
                    .put("savedAt", System.currentTimeMillis())
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("defaultArtist", playlist.defaultArtist)
                    .put("defaultAlbum", playlist.defaultAlbum)
                    .put("defaultCover", playlist.defaultCover)
                    .put("defaultTrackType", playlist.defaultTrackType)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
            playlist.defaultArtist = json.optString("defaultArtist", null);
            playlist.defaultAlbum = json.optString("defaultAlbum", null);
            playlist.defaultCover = json.optString("defaultCover", null);
            playlist.defaultTrackType = json.optString("defaultTrackType", null);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new Track(track.optString("file", null),
                        track.optString("title", null), track.optString("description", null),
                        track.optString("trackType", null), track.optString("artist", null),
                        track.optString("album", null), track.optString("cover", null)));
            }
            return playlist;
        }
    }

    /**
     * Makes the tracks of a compact playlist. The manager sets the defaults from the compact
     * playlist before expand runs.
     */
    static class Expander {

        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /** cancel() may be called from another thread while expand runs. */
        volatile ExpanderState state = ExpanderState.PENDING;

        String defaultArtist;
        String defaultAlbum;
        String defaultCover;
        String defaultTrackType;

        private final Playlist expanded;

        Expander(String id, String name) {
            expanded = new Playlist(id, name);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Makes one track per file from the entries at the same index. A missing title or
         * description stays null; a missing or empty track type gives defaultTrackType; artist,
         * album and cover are the defaults. Stops at the next track once cancelled. Returns this
         * expander, whose toPlaylist gives the result.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions,
                        String[] trackTypes) {
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) return this;
                String trackType = entry(trackTypes, i);
                if (trackType == null || trackType.isEmpty()) trackType = defaultTrackType;
                expanded.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i),
                        trackType, defaultArtist, defaultAlbum, defaultCover));
            }
            if (!isCancelled()) state = ExpanderState.DONE;
            return this;
        }

        /**
         * The expanded playlist, with the compact one's id, name and defaults. After a cancel it
         * holds only the tracks made before it.
         */
        Playlist toPlaylist() {
            expanded.defaultArtist = defaultArtist;
            expanded.defaultAlbum = defaultAlbum;
            expanded.defaultCover = defaultCover;
            expanded.defaultTrackType = defaultTrackType;
            return expanded;
        }

        private static String entry(String[] entries, int index) {
            return entries != null && index < entries.length ? entries[index] : null;
        }
    }
}
