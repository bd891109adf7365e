/*
 * Declares the calls on the audio cache, each keyed by an audio URL. They cover looking up an
 * item, its path and its temp path, setting its status, progress and flag, and asking to download,
 * queue or delete the audio at that URL.
 */
package com.dravevel.moeslimapps;

import android.app.PendingIntent;

/**
 * Calls a bound client makes on the audio cache, see {@link AudioCacheService}.
 */

public interface AudioCacheApi
{
    boolean deleteItem (String fromUri);

    boolean startDownload (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload (String fromUri);

    String getItemPath (String fromUri);

    String getItemTempPath (String fromUri);

    CacheItem getItem (String fromUri);

    boolean hasItem (String fromUri);

    boolean isCached (String fromUri);

    void setItemStatus (String fromUri, CacheItem.CacheItemStatus status);

    void updateItem (String fromUri, int progress, CacheItem.CacheItemStatus status);

    void setItemProgress (String fromUri, int progressBytes);

    void setItemFlag (String fromUri, boolean flag);

    String getCacheDirectory ();
}
