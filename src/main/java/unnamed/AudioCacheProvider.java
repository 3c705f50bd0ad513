/*
 * Declares what a client bound to the audio cache service can call: queueing, downloading and
 * deleting URLs, asking about their items and cached files, and setting an item's size and status;
 * StatusListener receives status changes.
 */
package unnamed;

import android.app.PendingIntent;

import com.mivorio.dev711371.app955234.CacheItem;

/**
 * What a bound client of the audio cache service can ask of it.
 */
public interface AudioCacheProvider
{
    interface StatusListener
    {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean queueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent pi);

    boolean download(String url);

    boolean delete(String url);

    CacheItem getItem(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    String getPath(String url);

    String getLocalName(String url);

    String getCacheDirectory();

    void setItemPinned(String url, boolean pinned);

    void setItemSize(String url, int size);

    void setItemSizeAndStatus(String url, int size, CacheItem.Status status);

    void setItemStatus(String url, CacheItem.Status status);
}
