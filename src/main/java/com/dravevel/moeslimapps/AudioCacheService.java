package com.dravevel.moeslimapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles caching of downloaded audio files.
 * <p>
 * Activities can bind to this to get updates on download or caching progress.
 */

public class AudioCacheService extends Service
    implements AudioCacheApi
{

    /**
     * @return The default cache size.
     */

    static int defaultCacheSize ()
    {
        // Used as the size for every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Filename of current cache
     */

    String currentFilename = "";

    /**
     * Filename of queued cache file
     */

    private String queuedFilename = "";

    /**
     * Callback from AudioCacheMap for file delete results.
     * <p>
     * If success, this broadcasts a deleted message;  otherwise,
     * broadcasts an error.
     */

    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback()
    {
        @Override
        public void onDeleteResult (String fromUri, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(fromUri, path);
                return;
            }

            // The message includes the path that could not be deleted.
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Audio file cache map, for looking up the local file path
     * of downloaded audio files.
     */

    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Timestamp of the last cache change, or 0 if there are
     * no changes.
     */

    private long lastActivityTime;

    /**
     * Timestamp of the last time the cache was saved to disk,
     * or 0 if never saved.
     */

    private long lastSavedTime;

    /**
     * Timestamp of when the save in progress started.
     */

    private long saveStartTime;

    /**
     * Notification manager for download progress UI
     */

    private NotificationManager notificationManager;

    /**
     * Local broadcast manager, for sending and receiving messages between
     * local components.
     */

    LocalBroadcastManager localBroadcastManager;

    /**
     * Number of active downloads, or zero if none
     */

    private int activeDownloads;

    /**
     * URLs of downloads in progress (with queued status)
     */

    private Set<String> pendingUrls;

    /**
     * Filename of cache file being loaded, if one is being loaded
     */

    private String loadingFilename;

    /**
     * Filename of cache file being saved, if one is being saved
     */

    private String savingFilename;

    /**
     * Download progress notification builder
     */

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Broadcast receiver that handles broadcast messages from the
     * audio file downloader, {@link FileDownloader}.
     */

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast receiver that handles broadcast messages from
     * the audio cache saver
     */

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcast receiver that handles broadcast messages from
     * the audio cache loader
     */

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Broadcast receiver that handles broadcast messages from
     * the audio cache updater
     */

    private AudioCacheUpdaterReceiver updaterReceiver;

    /// <editor-fold desc="Broadcast Receivers">

    /**
     * Broadcast receiver that handles audio download broadcast
     * messages from FileDownloader
     */

    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        /**
         * Receive broadcast message
         *
         * @param context Application context
         * @param intent  Message
         */

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean mainfile = false;

            String key = intent.getStringExtra("com.dravevel.moeslimapps.extra.AUDIO_CACHE_FILENAME");
            // A broadcast belongs to the current cache ("main file") when its cache filename tag
            // equals currentFilename. Otherwise it is handled only if the URI is already an item
            // in the current cache.
            if (key != null && key.equals(currentFilename))
            {
                mainfile = true;
            }

            // download begin

            if ("com.dravevel.moeslimapps.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (mainfile || cache.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Adding the URI here means later DOWNLOADED, CANCELLED and ERROR broadcasts
                    // treat it as pending, even for downloads not started through startDownload.
                    // finishDownload clamps the counter at zero, so an unmatched call cannot make
                    // it negative.
                    addPendingUrl(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // download successful

            if ("com.dravevel.moeslimapps.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (mainfile || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // call any PendingIntent if set in original download message.

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // The PendingIntent fires only when the autoplay flag was set on the
                            // original request. A cancelled PendingIntent is skipped without
                            // error.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // This has to be read before removePendingUrl, because after removal
                        // isPendingDownload is always false. finishDownload then runs only for
                        // downloads this service has counted, or for the main file.
                        boolean isPending = (mainfile || isPendingDownload(fromUri));

                        removePendingUrl(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            finishDownload();
                        }
                    }

                    // downloads for another cache file are recorded by the cache updater

                    if (!mainfile)
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (!(key == null ||
                                key.isEmpty() ||
                                fromUri == null ||
                                fromUri.isEmpty() ||
                                toPath == null ||
                                toPath.isEmpty())) {
                            Intent updateIntent = new Intent(
                                    "com.dravevel.moeslimapps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class
                            );
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.dravevel.moeslimapps.extra.AUDIO_CACHE_FILENAME", key);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra("com.dravevel.moeslimapps.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

                return;
            }

            // download progress

            if ("com.dravevel.moeslimapps.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (mainfile || cache.hasItem(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.dravevel.moeslimapps.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dravevel.moeslimapps.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // update foreground service notification

                    {
                        // show only the file name of the target path
                        String title = "";
                        if (toPath != null) {
                            title = toPath;
                            // Keeps only the text after the last separator, "/" first, then "\".
                            // For example, "/data/files/song.mp3" becomes "song.mp3". A path with
                            // no separator is shown whole.
                            int slashPos = title.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = title.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                title = title.substring(slashPos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            // download cancelled

            if ("com.dravevel.moeslimapps.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (mainfile || cache.hasItem(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    }

                    // A download counted here ends even if the current cache has changed since.
                    if (mainfile || isPendingDownload(fromUri))
                    {
                        removePendingUrl(fromUri);
                        finishDownload();
                    }
                }

                return;
            }

            // download error

            if ("com.dravevel.moeslimapps.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (mainfile || cache.hasItem(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // An empty message falls back to the generic error with an empty file
                        // extra. Otherwise the message goes with the URI, as for a failed delete.
                        if (errorMessage == null || errorMessage.length() <= 0)
                        {
                            broadcastError();
                        } else
                        {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                    }

                    if (mainfile || isPendingDownload(fromUri))
                    {
                        removePendingUrl(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that monitors for updater broadcast messages
     * from AudioCacheUpdater.
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // update successful

            if ("com.dravevel.moeslimapps.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.dravevel.moeslimapps.extra.PATH");

                    // call any PendingIntent if set in original message

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // The downloaded broadcast goes out either way. finishDownload runs only for a
                    // pending URI, so the active count drops once per download this service
                    // counted.
                    if (isPendingDownload(key))
                    {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }

                return;
            }

            // update cancelled

            if ("com.dravevel.moeslimapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error from the updater affect only pending URIs. Nothing is broadcast
                // for them.
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    removePendingUrl(key);
                    finishDownload();
                }

                return;
            }

            // update error

            if ("com.dravevel.moeslimapps.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    removePendingUrl(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Broadcast receiver that monitors for save broadcast messages
     * from AudioCacheSaver
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        /**
         * Receive broadcast message
         *
         * @param context Application context
         * @param intent  Message
         */

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // cache saved

            if ("com.dravevel.moeslimapps.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts for any file other than the one being saved are ignored. A save
                // ending in success, cancel or error all clear savingFilename and then start the
                // load that was queued behind it.
                if (key != null && key.equals(savingFilename))
                {
                    // Only a successful save moves lastSavedTime, to when that save started, so
                    // changes made while it ran stay unsaved. After a cancel or error,
                    // hasUnsavedChanges stays true and the next saveCurrentCache tries again.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(key);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            // cache save cancelled

            if ("com.dravevel.moeslimapps.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFilename))
                {
                    broadcastCancelled(key);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            // cache save error

            if ("com.dravevel.moeslimapps.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that monitors for load broadcast messages
     * from AudioCacheLoader.
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        /**
         * Receive broadcast message
         *
         * @param context Application context
         * @param intent  Message
         */

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // on success,  if merge and delete flag is set, merge and delete it.

            if ("com.dravevel.moeslimapps.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.length() > 0)
                {
                    // With merge-and-delete, the loaded file is folded into the current cache
                    // instead of selected. loadingFilename is not cleared on this path.
                    if (intent.getBooleanExtra("com.dravevel.moeslimapps.extra.MERGE_AND_DELETE", false))
                    {
                        boolean result = mergeCache(key);
                        if (result)
                        {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFilename))
                    {
                        selectCache(key, true);

                        if (key.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }

                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(key);
                        loadingFilename = "";
                    } else if (key.equals(loadingFilename))
                    {
                        // Another file is only registered; selectCache picks it up later.
                        broadcastLoaded(key);
                        loadingFilename = "";
                    }
                }

                return;
            }

            // cache load cancelled

            if ("com.dravevel.moeslimapps.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(loadingFilename))
                {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }

                return;
            }

            // cache file not found

            if ("com.dravevel.moeslimapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);

                // if merge and delete is set,  flag this file as not found

                if (intent.getBooleanExtra("com.dravevel.moeslimapps.extra.MERGE_AND_DELETE", false))
                {
                    // With merge-and-delete, a missing file is only flagged in preferences. The
                    // return skips the loadingFilename check, so no error is broadcast.
                    markFileNotFound(AudioCacheService.this, key);
                    return;
                }

                if (key != null && key.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }

                return;
            }

            // cache load error

            if ("com.dravevel.moeslimapps.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Errors while loading a file for merging are dropped without any broadcast.
                if (intent.getBooleanExtra("com.dravevel.moeslimapps.extra.MERGE_AND_DELETE", false))
                {
                    return;
                }

                if (key != null && key.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /// </editor-fold>

    /// <editor-fold desc="Binding">

    @Override
    public IBinder onBind (Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /// </editor-fold>

    /// <editor-fold desc="Start foreground notification">

    /**
     * The foreground service notification is used to show the download
     * progress while a download is active.  It's associated with a single id.
     * <p>
     * Every time this is called, it increments the number of active downloads
     * and shows the notification with the service in the foreground.
     */

    private void startForegroundNotification (Notification notification)
    {
        // increment number of active downloads

        activeDownloads++;

        // show as foreground service

        startForeground(R.id.audio_download_notification, notification);
    }

    /// </editor-fold>

    /// <editor-fold desc="Register cache">

    private static Map<String, AudioCacheMap> caches;

    /**
     * Register cache by filename, or unregister it if the map is null.
     *
     * @param key   Cache filename
     * @param value Cache map
     */

    public static void registerCache (String key, AudioCacheMap value)
    {
        if (key == null || key.length() <= 0)
        {
            return;
        }

        if (caches == null)
        {
            // The registry is static, so it is shared by every instance of this service and
            // outlives onDestroy. ConcurrentHashMap rejects null keys and values, which the guards
            // above and below avoid.
            caches = new ConcurrentHashMap<>();
        }

        if (value == null)
        {
            // A null map unregisters the filename instead of storing it.
            caches.remove(key);
            return;
        }

        caches.put(key, value);
    }

    /**
     * Find a registered cache by filename.  If not found, method returns null.
     *
     * @param key Cache filename
     * @return Cache or null
     */

    public static AudioCacheMap findCache (String key)
    {
        // Returns null when the registry has never been created.
        if (key == null || key.length() <= 0 || caches == null)
        {
            return null;
        }

        return caches.get(key);
    }

    /**
     * Flag a cache file as not found in shared preferences
     *
     * @param context Context for shared preferences
     * @param key     Filename
     */

    private static void markFileNotFound (Context context, String key)
    {
        if (key == null || key.length() <= 0)
        {
            return;
        }

        // Preferences key is "notfound_" plus the filename; for "main.cache" it is
        // "notfound_main.cache". apply() writes asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }

        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /// </editor-fold>

    /// <editor-fold desc="Start infrastructure">

    @Override
    public void onCreate ()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize notification manager

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // configure notification channel

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel),

                // lower importance to avoid heads-up interruption

                NotificationManager.IMPORTANCE_LOW
            );

            // Secret visibility keeps download progress off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // initialize cache if missing or the default one

        if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        cache.statusCallback = statusCallback;

        // register broadcast receiver for file downloader messages

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dravevel.moeslimapps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dravevel.moeslimapps.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dravevel.moeslimapps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dravevel.moeslimapps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dravevel.moeslimapps.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                downloaderReceiver,
                intentFilter
            );
        }

        // register cache saver broadcasts

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dravevel.moeslimapps.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dravevel.moeslimapps.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dravevel.moeslimapps.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                saverReceiver,
                intentFilter
            );

            // The saver receiver starts with no save in flight, so old broadcasts cannot
            // match.
            savingFilename = "";
        }

        // register cache loader broadcasts

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dravevel.moeslimapps.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dravevel.moeslimapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dravevel.moeslimapps.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dravevel.moeslimapps.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                loaderReceiver,
                intentFilter
            );

            // The loader receiver starts with no load in flight, so old broadcasts cannot
            // match.
            loadingFilename = "";
        }

        // register cache updater broadcasts

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dravevel.moeslimapps.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dravevel.moeslimapps.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dravevel.moeslimapps.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                updaterReceiver,
                intentFilter
            );
        }
    }

    /// </editor-fold>

    /// <editor-fold desc="Stop infrastructure">

    @Override
    public void onDestroy ()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cache if unsaved changes present

        saveCurrentCache();

        if (cache != null)
        {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /// </editor-fold>

    /// <editor-fold desc="Toggle service notification">

    /**
     * Called when a download ends;  this decreases the number of active downloads
     * by one.  If it reaches zero, the cache is saved and the foreground
     * notification is removed.
     */

    private void finishDownload ()
    {
        // The count is clamped at zero. When it reaches zero, the dirty cache is saved and
        // stopForeground(true) removes the progress notification.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /// </editor-fold>

    /// <editor-fold desc="Current download queue">

    /**
     * @return True if an active download is pending
     */

    final boolean isPendingDownload (String fromUri)
    {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Add URL to pending downloads, and creates set if needed.
     * Called when a download is queued or begins.
     *
     * @param fromUri URL of audio to download and save
     */

    private void addPendingUrl (String fromUri)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(fromUri);
    }

    /**
     * Remove file download from pending downloads, and releases set if no more
     * active downloads.
     * Called when a download completes.
     *
     * @param fromUri URL of audio to download and save
     */

    private void removePendingUrl (String fromUri)
    {
        if (pendingUrls != null)
        {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty())
            {
                // The set is released when empty. addPendingUrl creates it again, and
                // isPendingDownload treats null as empty.
                pendingUrls = null;
            }
        }
    }

    /**
     * Get notification builder
     *
     * @return Notification builder
     */

    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (notificationBuilder == null)
        {
            // One builder is reused for every notification. Content text set on it stays until it
            // is overwritten, which is why startDownload resets it to "".
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /// </editor-fold>

    /// <editor-fold desc="Save cache">

    /**
     * Save the current cache.
     * <p>
     * This only does something if unsaved changes are present, as determined
     * by comparing the last activity time with the last save time.
     */

    private void saveCurrentCache ()
    {
        // if unsaved changes, save current cache

        if (hasUnsavedChanges())
        {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves unconditionally, unlike saveCurrentCache, and still respects the in-flight check in
     * startSaver.
     */
    final void saveCache (String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Saves a cache to disk.  The method returns without finishing if the
     * file is already being saved, otherwise the work is started
     * with {@link AudioCacheSaver}.
     *
     * @param filename Local cache filename
     * @param map      Cache to save to disk
     */

    private void startSaver (String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0 || map == null)
        {
            return;
        }

        // if file is already being saved, then return

        if (filename.equals(savingFilename))
        {
            return;
        }

        // launch save service

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // register the cache to save, by key

        registerCache(filename, map);

        // set up with input parameters

        intent.putExtra(EXTRA_FILENAME, filename);

        // remember the file being saved

        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();

        // launch foreground service

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * @return True if there are unsaved changes
     */

    private boolean hasUnsavedChanges ()
    {
        // Both times start at 0, so a cache that was never changed reports no changes. For
        // example, activity at 1000 and last save at 900 returns true.
        return (lastActivityTime > lastSavedTime);
    }

    /// </editor-fold>

    /// <editor-fold desc="Load cache">

    /**
     * Load the cache from disk.  This method
     * returns without finishing if the file is already being loaded,
     * otherwise the work is started with {@link AudioCacheLoader}.
     * <p>
     * If the file is the queued one, the queued filename is cleared.
     *
     * @param filename Local cache filename
     */

    final void loadCache (String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        // if file is already being loaded, then return

        if (filename.equals(loadingFilename))
        {
            return;
        }

        // launch load service

        Intent intent = new Intent(this, AudioCacheLoader.class);

        // set up with input parameters

        intent.putExtra(EXTRA_FILENAME, filename);

        // remember the file being loaded

        loadingFilename = filename;

        // launch service

        startService(intent);

        // if the file is queued, reset it

        if (filename.equals(queuedFilename))
        {
            queuedFilename = "";
        }
    }

    /// </editor-fold>

    /// <editor-fold desc="Select and merge cache">

    /**
     * Selects cache file for use.  If the cache is not registered yet, a new
     * cache is created, registered and loaded (see: {@link #loadCache(String)}).
     * It is set to the current cache file.
     *
     * @param key   The cache filename to use
     * @param local If true, merge the current cache into the registered cache
     */

    final void selectCache (String key, boolean local)
    {
        // load current cache

        AudioCacheMap current = findCache(key);
        // With no registered map for the key, a new empty map becomes current without merging the
        // old one, and a load is started to fill it.
        if (current == null)
        {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            cache.statusCallback = statusCallback;

            registerCache(key, cache);

            loadCache(key);
        } else
        {
            // The registered map may have been created elsewhere, so it is rewired to this
            // service's callbacks before use.
            current.deleteCallback = deleteCallback;
            current.statusCallback = statusCallback;

            // With local, entries of the cache in use are merged into the registered map, which
            // then replaces it. Merging is skipped when both are the same object.
            if (local && cache != null && current != cache)
            {
                current.mergeFrom(cache);
            }

            cache = current;
        }

        // save filename

        currentFilename = key;
    }

    /**
     * Merge the current cache into the loaded cache, which then becomes the
     * current cache and is registered under the current filename.
     * <p>
     * The loaded cache file is then deleted, flagged as not found,
     * and the loaded cache is unregistered.
     *
     * @param key Filename of loaded cache to merge with current cache
     * @return True if cache was merged, false if no changes made
     */

    private boolean mergeCache (String key)
    {
        if (key == null || key.length() <= 0)
        {
            return false;
        }

        // this is the current cache; can't merge with self

        if (key.equals(currentFilename))
        {
            return false;
        }

        // find cached map

        AudioCacheMap loadedCache = findCache(key);
        if (loadedCache == null)
        {
            return false;
        }

        loadedCache.deleteCallback = deleteCallback;
        loadedCache.statusCallback = statusCallback;
        // The loaded map absorbs the in-memory entries, becomes the current cache and is
        // registered under currentFilename. The loaded file's own key is removed from the
        // registry further down.
        if (loadedCache != cache && cache != null)
        {
            loadedCache.mergeFrom(cache);
        }

        // set current cache to loaded cache

        cache = loadedCache;

        // register new cache reference

        registerCache(currentFilename, cache);

        // now delete loaded cache file

        {
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs asynchronously and its result is ignored. The file is flagged as not
            // found whether or not it existed.
            File file = getFileStreamPath(key);

            final String path = file.getAbsolutePath();
            if (file.exists())
            {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onComplete (boolean result)
                    {
                        // nothing to do here
                    }
                });
                // The result callback is empty. Failure here does not undo the merge.
                task.execute(path);
            }

            // flag the file as not found

            markFileNotFound(AudioCacheService.this, key);
        }

        // remove it from the registered caches

        if (key != null && key.length() > 0 && caches != null)
        {
            caches.remove(key);
        }

        return true;
    }

    /// </editor-fold>

    /// <editor-fold desc="Delete cache">

    @Override
    final public boolean deleteItem (final String fromUri)
    {
        // Returns false with nothing done when there is no cache, the URI is empty, the device is
        // offline, or the item is not cached.
        if (cache == null ||
            fromUri == null ||
            fromUri.length() <= 0 ||
            !ConnectivityUtils.isOnline() ||
            !cache.isCached(fromUri))
        {
            return false;
        }

        // get path of audio;  bug out if none found

        final String path = cache.getItemPath(fromUri);
        if (path == null || path.length() <= 0)
        {
            // An item with no recorded path reports success without deleting anything.
            return true;
        }

        // delete file on background thread.  Result is broadcast to observers.

        File file = new File(path);
        // For an existing file, the flags are reset only after the background delete succeeds. A
        // missing file is reset right away, and no deleted broadcast is sent.
        if (file.exists())
        {
            final AudioCacheMap itemCache = cache;
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
                @Override
                public void onComplete (boolean result)
                {
                    // This runs after the background delete, on the cache that held the item.
                    if (result)
                    {
                        // set cache flag to false

                        itemCache.setFlag(fromUri, false);
                        itemCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

                        // delete completed; broadcast deleted message

                        broadcastDeleted(fromUri, path);

                        return;
                    }

                    // unable to delete

                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            });
            task.execute(path);
        } else
        {
            cache.setFlag(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
        }

        return true;
    }

    /// </editor-fold>

    /// <editor-fold desc="Item update status">

    /**
     * Callback for when AudioCacheMap changes status on an item.
     * <p>
     * This logs last activity time, broadcasts the change and
     * passes it on to the status listener.
     */

    private AudioCacheStatusListener statusCallback = new AudioCacheStatusListener()
    {
        @Override
        public void onStatusChanged (String fromUri, CacheItem.CacheItemStatus status)
        {
            // Every status change marks the cache dirty. This is what hasUnsavedChanges compares
            // against the last save time.
            lastActivityTime = System.currentTimeMillis();

            broadcastStatusChange(fromUri, status);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Listener for status change
     */

    private AudioCacheStatusListener statusListener;

    /**
     * Set the listener for status changes, or null to remove it.
     *
     * @param listener Listener
     */

    final public void setStatusListener (AudioCacheStatusListener listener)
    {
        statusListener = listener;
    }

    /**
     * Start download of audio file to local cache.  The cache is first checked
     * to see if the item already exists there.  If it does,  its status is
     * changed to {@link CacheItem.CacheItemStatus#READY} and the method
     * returns true.
     *
     * @param fromUri         URL of audio to download and save
     * @param overwrite       True to overwrite file if it already exists.  If false and file already
     *                        exists, no action is taken and method returns.
     * @param autoplay        True if file should be queued for playback
     * @param autoplayIntent  Optional pending intent to launch upon successful download (if not already in queue)
     * @return True if audio file added to queue or already present.  False if error.
     */

    @Override
    final public boolean startDownload (
        String fromUri,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent
    )
    {
        // if already in pending downloads, then skip it

        if (isPendingDownload(fromUri))
        {
            return true;
        }

        // start foreground notification

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // The active-download count goes up here, before any check below. Each exit that starts
        // no download balances it with finishDownload, so the count reaches zero again.
        startForegroundNotification(notification);

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // item already in local file system?

            if (!overwrite && cache.isCached(fromUri))
            {
                String toPath = cache.getItemPath(fromUri);
                File file = new File(toPath);

                if (file.exists())
                {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    finishDownload();

                    return true;
                }
            }

            if (!ConnectivityUtils.isOnline())
            {
                finishDownload();
                return false;
            }

            // create download parameters, add to pending downloads list, and start download

            cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

            // The mkdirs result is not checked. An existing directory is left as it is.
            File directory = new File(cache.getDirectory());
            directory.mkdirs();

            // The temporary path is stored as the item path before the downloader starts. The
            // TO_PATH extra below reads it back from the cache.
            String toPath = cache.createTempPath(fromUri);

            cache.setPath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
            intent.putExtra("com.dravevel.moeslimapps.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The download is tagged with the cache filename in use now. The receiver compares
            // this tag with currentFilename when the broadcasts return, so switching caches
            // mid-download sends the result to the updater instead of the new current cache.
            intent.putExtra("com.dravevel.moeslimapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.dravevel.moeslimapps.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
            {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }

            intent.putExtra(EXTRA_OVERWRITE, false);

            // unacceptable MIME types

            ArrayList<String> mimeTypes = new ArrayList<>();
            // A response served as text/html is refused, so an HTML page is never stored as an
            // audio file.
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.dravevel.moeslimapps.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // launch download service

            startService(intent);

            // add to download queue

            addPendingUrl(fromUri);

            return true;
        }

        finishDownload();
        return false;
    }

    /**
     * @param fromUri Audio URL to download to local cache
     * @return True if download queued or already present
     */

    @Override
    final public boolean queueDownload (String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * For a given URI, return the cached file path
     *
     * @param fromUri Audio URL that is downloaded to local cache
     * @return Path
     */

    @Override
    final public String getItemPath (String fromUri)
    {
        // Returns an empty string when no cache is attached.
        return (cache != null ? cache.getItemPath(fromUri) : "");
    }

    /**
     * @param fromUri Audio URL that is downloaded to local cache
     * @return Temp path
     */

    @Override
    final public String getItemTempPath (String fromUri)
    {
        return (cache != null ? cache.getItemTempPath(fromUri) : "");
    }

    /// </editor-fold>

    /// <editor-fold desc="Item status queries and update">

    /**
     * Returns AudioCacheItem at key
     * <p>
     * If cache not set, returns a blank item
     *
     * @param fromUri Key
     * @return Item
     */

    @Override
    final public CacheItem getItem (String fromUri)
    {
        // With no cache attached, a blank item is returned instead of null.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * @param fromUri Audio URL that is downloaded to local cache
     * @return If a record exists
     */

    @Override
    final public boolean hasItem (String fromUri)
    {
        return (cache != null && cache.hasItem(fromUri));
    }

    /**
     * @param fromUri Key
     * @return True if is cached
     */

    @Override
    final public boolean isCached (String fromUri)
    {
        return (cache != null && cache.isCached(fromUri));
    }

    /**
     * Set item status.
     *
     * @param fromUri Key
     * @param status  Status
     */

    @Override
    final public void setItemStatus (String fromUri, CacheItem.CacheItemStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * @param fromUri  Key
     * @param progress Progress value
     * @param status   Status
     */

    @Override
    final public void updateItem (String fromUri, int progress, CacheItem.CacheItemStatus status)
    {
        if (cache != null)
        {
            cache.updateItem(fromUri, progress, status);
        }
    }

    /**
     * @param fromUri       Key
     * @param progressBytes Progress value
     */

    @Override
    final public void setItemProgress (String fromUri, int progressBytes)
    {
        if (cache != null)
        {
            cache.setProgress(fromUri, progressBytes);
        }
    }

    /**
     * @param fromUri Key
     * @param flag    Flag
     */

    @Override
    final public void setItemFlag (String fromUri, boolean flag)
    {
        if (cache != null)
        {
            cache.setFlag(fromUri, flag);
        }
    }

    @Override
    final public String getCacheDirectory ()
    {
        return (cache != null ? cache.getDirectory() : "");
    }

    /// </editor-fold>

    /// <editor-fold desc="Broadcast messages">

    final void broadcastLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache (String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChange (String key, CacheItem.CacheItemStatus status)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must not be null; name() is called on it.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError ()
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty file extra instead of a filename.
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage (String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted (String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded (String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /// </editor-fold>

    /// <editor-fold desc="Commands">

    /**
     * Service command constants
     */

    public static final String NOTIFICATION_CHANNEL = "audio_cache";
    public static final String ACTION_START = "com.dravevel.moeslimapps.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.dravevel.moeslimapps.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = "com.dravevel.moeslimapps.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dravevel.moeslimapps.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.dravevel.moeslimapps.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.dravevel.moeslimapps.AudioCache.action.DELETE";

    /**
     * Extra constants
     */

    public static final String EXTRA_FILENAME = "com.dravevel.moeslimapps.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.dravevel.moeslimapps.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_KEY = "com.dravevel.moeslimapps.extra.KEY";
    public static final String EXTRA_STATUS = "com.dravevel.moeslimapps.extra.STATUS";
    public static final String EXTRA_FILE = "com.dravevel.moeslimapps.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dravevel.moeslimapps.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.dravevel.moeslimapps.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dravevel.moeslimapps.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.dravevel.moeslimapps.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.dravevel.moeslimapps.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dravevel.moeslimapps.extra.AUTOPLAY_INTENT";

    /**
     * Broadcast constants
     */

    public static final String BROADCAST_STATUS_CHANGE = "com.dravevel.moeslimapps.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dravevel.moeslimapps.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.dravevel.moeslimapps.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.dravevel.moeslimapps.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.dravevel.moeslimapps.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.dravevel.moeslimapps.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.dravevel.moeslimapps.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.dravevel.moeslimapps.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.dravevel.moeslimapps.AudioCache.broadcast.DELETED";

    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory ()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START))
        {
            // START_NOT_STICKY means the system does not recreate the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }

        // save associated cache

        if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current cache file. If that is also
            // empty, saveCache ignores the request.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED saves just when there are changes since the last successful save.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false))
            {
                if (hasUnsavedChanges())
                {
                    saveCache(filename);
                }
            } else
            {
                saveCache(filename);
            }

            return START_NOT_STICKY;
        }

        // load the cache file into memory

        if (action.equals(AudioCacheService.ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            loadCache(filename);
            return START_NOT_STICKY;
        }

        // set item is not handled

        if (action.equals(AudioCacheService.ACTION_SET_ITEM))
        {
            // SET_ITEM is accepted but has no effect.
            return START_NOT_STICKY;
        }

        // download audio to cache

        if (action.equals(AudioCacheService.ACTION_DOWNLOAD))
        {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(key, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }

        // delete audio from cache

        if (action.equals(AudioCacheService.ACTION_DELETE))
        {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /// </editor-fold>

}
