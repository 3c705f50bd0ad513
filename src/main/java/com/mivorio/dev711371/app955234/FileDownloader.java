/*
 * Downloads one URL per request on the IntentService worker thread, so requests run one after
 * another. It reports through the shared LocalBroadcaster, and answer() copies the request's
 * extras onto each reply so receivers can tell which request a reply belongs to. An existing
 * target file counts as done unless OVERWRITE is set, and a listed content type or any IO failure
 * removes the target and answers ERROR.
 */
package com.mivorio.dev711371.app955234;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import unnamed.LocalBroadcaster;

/**
 * Downloads FROM_URI to TO_PATH. Every answer is a local broadcast that carries the request's
 * extras: DOWNLOADING, PROGRESS while it writes, then DOWNLOADED or ERROR.
 */
public class FileDownloader
    extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    private Intent answer(String name, Intent request)
    {
        return new Intent("com.mivorio.dev711371.app955234.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
        File file = new File(intent.getStringExtra("com.mivorio.dev711371.app955234.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.mivorio.dev711371.app955234.extra.OVERWRITE", false) && file.exists())
        {
            broadcaster.sendBroadcast(answer("DOWNLOADED", intent));
            return;
        }

        broadcaster.sendBroadcast(answer("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.mivorio.dev711371.app955234.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev711371.app955234.extra.ACCEPT_HEADER"));
            // Drops parameters, e.g. audio/mpeg; charset=x gives audio/mpeg; a missing type
            // becomes the text null.
            String type = String.valueOf(connection.getContentType()).replaceFirst(";.*", "").trim();
            ArrayList<String> badTypes = intent.getStringArrayListExtra("com.mivorio.dev711371.app955234.extra.UNACCEPTABLE_MIME_TYPES");
            if (badTypes != null && badTypes.contains(type))
                throw new IOException("Unacceptable content type " + type);

            // An unknown length is sent as 0, a bar with no maximum.
            long total = Math.max(0, connection.getContentLengthLong());
            long progress = 0;
            // HttpURLConnection's getInputStream throws for error statuses such as 404 before the
            // output file is opened, so no file is created in that case.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[65536];
                // read returns -1 at the end, which ends the loop; e.g. a 240000-byte body read
                // through a 65536-byte buffer takes at least four reads and so sends at least four
                // PROGRESS answers.
                for (int count; (count = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, count);
                    progress += count;
                    broadcaster.sendBroadcast(answer("PROGRESS", intent)
                            .putExtra("com.mivorio.dev711371.app955234.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.mivorio.dev711371.app955234.extra.TOTAL_BYTES", total));
                }
            }
            broadcaster.sendBroadcast(answer("DOWNLOADED", intent));
        }
        catch (IOException e)
        {
            // Removes a partial file so a failed download never looks complete; with OVERWRITE
            // this also removes the earlier file.
            file.delete();
            broadcaster.sendBroadcast(answer("ERROR", intent).putExtra("com.mivorio.dev711371.app955234.extra.ERROR_MESSAGE", e.toString()));
        }
        finally
        {
            // Null when new URL or openConnection threw, which the catch above handles as an
            // IOException.
            if (connection != null)
                connection.disconnect();
        }
    }
}
