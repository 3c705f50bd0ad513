/*
 * Checks AudioCacheService end to end under Robolectric against a local HTTP server. Each test
 * sends the service intents or calls it through the bound AudioCacheProvider, lets AndroidHost run
 * the helper services it starts, then checks the broadcasts the recorder collected, the cache
 * state and the files. The server serves A at /a.mp3 and B at /b.mp3, an HTML page at other paths,
 * and a 404 for any path under /missing. setUp registers the recorder and creates a fresh service
 * for each test; tearDown destroys it and settles before removing the recorder, so late answers
 * are still recorded.
 */
package com.mivorio.dev711371.app955234;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.AudioCacheProvider;
import unnamed.LocalBroadcaster;
import unnamed.ServiceBinder;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String EXTRA = "com.mivorio.dev711371.app955234.extra.";
    /**
     * 240000 bytes (12 characters repeated 20000 times), more than one 65536-byte buffer, so
     * downloading it sends several progress steps.
     */
    private static final byte[] A = "first audio ".repeat(20000).getBytes();
    private static final byte[] B = "other audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as the LocalBroadcaster delivers, so it is read after settle or
     * after the looper has run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheProvider provider;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 takes any free port; url() reads back the port chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/a.mp3") ? A : path.equals("/b.mp3") ? B : "<html>no</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The declared length equals the body length, so the downloader gets a known total.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Only the service's own answers are recorded; the helper services broadcast under their
        // own class names in the action.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction("com.mivorio.dev711371.app955234.AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcaster.getInstance(app).registerReceiver(recorder, filter);
        startService();
    }

    @After
    public void tearDown() throws Exception
    {
        controller.destroy();
        AndroidHost.settle();
        LocalBroadcaster.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void startService()
    {
        // create without startCommand; the binder's getService returns the service as its
        // provider.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        provider = ((ServiceBinder<AudioCacheProvider>) controller.get().onBind(new Intent())).getService();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends the service an action with extras given as name, value pairs. */
    private void send(String action, Object... extras)
    {
        Intent intent = new Intent("com.mivorio.dev711371.app955234.AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2)
        {
            // A Boolean value goes in as a boolean extra; any other value must be a String.
            if (extras[i + 1] instanceof Boolean)
                intent.putExtra(EXTRA + extras[i], (boolean) (Boolean) extras[i + 1]);
            else
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        // Every intent goes to the same service instance with start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private List<Intent> received(String name)
    {
        // Matches on the action's suffix, so ERROR selects the actions ending in .broadcast.ERROR.
        return broadcasts.stream().filter(intent -> intent.getAction().endsWith(".broadcast." + name)).collect(Collectors.toList());
    }

    /**
     * Maps each matching answer to one of its string extras, null where that extra is absent.
     */
    private List<String> received(String name, String extra)
    {
        return received(name).stream().map(intent -> intent.getStringExtra(EXTRA + extra)).collect(Collectors.toList());
    }

    private void run(String action, Object... extras) throws Exception
    {
        send(action, extras);
        AndroidHost.settle();
    }

    private boolean nothingStarted()
    {
        // peek leaves the started intent queued, so a later getNextStartedService or settle still
        // finds it.
        return shadowOf(app).peekNextStartedService() == null;
    }

    @Test
    public void downloadJob() throws Exception
    {
        String url = url("/a.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // Before any helper runs, the service is already in the foreground with the download
        // notification.
        assertEquals(R.id.audio_download_notification, shadowOf(controller.get()).getLastForegroundNotificationId());

        // The downloader runs first, then its broadcasts one at a time, to see the progress shown.
        Intent request = shadowOf(app).getNextStartedService();
        // Started by hand rather than through settle, so the main looper is not run yet and the
        // progress answers pile up.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // The IntentService stops itself once its one intent is handled.
        while (!shadowOf(downloader.get()).isStoppedBySelf())
            Thread.sleep(10);
        List<CharSequence> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each looper task delivers one broadcast, and the notification texts are collected after
        // each, so the intermediate ones are seen too.
        while (!shadowOf(Looper.getMainLooper()).isIdle())
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (Notification notification : shadowOf(notifications).getAllNotifications())
                shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        downloader.destroy();
        AndroidHost.settle();

        assertEquals(app.getString(R.string.audio_manager_notification_channel), notifications.getNotificationChannel("audio_cache").getName());
        String path = provider.getPath(url);
        assertTrue(path.startsWith(provider.getCacheDirectory() + "/"));
        // Some notification showed the item's local name.
        assertTrue(shown.contains(provider.getLocalName(url)));
        assertEquals(List.of(url), received("DOWNLOADING", "FROM_URI"));
        assertEquals(List.of(url), received("DOWNLOADED", "FROM_URI"));
        assertEquals(List.of(path), received("DOWNLOADED", "TO_PATH"));
        assertArrayEquals(A, Files.readAllBytes(new File(path).toPath()));
        assertTrue(provider.isCached(url));
        assertTrue(provider.getItem(url).downloaded);
        // Three status changes, in this order, for the one download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "STATUS"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // A second URL gets a different local name and so a different file, checked here by its
        // content.
        run("DOWNLOAD", "FROM_URI", url("/b.mp3"));
        assertNotEquals(path, provider.getPath(url("/b.mp3")));
        assertArrayEquals(B, Files.readAllBytes(new File(provider.getPath(url("/b.mp3"))).toPath()));
    }

    @Test
    public void downloadOfCachedUrlAnswersAlreadyInCache() throws Exception
    {
        String url = url("/a.mp3");
        run("DOWNLOAD", "FROM_URI", url);
        // The URL is already cached, so no downloader starts, and the answer arrives once the
        // looper runs.
        send("DOWNLOAD", "FROM_URI", url);
        assertTrue(nothingStarted());
        AndroidHost.settle();
        assertEquals(List.of(provider.getPath(url)), received("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(CacheItem.Status.READY, provider.getItem(url).status);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInErrorWithoutFile() throws Exception
    {
        // page.html is served as text/html and missing.mp3 answers 404; both must end in ERROR.
        for (String url : new String[]{url("/page.html"), url("/missing.mp3")})
        {
            run("DOWNLOAD", "FROM_URI", url);
            assertEquals(CacheItem.Status.ERROR, provider.getItem(url).status);
            // Whatever path the item has, no file is there.
            assertFalse(new File(provider.getPath(url)).exists());
        }
        assertEquals(2, received("ERROR").size());
        assertTrue(received("DOWNLOADED").isEmpty());
    }

    @Test
    public void autoplayIntentIsSentWhenDownloaded() throws Exception
    {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(provider.queueDownload(url("/a.mp3"), false, true, play));
        AndroidHost.settle();
        // LocalBroadcaster calls receivers directly, so the only broadcast the application itself
        // sent is the pending intent's.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void nothingIsQueuedWithoutStorage()
    {
        // With storage removed, download refuses at once, and nothing is tracked or started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(provider.download(url("/a.mp3")));
        assertFalse(provider.isTracked(url("/a.mp3")));
        assertTrue(nothingStarted());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteJob() throws Exception
    {
        String url = url("/a.mp3");
        run("DOWNLOAD", "FROM_URI", url);
        String path = provider.getPath(url);
        run("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertEquals(List.of(url), received("DELETED", "FROM_URI"));
        assertEquals(List.of(path), received("DELETED", "TO_PATH"));
        assertFalse(provider.isCached(url));
        // The item is no longer cached, and its status reads READY.
        assertEquals(CacheItem.Status.READY, provider.getItem(url).status);
    }

    @Test
    public void deletesThatCannotBeDone() throws Exception
    {
        String url = url("/a.mp3");
        run("DOWNLOAD", "FROM_URI", url);
        broadcasts.clear();
        // An empty or untracked URL is refused with false and no answer, even after the looper
        // runs.
        assertFalse(provider.delete(""));
        assertFalse(provider.delete(url("/untracked.mp3")));
        AndroidHost.settle();
        assertTrue(broadcasts.isEmpty());

        // A folder that is not empty stands where the file was.
        File file = new File(provider.getPath(url));
        // File.delete fails on a folder that is not empty, so the delete job cannot remove it.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        run("DELETE", "FROM_URI", url);
        // The error text is the unable_to_delete_file string with the path filled in, and the item
        // stays cached.
        assertEquals(List.of(app.getString(R.string.unable_to_delete_file, file.getPath())), received("ERROR", "ERROR_MESSAGE"));
        assertTrue(provider.isCached(url));
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsedItemAndItsFile() throws Exception
    {
        String url = url("/a.mp3");
        run("DOWNLOAD", "FROM_URI", url);
        String path = provider.getPath(url);
        provider.setItemStatus("u0", CacheItem.Status.READY);
        // getItem reads through the access-ordered map, so url becomes more recent than u0.
        provider.getItem(url);
        // With a cache size of n, url, u0 and u1 to u(n-1) make n+1 items, so the last put drops
        // the eldest, u0.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++)
            provider.setItemStatus("u" + i, CacheItem.Status.READY);
        assertFalse(provider.isTracked("u0"));
        assertTrue(provider.isTracked(url));

        // url is now the eldest, so this put drops it, deletes its file and, once the looper runs,
        // answers DELETED for it.
        provider.setItemStatus("one more", CacheItem.Status.READY);
        AndroidHost.settle();
        assertFalse(provider.isTracked(url));
        assertFalse(new File(path).exists());
        assertEquals(List.of(url), received("DELETED", "FROM_URI"));
    }

    @Test
    public void saveJob() throws Exception
    {
        provider.setItemStatus("x", CacheItem.Status.READY);
        run("SAVE_CACHE", "FILENAME", "saved");
        assertEquals(List.of("saved"), received("SAVED", "FILENAME"));
        // Reading the file directly shows that the item was written.
        assertTrue(AudioCacheMap.read(app, "saved").contains("x"));
    }

    @Test
    public void savesThatAreNotNeededAreNotStarted() throws Exception
    {
        // With no FILENAME there is nothing to write, and no saver starts.
        send("SAVE_CACHE");
        assertTrue(nothingStarted());

        send("SAVE_CACHE", "FILENAME", "twice");
        // A second identical request while the first is still queued starts no second saver.
        send("SAVE_CACHE", "FILENAME", "twice");
        Intent saver = shadowOf(app).getNextStartedService();
        assertTrue(nothingStarted());
        // The saver is run by hand, since getNextStartedService took it out of the queue that
        // settle reads.
        app.startService(saver);
        AndroidHost.settle();

        // With no change since the last save, ONLY_IF_CHANGED starts nothing.
        send("SAVE_CACHE", "FILENAME", "twice", "ONLY_IF_CHANGED", true);
        assertTrue(nothingStarted());
        // Robolectric's clock stands still, so it is moved on 1 s before the change that must
        // count as newer than the save.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        provider.setItemStatus("x", CacheItem.Status.READY);
        send("SAVE_CACHE", "FILENAME", "twice", "ONLY_IF_CHANGED", true);
        assertFalse(nothingStarted());
    }

    @Test
    public void loadJob() throws Exception
    {
        String url = url("/a.mp3");
        run("DOWNLOAD", "FROM_URI", url);
        String path = provider.getPath(url);
        run("SAVE_CACHE", "FILENAME", "library");
        // The saved file outlives the service; the new instance starts with an empty map.
        controller.destroy();

        startService();
        // An item set before the load is still there after it, so loading adds to the current map
        // rather than replacing it.
        provider.setItemStatus("held before", CacheItem.Status.READY);
        run("LOAD_CACHE", "FILENAME", "library");
        assertEquals(List.of("library"), received("LOADED", "FILENAME"));
        assertTrue(provider.isCached(url));
        assertEquals(path, provider.getPath(url));
        assertTrue(provider.getItem(url).downloaded);
        assertTrue(provider.isTracked("held before"));

        // From now on a finished download saves the loaded file.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        run("DOWNLOAD", "FROM_URI", url("/b.mp3"));
        // The explicit save, plus one made without a request after the download finished.
        assertEquals(List.of("library", "library"), received("SAVED", "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "library").isCached(url("/b.mp3")));
    }

    @Test
    public void missingCacheFiles() throws Exception
    {
        provider.setItemStatus("x", CacheItem.Status.READY);
        run("LOAD_CACHE", "FILENAME", "nowhere");
        // A missing file answers ERROR and leaves the current items alone.
        assertEquals(1, received("ERROR").size());
        assertTrue(provider.isTracked("x"));
        send("LOAD_CACHE", "FILENAME", "nowhere");
        // A second load of the same missing name still starts a loader.
        assertFalse(nothingStarted());
        AndroidHost.settle();

        // A file to merge in that is not there is only marked not found.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "gone").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AndroidHost.settle();
        // Both ERROR answers come from the loads of nowhere; gone adds none.
        assertEquals(2, received("ERROR").size());
        assertTrue(AudioCacheService.wasNotFound(app, "gone"));
    }

    @Test
    public void mergeAndDeleteJob() throws Exception
    {
        provider.setItemStatus("old item", CacheItem.Status.READY);
        run("SAVE_CACHE", "FILENAME", "old");
        controller.destroy();

        startService();
        // An empty main file is saved and loaded, so the old item is not in the current map.
        run("SAVE_CACHE", "FILENAME", "main");
        run("LOAD_CACHE", "FILENAME", "main");
        assertFalse(provider.isTracked("old item"));

        // MERGE_AND_DELETE merges old into the current map, then drops old's registration and
        // deletes its file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AndroidHost.settle();
        // main from the load above, then old from the merge.
        assertEquals(List.of("main", "old"), received("LOADED", "FILENAME"));
        assertTrue(provider.isTracked("old item"));
        assertTrue(AudioCacheService.getCache("main").contains("old item"));
        assertNull(AudioCacheService.getCache("old"));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "old"));
    }

    @Test
    public void downloadFinishedUnderAnotherFileIsRecordedThere() throws Exception
    {
        run("SAVE_CACHE", "FILENAME", "first");
        run("LOAD_CACHE", "FILENAME", "first");
        String url = url("/a.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // The downloader's intent is taken from the queue but not run while first is the current
        // file.
        Intent downloading = shadowOf(app).getNextStartedService();

        run("SAVE_CACHE", "FILENAME", "second");
        run("LOAD_CACHE", "FILENAME", "second");
        // The download finishes only after second has been loaded.
        app.startService(downloading);
        AndroidHost.settle();
        String path = provider.getPath(url);
        // Two DOWNLOADED answers for the URL are expected.
        assertEquals(List.of(url, url), received("DOWNLOADED", "FROM_URI"));
        controller.destroy();

        startService();
        // Loading first in a new service shows the result was recorded in the file that was
        // current when the download began, at the same path.
        run("LOAD_CACHE", "FILENAME", "first");
        assertTrue(provider.isCached(url));
        assertEquals(path, provider.getPath(url));
    }

    @Test
    public void destroySavesUnsavedChanges() throws Exception
    {
        run("SAVE_CACHE", "FILENAME", "state");
        run("LOAD_CACHE", "FILENAME", "state");
        // Moved on so the change counts as newer than the last save.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        provider.setItemStatus("x", CacheItem.Status.READY);
        controller.destroy();
        AndroidHost.settle();
        // destroy wrote the change into the loaded file.
        assertTrue(AudioCacheMap.read(app, "state").contains("x"));
    }
}
