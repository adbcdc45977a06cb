/*
 * Runs as an Android service that keeps the download state of audio items in an AudioCacheMap for
 * the current cache file, and answers AudioCacheApi calls from that map. Downloads, loads, saves
 * and cross-file updates run in the helper services FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater; their results come back as local broadcasts to four inner
 * receivers, which update the map and re-broadcast AudioCache events for the UI. Foreground state
 * is kept by a counter of active downloads plus a set of pending keys: each started download adds
 * one, each end removes one, and at zero the changed cache is saved and the notification is
 * removed. Only one save and one load are tracked at a time, by file name. A static registry maps
 * file names to maps so they outlive service instances, and onCreate must run first because it
 * sets up the broadcast manager and receivers.
 */
package com.quavebex.gusazmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi method works on the map held in the cache field and falls back to false,
 * empty strings or no action when that field is null, as it is after onDestroy.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles results from AudioCacheUpdater, which records a finished download into a cache file
     * that is no longer current. For a key still in the pending set, each outcome removes it and
     * gives back one unit of activeDownloads; when the count reaches zero, the changed cache is
     * saved and the service leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The autoplay intent is fired before any bookkeeping, and a DOWNLOADED broadcast goes
            // out in both branches, so listeners hear of the download even when the key was not
            // pending here.
            if ("com.quavebex.gusazmi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.gusazmi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quavebex.gusazmi.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.quavebex.gusazmi.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // getParcelableExtra yields null when the extra is absent; a PendingIntent
                        // cancelled by its owner throws CanceledException on send, and that
                        // playback request is simply dropped.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quavebex.gusazmi.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }
                    // Only pending keys hold a unit of activeDownloads, so a key that never
                    // counted must not lower the count and end the foreground state while other
                    // downloads still run.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An empty set is dropped to null; isPending treats null as empty and
                            // addPending creates a new set on demand.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The clamp keeps a surplus end event from driving the count below zero.
                        // At zero the cache is saved if it changed, and stopForeground(true) also
                        // removes the download notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.quavebex.gusazmi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the key's unit; unlike SAVED it sends no
                // broadcast of its own.
                String key = intent.getStringExtra("com.quavebex.gusazmi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.quavebex.gusazmi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancellation: the key is released with no
                // broadcast.
                final String key = intent.getStringExtra("com.quavebex.gusazmi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only a result for the name in savingFileName counts,
     * so the result of a save that was overtaken by a save under another name is ignored. Every
     * counted outcome clears savingFileName, which lets startSaver begin a new save, and starts
     * any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavebex.gusazmi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime moves only on success. After a cancel or error, lastChangeTime
                    // stays ahead of it, so the next saveCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // startLoad already clears queuedFileName when the names match; the clear
                    // after it covers a load that startLoad refused because that name was already
                    // loading.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.quavebex.gusazmi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.quavebex.gusazmi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A plain load succeeds only for the current file. A
     * merge-and-delete load folds another file's map into the live state and then removes that
     * file, both on disk and from the registry. Cancel, not-found and error results for plain
     * loads count only for the name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavebex.gusazmi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merged = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.quavebex.gusazmi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The map loaded under the other name absorbs the entries of the map
                            // in use and then replaces it under currentFileName, so the live map
                            // holds both sets of entries.
                            AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                // The adopted map must report status changes and deletions to this
                                // service like the map it replaces; without this its changes would
                                // not bump lastChangeTime or reach listeners.
                                newCache.deleteListener = deleteCallback;
                                newCache.statusListener = statusListener;
                                // The identity check keeps a map from being merged into itself
                                // when the loaded name already maps to the live map.
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                registerCache(currentFileName, cache);
                                String path;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is removed in the background and the
                                // result is ignored, since the entries now live in the current
                                // map.
                                File file = getFileStreamPath(fileName);
                                path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter((deleted) -> {
                                        // Ignore
                                    }).execute(path);
                                }
                                // Recording the name as not found lets isNotFound, and so
                                // hasCache, still answer true once its map has left the registry
                                // on the next lines.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                    } else {
                        // setCurrentFile(fileName, true) takes the map registered under the name.
                        // If the loader left a different map there, the map in use is merged into
                        // it. If it is the same map, nothing is merged. If none is registered, a
                        // fresh map is created and another load starts.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            merged = true;
                        }
                    }
                    // Bumping lastChangeTime makes the next saveCacheIfChanged write the result.
                    // Only a plain load clears loadingFileName, so a merge-and-delete result does
                    // not end the tracking of a current-file load still in flight.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        if (!mergeAndDelete) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.quavebex.gusazmi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
                // A cancellation for any name other than the one loading is ignored, and
                // loadingFileName stays set.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.quavebex.gusazmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
                // For a merge-and-delete source that is missing, the name is only recorded as not
                // found, with no error broadcast. markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.quavebex.gusazmi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.quavebex.gusazmi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
                // Errors while loading a merge-and-delete source are dropped entirely, so the
                // current cache stays as it was.
                if (!intent.getBooleanExtra("com.quavebex.gusazmi.extra.MERGE_AND_DELETE",false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results, each tagged with the cache file name that was current when
     * download() built the request. An event concerns the map in use when that name is still
     * current or the map shows the key as downloading. A finished download for another file is
     * also forwarded to AudioCacheUpdater, so that file's entries learn of it. Since one action
     * matches at most one of the strings, only one branch runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.quavebex.gusazmi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI");
                // addPending works on a set, so a key that download() already added stays a single
                // entry and still holds exactly one unit of the count.
                if (key != null && key.length() > 0 && (isCurrentFile || cache.isDownloading(key))) {
                    String path = intent.getStringExtra("com.quavebex.gusazmi.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.quavebex.gusazmi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isDownloading(key)) {
                        String path = intent.getStringExtra("com.quavebex.gusazmi.extra.TO_PATH");
                        // The cached flag is set before the status moves to DOWNLOADED, so a
                        // listener reacting to the status change already sees the item as cached.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.quavebex.gusazmi.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quavebex.gusazmi.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore
                                }
                            }
                        }
                        // This is decided before the key leaves the pending set, because
                        // afterwards isPending would be false. For example, a key that is pending
                        // but tagged with an old file name still gives back its unit of the count.
                        boolean foreground = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (foreground) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another file name can also match the live map through
                    // isDownloading; then both the block above and this hand-off run for the same
                    // event.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there
                        final String path = intent.getStringExtra("com.quavebex.gusazmi.extra.TO_PATH");
                        // All four values are required, because the updater is told which file,
                        // which key and which stored path to record.
                        if (fileName != null && fileName.length() > 0  && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            // Copying every extra of the downloader's broadcast carries the
                            // autoplay flag and intent through, so the updater can start playback
                            // when it reports SAVED.
                            final Intent serviceIntent = new Intent("com.quavebex.gusazmi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.quavebex.gusazmi.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.quavebex.gusazmi.extra.KEY", key);
                            serviceIntent.putExtra("com.quavebex.gusazmi.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.quavebex.gusazmi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only redraws the shared foreground notification, and does so only for
                // downloads that concern the live map.
                String key = intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.isDownloading(key))) {
                    long progressBytes = intent.getLongExtra("com.quavebex.gusazmi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.quavebex.gusazmi.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.quavebex.gusazmi.extra.TO_PATH");
                    String basename = "";
                    if (path != null) {
                        // The basename is taken after the last '/', or after the last '\' when
                        // there is no '/'; for example "/d/song.mp3" gives "song.mp3", and a bare
                        // "song.mp3" is kept whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            basename = path.substring(slash + 1);
                        } else {
                            basename = path;
                        }
                    }
                    // The builder is shared, so this text and progress stay on it until download()
                    // resets the text for the next notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(basename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the same id that startForeground used replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.quavebex.gusazmi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI");
                // The status is set only for a key in the live map. The count is released only for
                // a current-file or pending key, because only those took a unit when they started.
                if (key != null && key.length() > 0 && (isCurrentFile || cache.isDownloading(key) || isPending(key))) {
                    // A key that is only pending began under a cache file that is no longer current.
                    if (isCurrentFile || cache.isDownloading(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    }
                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quavebex.gusazmi.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.isDownloading(key) || isPending(key))) {
                    if (isCurrentFile || cache.isDownloading(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    }
                    // A message from the downloader travels in the FILE extra of the error
                    // broadcast; without one, broadcastError sends an empty FILE extra.
                    String error = intent.getStringExtra("com.quavebex.gusazmi.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.quavebex.gusazmi.extra.FILE", error);
                        mBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // As with a cancel, only a key that holds a unit gives one back, and reaching
                    // zero saves and leaves the foreground.
                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast method uses it, so none may run before the service is
     * created.
     */
    LocalBroadcastManager mBroadcastManager;
    /**
     * Name of the cache file whose map is in use. Until setCurrentFile runs it stays empty, and
     * startLoad and startSaver ignore an empty name.
     */
    String currentFileName = "";
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static final int DEFAULT_CAPACITY = 1024;

    /**
     * Static registry from cache file name to map. It is shared by all instances in the process,
     * outlives a destroyed service, and is created as a ConcurrentHashMap on the first
     * registration.
     */
    private static Map<String, AudioCacheMap> caches;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, or empty for none. It is set by startSaver and cleared by the
     * saver receiver and onDestroy, and a second save under the same name is refused while it is
     * set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty for none; startLoad refuses to start the same name
     * twice while it is set.
     */
    private String loadingFileName;
    /**
     * A load waiting for the current save to finish. The saver receiver starts it, and startLoad
     * or a plain LOADED result clears it.
     */
    private String queuedFileName = "";
    /**
     * Times in milliseconds; the cache counts as changed when lastChangeTime is later than
     * lastSaveTime. For example, a change at 1000 and a save at 1200 leave nothing to save, and a
     * change at 1300 makes the next save run. Both start at 0, so nothing is saved before the
     * first change.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Units held by the foreground notification: one per download started by download(), one
     * released on each counted end, never below zero.
     */
    private int activeDownloads;
    /**
     * Keys whose downloads started or were reported as downloading and have not ended; null stands
     * for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra recipient of status changes, called after the broadcast when it is not null.
     */
    private AudioCacheApi.StatusListener listener;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.FILE", "");
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The count rises before startForeground, so each call pairs with exactly one later release. A
     * repeat call with the same id only replaces the notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Error carrying a readable message; deleteCallback and deleteItem pass the item key as the
     * file.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quavebex.gusazmi.extra.FILE", file);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the "notfound_" flag for the name from the private preferences; an empty name answers
     * false without reading them. The name must not be null, because length() is called on it
     * directly.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        int filenameLength = filename.length();
        if (filenameLength > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                isNotFound = prefs.getBoolean(key, false);
            }
        }
        return isNotFound;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes the flag to disk in the background,
     * while the in-memory preferences see it at once. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the name's entry instead of storing it, and a null or empty name changes
     * nothing. Because the registry is static, registrations stay after this service is destroyed.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Null for a null or empty name, for a name never registered, or before any registration.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            cache = caches.get(fileName);
        }
        return cache;
    }

    /**
     * True when fileName is known to the service: a map is registered under it, or it was marked
     * not found.
     */
    static boolean hasCache(Context context, String fileName) {
        return getCache(fileName) != null || isNotFound(context, fileName);
    }

    /**
     * True when the current cache has an entry for key.
     */
    final boolean hasItem(String key) {
        return cache != null && cache.getItem(key) != null;
    }

    /**
     * Stores where playback of key resumes, in milliseconds.
     */
    final void setPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    /**
     * A path as stored in an entry, as a file: a relative one lies in the cache directory.
     */
    final String getCacheFilePath(String path) {
        // For example, with cache directory "/c", the stored "a.mp3" becomes "/c/a.mp3", while
        // "/x/a.mp3" is returned unchanged.
        return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
    }

    /**
     * Detaches the map registered under fileName from this service. It stays registered, so a
     * save started before still finds it.
     */
    final void closeCache(String fileName) {
        AudioCacheMap closed = getCache(fileName);
        if (closed != null) {
            closed.statusListener = null;
            closed.deleteListener = null;
        }
    }

    /**
     * Saves under currentFileName only when something changed since the last successful save;
     * startSaver still skips an empty name or a save of that name already running.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFileName);
        }
    }

    /**
     * Given to every map this service creates or adopts, so deletions done by a map are reported
     * as DELETED broadcasts or as an error message naming the path.
     */
    private AudioCacheMap.DeleteResultListener deleteCallback = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map in use. setCurrentFile and the merge-and-delete branch replace it, and onDestroy
     * sets it to null. It gets statusListener only in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
    /**
     * Every status change stamps lastChangeTime, which is what makes the next saveCacheIfChanged
     * write the cache; it then broadcasts the change and forwards it to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Built once and reused, so content text and progress set by earlier calls stay on it. Its
     * channel id matches the channel onCreate creates on Android 8.0 and later, which posting
     * there requires.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The status travels as its enum name, and the key goes in the FILE extra.
     */
    void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.STATUS", status.name());
        intent.putExtra("com.quavebex.gusazmi.extra.FILE", key);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under the name, an empty map is created, registered and used at once,
     * and a load is started; the old map is not merged into it. With a registered map, its
     * listeners are rewired to this service and, when merge is set, the old map's entries are
     * merged into it. currentFileName changes last, in both paths.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            startLoad(fileName);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFileName = fileName;
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", key);
        intent.putExtra("com.quavebex.gusazmi.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set semantics make a repeated add of the same key a no-op, so a key never holds two units of
     * the count.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sent both for downloads of the live map and for updates to other cache files.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", key);
        intent.putExtra("com.quavebex.gusazmi.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells callers that download() found the file already present and started nothing.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", key);
        intent.putExtra("com.quavebex.gusazmi.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", key);
        intent.putExtra("com.quavebex.gusazmi.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False when there is no map.
     */
    @Override
    public final boolean isDownloading(String key) {
        boolean downloading = false;
        if (cache != null) {
            downloading = cache.isDownloading(key);
        }
        return downloading;
    }

    /**
     * With no map this returns CacheItem.empty(); with a map it returns whatever the map gives for
     * the key, which hasItem treats as absent when it is null.
     */
    @Override
    public final CacheItem getItem(String key) {
        CacheItem item = null;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Dropped silently when there is no map, like the other item setters below.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean markCached) {
        if (cache != null) {
            cache.setCached(key, markCached);
        }
    }

    @Override
    public final void setItemBytes(String key, int bytes) {
        if (cache != null) {
            cache.setBytes(key, bytes);
        }
    }

    @Override
    public final void setItemBytesWithStatus(String key, int bytes, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setBytesAndStatus(key, bytes, status);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay intent.
     */
    @Override
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true once a cached key is found with connectivity available, even while the
     * background delete still runs; its outcome arrives as a DELETED or error broadcast. Without
     * connectivity, with an empty key, or for a key that is not cached, it returns false and
     * changes nothing.
     */
    @Override
    public final boolean deleteItem(String key) {
        boolean pending = false;
        if (cache != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A cached entry whose file is already gone is reset at once, with no
                            // broadcast.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    pending = true;
                }
            }
        }
        return pending;
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A key already downloading is reported as pending, and no second download starts.
        boolean pending = isPending(key);
        if (pending) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // A download is needed on overwrite, when the key is not cached, or when its stored
            // file is missing. For example, with overwrite false, the key cached and its file
            // present, the else branch only sets READY and reports ALREADY_IN_CACHE.
            if (overwrite || !cache.isCached(key) || !(new File(cache.getPath(key)).exists())) {
                // Without connectivity, nothing changes and the method returns false.
                if (ConnectivityChecker.isAvailable()) {
                    // The notification's unit is released when this download ends.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    startForegroundNotification(notification);
                    cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    // Makes sure the target directory exists; the result is ignored because the
                    // directory may already be there.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    // The path is created and stored in the entry before the request is built, so
                    // the request carries the same path the map now holds.
                    String path = cache.createPath(key);
                    cache.setPath(key, path);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.quavebex.gusazmi.extra.FROM_URI", key);
                    intent.putExtra("com.quavebex.gusazmi.extra.TO_PATH", cache.getPath(key));
                    intent.putExtra("com.quavebex.gusazmi.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.quavebex.gusazmi.extra.AUTOPLAY", autoPlay);
                    // Tagging the request with the current file name lets the receivers tell later
                    // whether the result still belongs to the map in use.
                    intent.putExtra("com.quavebex.gusazmi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.quavebex.gusazmi.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.quavebex.gusazmi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader is told not to overwrite; the overwrite argument only decides
                    // above whether a download starts at all.
                    intent.putExtra("com.quavebex.gusazmi.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.quavebex.gusazmi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Marking the key pending only after startService means a repeat call for the
                    // same key returns true at the top without starting another download.
                    addPending(key);
                    pending = true;
                }
            } else {
                cache.setStatus(key, CacheItem.CacheStatus.READY);
                String path = cache.getPath(key);
                broadcastAlreadyInCache(key, path);
                pending = true;
            }
        }
        return pending;
    }

    @Override
    public final String getCacheDirectory() {
        String dir = "";
        if (cache != null) {
            dir = cache.getDirectory();
        }
        return dir;
    }

    @Override
    public final boolean isCached(String key) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(key);
        }
        return cached;
    }

    @Override
    public final String getCachePath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;

    }

    @Override
    public final String getCacheKey(String path) {
        String key = "";
        if (cache != null) {
            key = cache.getKey(path);
        }
        return key;
    }

    /**
     * Safe for a null key and for a null set.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Ignores null or empty names and a name already loading, so repeated LOAD_CACHE commands
     * start one load; loadingFileName is cleared by the loader receiver's results.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.quavebex.gusazmi.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Announces a finished load or merge for the given file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.FILENAME", fileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the map in use, even under a name other than currentFileName, as when
     * SAVE_CACHE names another file.
     */
    final void startSave(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is registered under the name before the saver starts, so getCache(fileName) returns
     * it while the save runs. A second request for a name already saving is dropped, not queued. A
     * request under another name replaces savingFileName, so the first save's result is then
     * ignored. ContextCompat.startForegroundService uses startForegroundService on Android 8.0 and
     * later, which requires the started service to call startForeground promptly.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.quavebex.gusazmi.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * True when a change was stamped after the last successful save.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sent only after a successful save of the tracked file.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.FILENAME", fileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers; the file name tells listeners which operation was
     * cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.gusazmi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.gusazmi.extra.FILENAME", fileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later a low-importance channel is created, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that was cleared, or that is the shared EMPTY map, is replaced by a fresh one, so
        // later writes never land in the shared empty map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered once per instance, and onDestroy unregisters
        // them. The save and load trackers are reset together with registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.gusazmi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavebex.gusazmi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavebex.gusazmi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavebex.gusazmi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavebex.gusazmi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                mBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.quavebex.gusazmi.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.quavebex.gusazmi.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.quavebex.gusazmi.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                mBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.gusazmi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavebex.gusazmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavebex.gusazmi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavebex.gusazmi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                mBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.gusazmi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavebex.gusazmi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavebex.gusazmi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                mBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no further results reach this instance. A save started
     * here therefore runs without its result being handled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            mBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            mBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFileName was cleared, so a save whose result never arrived does not
        // block this last one.
        saveCacheIfChanged();
        // Detaching the listeners keeps maps that stay in the static registry from calling into a
        // destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // So are those of the maps it was switched away from.
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                // The identity check only clears maps wired to this instance, leaving those wired
                // to another instance untouched.
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        // With no map, the API methods fall back to their empty results.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be present, since equals is called on it.
     * START and SET_ITEM only get the service running. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start commands are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.quavebex.gusazmi.AudioCache.action.START")) {

        } else if (action.equals("com.quavebex.gusazmi.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.quavebex.gusazmi.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavebex.gusazmi.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.quavebex.gusazmi.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quavebex.gusazmi.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals("com.quavebex.gusazmi.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.quavebex.gusazmi.extra.FROM_URI");
            deleteItem(key);

        } else if (action.equals("com.quavebex.gusazmi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
            // An empty or missing file name falls back to the current file; when both are empty,
            // startLoad ignores the request.
            if ((fileName == null || fileName.length() == 0)) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoad(fileName);

        } else if (action.equals("com.quavebex.gusazmi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.quavebex.gusazmi.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last one.
            boolean onlyIfChanged = intent.getBooleanExtra("com.quavebex.gusazmi.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                startSave(fileName);
            }

        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
