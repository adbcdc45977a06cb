package com.quavebex.gusazmi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;
    private final AtomicInteger fetches = new AtomicInteger();
    private volatile String m3u = "#EXTM3U\n#EXTINF:-1,First\nfirst.mp3\n#EXTINF:-1,Second\nhttp://audio.example.com/second.mp3\n";
    private ActivityController<? extends Audio612338> controller;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/list.m3u", exchange -> {
            fetches.incrementAndGet();
            byte[] body = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private Audio612338 launch(Class<? extends Audio612338> type) {
        if (controller != null) controller.pause().stop().destroy();
        Host.bindServices();
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), AudioService.class));
        controller = Robolectric.buildActivity(type).setup();
        Intent in; while ((in = shadowOf(Host.app()).getNextStartedService()) != null) { System.out.println("STARTED " + in + " " + in.getExtras()); if (in.getComponent().getClassName().contains("Manager")) Host.app().startService(in); }
        Host.run(1500);
        return controller.get();
    }

    private static List<String> titles(Audio612338 a) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private static PlaylistAdapter adapter(Audio612338 a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static View row(Audio612338 a, int index) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static Playlist saved(Audio612338 a) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(a, "Audio612338_playlist.json");
        return new Playlist(loader, a);
    }

    /** The screen with the remote playlist taken for a plain file, so there is nothing to expand. */
    public static class Plain extends Audio612338 {
        private Resources resources;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            if (resources == null) resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] items = super.getStringArray(id);
                    if (id == R.array.Audio612338_track_types) items[3] = "FILE";
                    return items;
                }
            };
            return resources;
        }
    }

    @Test
    public void listShowsBuiltAtOnceOrExpandedThenLoadedWithinADayAndSavedOnStop() throws Exception {
        Audio612338 a = launch(Plain.class);
        assertEquals(Arrays.asList("Tone", "Song", "Live radio", "More songs"), titles(a));
        assertEquals(0, fetches.get());
        a = launch(Audio612338.class);
        assertEquals(Arrays.asList("Tone", "Song", "Live radio", "First", "Second"), titles(a));
        assertEquals("http://audio.example.com/music/first.mp3", adapter(a).getItem(3).uri);
        assertEquals(PlaylistStatus.SAVED, Audio612338_PlaylistManager.readStatus(a));
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.next).performClick();
        controller.pause().stop();
        Host.run(500);
        assertEquals(1, saved(a).currentIndex);
        a = launch(Audio612338.class);
        assertEquals(1, fetches.get());
        assertEquals(5, adapter(a).getItemCount());
        assertTrue(row(a, 1).findViewById(R.id.item_current).isShown());
        // A day and an hour old: expanded again.
        File file = a.getFileStreamPath("Audio612338_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes("UTF-8"));
        launch(Audio612338.class);
        assertEquals(2, fetches.get());
    }

    private static Menu menu(Audio612338 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void refreshShowsProgressUntilTheListIsReplacedOrTheExpansionFails() {
        Audio612338 a = launch(Audio612338.class);
        m3u = "third.mp3\n";
        menu(a).performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu(a).findItem(R.id.refresh).isActionViewExpanded());
        Host.run(1000);
        assertEquals(Arrays.asList("Tone", "Song", "Live radio", "http://audio.example.com/music/third.mp3"), titles(a));
        assertFalse(menu(a).findItem(R.id.refresh).isActionViewExpanded());
        menu(a).performIdentifierAction(R.id.refresh, 0);
        Audio612338_PlaylistManager.setLoadedPlaylist(null);
        Host.run(1000);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio612338_PlaylistManager.readStatus(a));
        assertFalse(menu(a).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, titles(a).size());
    }

    @Test
    public void prevNextTapAndLongPressShare() {
        Audio612338 a = launch(Audio612338.class);
        a.findViewById(R.id.prev).performClick();
        assertTrue(row(a, 4).findViewById(R.id.item_current).isShown());
        a.findViewById(R.id.next).performClick();
        assertTrue(row(a, 0).findViewById(R.id.item_current).isShown());
        assertFalse(row(a, 4).findViewById(R.id.item_current).isShown());
        row(a, 1).performClick();
        assertTrue(row(a, 1).findViewById(R.id.item_current).isShown());
        row(a, 1).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(dialog);
    }
}
