/*
 * Robolectric tests of downloading from the activity's context menu, of AudioCacheService and of
 * AudioCacheMap. A local HttpServer answers paths ending in .m3u with a one-entry playlist and any
 * other path with the song. It sends the first half of the song, then waits on gate before the
 * rest, so a test can see a download while it runs. Tests launch the activity, pick menu groups by
 * id and give the work time through Host.run. tearDown opens gate and clears the static cache
 * registry, so no test sees another's state.
 */
package com.quavebex.gusazmi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from the track's context menu and the audio cache that keeps them. Row 1 is "Song". */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String SONG = "http://audio.example.com/music/song.mp3";
    /**
     * Every byte is set to 7 in setUp, and the 20000 here is the total that the progress test
     * expects as its maximum.
     */
    private final byte[] song = new byte[20000];
    /**
     * Counts only song requests, so a test can prove that a later attempt never reached the
     * server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Content-Type sent with the song; a test sets it to HTML to see the download refused.
     */
    private volatile String type = "audio/mpeg";
    /** The song's second half is sent once this opens. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private ActivityController<Audio612338> controller;
    private Audio612338 activity;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(song, (byte) 7);
        server = Host.serve("/", exchange -> {
            boolean list = exchange.getRequestURI().getPath().endsWith(".m3u");
            // The playlist names one entry, "Two"; any other path gets the song bytes.
            byte[] body = list ? "#EXTINF:5,Two\nhttp://audio.example.com/music/two.mp3\n".getBytes("UTF-8") : song;
            if (!list) requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", list ? "audio/x-mpegurl" : type);
            // The full length is announced up front, so a client sees 20000 as the total while
            // only 10000 bytes have come.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The first 10000 bytes are flushed at once, so they arrive while the handler waits.
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                // The wait ends after 10 seconds even if gate stays shut, and the rest is then
                // sent anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Interrupted, the handler leaves without sending the second half or closing the
                // exchange.
                return;
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        // Every media source reports a 10000 ms duration and no preparation delay, so playback
        // needs no real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        // Opening gate first lets a handler that is still waiting send its rest before the server
        // stops.
        gate.countDown();
        Host.stop(server);
        // The registry is static: a new process would start without it.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void launch() {
        Host.bindServices();
        controller = Robolectric.buildActivity(Audio612338.class).setup();
        activity = controller.get();
        Host.run(1500);
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class.getName());
    }

    /** The groups 11 to 19 the context menu of row offers. */
    private List<Integer> offered(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void select(int group, int row) {
        // The item id is the row and the group picks the action; each pick is then given 1000 ms.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.run(1000);
    }

    /**
     * Gate is open here unless a test shut it, so the download ends within the pick's run.
     */
    private void download() {
        select(12, 1);
        assertTrue(cache().isCached(SONG));
    }

    private static File file() {
        return new File(cache().getCachePath(SONG));
    }

    private static File appFile(String name) {
        return Host.app().getFileStreamPath(name);
    }

    private static void start(String action, String extra, Object value) {
        // The action is the cache's prefix plus the short name, sent straight to
        // AudioCacheService.
        Intent intent = new Intent("com.quavebex.gusazmi.AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
        // A null extra sends none; otherwise value's type picks the String or Boolean overload,
        // and any other type throws ClassCastException.
        Host.app().startService(extra == null ? intent : value instanceof String
                ? intent.putExtra(extra, (String) value) : intent.putExtra(extra, (Boolean) value));
        Host.run(1000);
    }

    @Test
    public void downloadShowsProgressThenTheFileIsMarkedDownloaded() throws Exception {
        launch();
        // Before any download, row 1 offers groups 11, 12 and 14, and row 2 only 14.
        assertEquals(Arrays.asList(11, 12, 14), offered(1));
        assertEquals(Arrays.asList(14), offered(2));
        // Shut gate, so the download halts after 10000 of 20000 bytes.
        gate = new CountDownLatch(1);
        select(12, 1);
        Notification n = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(20000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // While downloading, row 1 offers 13 in place of 11 and 12.
        assertEquals(Arrays.asList(13, 14), offered(1));
        gate.countDown();
        Host.run(1000);
        assertTrue(cache().isCached(SONG));
        // The kept file holds every byte of the song, so the held-back half was written too.
        assertArrayEquals(song, Files.readAllBytes(file().toPath()));
        // Once downloaded, row 1 offers only groups 15 and 19.
        assertEquals(Arrays.asList(15, 19), offered(1));
    }

    @Test
    public void htmlIsRefusedAndWithoutConnectivityNothingIsQueued() {
        launch();
        // An HTML answer must end in ERROR, with no cached mark and no file.
        type = "text/html; charset=utf-8";
        select(12, 1);
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(SONG).status);
        assertFalse(cache().isCached(SONG) || file().exists());
        // With no active network the second pick must not reach the server, so requests stays at
        // 1.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type = "audio/mpeg";
        select(12, 1);
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(SONG).status);
        assertEquals(1, requests.get());
        // Nothing downloads, so no "Downloading" notification stays.
        assertTrue(shadowOf((AudioCacheService) Host.service(AudioCacheService.class.getName())).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistTheServiceLacksAndPlaysTheFile() {
        launch();
        AudioService player = Host.service(AudioService.class.getName());
        // With its playlist cleared, the service must load the activity's playlist before it can
        // play row 1.
        player.setPlaylist(null);
        select(11, 1);
        Host.run(1000);
        assertEquals("Song", player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player.getState());
        // Not streaming means the downloaded file is what plays.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndALaterOneStillRuns() {
        launch();
        gate = new CountDownLatch(1);
        select(12, 1);
        // Gate is shut, so the download is still halfway through when it is cancelled.
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache().getItem(SONG).status);
        select(13, 1);
        // Opening gate lets the waiting handler finish, so the cancel is checked after the
        // transfer could have ended.
        gate.countDown();
        Host.run(1000);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(SONG).status);
        assertFalse(file().exists());
        // A cancel must not block the next download of the same uri.
        download();
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheFileChangedReleasesItsNotification() {
        launch();
        gate = new CountDownLatch(1);
        select(12, 1);
        select(13, 1);
        // The cache file is changed while the cancelled download's request is still open.
        cache().setCurrentFile("other.dat", false);
        gate.countDown();
        Host.run(1000);
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertFalse(cache().isPending(SONG));
        // tearDown clears only audio_cache.dat, so the registry entry for other.dat is cleared
        // here.
        AudioCacheService.registerCache("other.dat", null);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        launch();
        download();
        select(19, 1);
        assertFalse(cache().isCached(SONG) || file().exists());
        // After the delete, row 1 offers the same groups as before any download.
        assertEquals(Arrays.asList(11, 12, 14), offered(1));
    }

    @Test
    public void playingTrackOffersPauseStopAndResetWhichSeeksToTheStart() {
        launch();
        select(14, 1);
        AudioService player = Host.service(AudioService.class.getName());
        // Letting 3000 ms of playback pass puts the position well past 1000 ms before the reset.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        assertEquals(Arrays.asList(11, 12, 14, 16, 17, 18), offered(1));
        select(18, 1);
        // A reset seeks to the start, so the position falls back under 1000 ms.
        assertTrue(player.getPosition() < 1000);
        select(16, 1);
        assertEquals(AudioService.State.Paused, player.getState());
        select(17, 1);
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void cacheSurvivesARestartAndTheOldFileIsMergedOnceThenDeleted() throws Exception {
        // A cache under the old file name, with capacity 10 and no eviction listener, is written
        // before launch.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("http://audio.example.com/old.mp3", true);
        old.writeTo(Host.app(), "Audio612338_cache.dat");
        launch();
        assertTrue(cache().isCached("http://audio.example.com/old.mp3"));
        // On launch its entry is merged in and the old file is deleted.
        assertFalse(appFile("Audio612338_cache.dat").exists());
        download();
        assertTrue(appFile("audio_cache.dat").exists());
        controller.pause().stop().destroy();
        // The registry is cleared after destroy, so the second launch must read the cache from
        // disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        launch();
        assertTrue(cache().isCached(SONG));
        assertTrue(cache().isCached("http://audio.example.com/old.mp3"));
        // The old name still counts as merged, so the deleted old file is not looked for again.
        assertTrue(AudioCacheService.hasCache(cache(), "Audio612338_cache.dat"));
    }

    @Test
    public void cacheSyncClearsTheMarkOfAFileThatIsGone() {
        launch();
        download();
        // The file is deleted behind the cache's back; the lifecycle cycle that follows must
        // notice it is gone.
        assertTrue(file().delete());
        controller.pause().stop().start().resume();
        Host.run(1000);
        assertFalse(cache().isCached(SONG));
    }

    @Test
    public void serviceIntentsDownloadSaveOnlyIfChangedLoadAndDelete() throws Exception {
        launch();
        start("DOWNLOAD", "com.quavebex.gusazmi.extra.FROM_URI", SONG);
        assertTrue(cache().isCached(SONG));
        // The saved file is removed, so the next SAVE_CACHE shows whether anything is written.
        assertTrue(appFile("audio_cache.dat").delete());
        // Nothing changed since the last save, so with ONLY_IF_CHANGED true no file appears.
        start("SAVE_CACHE", "com.quavebex.gusazmi.extra.ONLY_IF_CHANGED", true);
        assertFalse(appFile("audio_cache.dat").exists());
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("http://audio.example.com/other.mp3", true);
        other.writeTo(Host.app(), "audio_cache.dat");
        // LOAD_CACHE must pick up the map written straight into audio_cache.dat.
        start("LOAD_CACHE", null, null);
        assertTrue(cache().isCached("http://audio.example.com/other.mp3"));
        start("DELETE", "com.quavebex.gusazmi.extra.FROM_URI", SONG);
        assertFalse(cache().isCached(SONG) || file().exists());
        // The DELETE changed the map, so this time the file is written, holding the loaded entry
        // but not SONG.
        start("SAVE_CACHE", "com.quavebex.gusazmi.extra.ONLY_IF_CHANGED", true);
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(Host.app(), "audio_cache.dat");
        assertTrue(saved.isCached("http://audio.example.com/other.mp3"));
        assertFalse(saved.isCached(SONG));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedEntryGoesWithItsFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // Capacity 2; the listener records each removed key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reports.add(key + " " + deleted));
        File a = File.createTempFile("aaa", ".mp3");
        File b = File.createTempFile("bbb", ".mp3");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a makes b the least recently used entry.
        map.getItem("a");
        // A third key goes past capacity 2, so b is evicted and its file deleted, which is
        // reported as "b true".
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        assertEquals(Arrays.asList("b true"), reports);
        assertFalse(b.exists() || map.getItem("b") != null);
        assertTrue(a.exists() && map.getItem("a") != null);
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached("a", true);
        map.setCached("b", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        // The other map has a in ERROR, so after the merge a is not cached, while b stays and c is
        // added.
        other.setStatus("a", CacheItem.CacheStatus.ERROR);
        other.setCached("c", true);
        map.mergeFrom(other);
        assertFalse(map.isCached("a"));
        assertTrue(map.isCached("b") && map.isCached("c"));
    }
}
