package com.mivorio.dev711371.app955234;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.LocalBroadcaster;

/**
 * Reads the file FILENAME of the app's files folder into a new map, registers it under that name
 * and answers LOADED; FILE_NOT_FOUND or ERROR when it can't. Each answer carries the request's
 * extras.
 */
public class AudioCacheLoader
    extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FILENAME");
        String result = "LOADED";
        try
        {
            // When reading fails nothing is registered, so a map already registered under this
            // name stays in use.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so this catch has to stay ahead of the
            // general one or a missing file would answer ERROR.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // The request's extras are copied in, so a receiver can tell which FILENAME the answer is
        // for.
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev711371.app955234.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
