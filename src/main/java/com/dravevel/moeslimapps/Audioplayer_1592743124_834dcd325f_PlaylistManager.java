/*
 * Runs playlist loading, expanding and saving as queued requests on the service's worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. A LOAD reads a playlist
 * file. An EXPAND rebuilds the current playlist with tracks taken from string-array resources. A
 * SAVE writes the current playlist to a file. A successful LOAD or EXPAND makes its result the
 * process-wide current playlist, held in a static field. Each step records its status both in a
 * field and in shared preferences, so the static helpers can report progress without a service
 * instance. A CANCEL intent is acted on in onStartCommand by setting flags that the worker checks
 * between steps.
 */
package com.dravevel.moeslimapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592743124_834dcd325f_PlaylistManager extends IntentService {

    /**
     * Shared across the process. It is set after a successful load or expand, or through
     * setCurrentPlaylist, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read or changed by onStartCommand
     * and onDestroy on the main thread. status also supplies the STATUS extra of error and
     * not-loaded broadcasts, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1592743124_834dcd325f_PlaylistManager() {
        super("Audioplayer_1592743124_834dcd325f_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose maximum age is zero, which turns off the staleness check in
     * loadPlaylist, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.LOAD", null, context, Audioplayer_1592743124_834dcd325f_PlaylistManager.class);
        intent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist or null, and leaves the reason in status: NOT_FOUND,
     * ERROR_LOADING or STALE, or unchanged when cancelled. The new PlaylistFile is stored in the
     * field before loading so that a CANCEL arriving mid-load can mark it.
     */
    private Playlist loadPlaylist(String filename, long minMillisecsBeforeObsolete) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        try {
            long startTimeMillisecs = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled load returns null here without changing the status; a failed one
            // reports ERROR_LOADING.
            if (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED)
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
                return playlist;
            }
            // Age is measured from when loading began. With a limit of 86400000 ms, a file stamped
            // 90000000 ms earlier is STALE, and so is one with a negative age (a timestamp in the
            // future). A limit of zero or less skips the check.
            long playlistAgeMillisecs = startTimeMillisecs - playlistFile.timestampMillis;
            if ((minMillisecsBeforeObsolete > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > minMillisecsBeforeObsolete))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // Only a fresh playlist is built and handed to AudioService; onHandleIntent
                // decides whether it becomes current.
                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by storeStatus, so other components can query progress
     * without the service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS")))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return "com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592743124_834dcd325f_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A rejected argument or an IOException ends in ERROR_SAVING with an error broadcast; only a
     * completed save reports SAVED. The save's file object replaces playlistFile, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored preference in step; every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit blocks until the write finishes, which is acceptable here because setStatus is only
     * reached from onHandleIntent on the worker thread.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field as the reason, so callers set the failing status first. The
     * filename and playlist ID are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) { // Expanding may also save
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used to send local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, whether after its queue empties or after stopSelf from a
     * CANCEL. While saving, playlistFile holds the file being written, so it is not marked
     * cancelled then.
     */
    @Override
    public void onDestroy() {
        // Stop any task
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if ((playlistFile.state == Playlist.PlaylistFile.LoadState.PENDING) || (playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }

        if (builder != null) {
            if ((builder.state == Playlist.PlaylistBuilder.BuildState.PENDING) || (builder.state == Playlist.PlaylistBuilder.BuildState.RUNNING))
                builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default applies only when the extra is absent; createLoadIntent
                // always sets it to zero.
                long minMillisecsBeforeObsolete = intent.getLongExtra("com.dravevel.moeslimapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, minMillisecsBeforeObsolete);
                // A cancel that landed during the load overrides whatever status loadPlaylist
                // left, so listeners get CANCELLED_LOADING instead of a loaded or not-loaded
                // broadcast.
                if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees the new one.
                    Audioplayer_1592743124_834dcd325f_PlaylistManager.setCurrentPlaylist(playlist);
                    loadedIntent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point status is STALE, NOT_FOUND or ERROR_LOADING, as loadPlaylist
                    // left it.
                    notLoadedIntent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a current playlist from an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one it fails with neither a filename nor an ID in
                // the error.
                setStatus(PlaylistStatus.EXPANDING);

                // Playlist to expand
                Playlist playlist = Audioplayer_1592743124_834dcd325f_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                int filesArrayId = intent.getIntExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayId = intent.getIntExtra("com.dravevel.moeslimapps.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayId = intent.getIntExtra("com.dravevel.moeslimapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayId = intent.getIntExtra("com.dravevel.moeslimapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILENAME");
                // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty. A missing filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterModification = (!"".equals(filename)) && (intent.getBooleanExtra("com.dravevel.moeslimapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Create a new Playlist object from XML resources
                Playlist newPlaylist = null;
                // Checked once before building; a cancel during the build is caught by the builder
                // check after it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                Resources r = getResources();
                if (r != null) {
                    // The new playlist keeps the current one's ID, source, title, thumbnail, type
                    // and description; only its tracks come from the four string-array resources.
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.source);
                    String[] filesArray = r.getStringArray(filesArrayId);
                    String[] titlesArray = r.getStringArray(titlesArrayId);
                    String[] descriptionsArray = r.getStringArray(descriptionsArrayId);
                    String[] trackTypesArray = r.getStringArray(trackTypesArrayId);
                    builder.title = playlist.title;
                    builder.thumbnail = playlist.thumbnail;
                    builder.type = playlist.type;
                    builder.description = playlist.description;
                    newPlaylist = builder.
                            setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).
                            build();
                }

                // Check if the expansion process has been aborted
                if ((builder != null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1592743124_834dcd325f_PlaylistManager.setCurrentPlaylist(newPlaylist);
                    expandedIntent.putExtra("com.dravevel.moeslimapps.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    if (saveAfterModification)
                        savePlaylist(newPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current. With none, or with an empty filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1592743124_834dcd325f_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.dravevel.moeslimapps.PlaylistManager.extra.FILENAME"));
            } else if ("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
     * effect while an earlier request is still running on the worker thread. The cancel intent is
     * still passed on to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // On cancel, stop service
        if ((i != null) && ("com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.CANCEL".equals(i.getAction()))) {
            cancelled = true;

            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;

            if (builder != null)
                builder.cancel();

            // stopSelf leads to onDestroy. The flags set above let the running onHandleIntent give
            // up at its next check.
            stopSelf();
        }
        return super.onStartCommand(i, flags, startId);
    }

}
