/*
 * Handles a SET_DOWNLOADED request: it marks one URL as downloaded at a given path in a named
 * cache file, then writes that whole map back with AudioCacheSaver.write. It may work on a map
 * that AudioCacheService has registered, or on a copy read with AudioCacheLoader.read. A local
 * broadcast ending in SAVED or ERROR returns the outcome.
 */
package com.dravevel.moeslimapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 */

public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater ()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Enters the foreground before the intent is queued, reusing the saver's notification
        // under this worker's own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        // A null intent or any other action is dropped with no broadcast at all.
        if (intent == null || !"com.dravevel.moeslimapps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.dravevel.moeslimapps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra("com.dravevel.moeslimapps.extra.PATH");
        String result = "ERROR";
        try
        {
            // the registered map of the file, else the file itself, else a new one

            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null)
            {
                try
                {
                    // Any other read failure, an IOException or bad JSON, skips the update, leaves
                    // the file untouched and ends in ERROR.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            // Path, then flag, then status: only setStatus can notify a listener, so the item is
            // complete by the time anyone hears about it.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

            // Writes the whole map, so when that map is the registered one, its other unsaved
            // changes reach the file too.
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }

        // the request's extras (key, path, autoplay) go back with the result

        Intent resultIntent = new Intent("com.dravevel.moeslimapps.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every request extra, including the filename and key, so receivers can
        // match the result without other state.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
