package com.quavebex.gusazmi;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread, one request at a time, asking for
 * ACCEPT_HEADER and refusing UNACCEPTABLE_MIME_TYPES. Each step goes out as a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying the request's extras back.
 */
public class FileDownloader extends IntentService {
    /**
     * The TIMESTAMP of the latest CANCEL for each key. A request made at or before it is
     * cancelled, whether it is still queued or already running; a later request is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would only see it after
     * the running download ends. The intent is still queued via super and ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.quavebex.gusazmi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI"),
                    intent.getLongExtra("com.quavebex.gusazmi.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.quavebex.gusazmi.extra.TO_PATH"));
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.quavebex.gusazmi.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quavebex.gusazmi.extra.UNACCEPTABLE_MIME_TYPES");
            if (code / 100 != 2) {
                error(intent, getString(R.string.download_failed, code));
                return;
            }
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, getString(R.string.download_not_audio, mimeType));
                return;
            }
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    cancelled = isCancelled(intent);
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Progress goes out at most twice a second, starting with the first bytes.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.quavebex.gusazmi.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.quavebex.gusazmi.extra.TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", progress.putExtras(intent));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            file.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.quavebex.gusazmi.extra.TIMESTAMP", 0);
    }

    private void error(Intent intent, String message) {
        Intent error = new Intent();
        error.putExtra("com.quavebex.gusazmi.extra.ERROR_MESSAGE", message);
        broadcast("ERROR", error.putExtras(intent));
    }

    /**
     * Sends com.quavebex.gusazmi.FileDownloader.broadcast.<name> with the extras of extras.
     */
    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent("com.quavebex.gusazmi.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
