/*
 * Drives the main screen under Robolectric through AppHost, and every test starts from an opened
 * app whose song is named "song". Tests check the WAV files written under songMixes, the bytes
 * handed to AudioTrack, the visible buttons and menu items, and the stored settings. Samples are
 * compared against AppHost.tone, which the microphone under test produces. An expected sample is
 * the tone divided by the track count, plus any track already under it.
 */
package com.belletec.steven.myaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the main screen does: record, overdub, play, bounce, delete, save, share, and the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The default sync offset is 12000 bytes. At 2 bytes per 16-bit sample that is 6000 samples
     * trimmed from the start of an overdub, so mix sample i carries tone(i + 6000).
     */
    private static final int SYNC_SAMPLES = 12000 / 2;

    private Audio_Record main;
    private File track1;
    private File testMix;
    /**
     * Collects every byte written to any AudioTrack; tests reset it right before the playback they
     * check.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void openNamedSong() throws Exception {
        main = AppHost.openApp();
        AppHost.nameSong(main, "song");
        track1 = new File(main.getExternalFilesDir(null), "songMixes/song.wav");
        testMix = new File(main.getExternalFilesDir(null), "songMixes/new8K16bitmono.wav");
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }

    /**
     * Reads a little-endian 32-bit field, the way WAV headers store them. Masking each byte stops
     * sign extension; otherwise byte 0xAC would become -84 and set the high bits.
     */
    private static int int32(byte[] wav, int at) {
        return (wav[at] & 0xFF) | (wav[at + 1] & 0xFF) << 8 | (wav[at + 2] & 0xFF) << 16 | (wav[at + 3] & 0xFF) << 24;
    }

    @Test
    public void recordWritesTheToneScaledToOneTrack() throws Exception {
        AppHost.recordTrack1(main);

        byte[] wav = Files.readAllBytes(track1.toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(wav.length - 8, int32(wav, 4));
        // Byte 22 is the channel count (1, mono) and 24 the sample rate. Byte 28 is the byte rate,
        // 44100 × 2 bytes × 1 channel = 88200. Byte 34 is the bits per sample, and 40 the data
        // length after the 44-byte header.
        assertEquals(1, wav[22]);
        assertEquals(44100, int32(wav, 24));
        assertEquals(88200, int32(wav, 28));
        assertEquals(16, wav[34]);
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(wav.length - 44, int32(wav, 40));
        int samples = (wav.length - 44) / 2;
        // More than 4410 samples is over 0.1 s, which the 300 ms take should pass; the upper bound
        // of 220500 samples is 5 s.
        assertTrue("samples: " + samples, samples > 4410 && samples < 5 * 44100);
        for (int i = 0; i < samples; i++) {
            // With the default of three tracks, each take is scaled to a third, so a tone peak of
            // 16000 is stored near 5333; the 1.0 tolerance allows for rounding.
            assertEquals(AppHost.tone(i) / 3.0, AppHost.sample(wav, i), 1.0);
        }
        assertTrue(AppHost.shown(main, R.id.btnStart));
        assertTrue(AppHost.shown(main, R.id.btn2Start));
    }

    @Test
    public void overdubMixesTheNewTakeOverTrack1AndPlaysTrack1() throws Exception {
        AppHost.recordTrack1(main);
        byte[] first = Files.readAllBytes(track1.toPath());
        played.reset();

        AppHost.overdub(main);

        // An overdub plays track 1's data, without its header, while recording, and leaves track 1
        // itself unchanged.
        assertArrayEquals(Arrays.copyOfRange(first, 44, first.length), played.toByteArray());
        assertArrayEquals(first, Files.readAllBytes(track1.toPath()));
        byte[] mix = Files.readAllBytes(testMix.toPath());
        assertEquals(mix.length - 44, int32(mix, 40));
        int samples = (mix.length - 44) / 2;
        assertTrue(samples >= (first.length - 44) / 2);
        for (int i = 0; i < samples; i++) {
            // Past the end of track 1 nothing lies under the take, so only the scaled tone is
            // expected. The 2.0 tolerance allows one rounding from each source.
            double under = 44 + 2 * i < first.length ? AppHost.sample(first, i) : 0;
            assertEquals(under + AppHost.tone(i + SYNC_SAMPLES) / 3.0, AppHost.sample(mix, i), 2.0);
        }
        assertTrue(AppHost.shown(main, R.id.btn4Bounce));
        assertFalse(AppHost.shown(main, R.id.btnStart));
    }

    @Test
    public void stoppingAnOverdubDiscardsTheTake() throws Exception {
        AppHost.recordTrack1(main);
        byte[] first = Files.readAllBytes(track1.toPath());

        AppHost.tap(main, R.id.btn2Start);
        AppHost.tap(main, R.id.btn2Stop);
        AppHost.finishThreads("AudioRecorder Thread");

        // Stop during an overdub must leave no test mix and return to the state before Start.
        assertFalse(testMix.exists());
        assertArrayEquals(first, Files.readAllBytes(track1.toPath()));
        assertTrue(AppHost.shown(main, R.id.btn2Start));
    }

    @Test
    public void leavingTheScreenDuringATakeOrAnOverdubEndsItWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on app threads are collected here instead of escaping, so a crash
        // after leaving shows up in the final assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AppHost.tap(main, R.id.btnStart);
        Thread.sleep(300);
        AppHost.leave();
        AppHost.finishThreads("AudioRecorder Thread");
        // A length above the 44 header bytes shows that the interrupted take was still written.
        assertTrue(track1.length() > 44);

        // The device and permissions set up by openApp still hold within this test, so launch
        // alone reopens the screen.
        main = (Audio_Record) AppHost.launch();
        CountDownLatch playing = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playing.countDown();
            try {
                Thread.sleep(60_000); // the track plays on until the screen releases it
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        AppHost.tap(main, R.id.btn2Start);
        // Waiting for the first write ensures the screen is left while track 1 is playing, not
        // before playback starts.
        assertTrue(playing.await(30, TimeUnit.SECONDS));
        AppHost.leave();
        AppHost.finishThreads("AudioRecorder Thread");
        AppHost.finishThreads("AudioListening Thread");

        // The handler is cleared before asserting, so a failure does not leave it installed for
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void playPlaysTheTestMixWhenThereIsOneElseTrack1() throws Exception {
        AppHost.recordTrack1(main);
        byte[] first = Files.readAllBytes(track1.toPath());

        // With no test mix yet, Play must send track 1's data.
        played.reset();
        AppHost.tap(main, R.id.btn3Start);
        AppHost.finishThreads("AudioListening Thread");
        assertArrayEquals(Arrays.copyOfRange(first, 44, first.length), played.toByteArray());

        AppHost.overdub(main);
        byte[] mix = Files.readAllBytes(testMix.toPath());
        // played is reset because the overdub itself wrote track 1's data to it.
        played.reset();
        AppHost.tap(main, R.id.btn3Start);
        AppHost.finishThreads("AudioListening Thread");
        assertArrayEquals(Arrays.copyOfRange(mix, 44, mix.length), played.toByteArray());
        assertTrue(AppHost.shown(main, R.id.btn3Start));
    }

    @Test
    public void bounceMovesTheTestMixOverTrack1() throws Exception {
        AppHost.recordTrack1(main);
        AppHost.overdub(main);
        byte[] mix = Files.readAllBytes(testMix.toPath());

        AppHost.tap(main, R.id.btn4Bounce);

        // Bounce moves the mix onto track 1 byte for byte and stores hasBeenBounced; after that
        // only overdub Start is offered.
        assertFalse(testMix.exists());
        assertArrayEquals(mix, Files.readAllBytes(track1.toPath()));
        assertTrue(main.settings.getBoolean("hasBeenBounced", false));
        assertFalse(AppHost.shown(main, R.id.btnStart));
        assertTrue(AppHost.shown(main, R.id.btn2Start));
    }

    @Test
    public void deleteEmptiesTheSongAfterConfirmingAndCancelKeepsIt() throws Exception {
        AppHost.recordTrack1(main);
        AppHost.overdub(main);
        AppHost.tap(main, R.id.btn4Bounce);

        AppHost.tap(main, R.id.btnDelete);
        AppHost.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(track1.exists());

        AppHost.tap(main, R.id.btnDelete);
        AppHost.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // Both track 1 and the test mix must be gone. getString with default null and getBoolean
        // with default true pass only if savedName and hasBeenBounced were actually stored as ""
        // and false.
        assertEquals(0, track1.getParentFile().list().length);
        assertEquals("Song Name: ", main.getSupportActionBar().getTitle());
        assertEquals("", main.settings.getString("savedName", null));
        assertFalse(main.settings.getBoolean("hasBeenBounced", true));
        assertTrue(AppHost.shown(main, R.id.NameItTextView));
    }

    @Test
    public void saveCopiesTrack1ToDownloadsAndAsksBeforeOverwriting() throws Exception {
        AppHost.recordTrack1(main);
        File saved = new File(AppHost.downloads(), "song.wav");

        AppHost.choose(main, R.id.action_save);
        assertArrayEquals(Files.readAllBytes(track1.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("File saved.", ShadowToast.getTextOfLatestToast());

        // Writing three bytes makes the Downloads copy differ from track 1, so the next check
        // shows whether Cancel left it untouched.
        Files.write(saved.toPath(), new byte[] {1, 2, 3});
        AppHost.choose(main, R.id.action_save);
        AppHost.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));

        AppHost.choose(main, R.id.action_save);
        AppHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(Files.readAllBytes(track1.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void shareSendsTrack1() throws Exception {
        AppHost.recordTrack1(main);

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.host.mail";
        mail.activityInfo.name = "org.host.mail.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.host.mail";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/*"), mail);

        AppHost.choose(main, R.id.action_share);
        SubMenu targets = AppHost.menu(main).findItem(R.id.action_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);

        // The started intent is read from the application's shadow rather than the activity's.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.host.mail.Compose", share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.fromFile(track1), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void menuItemsFollowTheState() throws Exception {
        Menu menu = AppHost.menu(main);
        // After naming but before recording, Save is already visible.
        assertTrue(menu.findItem(R.id.action_save).isVisible());

        AppHost.tap(main, R.id.btnStart);
        // While recording, every menu item is hidden; after Stop every one is shown again.
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).isVisible());
        }
        AppHost.tap(main, R.id.btnStop);
        AppHost.finishThreads("AudioRecorder Thread");
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).isVisible());
        }

        AppHost.tap(main, R.id.btnDelete);
        AppHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After deletion there is nothing to save or share, but naming a new song stays available.
        assertFalse(menu.findItem(R.id.action_save).isVisible());
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        assertTrue(menu.findItem(R.id.action_songname).isVisible());
    }
}
