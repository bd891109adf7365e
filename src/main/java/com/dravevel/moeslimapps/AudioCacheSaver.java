/*
 * A foreground worker service that looks up the AudioCacheMap registered under the request's
 * filename and writes it, through toJson, to the app-private file of that name. It then sends a
 * local broadcast ending in SAVED or ERROR that carries the filename. AudioCacheUpdater reuses the
 * static write and foregroundNotification.
 */
package com.dravevel.moeslimapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache map registered under a filename (see {@link AudioCacheService#registerCache})
 * to the app's private file of that name.
 */

public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver ()
    {
        super("AudioCacheSaver");
    }

    /**
     * Notification of a worker started with startForegroundService, on the audio cache channel
     */

    static Notification foregroundNotification (Context context)
    {
        // Uses the channel id AudioCacheService.NOTIFICATION_CHANNEL, so that channel has to exist
        // for the notification to show on platforms that have channels.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOnlyAlertOnce(true)
            .build();
    }

    /**
     * Write a cache map to the app's private file
     */

    static void write (Context context, String filename, AudioCacheMap map) throws IOException, JSONException
    {
        // Private mode replaces any earlier content, so each save writes the whole map.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try
        {
            // toJson holds the map's lock only while it builds the array; the file write happens
            // after the lock is released.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } finally
        {
            out.close();
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Enters the foreground before IntentService queues the intent, which a service started
        // with startForegroundService has to do promptly. Both workers share the notification
        // builder but use separate ids.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";

        // When no map is registered there is nothing to save; the outcome is ERROR and the file is
        // left unchanged.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null)
        {
            try
            {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e)
            {
                e.printStackTrace();
            }
        }

        // A receiver learns only SAVED or ERROR from the action; the filename extra says which
        // save finished.
        Intent resultIntent = new Intent("com.dravevel.moeslimapps.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
