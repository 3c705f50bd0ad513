package com.mivorio.dev711371.app955234;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

import unnamed.LocalBroadcaster;

/**
 * SET_DOWNLOADED: marks KEY downloaded, with PATH's file name as its local name, in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file as read), writes that file back and
 * answers SAVED or ERROR, with the request's extras.
 */
public class AudioCacheUpdater
    extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // It is started as a foreground service.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.KEY");
        String result = "SAVED";
        try
        {
            // The registered map is preferred, so its unsaved changes are kept and it sees this
            // update. Otherwise the file is read, and a missing file answers ERROR.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                cache = AudioCacheMap.read(this, filename);
            }
            // Only the file name is kept; getPath rebuilds the path under the cache folder. For
            // example, a PATH ending in "/AudioCache/a3.mp3" stores "a3.mp3".
            cache.setLocalName(key, new File(intent.getStringExtra("com.mivorio.dev711371.app955234.extra.PATH")).getName());
            cache.setDownloaded(key, true);
            // The file is written even when the map is registered, so the mark lasts if the
            // process ends.
            cache.write(this, filename);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev711371.app955234.AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
