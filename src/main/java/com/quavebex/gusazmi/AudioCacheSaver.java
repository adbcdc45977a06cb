package com.quavebex.gusazmi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in app storage,
 * then broadcasts SAVED, or ERROR when no map is registered or the write fails, carrying the
 * request's extras back.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the "audio_cache" channel (created by AudioCacheService) that
     * the saver and the updater show, since both are started as foreground services.
     */
    static void startForeground(android.app.Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.quavebex.gusazmi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
