package com.dravevel.moeslimapps;

/**
 * Told of every status change of an item in an {@link AudioCacheMap}.
 */

public interface AudioCacheStatusListener
{
    void onStatusChanged (String fromUri, CacheItem.CacheItemStatus status);
}
