package com.mivorio.dev711371.app955234;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import unnamed.LocalBroadcaster;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder and answers
 * SAVED or ERROR, with the request's extras.
 */
public class AudioCacheSaver
    extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
        String result = "SAVED";
        try
        {
            // Any IOException from writing answers ERROR; the map in memory is left as it was.
            AudioCacheService.getCache(filename).write(this, filename);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // The request's extras are copied in, so a receiver can tell which FILENAME was saved.
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev711371.app955234.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
