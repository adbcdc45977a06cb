/*
 * Drives the playback screen end to end against a real AudioService. Each test launches the
 * activity with bound services, taps rows, buttons and menu items, and advances the main looper's
 * clock. It then checks both the views and the service's state and current item. A local HTTP
 * server answers every path with a one-entry playlist, and the media player shadow gives every
 * source a 10000 ms duration, so every time asserted below follows from that length. Host.run
 * follows each action so that started service intents are delivered before anything is asserted.
 */
package com.quavebex.gusazmi;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Playing the screen's tracks through AudioService. Every track lasts 10 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private HttpServer server;
    private ActivityController<Audio612338> controller;
    private Audio612338 activity;

    @Before
    public void setUp() throws Exception {
        // The remote playlist of the screen's tracks holds one song.
        server = Host.serve("/", exchange -> {
            // Answered for every path, so whatever remote playlist the screen fetches through the
            // proxy set by Host.serve, it gets this single entry, titled Two.
            byte[] body = "#EXTINF:5,Two\nhttp://audio.example.com/music/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Every data source reports a 10000 ms duration, which is why the seekbar max is 10000 and
        // the total time reads 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        // Also clears the proxy properties, so a later bindServices falls back to the closed port
        // unless that test serves its own list.
        Host.stop(server);
    }

    private void launch(Intent intent) {
        Host.bindServices();
        controller = Robolectric.buildActivity(Audio612338.class, intent).setup();
        activity = controller.get();
        Host.run(1500);
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand into a 480x800 box, so the tapped row has a
        // bound view holder to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Gives the service intent started by the tap time to be delivered, and the looper time to
        // post the screen's updates.
        Host.run(300);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.run(300);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        Host.run(300);
    }

    private static void advance(int millis) {
        // Moves the main looper's clock forward by millis and runs the tasks due within that span,
        // so progress and track ends happen without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private AudioService service() {
        return Host.service(AudioService.class.getName());
    }

    private String playing() {
        // Joins state and title, as in "Playing Tone", so a single assertion checks both.
        return service().getState() + " " + service().getCurrentItem().title;
    }

    @Test
    public void tapPlaysTheRowWithTitleDurationCountingTimesAndPause() {
        launch(null);
        tap(0);
        assertEquals("Tone", text(R.id.track_title));
        assertEquals(10000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        advance(3500);
        // 3500 ms of looper time shows as 0:03 on the screen.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("Tone", shadowOf(service()).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void pauseBlinksPlayResumesNextPreviousSeekAndMenuStop() {
        launch(null);
        tap(0);
        advance(2000);
        click(R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // 600 ms after pausing, the current-time view is found invisible, because the paused time
        // blinks.
        advance(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals("Playing Tone", playing());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // Resuming keeps the position reached before the pause: 2000 ms of play formats as 0:02.
        assertEquals("0:02", TimeFormat.format(service().getPosition()));
        click(R.id.next);
        assertEquals("Playing Song", playing());
        assertEquals("Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Playing Tone", playing());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 7000 ms would; the service
        // seeks there and the screen shows 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        Host.run(300);
        assertEquals("0:07", TimeFormat.format(service().getPosition()));
        assertEquals("0:07", text(R.id.time_current));
        // Stopping clears the title, resets the time to 0:00, shows play and takes the service out
        // of the foreground.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(true, shadowOf(service()).isForegroundStopped());
        // Play after a stop starts Tone again.
        click(R.id.play);
        assertEquals("Playing Tone", playing());
    }

    @Test
    public void trackEndFollowsRepeatOneAllAndOff() {
        launch(null);
        menu(R.id.repeat_mode_single);
        tap(1);
        // Each track lasts 10000 ms, so 10100 ms passes its end; with repeat one, Song restarts at
        // 0:00.
        advance(10100);
        assertEquals("Playing Song", playing());
        assertEquals("0:00", TimeFormat.format(service().getPosition()));
        menu(R.id.repeat_mode_all);
        // Row 3 is the last row, the served entry Two; with repeat all, its end wraps around to
        // row 0, Tone.
        tap(3);
        advance(10100);
        assertEquals("Playing Tone", playing());
        menu(R.id.repeat_mode_off);
        // With repeat off, the end of the last row stops the service on Two and clears the
        // screen's title.
        tap(3);
        advance(10100);
        assertEquals("Stopped Two", playing());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceConnected() {
        // The extra names row 1, so Song plays as soon as the screen connects to the service,
        // without a tap.
        launch(new Intent(Host.app(), Audio612338.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Playing Song", playing());
        assertEquals("Song", text(R.id.track_title));
    }

    @Test
    public void shareSaysWhatPlaysElseTheCurrentTrackElseTheScreen() {
        launch(null);
        menu(R.id.share);
        // With nothing playing and no track chosen, the text names the screen itself.
        assertEquals("Listening to Playlist", shared());
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Tone", shared());
        click(R.id.next);
        menu(R.id.stop);
        menu(R.id.share);
        // After the stop, Song is still the current track, so the text adds its URI; while Tone
        // was playing, only its title was shared.
        assertEquals("Listening to Song http://audio.example.com/music/song.mp3", shared());
    }

    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void returningShowsWhatChangedMeanwhile() {
        launch(null);
        tap(0);
        // The screen is stopped, the service is paused from outside through its own pause action,
        // and then the screen is restarted.
        controller.pause().stop();
        Host.run(300);
        Host.app().startService(new Intent(service().getPauseAction(), null, Host.app(), AudioService.class));
        Host.run(300);
        controller.restart().resume();
        Host.run(300);
        // On return, the screen must show the pause made while it was away: play visible, the
        // title kept and the time blinking.
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("Tone", text(R.id.track_title));
        advance(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void aStreamThatFailsShowsWhyAfterStopping() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // This source reports an error 50 ms in, so 100 ms of looper time is enough to reach it.
        broken.scheduleErrorAtOffset(50, 1, 0);
        DataSource stream = DataSource.toDataSource("http://stream.example.com:8000/");
        // Only the live stream URL gets the failing media info; every other source stays a plain
        // 10000 ms track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(stream) ? broken : new ShadowMediaPlayer.MediaInfo(10000, 0));
        launch(null);
        // Row 2 is the live stream.
        tap(2);
        advance(100);
        assertEquals("Stopped Live radio", playing());
        assertEquals("Unable to play Live radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
