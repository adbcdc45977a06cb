package com.quavebex.gusazmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, or else the file's own entries) and saves that file. It then
 * broadcasts SAVED, or ERROR, carrying the request's extras (AUTOPLAY, AUTOPLAY_INTENT, ...) back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.quavebex.gusazmi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.quavebex.gusazmi.extra.KEY");
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.DEFAULT_CAPACITY, null);
                    try {
                        map.readFrom(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A new file
                    }
                }
                map.setPath(key, intent.getStringExtra("com.quavebex.gusazmi.extra.PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeTo(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.quavebex.gusazmi.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
