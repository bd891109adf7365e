/*
 * Runs each download request on the IntentService worker thread. It opens an HTTP connection to
 * the source URL, rejects any answer other than 200 and any listed MIME type, then streams the
 * body to the target path. Progress goes out as local broadcasts named DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR. Every broadcast is built by createBroadcast from the request, and
 * broadcastError adds a message to it.
 */
package com.dravevel.moeslimapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a URL over HTTP to a local path, one request at a time.
 * <p>
 * Every broadcast carries the request's extras back, so {@link AudioCacheService}
 * can tell which download and which cache file it belongs to.
 */

public class FileDownloader extends IntentService
{
    public FileDownloader ()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Entries must be lowercase bare MIME types such as text/html, because they are compared
        // by exact match with the reduced response type.
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dravevel.moeslimapps.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so a listener sees DOWNLOADING even for a request that then
        // fails.
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.dravevel.moeslimapps.extra.ACCEPT_HEADER");
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Any code other than 200, including other 2xx codes, ends as an error before anything
            // is written to toPath.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // the MIME type without parameters such as "; charset=utf-8"

            String contentType = connection.getContentType();
            // For example, "Text/HTML; charset=utf-8" becomes "text/html".
            String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US));
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
            {
                broadcastError(intent, "Unacceptable content type: " + mimeType);
                return;
            }

            // getContentLength is -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES, so listeners have to handle an unknown total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            // The file is opened only after both checks pass, so a rejected answer never creates
            // or truncates the file at toPath.
            OutputStream out = new FileOutputStream(toPath);
            try
            {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // One broadcast per read of up to 64 KB, carrying the running total; a 1 MB
                    // body gives at least 16 PROGRESS broadcasts.
                    Intent progressIntent = createBroadcast(intent, "PROGRESS");
                    progressIntent.putExtra("com.dravevel.moeslimapps.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.dravevel.moeslimapps.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            } finally
            {
                in.close();
                out.close();
            }

            // Sent after both streams are closed, so the file is complete when listeners react.
            LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(intent, "DOWNLOADED"));
        } catch (IOException e)
        {
            // no partial file is left behind

            new File(toPath).delete();
            // The error text is the exception's toString, which is its class name followed by its
            // message.
            broadcastError(intent, e.toString());
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private Intent createBroadcast (Intent request, String name)
    {
        Intent intent = new Intent("com.dravevel.moeslimapps.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, including the source URI and target path, so receivers can
        // match a broadcast to its request.
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError (Intent request, String message)
    {
        Intent intent = createBroadcast(request, "ERROR");
        // The message sits beside the copied request extras, so an ERROR broadcast names both the
        // request and the cause.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
