/*
 * Tests the track info dialog that the activity opens from a track's context menu. Asset and URL
 * tracks get their tags from Robolectric's shadow metadata retriever, and the live stream reads a
 * status page from a local HTTP server. Each test builds the activity in setUp, selects a menu
 * item and reads the texts of the latest dialog. The server's reply comes from the shared fields
 * page and hold, which the test thread sets and the handler thread reads. Other tests cover
 * cancelling the progress dialog and recreating the activity while the info is shown or still
 * loading.
 */
package com.quavebex.gusazmi;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Track info from the context menu, with a local server standing in for the stream server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Key under which metadata is registered for track 1, whose description is "A song from the
     * web".
     */
    private static final String SONG = "http://audio.example.com/music/song.mp3";
    /**
     * Expected multi-line texts join their lines with the platform separator, so the comparisons
     * hold on any OS.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Counts status page requests; the live stream test uses it to prove that a bad page is
     * fetched only once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written by the test thread and read by the server's handler thread; it must be set before
     * track 2's info is opened.
     */
    private volatile String page;
    /**
     * Starts at zero, so the handler replies at once unless a test swaps in a latch with a count
     * of one.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private ActivityController<Audio612338> controller;

    @Before
    public void setUp() throws Exception {
        // Runs on the server's thread and blocks on hold before it answers, which lets a test keep
        // a request pending.
        server = Host.serve("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the reply.
                Thread.currentThread().interrupt();
            }
            // The length comes from the encoded bytes, not the string, so Content-Length matches
            // the body even for multi-byte characters.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Every asset file descriptor is the one data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        Host.bindServices();
        // The controller is kept so that tests can reach the current activity and recreate it.
        controller = Robolectric.buildActivity(Audio612338.class).setup();
        Host.run(500);
    }

    @After
    public void tearDown() {
        // Releases a handler that may still be blocked on hold, so stopping the server does not
        // wait on it.
        hold.countDown();
        Host.stop(server);
    }

    @Test
    public void assetAndUrlTracksShowTheirTagsAndAFailedReadTheItem() {
        // Registered under "asset" because the transform in setUp maps every asset descriptor to
        // that key.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        Dialog dialog = openInfo(0);
        assertEquals("Tone tag", text(dialog, R.id.title_text));
        assertEquals("Tone maker", text(dialog, R.id.artist_text));
        assertEquals("A short tone that ships with the app", text(dialog, R.id.description_text));
        dialog.dismiss();

        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song tag");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        dialog = openInfo(1);
        assertEquals("Song tag", text(dialog, R.id.title_text));
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertEquals("A song from the web", text(dialog, R.id.description_text));
        dialog.dismiss();

        // Setting the data source now throws, so the dialog falls back to the item's name "Song"
        // and hides the artist view.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException());
        dialog = openInfo(1);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A song from the web", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusAndABadStatusPageIsNotAskedAgain() {
        // Fields are split on commas, so the song title "Band, The - Song" keeps its own comma: 3
        // listeners, 10 peak, 100 maximum, 2 unique, 128 kbps.
        page = "<html><body>3,1,10,100,2,128,Band, The - Song</body></html>";
        Dialog dialog = openInfo(2);
        assertEquals("Live radio" + NL + NL + "Band, The - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 10" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        dialog.dismiss();

        page = "<html><body>Not a status page</body></html>";
        // Opened twice: the first open fetches the bad page, and the second must not fetch it
        // again.
        for (int i = 0; i < 2; i++) {
            dialog = openInfo(2);
            assertEquals("Live radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream", text(dialog, R.id.description_text));
            dialog.dismiss();
        }
        // One request for the good page and one for the first bad open gives 2.
        assertEquals(2, requests.get());
    }

    @Test
    public void cancellingTheProgressStopsTheTask() {
        // Keeps the server's reply pending, so the task is still running when its progress dialog
        // is cancelled.
        hold = new CountDownLatch(1);
        page = "<html><body>3,1,10,100,2,128,Band, The - Song</body></html>";
        Audio612338 activity = controller.get();
        activity.onContextItemSelected(trackInfoItem(2));
        Host.run(300);
        // Kept before cancelling because the activity clears its trackInfoTask field.
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Lets the handler finish; the task's late result must not show the info dialog.
        hold.countDown();
        Host.run(1000);
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotatingKeepsTheInfoDialogWithItsTexts() {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song tag");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        openInfo(1);
        controller.recreate();
        Host.run(500);
        Audio612338 activity = controller.get();
        // The flag outlives recreation, so the new activity knows that the info dialog was open.
        assertTrue(activity.showingTrackInfo);
        // Android shows the saved managed dialog again; Robolectric keeps its dialogs outside the
        // activity, so the test asks for dialog 2 as that restore does.
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song tag", text(dialog, R.id.title_text));
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertEquals("A song from the web", text(dialog, R.id.description_text));
    }

    @Test
    public void recreatedWhileAnAssetsInfoLoadsBeforeThePlaylistArrivesShowsTheInfo() {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        // Blocks the asset read on the task's thread until the new activity has shown its progress
        // dialog.
        CountDownLatch read = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                read.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "asset";
        });
        controller.get().onContextItemSelected(trackInfoItem(0));
        controller.recreate();
        // Android shows the saved progress dialog again, before the playlist is loaded.
        controller.get().showDialog(3);
        // The read finishes only after recreation, so the result must reach the new activity.
        read.countDown();
        Host.run(1000);
        assertEquals("Tone tag", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aCoverCappedByAViewThatIsNotItsAncestorIsMeasured() {
        // parentId names a view that is not an ancestor of the cover, and the width ratio is 0.5.
        AspectRatioImageView cover = new AspectRatioImageView(controller.get(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/scrollview").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).addView(cover);
        // With exact 100 by 100 specs, the measured width must stay at 100.
        cover.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(100, cover.getMeasuredWidth());
    }

    /** Chooses Track info in the track's context menu and returns the info dialog it opens. */
    private Dialog openInfo(int index) {
        // Robolectric prepares a dialog only when it creates it, Android on every showDialog.
        controller.get().removeDialog(2);
        controller.get().onContextItemSelected(trackInfoItem(index));
        Host.run(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking for title_text makes sure this is the info dialog and not the progress dialog.
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        return dialog;
    }

    /** The context menu's Track info item (group 6) for the track at index. */
    private static RoboMenuItem trackInfoItem(int index) {
        // The item's id carries the track index that the activity reads.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        return item;
    }

    /** The text of a shown view of the dialog, null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
