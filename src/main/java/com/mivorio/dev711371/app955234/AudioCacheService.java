/*
 * Keeps the app's audio cache, a map from URL to local file, in an Android service. It drives
 * downloads, loads and saves by starting other services and reacting to the broadcasts they send
 * back. Requests arrive through onStartCommand or the AudioCacheProvider methods, which mostly
 * forward to the current AudioCacheMap held in cache. Four inner receivers, registered in
 * onCreate, route the results of the downloader, loader, saver and updater services back into that
 * map and out again as AudioCache broadcasts. Shared state includes the pending URL set, the
 * activeDownloads count that holds the foreground notification, the loading and saving filename
 * guards, and the change and save timestamps that decide when a save is due. A static registry
 * maps cache filenames to maps, so a map can be found again after switching files.
 */
package com.mivorio.dev711371.app955234;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheProvider;
import unnamed.FileDeleteTask;
import unnamed.LocalBroadcaster;
import unnamed.ServiceBinder;
import unnamed.ServiceStarter;
import unnamed.SmallArraySet;
import unnamed.StorageState;

/**
 * The accessors from setItemSize through setItemPinned only touch the current map. When cache is
 * null, as it is after onDestroy, they do nothing or return false, an empty string or
 * CacheItem.empty().
 */
public class AudioCacheService
    extends Service
    implements AudioCacheProvider
{
    /**
     * Static map from cache filename to its AudioCacheMap, created by registerCache on first use
     * and shared by every instance of this service in the process. As a ConcurrentHashMap it
     * cannot hold null values, so registerCache removes the entry for a null cache instead of
     * storing one.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Filename the current map belongs to, empty until switchToFile runs. It is the fallback name
     * for SAVE_CACHE and LOAD_CACHE, it is sent with each download request, and downloader
     * broadcasts are compared with it to decide whether they belong to the current map.
     */
    String currentFilename = "";
    /**
     * Filename whose load is in flight. loadCache will not start a second load of the same name,
     * and normal loader results are acted on only when their filename matches this one. It is
     * cleared on completion, cancel and error.
     */
    private String loadingFilename = "";
    /**
     * Filename whose save is in flight. startSaver skips a name equal to it, and saver results
     * count only when their filename matches.
     */
    private String savingFilename = "";
    /**
     * Filename to load once the running save ends. Every saver outcome loads it and clears it, and
     * loadCache clears it when it starts that same load directly.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. A save is due when lastChangeTime is
     * later than lastSaveTime. Example: a save starts at 1000, a status change lands at 1500 and
     * SAVED arrives at 2000. lastSaveTime becomes 1000, and since 1500 > 1000 the next
     * saveIfChanged saves again.
     */
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    private long saveStartTime = 0;
    /**
     * URLs queued or reported downloading and not yet finished. The set is null whenever it is
     * empty, because every removal path drops it once it empties. isPending treats null as nothing
     * pending, and queueDownload returns early for a URL already listed here.
     */
    private Set<String> pendingUrls = null;
    /**
     * Each receiver reference is non-null only while it is registered with broadcaster. onCreate
     * registers a receiver only when its field is null, and onDestroy unregisters it and nulls the
     * field, so registration and unregistration stay paired.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Fetched in onCreate. Every broadcast sent and every receiver registered goes through it, so
     * no method that sends a broadcast can run before onCreate.
     */
    LocalBroadcaster broadcaster = null;
    /**
     * Optional listener that statusListener notifies after sending its STATUS_CHANGE broadcast.
     */
    private AudioCacheProvider.StatusListener listener = null;
    /**
     * The notification builder is created lazily and reused. The progress notification posted
     * under one id therefore keeps its title, icon and ongoing flag, and only its text and
     * progress change.
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Number of downloads holding the service in the foreground. It goes up once per queueDownload
     * call that passes the pending check and goes down on each finishing path. Every decrement
     * clamps the count at zero, then runs saveIfChanged and stopForeground, so saving and leaving
     * the foreground happen only after the last download ends.
     */
    private int activeDownloads = 0;

    /**
     * Handed to every map this service creates or adopts. It turns the map's delete outcome into a
     * DELETED broadcast, or into an ERROR that carries the URL and a message naming the path.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String url, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(url, path);
            }
            else
            {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current map, created at construction with the default size and the delete listener. onCreate
     * replaces it if it is null or the shared EMPTY map, switchToFile and a merge load swap it
     * out, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);

    /**
     * Installed as the current map's statusListener. Each call stamps lastChangeTime, broadcasts
     * STATUS_CHANGE with the status name and URL, then forwards the change to listener if one is
     * set.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener()
    {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status)
        {
            // Stamped first, so any status change marks the cache dirty for saveIfChanged, whether
            // or not an external listener is attached.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev711371.app955234.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev711371.app955234.extra.FILE", url);
            broadcaster.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    };

    /**
     * Size argument for every AudioCacheMap this service builds: the initial map, the onCreate
     * replacement and the maps made by switchToFile.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Reads the notfound_ flag that markNotFound writes into the private AudioCacheService
     * preferences. An empty name gives false, and the name must not be null because length() is
     * called on it. Example: after markNotFound(ctx, "a.cache"), the key read is notfound_a.cache
     * and the result is true.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Flags a cache filename as not found, and nothing in this class clears the flag. apply()
     * updates the in-memory preferences at once and writes to disk in the background, so a
     * wasNotFound call right afterwards already sees true.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Null or empty names are ignored. A non-null cache is stored under the name and a null one
     * removes the entry. startSaver and switchToFile both register the current map this way, which
     * is how getCache finds it later.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null)
            {
                if (cache != null)
                {
                    cacheRegistry.put(filename, cache);
                }
                else
                {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name. switchToFile takes null as the signal to build a new map and start
     * loading it.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
        {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sets up what the rest of the service relies on: broadcaster, the notification manager and
     * channel, the map's status listener, and the four receivers. broadcaster is fetched first
     * because every receiver is registered through it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcaster.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The id audio_cache must match
        // the one getNotificationBuilder uses. Low importance, no lights, no vibration and no
        // badge keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or shared EMPTY map is replaced first, so the status listener below is never
        // attached to the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        cache.statusListener = statusListener;

        // Register broadcast receivers
        if (downloaderReceiver == null)
        {
            // This filter lists every action FileDownloaderReceiver branches on. An action left
            // out here never reaches the receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app955234.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app955234.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev711371.app955234.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev711371.app955234.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app955234.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app955234.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev711371.app955234.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app955234.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                // With savingFilename empty, startSaver accepts any non-empty name, since it skips
                // only a name equal to savingFilename.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so loadCache accepts any non-empty name.
                loadingFilename = "";
            }
        }

        // Receives the results of AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads tagged with a cache file other than the current one.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app955234.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev711371.app955234.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app955234.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply to that save does not
     * reach this instance and lastSaveTime is not advanced. The listeners are then detached from
     * the map, so a map kept in cacheRegistry holds no reference to this destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saveIfChanged reads cache and currentFilename, so it must run before cache is set to
        // null.
        saveIfChanged();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which is read without a null check, so callers must
     * always send one. Each branch calls a method a bound client could also call. START_NOT_STICKY
     * stops the system from recreating the service after a kill just to redeliver nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev711371.app955234.AudioCache.action.START"))
        {
            // do nothing
        }
        else if (action.equals("com.mivorio.dev711371.app955234.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveCache still runs, but startSaver ignores the empty name.
            String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last completed save. Without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev711371.app955234.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as SAVE_CACHE. loadCache then ignores an empty name, and also a name
            // that is already loading.
            String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev711371.app955234.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev711371.app955234.AudioCache.action.DOWNLOAD"))
        {
            // Passes the URL, the overwrite and autoplay flags and the optional PendingIntent to
            // queueDownload. Its boolean result is not used here.
            String url = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev711371.app955234.extra.AUTOPLAY_INTENT");
            queueDownload(url, overwrite, autoplay, pi);
        }
        else if (action.equals("com.mivorio.dev711371.app955234.AudioCache.action.DELETE"))
        {
            // delete does nothing for an unknown URL or when storage is not writable.
            String url = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FROM_URI");
            delete(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Title, category, icon, ticker and the ongoing flag are set once. Callers change only the
     * content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one more active download and enters, or stays in, the foreground under
     * audio_download_notification. PROGRESS updates post to the same id, so they replace this
     * notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Creates the set on first use, because every removal path sets pendingUrls back to null once
     * it is empty. Adding a URL that is already in the set changes nothing.
     */
    private void addPending(String url)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new SmallArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename. startSaver
     * also registers the map under that name.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Writes go to the current map only. With cache null, this and the setters below do nothing.
     */
    public final void setItemSize(String url, int size)
    {
        if (cache != null)
        {
            cache.setSize(url, size);
        }
    }

    public final void setItemSizeAndStatus(String url, int size, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setSizeAndStatus(url, size, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(url, status);
        }
    }

    /**
     * Sent for downloads into the current map, and also from the updater path for downloads
     * recorded in another cache file.
     */
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the map for filename current. If none is registered, a fresh map becomes current, is
     * registered under the name and a load starts; the loader's LOADED broadcast later calls back
     * here, and that call takes whatever map is then registered. If one is registered, it gets
     * this service's listeners and, when migrateCurrentCache is set, merges the outgoing map.
     * Example: cache is A for x.cache and B is registered for y.cache; switchToFile("y.cache",
     * true) runs B.merge(A), makes B current and sets currentFilename to y.cache.
     */
    final void switchToFile(String filename, boolean migrateCurrentCache)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            cache.statusListener = statusListener;

            registerCache(filename, cache);
            loadCache(filename);
        }
        else
        {
            newCache.deleteListener = fileDeleteListener;
            newCache.statusListener = statusListener;

            if (migrateCurrentCache)
            {
                // The identity check stops a map from being merged into itself.
                if (cache != null && newCache != cache)
                {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }

        // Set after the swap on both paths, so cache and currentFilename change together.
        currentFilename = filename;
    }

    /**
     * Returns true when the URL is already pending, is cached with its file still on disk, or has
     * been handed to FileDownloader. Returns false when there is no map, the URL is empty, or
     * storage is not writable. Example: overwrite false and a cached URL whose file exists;
     * activeDownloads goes 0 to 1 to 0, the item becomes READY, ALREADY_IN_CACHE is sent and the
     * foreground ends. A cached URL whose file is missing falls through and is downloaded again.
     */
    public final boolean queueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent pi)
    {
        // Checked before the count is raised, so a repeat request for a pending URL does not add a
        // second foreground count.
        if (isPending(url))
            return true;

        // Each call raises activeDownloads before any early return. A cache hit or a download that
        // cannot be queued lowers it again here; otherwise completion, cancel and error broadcasts
        // for pending or current-file downloads do, and foreground stops once the count is zero.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        String fileName;
        if (cache != null && url != null && url.length() > 0)
        {
            // overwrite only skips this reuse check. The downloader itself is always told
            // OVERWRITE false.
            if (!overwrite)
            {
                if (cache.isCached(url))
                {
                    String path = cache.getPath(url);
                    // isCached alone is not relied on; the file must also still exist on disk.
                    File file = new File(path);
                    if (file.exists())
                    {
                        cache.setStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyInCache(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }

            // The local name is assigned before the downloader starts, so TO_PATH is built from
            // the name recorded in the cache. If storage is not writable, the method returns false.
            if (StorageState.isWritable())
            {
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // The cache directory is created on demand. mkdirs returns false if it already
                // exists, and that result is not needed.
                new File(cache.getDirectory()).mkdirs();
                fileName = cache.createLocalName(url);
                cache.setLocalName(url, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev711371.app955234.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev711371.app955234.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.mivorio.dev711371.app955234.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev711371.app955234.extra.AUTOPLAY", autoplay);
                // The current cache filename travels with the request and comes back on each
                // downloader broadcast. There FileDownloaderReceiver compares it with
                // currentFilename as it stands at that moment.
                intent.putExtra("com.mivorio.dev711371.app955234.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev711371.app955234.extra.TIMESTAMP", System.currentTimeMillis());
                if (pi != null)
                    intent.putExtra("com.mivorio.dev711371.app955234.extra.AUTOPLAY_INTENT", pi);
                intent.putExtra("com.mivorio.dev711371.app955234.extra.OVERWRITE", false);

                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev711371.app955234.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                startService(intent);
                // The URL is marked pending only after startService, and the raised count stays
                // until a downloader or updater broadcast for this URL releases it.
                addPending(url);
                return true;
            }
        }
        // Reached when there is no map, the URL is empty, or storage is not writable. The count
        // raised above is given back before returning false.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String url)
    {
        return queueDownload(url, false, false, null);
    }

    /**
     * Returns true whenever the URL is cached and storage is writable. That includes an empty path
     * where nothing happens, and a delete that runs later in FileDeleteTask and fails. When the
     * file is already gone, the item is set to the same state a successful delete leaves: not
     * downloaded and READY.
     */
    public final boolean delete(String url)
    {
        if (cache != null && url != null && url.length() > 0 && StorageState.isWritable() && cache.isCached(url))
        {
            String path = cache.getPath(url);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // The delete runs in FileDeleteTask and reports to onFinished. The map changes
                    // only on success; a failure leaves the item as it was and sends ERROR naming
                    // the path.
                    new FileDeleteTask(new FileDeleteTask.Listener()
                    {
                        @Override
                        public final void onFinished(boolean success)
                        {
                            if (success)
                            {
                                // cache is read when the task finishes, so this updates whichever
                                // map is current at that time.
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                            {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is held.
     */
    public final CacheItem getItem(String url)
    {
        if (cache != null)
        {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * True when the map has any entry for the URL, whatever its status. isCached below is the
     * stricter map check that queueDownload and delete use.
     */
    public final boolean isTracked(String url)
    {
        if (cache != null)
        {
            return cache.contains(url);
        }
        return false;
    }

    public final boolean isCached(String url)
    {
        if (cache != null)
        {
            return cache.isCached(url);
        }
        return false;
    }

    public final String getPath(String url)
    {
        if (cache != null)
        {
            return cache.getPath(url);
        }
        return "";
    }

    public final String getLocalName(String url)
    {
        if (cache != null)
        {
            return cache.getLocalName(url);
        }
        return "";
    }

    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Pinning is stored as the map's downloaded flag, the same flag a DOWNLOADED broadcast sets
     * and a delete clears.
     */
    public final void setItemPinned(String url, boolean pinned)
    {
        if (cache != null)
        {
            cache.setDownloaded(url, pinned);
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading. Only one
     * load is tracked, so starting a different name replaces loadingFilename, and normal results
     * for the earlier name are then ignored. pendingFilename is cleared when it names the file now
     * being loaded.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev711371.app955234.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Generic ERROR with an empty FILE extra, used when there is no URL or message to report.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries both the URL and a message. Receivers can tell it apart from broadcastError by the
     * ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String url, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.FILE", url);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by queueDownload instead of DOWNLOADED when an existing file is reused, with the same
     * FROM_URI and TO_PATH extras.
     */
    private void broadcastAlreadyInCache(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge load, with the loaded filename.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so the FILENAME extra alone does not say
     * which one it was.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711371.app955234.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null set or a null URL both count as not pending.
     */
    final boolean isPending(String url)
    {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Launches AudioCacheSaver unless this name is already being saved. The intent carries only
     * the filename; the map itself is reachable through getCache because it is registered first.
     * Only one save is tracked, so a new name replaces savingFilename and the earlier save's
     * results are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null)
        {
            if (!filename.equals(savingFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev711371.app955234.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken before the saver runs. A matching SAVED later copies it into lastSaveTime.
                saveStartTime = System.currentTimeMillis();
                ServiceStarter.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map under currentFilename, but only when there are unsaved changes. With
     * currentFilename empty, startSaver ignores the call.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Strict comparison, so equal timestamps count as saved. Both start at 0, so a fresh service
     * reports no changes until a status change or a load stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles loader results. Normal results are acted on only for the name in loadingFilename.
     * Results carrying MERGE_AND_DELETE instead fold the loaded map into the current file and
     * retire the source file.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean merge = false;
                String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Merge path: the map loaded for filename merges the current map, becomes
                    // current and is registered under currentFilename, so its contents now live
                    // under the current name. The source file from getFileStreamPath is then
                    // deleted without checking the result, flagged not found, and removed from the
                    // registry. Example: current x.cache with loaded old.cache; old's map merges
                    // x's map, is registered as x.cache, and old.cache is deleted and flagged.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // A merge of the current file into itself is excluded, so
                        // currentFilename's own data is never deleted here.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            final AudioCacheMap newCache = getCache(filename);
                            if (newCache != null)
                            {
                                newCache.deleteListener = fileDeleteListener;
                                newCache.statusListener = statusListener;

                                if (newCache != cache)
                                {
                                    if (cache != null)
                                    {
                                        newCache.merge(cache);
                                    }
                                }
                                cache = newCache;
                                registerCache(currentFilename, cache);

                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.Listener()
                                    {
                                        @Override
                                        public final void onFinished(boolean success)
                                        {
                                        }
                                    }).execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0)
                                {
                                    if (cacheRegistry != null)
                                    {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                                merge = true;
                            }
                        }
                        // lastChangeTime is stamped and LOADED sent only when a merge actually
                        // happened, so the merged state counts as unsaved. If no map was
                        // registered for the name, nothing is broadcast.
                        if (merge)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(loadingFilename))
                    {
                        // Normal load: passing true merges the previously current map into the
                        // loaded one instead of simply replacing it.
                        switchToFile(filename, true);

                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // Stamping a change after the load means the next saveIfChanged writes the
                        // merged state back out.
                        lastChangeTime = System.currentTimeMillis();

                        // Notify listeners
                        broadcastLoaded(filename);

                        // Cleared only after LOADED is sent.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only the tracked load is reported; a cancel for any other name is ignored.
                String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");

                // In merge mode a missing file is only flagged through markNotFound. Nothing is
                // broadcast and loadingFilename is left as it is.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");

                // Errors in merge mode are dropped. Only the tracked normal load sends ERROR and
                // clears loadingFilename.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records a finished download into a cache file
     * that is not current. SAVED fires autoplay and sends DOWNLOADED. All three results release
     * the pending entry and the foreground count, but only for URLs this instance still lists as
     * pending.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app955234.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev711371.app955234.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try { pi.send(); } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    // The pending check stops a result from lowering activeDownloads for a
                    // download this instance never counted or has already released.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is not pending still produces DOWNLOADED, so listeners hear
                        // about it.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev711371.app955234.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app955234.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the tracked save. Every outcome clears savingFilename and then
     * starts any load waiting in pendingFilename, so a queued load begins only after the save has
     * ended.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app955234.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
                // Broadcasts for a file other than the one being saved are ignored. lastSaveTime
                // is only moved forward by a matching SAVED, to the time that save was started.
                if (filename != null && filename.equals(savingFilename))
                {
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev711371.app955234.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);

                    savingFilename = "";

                    // pendingFilename is emptied after loadCache, so the waiting load starts only
                    // once.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev711371.app955234.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev711371.app955234.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // An error also leaves lastSaveTime unchanged and reports a generic ERROR.
                String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. Each one is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the map already tracks the URL. A DOWNLOADED
     * broadcast tagged with another cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.AUDIO_CACHE_FILENAME");
            // Worked out per broadcast against currentFilename at receive time, so a download
            // started before a file switch is judged against the new file.
            boolean isCurrentFilename = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.mivorio.dev711371.app955234.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    // addPending marks the URL pending even when queueDownload in this instance
                    // did not, and it does not raise activeDownloads.
                    if (isCurrentFilename || cache.contains(url))
                    {
                        String path = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPending(url);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev711371.app955234.extra.FROM_URI", url);
                        broadcast.putExtra("com.mivorio.dev711371.app955234.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.mivorio.dev711371.app955234.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrentFilename || cache.contains(url))
                    {
                        String path = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.TO_PATH");
                        // Sets the same flag setItemPinned writes, then marks the item DOWNLOADED.
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev711371.app955234.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                            {
                                try { pi.send(); } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // countable is read before the URL is removed from pendingUrls, because
                        // removing it first would make isPending false.
                        boolean countable = isCurrentFilename || isPending(url);

                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(url, path);

                        if (countable)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download tagged with another cache file, AudioCacheUpdater is started
                    // with all the original extras plus the filename, KEY and PATH, so that file
                    // can record the download; its reply reaches AudioCacheUpdaterReceiver. This
                    // runs even when the current map also tracked the URL above.
                    if (!isCurrentFilename)
                    {
                        String path = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty())
                        {
                            if (url != null && !url.isEmpty())
                            {
                                if (path != null && !path.isEmpty())
                                {
                                    Intent updater = new Intent("com.mivorio.dev711371.app955234.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null)
                                        updater.putExtras(intent.getExtras());
                                    updater.putExtra("com.mivorio.dev711371.app955234.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updater.putExtra("com.mivorio.dev711371.app955234.extra.KEY", url);
                                    updater.putExtra("com.mivorio.dev711371.app955234.extra.PATH", path);
                                    ServiceStarter.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app955234.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrentFilename || cache.contains(url))
                    {
                        long progress = intent.getLongExtra("com.mivorio.dev711371.app955234.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev711371.app955234.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.TO_PATH");
                        String pathFileName = "";
                        if (path != null)
                        {
                            // The text shown is the last path segment after '/', or after '\\' if
                            // there is no '/'. Example: TO_PATH /data/cache/a1.mp3 shows a1.mp3.
                            int pathIndex = path.lastIndexOf('/');
                            if (pathIndex < 0)
                                pathIndex = path.lastIndexOf('\\');
                            if (pathIndex >= 0)
                                path = path.substring(pathIndex + 1);
                            pathFileName = path;
                        }

                        Notification notification = getNotificationBuilder().setContentText(pathFileName).setProgress((int) total, (int) progress, false).build();
                        // Posting under the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev711371.app955234.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrentFilename || cache.contains(url))
                    {
                        // The item is set to CANCELLED whenever the map knows the URL. The
                        // foreground count is released only for current-file or pending downloads.
                        cache.setStatus(url, CacheItem.Status.CANCELLED);
                        if (isCurrentFilename || isPending(url))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app955234.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrentFilename || cache.contains(url))
                    {
                        cache.setStatus(url, CacheItem.Status.ERROR);

                        // A downloader message is put in the FILE extra of the ERROR broadcast,
                        // with no ERROR_MESSAGE extra. Without a message, the generic ERROR with
                        // an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev711371.app955234.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev711371.app955234.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Same release rule as CANCELLED: the count drops only for current-file or
                        // pending downloads.
                        if (isCurrentFilename || isPending(url))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
