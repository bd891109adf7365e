/*
 * Keeps one CacheItem per audio URL in an access-ordered LinkedHashMap with a size cap. Each
 * insert past the cap evicts the least recently accessed entry, and if that entry is flagged its
 * file is deleted on a background FileDeleteTask. Queries and setters lock the map object. A
 * setter given an unknown URL creates a blank item through obtain, so every write both adds the
 * key and counts as an access. Status changes go to statusCallback outside the lock, and delete
 * results go to deleteCallback. toJson and fromJson convert to and from the JSON array that the
 * loader and saver keep on disk.
 */
package com.dravevel.moeslimapps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Map of audio URLs to cache items, holding at most a given number of items.
 * The least recently used item is pushed out first, and its file is deleted.
 */

public class AudioCacheMap
{
    /**
     * Placeholder map that AudioCacheService replaces when it starts.
     */

    static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /**
     * Result of deleting the file of an item pushed out of the map.
     */

    public interface CacheDeleteCallback
    {
        void onDeleteResult (String fromUri, String path, boolean result);
    }

    /**
     * Read once per status change without the lock; while it is null, status changes go
     * unreported.
     */
    AudioCacheStatusListener statusCallback;

    /**
     * Receives the result of each eviction delete; null means results are dropped.
     */
    CacheDeleteCallback deleteCallback;

    /**
     * With access order on (third constructor argument true), get and put move a key to the tail,
     * so the head is the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap (final int size, CacheDeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry (Map.Entry<String, CacheItem> eldest)
            {
                // Called by put after each insert. With size 3, adding a fourth distinct key makes
                // size() 4 and removes the head entry.
                if (size() <= size)
                {
                    return false;
                }

                // Only a flagged entry has its file deleted; an unflagged entry is dropped without
                // touching the disk.
                if (eldest.getValue().flag)
                {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return true;
            }
        };
    }

    private void deleteFile (final String fromUri, final String path)
    {
        // The delete runs on an AsyncTask, so a put made under the map's lock does not wait on the
        // file system; the result arrives later in onPostExecute.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
        {
            @Override
            public void onComplete (boolean result)
            {
                // The callback is read when the delete finishes, so one set after the eviction is
                // still told.
                if (deleteCallback != null)
                {
                    deleteCallback.onDeleteResult(fromUri, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * @return The item at the key, added as a new item if missing
     */

    private CacheItem obtain (String fromUri)
    {
        // Callers hold the map's lock, except fromJson, whose map no other thread has yet.
        // Inserting here can trigger an eviction in removeEldestEntry.
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem (String fromUri)
    {
        // containsKey does not change access order, whereas the get in isCached and getItem moves
        // the key to the most recent end.
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached (String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem (String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // A missing URL yields a fresh blank item that is not put in the map, so changing it does
        // not change the cache.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath (String fromUri)
    {
        return getItem(fromUri).path;
    }

    public synchronized String getItemTempPath (String fromUri)
    {
        // A known URL gets its derived temp path; an unknown URL gets an empty string.
        return hasItem(fromUri) ? createTempPath(fromUri) : "";
    }

    public void setStatus (String fromUri, CacheItem.CacheItemStatus status)
    {
        synchronized (this)
        {
            CacheItem item = obtain(fromUri);
            // Setting the same status again returns early, so the listener hears only real
            // changes. obtain has still created the item or marked it as accessed.
            if (item.status == status)
            {
                return;
            }
            item.status = status;
        }

        // Copied to a local so that a reset to null between the check and the call cannot cause a
        // NullPointerException. The call runs after the lock is released.
        AudioCacheStatusListener listener = statusCallback;
        if (listener != null)
        {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setFlag (String fromUri, boolean flag)
    {
        obtain(fromUri).flag = flag;
    }

    public synchronized void setPath (String fromUri, String path)
    {
        obtain(fromUri).path = path;
    }

    public synchronized void setProgress (String fromUri, int progress)
    {
        obtain(fromUri).progress = progress;
    }

    public void updateItem (String fromUri, int progress, CacheItem.CacheItemStatus status)
    {
        // These are two separately locked steps, so another thread may see the new progress before
        // the new status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * @return Local path for the audio at the URL, in the cache directory
     */

    public String createTempPath (String fromUri)
    {
        // A name-based UUID of the URL's UTF-8 bytes, so the same URL always gets the same file
        // name in the shared audio folder.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * @return Folder of downloaded audio, inside the app's cache folder (java.io.tmpdir)
     */

    public String getDirectory ()
    {
        // Depends only on the java.io.tmpdir property, so every map returns the same folder. This
        // method does not create the folder.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * Take in the items of another map;  its items replace those at the same keys.
     */

    public void mergeFrom (AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        synchronized (other)
        {
            // Copies under other's lock and inserts under this lock, so the two locks are never
            // held together and two maps merging into each other cannot deadlock.
            copy = new LinkedHashMap<>(other.items);
        }

        synchronized (this)
        {
            // The CacheItem objects become shared by both maps. Entries already here are the least
            // recent, so they are the first to be evicted if the merge goes over the cap.
            items.putAll(copy);
        }
    }

    synchronized JSONArray toJson () throws JSONException
    {
        // Entries are written from least to most recently used, so the inserts in fromJson rebuild
        // the same access order.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                .put("uri", entry.getKey())
                .put("status", item.status.name())
                .put("progress", item.progress)
                .put("flag", item.flag)
                .put("path", item.path));
        }
        return array;
    }

    static AudioCacheMap fromJson (JSONArray array) throws JSONException
    {
        // The map gets the default size and no delete callback, so its evictions report to no one
        // until deleteCallback is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.obtain(object.getString("uri"));
            // valueOf throws IllegalArgumentException for a name that is not in CacheItemStatus; a
            // missing or mistyped field throws JSONException.
            item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.flag = object.getBoolean("flag");
            item.path = object.getString("path");
        }
        return map;
    }
}
