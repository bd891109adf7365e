package com.dravevel.moeslimapps;

/**
 * State of one audio file in an {@link AudioCacheMap}.
 */

public class CacheItem
{
    public enum CacheItemStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheItemStatus status = CacheItemStatus.READY;

    /**
     * Downloaded bytes
     */

    public int progress;

    /**
     * True when the file is in the local cache
     */

    public boolean flag;

    /**
     * Local file path, or "" if none
     */

    public String path = "";

    /**
     * @return A blank item
     */

    public static CacheItem empty ()
    {
        return new CacheItem();
    }
}
