/*
 * Tests how the screen builds its track list from resources, expands the remote playlist entry
 * from a local server, saves the list to a JSON file on stop and reloads it while it is fresh, and
 * refreshes it on demand. It also tests how Playlist steps through tracks under its repeat and
 * shuffle modes. The server serves list.m3u and counts fetches, so a test can tell a reload from a
 * refetch, and a test can swap the served text through a field that the server's thread reads.
 * Each launch first finishes the previous activity, so that its save on stop happens before the
 * new screen reads the file.
 */
package com.quavebex.gusazmi;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.quavebex.gusazmi.Playlist.AdvanceReason.MANUAL;
import static com.quavebex.gusazmi.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The track list of the screen and its playlist: built, expanded, loaded, saved and stepped through. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;
    /**
     * Incremented on the server's thread; being atomic, the test thread sees every fetch.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Written by tests on their own thread and read by the handler on the server's thread, hence
     * volatile. One entry is relative and one absolute.
     */
    private volatile String m3u = "#EXTINF:-1,First\nfirst.mp3\n#EXTINF:-1,Second\nhttp://audio.example.com/second.mp3\n";
    private ActivityController<? extends Audio612338> controller;

    @Before
    public void serve() throws Exception {
        server = Host.serve("/music/list.m3u", exchange -> {
            fetches.incrementAndGet();
            byte[] body = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        finish();
        Host.stop(server);
    }

    private void finish() {
        // Takes the activity through pause, stop and destroy so its stop-time save runs; clearing
        // controller makes a second call do nothing.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    private Audio612338 launch(Class<? extends Audio612338> type) {
        finish();
        Host.bindServices();
        // Binding to AudioService fails here, so the screen runs these tests with no player
        // connected.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), AudioService.class));
        controller = Robolectric.buildActivity(type).setup();
        Host.run(1500);
        return controller.get();
    }

    private static List<String> titles(Audio612338 a) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.recycler);
        // Reads the laid-out child views, not the adapter, so only rows that exist as views are
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View row(Audio612338 a, int index) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static boolean marked(Audio612338 a, int index) {
        // isShown is true only if the marker and every ancestor are visible, which is what marks
        // the row as current.
        return row(a, index).findViewById(R.id.item_current).isShown();
    }

    /** The screen with the remote playlist taken for a plain file, so there is nothing to expand. */
    public static class Plain extends Audio612338 {
        /**
         * Created on the first call and reused, so every later lookup goes through the same
         * overriding instance.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            if (resources == null) resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] items = super.getStringArray(id);
                    // Setting index 3 of the track types to FILE makes the fourth track a plain
                    // file, so it is not fetched and shows as the single row More songs.
                    if (id == R.array.Audio612338_track_types) items[3] = "FILE";
                    return items;
                }
            };
            return resources;
        }
    }

    @Test
    public void listIsBuiltOrExpandedSavedOnStopAndLoadedWithinADay() throws Exception {
        Audio612338 a = launch(Plain.class);
        assertEquals(Arrays.asList("Tone", "Song", "Live radio", "More songs"), titles(a));
        // With the playlist entry taken for a file, the list is the four resource titles and the
        // server is never asked.
        assertEquals(0, fetches.get());
        a = launch(Audio612338.class);
        List<String> expanded = Arrays.asList("Tone", "Song", "Live radio", "First", "Second");
        // The unmodified screen replaces the fourth entry with the two served entries, First and
        // Second.
        assertEquals(expanded, titles(a));
        click(a.findViewById(R.id.next));
        click(a.findViewById(R.id.next));
        // Saved on stop, then loaded without a fetch, on the same track.
        a = launch(Audio612338.class);
        // The list came from the saved file: the fetch count is still 1, the rows are the same,
        // and row 1 is still marked.
        assertEquals(1, fetches.get());
        assertEquals(expanded, titles(a));
        assertTrue(marked(a, 1));
        finish();
        // Finishing triggers the save; running Host delivers any started intents so the file
        // exists before it is edited.
        Host.run(500);
        File file = a.getFileStreamPath("Audio612338_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // A timestamp of 1 makes the saved list far older than a day, so the next launch fetches
        // again and the count becomes 2.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        launch(Audio612338.class);
        assertEquals(2, fetches.get());
    }

    private static Menu menu(Audio612338 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void refreshShowsProgressUntilReplacedOrFailed() {
        Audio612338 a = launch(Audio612338.class);
        AudioService player = Host.service(AudioService.class.getName());
        // Gives the service the screen's own playlist object, read reflectively, so the service's
        // view of the refresh can be checked.
        player.setPlaylist(ReflectionHelpers.getField(a, "playlist"));
        // A bare relative entry with no EXTINF line: after resolution against the list's URL, its
        // title becomes that URL.
        m3u = "third.mp3\n";
        menu(a).performIdentifierAction(R.id.refresh, 0);
        // While the fetch runs, the refresh item's action view stays expanded as its progress
        // indicator.
        assertTrue(menu(a).findItem(R.id.refresh).isActionViewExpanded());
        Host.run(1000);
        assertEquals(Arrays.asList("Tone", "Song", "Live radio", "http://audio.example.com/music/third.mp3"), titles(a));
        // The service plays from the refreshed list too.
        assertEquals(4, player.getPlaylist().size());
        assertFalse(menu(a).findItem(R.id.refresh).isActionViewExpanded());
        menu(a).performIdentifierAction(R.id.refresh, 0);
        // With no loaded playlist, this refresh ends as ERROR_EXPANDING; progress collapses and
        // the four rows stay.
        Audio612338_PlaylistManager.setLoadedPlaylist(null);
        Host.run(1000);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio612338_PlaylistManager.readStatus(a));
        assertFalse(menu(a).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, titles(a).size());
    }

    @Test
    public void prevNextTapAndLongPressShare() {
        Audio612338 a = launch(Audio612338.class);
        click(a.findViewById(R.id.prev));
        // Prev wraps to the last row, 4, and next then wraps back to row 0, moving the mark each
        // time.
        assertTrue(marked(a, 4));
        click(a.findViewById(R.id.next));
        assertTrue(marked(a, 0));
        assertFalse(marked(a, 4));
        click(row(a, 1));
        assertTrue(marked(a, 1));
        row(a, 1).performLongClick();
        // The long press opens a dialog of items; the one titled Share is clicked by its position,
        // which starts a send intent for that row.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Share".contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) items.performItemClick(null, i, 0);
        }
        assertEquals("Listening to Song http://audio.example.com/music/song.mp3",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatModesToastShowAndLast() {
        Audio612338 a = launch(Audio612338.class);
        click(a.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles through single, all, off and single again; the off state keeps the
        // repeat-all icon, so only the toast tells off apart from all.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        int one = R.drawable.ic_repeat_one_black_24dp, all = R.drawable.ic_repeat_black_24dp;
        int[] icons = {one, all, all, one};
        for (int i = 0; i < toasts.length; i++) {
            click(a.findViewById(R.id.indicator_repeat));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], repeatIcon(a));
        }
        a = launch(Audio612338.class);
        // The modes outlast a relaunch: the repeat-one icon is shown, and shuffle on and repeat
        // single are checked in the menu.
        assertEquals(one, repeatIcon(a));
        assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(a).findItem(R.id.repeat_mode_single).isChecked());
        click(a.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The menu shows the new shuffle mode only after it is invalidated and the looper runs.
        a.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(menu(a).findItem(R.id.shuffle_mode_off).isChecked());
    }

    private static int repeatIcon(Audio612338 a) {
        return shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void managerErrorsAndCancel() {
        Host.bindServices();
        Audio612338_PlaylistManager.setLoadedPlaylist(null);
        // Each action is sent to the manager service and the status it stores is read back. With
        // no loaded playlist, LOAD, SAVE and EXPAND each fail. After CANCEL the status stays
        // ERROR_EXPANDING, and the next LOAD, though it names a file, ends as CANCELLED_LOADING.
        String[] actions = {"LOAD", "SAVE", "EXPAND", "CANCEL", "LOAD"};
        String[] statuses = {"ERROR_LOADING", "ERROR_SAVING", "ERROR_EXPANDING", "ERROR_EXPANDING", "CANCELLED_LOADING"};
        for (int i = 0; i < actions.length; i++) {
            Intent intent = new Intent(Audio612338_PlaylistManager.getPrefix() + "action." + actions[i], null, Host.app(),
                    Audio612338_PlaylistManager.class);
            // Only the last LOAD names a file.
            Host.app().startService(intent.putExtra("com.quavebex.gusazmi.PlaylistManager.extra.FILENAME",
                    i == 4 ? "Audio612338_playlist.json" : null));
            Host.run(300);
            assertEquals(statuses[i], Audio612338_PlaylistManager.readStatus(Host.app()).name());
        }
    }

    @Test
    public void nextFollowsRepeatAndShuffleOrder() {
        String[] t = {"a", "b", "c"};
        // Three FILE tracks that use the same strings for every field, with the current index set
        // to the last one, 2.
        Playlist p = new Playlist.Builder(null).setTracks(t, t, t, new String[]{"FILE", "FILE", "FILE"}).build();
        p.currentIndex = 2;
        // With repeat off, a track end at the last index returns false and stays at 2.
        assertEquals("false 2", step(p, TRACK_ENDED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With repeat one, a track end replays 2, a manual next still moves on and wraps to 0, and
        // previous from 0 wraps to 2.
        assertEquals("true 2", step(p, TRACK_ENDED));
        assertEquals("true 0", step(p, MANUAL));
        assertEquals("true 2", step(p, null));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, a track end at 2 wraps to 0.
        assertEquals("true 0", step(p, TRACK_ENDED));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle order 2, 0, 1, next from 0 gives its successor 1, next from 1 wraps to 2,
        // and previous from 2 wraps back to 1.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals("true 1", step(p, MANUAL));
        assertEquals("true 2", step(p, MANUAL));
        assertEquals("true 1", step(p, null));
    }

    /** next(reason), or previous() for null, and the index it leaves. */
    private static String step(Playlist p, Playlist.AdvanceReason reason) {
        // Gives the boolean result and then the index left behind, as in "true 0".
        return (reason == null ? p.previous() : p.next(reason)) + " " + p.currentIndex;
    }

    @Test
    public void expanderReadsPlsAndDropsAnUnreadablePlaylist() {
        // PLS text with one entry, titled One, whose file name is relative.
        m3u = "[playlist]\nNumberOfEntries=1\nFile1=one.mp3\nTitle1=One\nLength1=-1\n";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // The first URL is served (with the PLS text, despite its m3u name); the second has no
        // context on the server, so its fetch fails.
        String[] files = {"http://audio.example.com/music/list.m3u", "http://audio.example.com/missing.pls"};
        String[] t = {"", ""};
        Playlist p = expander.expand(files, t, t, new String[]{"PLAYLIST", "PLAYLIST"}).build();
        assertEquals(1, p.size());
        // Only the readable list adds items: one, titled from the PLS and resolved against the
        // directory of the list's URL.
        assertEquals("One http://audio.example.com/music/one.mp3", p.getItem(0).title + " " + p.getItem(0).uri);
    }
}
