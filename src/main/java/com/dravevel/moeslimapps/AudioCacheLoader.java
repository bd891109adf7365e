/*
 * A worker service that reads a JSON array from an app-private file and turns it into an
 * AudioCacheMap through fromJson. It registers that map under the filename with
 * AudioCacheService.registerCache and reports the outcome in a local broadcast. AudioCacheUpdater
 * and the tests call the static read directly, without starting the service.
 */
package com.dravevel.moeslimapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from the app's private file and registers it under the filename
 * (see {@link AudioCacheService#registerCache}).
 */

public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader ()
    {
        super("AudioCacheLoader");
    }

    /**
     * Read a cache map from the app's private file
     *
     * @throws FileNotFoundException If there is no such file
     */

    static AudioCacheMap read (Context context, String filename) throws IOException, JSONException
    {
        // openFileInput throws FileNotFoundException when the file is absent, and onHandleIntent
        // reports that case as FILE_NOT_FOUND rather than ERROR.
        InputStream in = context.openFileInput(filename);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, so the whole
            // file is in memory before it is decoded as UTF-8.
            while ((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")));
        } finally
        {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try
        {
            // The map is registered only after the whole file has parsed, so a parse error
            // registers nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        // The action ends in LOADED, FILE_NOT_FOUND or ERROR, and the filename extra lets a
        // receiver match the result to its request.
        Intent resultIntent = new Intent("com.dravevel.moeslimapps.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The request's merge flag is echoed back, false when absent, so the receiver can tell a
        // merge request from a plain load.
        resultIntent.putExtra("com.dravevel.moeslimapps.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.dravevel.moeslimapps.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
