/*
 * Tracks cached audio items by URL in an access-ordered LinkedHashMap bounded by maxSize. Every
 * get or put counts as a use, and a put beyond the bound drops the least recently used item and
 * deletes its file under getDirectory(). The setters create an item on first use through item(),
 * so any setter can evict another item, while getItem hands out copies so callers never change
 * items outside the lock. read and write move the map to and from a file in the app's files folder
 * with Java serialization, and merge copies in another map's items.
 */
package com.mivorio.dev711371.app955234;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AudioCacheProvider;

/**
 * The cache items by URL, at most maxSize of them. When it is full, the least recently used item is
 * dropped and its file deleted. The main thread and the worker services use it, so every access
 * holds its lock.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * With a maxSize of 0, any item put into this map is dropped again by the same put.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every setStatus call while the lock is held; null means nobody is told.
     */
    AudioCacheProvider.StatusListener statusListener = null;
    DeleteListener deleteListener;

    private final int maxSize;
    /**
     * The true argument orders entries by access, so get and put move an entry to the end and the
     * first entry is the least recently used; containsKey does not move anything.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Runs after each put; e.g. with maxSize 3, a fourth distinct URL makes the size 4 and
            // drops the eldest entry.
            if (size() <= maxSize)
                return false;

            String path = pathOf(eldest.getValue());
            File file = new File(path);
            // An item with no local name has an empty path, so no file is deleted and the listener
            // is not told, but the entry is still removed.
            if (path.length() > 0 && file.exists())
            {
                boolean success = file.delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(eldest.getKey(), path, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the map that {@link #write} wrote to the file of that name in the app's files folder.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (ObjectInputStream stream = new ObjectInputStream(context.openFileInput(filename)))
        {
            // putAll goes through removeEldestEntry, so a file with more than defaultCacheSize
            // items keeps only the last ones and deletes the files of those dropped; entries come
            // back in the order written, least recent first.
            map.items.putAll((Map<String, CacheItem>) stream.readObject());
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            // Wrapping both turns a file of the wrong content into an ordinary read failure, while
            // FileNotFoundException from openFileInput passes through unchanged for the caller to
            // tell apart.
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException
    {
        try (ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
        {
            // The anonymous subclass in items holds a reference to this AudioCacheMap, which is
            // not Serializable, so a plain LinkedHashMap copy is written instead; the copy keeps
            // the access order as its insertion order.
            stream.writeObject(new LinkedHashMap<>(items));
        }
    }

    private CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            // This put may drop the least recently used other item and delete its file.
            items.put(url, item);
        }
        return item;
    }

    private String pathOf(CacheItem item)
    {
        // An empty local name means the item has no file yet, so no path is built.
        return item.localName.length() > 0 ? new File(getDirectory(), item.localName).getPath() : "";
    }

    /**
     * The folder on external storage that holds the audio files.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized String getPath(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? pathOf(item) : "";
    }

    public synchronized String getLocalName(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item.localName : "";
    }

    /**
     * A file name for the URL that no other item has and no file in the folder holds, with the URL's
     * extension.
     */
    public synchronized String createLocalName(String url)
    {
        String segment = String.valueOf(Uri.parse(url).getLastPathSegment());
        int dot = segment.lastIndexOf('.');
        String extension = dot >= 0 ? segment.substring(dot) : "";

        for (int n = 1; ; n++)
        {
            String name = "a" + n + extension;
            boolean taken = new File(getDirectory(), name).exists();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                // The URL's own current name does not count as taken; if a1.mp3 already exists on
                // disk, a2.mp3 is tried next.
                taken |= !entry.getKey().equals(url) && name.equals(entry.getValue().localName);
            }
            if (!taken)
                return name;
        }
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // The copy keeps callers from changing the item outside the lock; an untracked URL gets a
        // fresh default item, never null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url)
    {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * Like the other setters, this creates the item when the URL is new.
     */
    public synchronized void setLocalName(String url, String localName)
    {
        item(url).localName = localName;
    }

    public synchronized void setDownloaded(String url, boolean downloaded)
    {
        item(url).downloaded = downloaded;
    }

    public synchronized void setSize(String url, int size)
    {
        item(url).size = size;
    }

    public synchronized void setSizeAndStatus(String url, int size, CacheItem.Status status)
    {
        // Both calls run under one hold of the reentrant lock, so no other thread sees the new
        // size without the new status.
        setSize(url, size);
        setStatus(url, status);
    }

    public synchronized void setStatus(String url, CacheItem.Status status)
    {
        item(url).status = status;
        // The listener runs on the caller's thread while the lock is still held.
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    /**
     * Puts every item of the other map into this one, in place of this map's item for the same URL.
     */
    public void merge(AudioCacheMap other)
    {
        // The other map is copied under its own lock and the copies are put in under this one, so
        // the two locks are never held together; the copies keep the two maps from sharing
        // CacheItem objects, and each put can evict and delete as removeEldestEntry does.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }
}
