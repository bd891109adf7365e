/*
 * Holds a playlist's metadata and tracks and moves them between JSON files and builder input.
 * PlaylistFile loads and saves an app-private JSON file and tracks a load state; another thread
 * can set that state to CANCELLED to stop a load between tracks. PlaylistBuilder assembles tracks
 * from parallel arrays and returns a copy on build. The public constructor and build both copy, so
 * the result's track list is separate from its source's.
 */
package com.dravevel.moeslimapps;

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
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

    public String id;
    public String source;
    public String title;
    public String thumbnail;
    public String type;
    public String description;
    /**
     * Copies made by the copying constructor get their own list but share the immutable Track
     * objects.
     */
    public List<Track> tracks = new ArrayList<>();

    /**
     * Any field may be null when the JSON or the builder's arrays lack it.
     */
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

    private Playlist() {
    }

    /**
     * The playlist read by a PlaylistFile.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Copies the file's current playlist, so later loads into the same PlaylistFile leave this
        // object unchanged.
        this(file.playlist);
    }

    private Playlist(Playlist other) {
        id = other.id;
        source = other.source;
        title = other.title;
        thumbnail = other.thumbnail;
        type = other.type;
        description = other.description;
        // A new list over the same Track objects, so adding or removing tracks in one playlist
        // leaves the other unchanged.
        tracks = new ArrayList<>(other.tracks);
    }

    /**
     * A playlist in the app's private files, with the time it was saved. A load stops once its
     * state is set to CANCELLED.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, LOADED }

        /**
         * Volatile, so a cancel written by another thread is seen by the loading thread at its
         * next isCancelled check.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch: save sets it to the time of writing, and load reads it
         * from the file.
         */
        public long timestampMillis;
        /**
         * Starts empty, so copying a PlaylistFile that has not loaded gives null metadata and no
         * tracks.
         */
        private Playlist playlist = new Playlist();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Parses into a new Playlist and swaps it in only after every track is read, so a cancel
         * in the track loop or an error before the swap keeps the previous playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING. A file already CANCELLED stays cancelled and returns
            // before its first track, if it has one.
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    // readLine drops line endings, so each line gets a newline back; the JSON
                    // parser ignores them.
                    for (String line; (line = reader.readLine()) != null; )
                        text.append(line).append('\n');
                } finally {
                    reader.close();
                }
                JSONObject object = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // Absent metadata keys become null; only tracks and timestampMillis are required.
                loaded.id = object.optString("id", null);
                loaded.source = object.optString("source", null);
                loaded.title = object.optString("title", null);
                loaded.thumbnail = object.optString("thumbnail", null);
                loaded.type = object.optString("type", null);
                loaded.description = object.optString("description", null);
                JSONArray tracks = object.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a cancel takes effect within one track; the
                    // method then returns normally in state CANCELLED.
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                playlist = loaded;
                timestampMillis = object.getLong("timestampMillis");
                // A cancel that arrives after the loop keeps CANCELLED, even though the new
                // playlist is already stored.
                if (!isCancelled())
                    state = LoadState.LOADED;
            } catch (JSONException e) {
                // Parse errors surface as IOException with the JSONException as cause. Both
                // failure paths set FAILED, even over CANCELLED.
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                // Set before the file is opened, so the field holds the new time even if opening
                // or writing then fails.
                timestampMillis = System.currentTimeMillis();
                JSONObject object = new JSONObject()
                        .put("timestampMillis", timestampMillis)
                        .put("id", playlist.id)
                        .put("source", playlist.source)
                        .put("title", playlist.title)
                        .put("thumbnail", playlist.thumbnail)
                        .put("type", playlist.type)
                        .put("description", playlist.description)
                        .put("tracks", tracks);
                // Private mode replaces the file, so each save rewrites it in full; the load state
                // is not touched.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from track arrays; one track per index of the files array.
     */
    public static class PlaylistBuilder {

        public enum BuildState { PENDING, RUNNING, CANCELLED, BUILT }

        public volatile BuildState state = BuildState.PENDING;
        public String title;
        public String thumbnail;
        public String type;
        public String description;
        /**
         * Reused across builds; build returns a copy, so later setTracks calls leave playlists
         * already returned unchanged.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(String id, String source) {
            playlist.id = id;
            playlist.source = source;
        }

        /**
         * Takes the same lock as setTracks and build, so a cancel never lands in the middle of
         * either.
         */
        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        private static String at(String[] array, int i) {
            // Returns null past the end of a shorter array; for example, with 3 files and 1 title,
            // tracks 1 and 2 get null titles.
            return i < array.length ? array[i] : null;
        }

        /**
         * files sets the track count, and extra entries in the other arrays are ignored. A
         * cancelled builder still accepts tracks, but build then returns null.
         */
        public synchronized PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == BuildState.PENDING)
                state = BuildState.RUNNING;
            // Replaces any tracks from an earlier call rather than appending to them.
            playlist.tracks.clear();
            for (int i = 0; i < files.length; i++)
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            return this;
        }

        /**
         * @return The playlist, or null if the build was cancelled
         */
        public synchronized Playlist build() {
            // The state stays CANCELLED and no metadata is copied.
            if (isCancelled())
                return null;
            playlist.title = title;
            playlist.thumbnail = thumbnail;
            playlist.type = type;
            playlist.description = description;
            state = BuildState.BUILT;
            // build can be called again; each call returns a fresh copy with the current metadata
            // fields.
            return new Playlist(playlist);
        }
    }
}
