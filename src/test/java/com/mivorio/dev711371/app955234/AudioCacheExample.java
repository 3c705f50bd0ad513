/*
 * Drives AudioCacheService from the command line under Robolectric. It starts the service, then
 * sends one intent per action and argument pair. After each it runs AndroidHost.settle, so every
 * helper service the intent started has finished and its broadcasts have been printed before the
 * next pair goes out.
 */
package com.mivorio.dev711371.app955234;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.LocalBroadcaster;

/**
 * Starts AudioCacheService in Robolectric and sends it the intents named by the "intents" property,
 * as pairs of an action and its argument, printing each broadcast that the service sends.
 * mvn -q test -Dtest=AudioCacheExample -Dintents="DOWNLOAD http://127.0.0.1:8000/a.mp3 SAVE_CACHE songs"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    @Test
    public void run() throws Exception
    {
        // The cache folder is on external storage, so storage is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"})
        {
            filter.addAction("com.mivorio.dev711371.app955234.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Robolectric deletes its storage folder after the run, so the file at TO_PATH is measured here.
                String path = intent.getStringExtra("com.mivorio.dev711371.app955234.extra.TO_PATH");
                System.out.println(intent.getAction() + " " + intent.getExtras() + (path != null ? " (" + new File(path).length() + " bytes at TO_PATH)" : ""));
            }
        }, filter);

        // startCommand needs a start id: START gets 1 and the later intents get even ids from 2.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, new Intent("com.mivorio.dev711371.app955234.AudioCache.action.START")).create().startCommand(0, 1);
        AndroidHost.settle();

        String given = System.getProperty("intents", "").trim();
        List<String> words = given.isEmpty() ? List.of() : Arrays.asList(given.split("\\s+"));
        // i + 1 < size stops before a last word with no argument; e.g. three words run one pair,
        // and the third is reported after the loop.
        for (int i = 0; i + 1 < words.size(); i += 2)
        {
            String action = words.get(i);
            // DOWNLOAD and DELETE carry a URL in FROM_URI; SAVE_CACHE and LOAD_CACHE carry a name
            // in FILENAME.
            String extra = action.equals("DOWNLOAD") || action.equals("DELETE") ? "FROM_URI" : action.equals("SAVE_CACHE") || action.equals("LOAD_CACHE") ? "FILENAME" : null;
            if (extra == null)
            {
                System.out.println("Unknown action " + action + ": use DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE");
                return;
            }
            Intent intent = new Intent("com.mivorio.dev711371.app955234.AudioCache.action." + action);
            controller.withIntent(intent.putExtra("com.mivorio.dev711371.app955234.extra." + extra, words.get(i + 1))).startCommand(0, i + 2);
            AndroidHost.settle();
        }
        if (words.size() % 2 != 0)
        {
            System.out.println("Missing argument after " + words.get(words.size() - 1) + ": give intents as pairs, such as DOWNLOAD <url>");
        }
        // The final settle lets anything that destroying the service starts, such as a save,
        // finish.
        controller.destroy();
        AndroidHost.settle();
    }
}
