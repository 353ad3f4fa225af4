package com.lanvelin.dlloyd;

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

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Every broadcast carries the start intent's extras, so
 * AudioCacheService reads back the cache file, autoplay and path it started the download with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.lanvelin.dlloyd.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.lanvelin.dlloyd.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.lanvelin.dlloyd.extra.TO_PATH"));
        broadcast(event(intent, "DOWNLOADING"));
        if (file.exists() && !intent.getBooleanExtra("com.lanvelin.dlloyd.extra.OVERWRITE", false)) {
            broadcast(event(intent, "DOWNLOADED"));
            return;
        }
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.lanvelin.dlloyd.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanvelin.dlloyd.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            long total = Math.max(0, connection.getContentLength());
            long current = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        broadcastProgress(intent, current, total);
                    }
                }
            }
            broadcastProgress(intent, current, total);
            if (!part.renameTo(file)) {
                throw new IOException("Unable to move " + part + " to " + file);
            }
            broadcast(event(intent, "DOWNLOADED"));
        } catch (IOException e) {
            part.delete();
            broadcast(event(intent, "ERROR").putExtra("com.lanvelin.dlloyd.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent source, long current, long total) {
        broadcast(event(source, "PROGRESS")
                .putExtra("com.lanvelin.dlloyd.extra.PROGRESS_BYTES", current)
                .putExtra("com.lanvelin.dlloyd.extra.TOTAL_BYTES", total));
    }

    private Intent event(Intent source, String event) {
        return new Intent(BROADCAST_PREFIX + event).putExtras(source);
    }

    private void broadcast(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
