/*
 * Runs every job of the app on each of the four screen activities, once per row of the parameter
 * table, through clicks, menus and context menus. Before each test a new Device opens the screen
 * from its launcher intent, which loads the playlist. Each screen's playlist has five rows: tracks
 * One to Four named after the screen and a live radio at index 4 whose address is port 8765 on
 * this machine. The helpers run Device.run after an action, so the services it started and the
 * main looper's work finish before assertions read views or the AudioService.
 */
package com.obvavik.maherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

// The jobs of the app, on each of its four screens, used as a person would.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * "{1}" names each run after the screen's number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        // Each row holds the screen class, the number used in titles, track names and the playlist
        // file Audio<name>_playlist.json, and the asset folder holding track1.wav and track2.wav.
        return Arrays.asList(new Object[][] {
            {Audio338065.class, "338065", "Audio338065/playlist_1"},
            {Audio338067.class, "338067", "Audio338067/playlist_2"},
            {Audio338255.class, "338255", "Audio338255/playlist_0"},
            {Audio338397.class, "338397", "Audio338397/playlist_3"},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final String name;
    private final String folder;
    private Device device;
    private Activity screen;

    public ScreenJobsTest(Class<? extends Activity> screenClass, String name, String folder) {
        this.screenClass = screenClass;
        this.name = name;
        this.folder = folder;
    }

    @Before
    public void openScreen() {
        // A fresh Device per test, so no service instance carries state from an earlier test; its
        // media info makes every track 60000 ms long.
        device = new Device();
        screen = device.open(screenClass);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // Device.run after each click hands the intents the screen started to their services
        // before the test looks at the result.
        device.run();
    }

    private void tapTrack(int index) {
        Device.row(screen, index).performClick();
        device.run();
    }

    private void chooseOption(int id) {
        shadowOf(screen).clickMenuItem(id);
        device.run();
    }

    // long-presses a track and chooses the context-menu item with this title
    private void chooseForTrack(int index, int titleId) {
        // Fills a menu from the row's own context-menu code and picks the item by its displayed
        // title; it does not run the device, so callers call run when the choice starts work.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Device.row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached when the screen offers no item with that title, e.g. after the string is
        // changed.
        throw new AssertionError("no context-menu item " + screen.getString(titleId));
    }

    private void awaitInfoDialog() throws InterruptedException {
        // The "getting track info" progress dialog is latest at first and has no title_text, so
        // this waits, up to about 5 seconds, until the info dialog replaced it.
        device.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as "", which is how tests check that the dialog hid a field.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void opensFromLauncherWithItsTracksAndNoTrack() {
        boolean launcher = false;
        // Queries the package manager for launcher activities, so this checks the screen's
        // launcher entry.
        for (ResolveInfo entry : screen.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            launcher |= entry.activityInfo.name.equals(screenClass.getName());
        }
        assertTrue(launcher);
        assertEquals("Audio " + name, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(name + " Track One", ((TextView) Device.row(screen, 0).findViewById(android.R.id.text1)).getText());
        // the playlist file's tracks, expanded in place of its entry
        assertEquals(name + " Track Three", ((TextView) Device.row(screen, 2).findViewById(android.R.id.text1)).getText());
        assertEquals(name + " Live Radio", ((TextView) Device.row(screen, 4).findViewById(android.R.id.text1)).getText());
        // Nothing plays after opening, so the player bar shows "No track" and offers play, not
        // pause.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertTrue(shown(R.id.indicator_shuffle) && shown(R.id.indicator_repeat));
    }

    @Test
    public void playsTappedTrack() {
        tapTrack(1);
        assertTrue(device.audioService.isPlaying());
        assertEquals(name + " Track Two", device.audioService.getCurrentItem().title);
        assertEquals(name + " Track Two", text(R.id.track_title));
        // The 60000 ms track length formats as 60 seconds, 1 minute and 0 seconds: "1:00".
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The playing track's row is the only activated one.
        assertTrue(Device.row(screen, 1).isActivated());
        assertTrue(!Device.row(screen, 0).isActivated());
    }

    @Test
    public void pausesResumesAndStops() {
        tapTrack(0);
        tap(R.id.pause);
        assertTrue(device.audioService.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        tap(R.id.play);
        assertTrue(device.audioService.isPlaying());
        assertEquals(name + " Track One", device.audioService.getCurrentItem().title);
        // Stop is a menu option, and stopping clears the player bar back to "No track".
        chooseOption(R.id.stop);
        assertTrue(device.audioService.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndAdvanceAtTrackEnd() {
        tapTrack(0);
        tap(R.id.next);
        assertEquals(name + " Track Two", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(name + " Track One", text(R.id.track_title));
        // Moving the clock 61 seconds passes the 60-second track's end, so completion advances
        // from Track One to Track Two.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        device.run();
        assertEquals(name + " Track Two", device.audioService.getCurrentItem().title);

        tap(R.id.indicator_repeat); // repeats the current track
        // With the current track repeating, its end restarts Track Two and keeps playing instead
        // of advancing.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        device.run();
        assertEquals(name + " Track Two", device.audioService.getCurrentItem().title);
        assertTrue(device.audioService.isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndRestored() {
        // Shuffle is turned on by its indicator and repeat-all through the options menu before
        // anything plays.
        tap(R.id.indicator_shuffle);
        chooseOption(R.id.repeat_mode_all);
        tapTrack(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getRepeatMode());
        // five track ends play each track once, in the shuffled order, then start again
        java.util.Set<String> played = new java.util.HashSet<String>();
        for (int i = 0; i < 5; i++) {
            played.add(device.audioService.getCurrentItem().title);
            ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
            device.run();
        }
        // Five different titles over five turns means no track came twice before the order
        // wrapped, and isPlaying shows the fifth end restarted rather than stopped.
        assertEquals(5, played.size());
        assertTrue(device.audioService.isPlaying());

        screen.finish();
        screen = device.open(screenClass);
        Menu menu = new MenuBuilder(screen);
        // The menu is built by hand and both callbacks are called, since the checked states are
        // set when the menu is prepared.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The repeat indicator's drawable shows the restored repeat-all mode after reopening.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekBarMovesThePosition() {
        tapTrack(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag by the user would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.run();
        assertEquals(30000, device.audioService.getCurrentPosition());
        // 30000 ms is 30 seconds and 0 minutes, shown as "0:30".
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // The key depends only on the offset, so any descriptor opened on this asset at the same
        // offset finds the tags added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd(folder + "/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, name + " Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, name + " Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        chooseForTrack(0, R.string.audio_context_menu_track_info);
        // The progress dialog with the "getting track info" message shows first, while the task
        // reads the tags.
        assertEquals(screen.getString(R.string.getting_track_info),
                shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        awaitInfoDialog();
        assertEquals(name + " Track One", dialogText(R.id.title_text));
        assertEquals(name + " Artist", dialogText(R.id.artist_text));
        assertEquals(name + " Album", dialogText(R.id.album_text));
        assertEquals("2018", dialogText(R.id.year_text));
        // The description must be non-empty; its text is not checked.
        assertTrue(dialogText(R.id.description_text).length() > 0);
    }

    @Test
    public void aScreenTurnedWhilePausedAndGettingTrackInfoShowsItAndTheOldOneStopsBlinking() throws Exception {
        tapTrack(0);
        // Pausing first puts the time view in its paused state before the screen is turned.
        tap(R.id.pause);
        View oldTime = screen.findViewById(R.id.time_current);
        chooseForTrack(0, R.string.audio_context_menu_track_info);
        // Recreating the activity stands for turning the device while the info task still runs.
        device.opened.recreate();
        screen = device.opened.get();
        // as Android restores the "getting track info" dialog; Robolectric's showDialog keeps none
        java.lang.reflect.Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
        java.lang.reflect.Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        // The same dialog id goes to create and then prepare, in the order the platform uses when
        // it restores a dialog.
        prepare.invoke(screen, 3, create.invoke(screen, 3));
        awaitInfoDialog();
        assertEquals(name + " Track One", dialogText(R.id.title_text));
        int visibility = oldTime.getVisibility();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // After 500 ms of clock time the destroyed screen's time view must keep its visibility,
        // i.e. nothing still toggles it.
        assertEquals(visibility, oldTime.getVisibility());
    }

    // a SHOUTcast-style status page on this machine, at the address of each screen's live stream
    private HttpServer statusServer(String page, AtomicInteger asked) throws java.io.IOException {
        // Port 8765 is fixed because the live stream's address points there; binding fails while
        // another server still holds it, so tests stop it in finally.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            // Counts every request for the status page, so a test can see how often the app asked.
            asked.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void trackInfoShowsTheLiveStreamServersStatus() throws Exception {
        // The comma list is read into "Listeners: 12 (9 unique)", "128 kbps" and a title holding
        // "Some Song", taken from its first, fifth, sixth and seventh fields.
        HttpServer server = statusServer("<html><body>12,1,40,100,9,128,Some Song</body></html>", new AtomicInteger());
        try {
            chooseForTrack(4, R.string.audio_context_menu_track_info);
            awaitInfoDialog();
            String status = dialogText(R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("128 kbps"));
            assertTrue(dialogText(R.id.title_text).contains("Some Song"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoDoesNotAskAFailedServerAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // A page with no status fails to parse; the dialog then falls back to the playlist title
        // and hides the status field.
        HttpServer server = statusServer("no status here", asked);
        try {
            chooseForTrack(4, R.string.audio_context_menu_track_info);
            awaitInfoDialog();
            assertEquals(name + " Live Radio", dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();

            chooseForTrack(4, R.string.audio_context_menu_track_info);
            awaitInfoDialog();
            // The second request for info must not reach the server again, so the count stays at
            // 1.
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsTrackAsRingtoneAfterThePermissionIsGranted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseForTrack(1, R.string.audio_context_menu_ringtone);
        device.run();
        // The first attempt only asks for the write-storage permission; the result is then granted
        // and delivered by hand.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(device.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        device.run();
        android.net.Uri ringtone = android.media.RingtoneManager.getActualDefaultRingtoneUri(
                device.app, android.media.RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        byte[] copied = readAll(device.app.getContentResolver().openInputStream(ringtone));
        byte[] track = readAll(device.app.getAssets().open(folder + "/track2.wav"));
        // Row 1 is Track Two, so the ringtone's content must equal the asset track2.wav byte for
        // byte.
        assertTrue(Arrays.equals(track, copied));
    }

    @Test
    public void refusesToSetALiveStreamAsAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseForTrack(4, R.string.audio_context_menu_alarm_sound);
        device.run();
        assertEquals("A live stream cannot be set as " + screen.getString(R.string.alarm_sound),
                ShadowToast.getTextOfLatestToast());
        // A live stream is refused with a toast before any service is started.
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void sharesWhatIsPlaying() {
        tapTrack(0);
        chooseOption(R.id.share);
        Intent send = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The options menu shares the playing track with an ACTION_SEND intent.
        assertEquals("Listening to " + name + " Track One", send.getStringExtra(Intent.EXTRA_TEXT));

        chooseForTrack(2, R.string.audio_context_menu_share);
        device.run();
        send = shadowOf(device.app).getNextStartedActivity();
        assertEquals("Listening to " + name + " Track Three", send.getStringExtra(Intent.EXTRA_TEXT));

        chooseForTrack(4, R.string.audio_context_menu_share);
        device.run();
        send = shadowOf(device.app).getNextStartedActivity();
        // For the live radio the shared text adds its stream address after the title.
        assertEquals("Listening to " + name + " Live Radio http://localhost:8765/",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndALaterStartLoadsTheSavedCopy() throws Exception {
        java.io.File saved = device.app.getFileStreamPath("Audio" + name + "_playlist.json");
        assertTrue(saved.exists());
        // Deleting the saved playlist proves the refresh writes it anew.
        assertTrue(saved.delete());
        chooseOption(R.id.refresh);
        assertTrue(saved.exists());
        // Refresh expands the playlist again to its five rows and saves it.
        assertEquals(5, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        screen.finish();
        screen = device.open(screenClass);
        // A reopened screen loads the saved copy, which still holds Track Four at row 3.
        assertEquals(name + " Track Four", ((TextView) Device.row(screen, 3).findViewById(android.R.id.text1)).getText());
    }

    // asks the screen's PlaylistManager to load the saved playlist, and returns the status of a refusal
    private String loadSavedPlaylist(long maxAgeMillis) throws Exception {
        // A one-element array lets the anonymous receiver hand the status out of the callback.
        String[] status = {null};
        // Action names carry the screen's number, while the extra keys share one prefix for all
        // screens.
        String prefix = "com.obvavik.maherzain.Audio" + name + ".PlaylistManager.";
        android.content.IntentFilter filter = new android.content.IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(device.app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        status[0] = intent.getStringExtra("com.obvavik.maherzain.PlaylistManager.extra.STATUS");
                    }
                }, filter);
        Intent load = new Intent(prefix + "action.LOAD", null, device.app,
                Class.forName("com.obvavik.maherzain.Audio" + name + "_PlaylistManager"));
        load.putExtra("com.obvavik.maherzain.PlaylistManager.extra.FILENAME", "Audio" + name + "_playlist.json");
        load.putExtra("com.obvavik.maherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService only records the intent; Device.run hands it to the manager, and status
        // stays null when no PLAYLIST_NOT_LOADED broadcast came.
        screen.startService(load);
        device.run();
        return status[0];
    }

    @Test
    public void loadRefusesAMissingPlaylistFile() throws Exception {
        assertTrue(device.app.getFileStreamPath("Audio" + name + "_playlist.json").delete());
        // With no saved file, LOAD with a maximum age of 0 reports NOT_FOUND.
        assertEquals("NOT_FOUND", loadSavedPlaylist(0));
    }

    @Test
    public void loadRefusesAPlaylistExpandedTooLongAgoThoughSavedSince() throws Exception {
        java.io.File saved = device.app.getFileStreamPath("Audio" + name + "_playlist.json");
        long expanded = saved.lastModified();
        // Waiting 300 ms makes the expansion more than 250 ms old before the file is saved again.
        Thread.sleep(300);
        screen.finish();
        screen = device.open(screenClass); // loads the saved copy and saves it again
        assertTrue(saved.lastModified() > expanded);
        // The file was written later, yet a 250 ms limit still reports STALE, so the age is
        // counted from the expansion; 60000 ms accepts the same copy.
        assertEquals("STALE", loadSavedPlaylist(250));
        assertEquals(null, loadSavedPlaylist(60000));
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, then closes the stream.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
