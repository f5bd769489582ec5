package com.evriren.bestapp;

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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the URL FROM_URI to the file TO_PATH, one request at a time, and tells how it goes
 * with local broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR). Every reply
 * carries the request's extras back. The file is written under a ".part" name and gets its own
 * name only once complete.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.evriren.bestapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.evriren.bestapp.FileDownloader.broadcast.";

    /**
     * Keys whose download is to stop. A CANCEL marks its key as soon as it arrives. It is then
     * queued behind the downloads like any request, and unmarks the key once they are done.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager localBroadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File partFile = new File(toFile.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.evriren.bestapp.extra.ACCEPT_HEADER"));
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                // An HTML page served in place of audio is not taken as the file.
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evriren.bestapp.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable content type " + type);
                long totalBytes = connection.getContentLength();
                localBroadcaster.sendBroadcast(reply(intent, "DOWNLOADING"));
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long shown = 0;
                    int count;
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Progress is told at most twice a second.
                        if (System.currentTimeMillis() - shown >= 500) {
                            shown = System.currentTimeMillis();
                            localBroadcaster.sendBroadcast(reply(intent, "PROGRESS")
                                    .putExtra("com.evriren.bestapp.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.evriren.bestapp.extra.TOTAL_BYTES", totalBytes));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled.contains(fromUri)) {
                partFile.delete();
                localBroadcaster.sendBroadcast(reply(intent, "CANCELLED"));
            } else if (partFile.renameTo(toFile)) {
                localBroadcaster.sendBroadcast(reply(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + toFile);
            }
        } catch (IOException e) {
            partFile.delete();
            localBroadcaster.sendBroadcast(reply(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private static Intent reply(Intent request, String broadcast) {
        return new Intent(BROADCAST + broadcast).putExtras(request);
    }
}
