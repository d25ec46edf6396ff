/*
 * Drives each screen that the main screen's menu opens: song name, sync offset, song length,
 * number of tracks, import and help. Each test taps the menu item, opens the started child with
 * AppHost.openChild, acts on it, and hands its result back with deliverResult. It then checks what
 * the main screen did with that result: files under songMixes, the title, stored settings, toasts,
 * and the samples of later takes.
 */
package com.belletec.steven.myaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The screens that the menu opens, and what the main screen does with their results. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private Audio_Record main;

    @Before
    public void open() throws Exception {
        main = AppHost.openApp();
    }

    @After
    public void pace() {
        // realTime is static and shared by all tests, so a test that turns it off would otherwise
        // let later takes fill instantly.
        AppHost.realTime = true;
    }

    private File track(String name) {
        return new File(main.getExternalFilesDir(null), "songMixes/" + name + ".wav");
    }

    /**
     * Returns track 1's bytes using whatever name is stored in savedName, so it follows renames.
     */
    private byte[] recordTrack1() throws Exception {
        AppHost.recordTrack1(main);
        return Files.readAllBytes(track(main.settings.getString("savedName", "")).toPath());
    }

    /** Opens a number screen from the menu, checks the value it shows, types another and saves. */
    private Activity enterNumber(int menuItem, Class<? extends Activity> screen, String shown, String typed) {
        AppHost.choose(main, menuItem);
        Activity child = AppHost.openChild(main, screen);
        EditText number = child.findViewById(R.id.numberText);
        assertEquals(shown, number.getText().toString());
        number.setText(typed);
        AppHost.tap(child, R.id.buttonSave);
        // The child is returned undelivered, so callers can check a refusal before deciding
        // whether to cancel or deliver.
        return child;
    }

    private void saveNumber(int menuItem, Class<? extends Activity> screen, String shown, String typed) {
        Activity child = enterNumber(menuItem, screen, shown, typed);
        // isFinishing shows the value was accepted; a refused value keeps the screen open.
        assertTrue(child.isFinishing());
        AppHost.deliverResult(main, child);
    }

    @Test
    public void namingTheSongRenamesTrack1AndCancelKeepsTheName() throws Exception {
        AppHost.nameSong(main, "first");
        byte[] first = recordTrack1();

        AppHost.nameSong(main, "second");

        // Renaming moves track 1's file from first.wav to second.wav with its bytes intact.
        assertFalse(track("first").exists());
        assertArrayEquals(first, Files.readAllBytes(track("second").toPath()));
        assertEquals("Song Name: second", main.getSupportActionBar().getTitle());
        assertEquals("second", main.settings.getString("savedName", null));

        AppHost.choose(main, R.id.action_songname);
        SongNameActivity naming = AppHost.openChild(main, SongNameActivity.class);
        assertEquals("second", ((EditText) naming.findViewById(R.id.filenameText)).getText().toString());
        ((EditText) naming.findViewById(R.id.filenameText)).setText("third");
        // Cancel still has to be delivered, and the main screen must ignore it even though "third"
        // was typed.
        AppHost.tap(naming, R.id.buttonCancel);
        AppHost.deliverResult(main, naming);
        assertEquals("Song Name: second", main.getSupportActionBar().getTitle());
        assertTrue(track("second").exists());
    }

    @Test
    public void songNameRefusesEmptyIllegalAndAsksAboutANameInDownloads() throws Exception {
        // A 44-byte file named taken.wav in Downloads makes the name "taken" collide, which raises
        // the overwrite dialog.
        Files.write(new File(AppHost.downloads(), "taken.wav").toPath(), new byte[44]);
        AppHost.choose(main, R.id.action_songname);
        SongNameActivity naming = AppHost.openChild(main, SongNameActivity.class);
        EditText name = naming.findViewById(R.id.filenameText);
        TextView warning = naming.findViewById(R.id.warningText);

        name.setText("");
        AppHost.tap(naming, R.id.buttonSave);
        assertEquals("WARNING. You must type a name for the file.", warning.getText().toString());
        name.setText("my/song");
        AppHost.tap(naming, R.id.buttonSave);
        // Positions count from 1, so in "my/song" the slash is character 3.
        assertEquals("WARNING. Character 3 is an illegal character.", warning.getText().toString());
        assertFalse(naming.isFinishing());

        name.setText("taken");
        AppHost.tap(naming, R.id.buttonSave);
        // Cancel on the overwrite dialog keeps the naming screen open. Save is tapped again to
        // reach Overwrite, which finishes the screen.
        AppHost.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(naming.isFinishing());
        AppHost.tap(naming, R.id.buttonSave);
        AppHost.answerDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.deliverResult(main, naming);
        assertEquals("Song Name: taken", main.getSupportActionBar().getTitle());
    }

    @Test
    public void syncOffsetIsSavedEvenAndShiftsTheNextOverdub() throws Exception {
        AppHost.nameSong(main, "song");
        byte[] first = recordTrack1();

        saveNumber(R.id.action_sync, SyncActivity.class, "12000", "2001");
        // The main screen stores 2001 as 2000, an even byte count, so the offset keeps whole
        // 2-byte samples. 2000 bytes is 1000 samples, hence tone(i + 1000) below.
        assertEquals(2000, main.settings.getInt("syncVal", 0));

        AppHost.overdub(main);
        byte[] mix = Files.readAllBytes(track("new8K16bitmono").toPath());
        for (int i = 0; i < (first.length - 44) / 2; i++) {
            assertEquals(AppHost.sample(first, i) + AppHost.tone(i + 1000) / 3.0, AppHost.sample(mix, i), 2.0);
        }
    }

    @Test
    public void songLengthLimitsTheNextTake() throws Exception {
        AppHost.nameSong(main, "song");
        saveNumber(R.id.action_length, SongLengthActivity.class, "3", "1");
        assertEquals(1, main.settings.getInt("savedMinutes", 0));

        // With realTime off the microphone answers at once, so a one-minute take fills in far less
        // than a minute and stops at the limit on its own.
        AppHost.realTime = false;
        AppHost.tap(main, R.id.btnStart);
        AppHost.finishThreads("AudioRecorder Thread");

        // The file holds one minute of data plus the 44-byte header, and Start shows again once
        // the take ends.
        assertEquals(44 + Audio_Record.ONE_MINUTE_SONG, track("song").length());
        assertTrue(AppHost.shown(main, R.id.btnStart));
    }

    @Test
    public void numberOfTracksScalesLaterTakes() throws Exception {
        AppHost.nameSong(main, "song");
        saveNumber(R.id.action_num_of_tracks, NumberTracksActivity.class, "3", "2");
        assertEquals(2, main.settings.getInt("numTracks", 0));

        byte[] first = recordTrack1();
        for (int i = 0; i < (first.length - 44) / 2; i++) {
            // Two tracks scale each take to half, so a peak of 16000 is stored near 8000.
            assertEquals(AppHost.tone(i) / 2.0, AppHost.sample(first, i), 1.0);
        }
    }

    @Test
    public void overdubsPastFullScaleClipInsteadOfWrapping() throws Exception {
        AppHost.nameSong(main, "song");
        // With one track and no sync offset, track 1 holds the tone at full size and the first
        // overdub gives 2 × tone. After Bounce, the second overdub gives 3 × tone, whose peak of
        // 48000 is past 32767.
        saveNumber(R.id.action_num_of_tracks, NumberTracksActivity.class, "3", "1");
        saveNumber(R.id.action_sync, SyncActivity.class, "12000", "0");
        byte[] first = recordTrack1();
        AppHost.overdub(main);
        AppHost.tap(main, R.id.btn4Bounce);
        AppHost.overdub(main);

        byte[] mix = Files.readAllBytes(track("new8K16bitmono").toPath());
        for (int i = 0; i < (first.length - 44) / 2; i++) {
            // Samples are expected to stop at ±32700 instead of wrapping; in 16 bits, 48000 would
            // wrap to -17536.
            assertEquals(Math.max(-32700, Math.min(32700, 3 * AppHost.tone(i))), AppHost.sample(mix, i), 3.0);
        }
    }

    @Test
    public void numberScreensRefuseEmptyAndOutOfRangeValues() {
        // Each row holds the menu item, the screen, the value shown on open, the text typed, and
        // the expected warning.
        Object[][] refused = {
                {R.id.action_sync, SyncActivity.class, "12000", "", "WARNING. You must type a whole number."},
                {R.id.action_sync, SyncActivity.class, "12000", "-2", "WARNING. The number must be 0 or more."},
                {R.id.action_length, SongLengthActivity.class, "3", "0", "WARNING. The number must be from 1 to 5."},
                {R.id.action_length, SongLengthActivity.class, "3", "6", "WARNING. The number must be from 1 to 5."},
                {R.id.action_num_of_tracks, NumberTracksActivity.class, "3", "0", "WARNING. The number must be 1 or more."},
        };
        for (Object[] input : refused) {
            @SuppressWarnings("unchecked")
            Activity child = enterNumber((Integer) input[0], (Class<? extends Activity>) input[1],
                    (String) input[2], (String) input[3]);
            assertEquals(input[4], ((TextView) child.findViewById(R.id.warningText)).getText().toString());
            assertFalse(child.isFinishing());
            AppHost.tap(child, R.id.buttonCancel);
            AppHost.deliverResult(main, child);
        }
        // The defaults equal the starting values, so these pass only if no refused entry reached
        // the settings.
        assertEquals(12000, main.settings.getInt("syncVal", 12000));
        assertEquals(3, main.settings.getInt("savedMinutes", 3));
        assertEquals(3, main.settings.getInt("numTracks", 3));
    }

    @Test
    public void importCopiesASongFromDownloadsAndRaisesTheLengthToFit() throws Exception {
        AppHost.choose(main, R.id.action_import);
        ImportActivity empty = AppHost.openChild(main, ImportActivity.class);
        // With an empty Downloads the picker says so at once. Leaving it returns noSongs true,
        // which must leave the song unnamed.
        assertEquals("There are no .wav songs in Downloads.",
                ((TextView) empty.findViewById(R.id.warningText)).getText().toString());
        AppHost.tap(empty, R.id.buttonCancel);
        AppHost.deliverResult(main, empty);
        assertEquals("Song Name: ", main.getSupportActionBar().getTitle());

        saveNumber(R.id.action_length, SongLengthActivity.class, "3", "1");
        // The song is 2000 bytes longer than one minute of data, so importing it under a
        // one-minute limit forces the limit up to 2.
        byte[] song = new byte[44 + Audio_Record.ONE_MINUTE_SONG + 2000];
        System.arraycopy("RIFF".getBytes(), 0, song, 0, 4);
        File inDownloads = new File(AppHost.downloads(), "imported.wav");
        Files.write(inDownloads.toPath(), song);

        AppHost.choose(main, R.id.action_import);
        ImportActivity picker = AppHost.openChild(main, ImportActivity.class);
        ListView list = picker.findViewById(R.id.songList);
        // The only .wav in Downloads is row 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.deliverResult(main, picker);

        assertArrayEquals(song, Files.readAllBytes(track("imported").toPath()));
        assertEquals("Song Name: imported", main.getSupportActionBar().getTitle());
        assertEquals("Changed maximum song length to 2 minutes", ShadowToast.getTextOfLatestToast());
        // Start is hidden once a song is imported as track 1.
        assertFalse(AppHost.shown(main, R.id.btnStart));

        AppHost.realTime = false;
        AppHost.overdub(main);
        // The mix must be at least as long as the imported file, header included.
        assertTrue(track("new8K16bitmono").length() >= song.length);
    }

    @Test
    public void helpShowsTheTopicOfEachHelpItem() {
        // Items are listed in the order of helpValue 0 to 8 that HelpActivity indexes, and topics
        // pairs with them by position.
        int[] items = {R.id.helpRecording, R.id.helpSynchronization, R.id.helpMaxSongLength, R.id.helpNumTracks,
                R.id.helpNameSong, R.id.helpImport, R.id.helpSave, R.id.helpShare, R.id.helpPrivacy};
        String[] topics = {"Recording", "Synchronization", "Maximum song length", "Number of tracks",
                "Naming a song", "Import", "Save", "Share", "Privacy"};
        for (int i = 0; i < items.length; i++) {
            AppHost.choose(main, items[i]);
            HelpActivity help = AppHost.openChild(main, HelpActivity.class);
            String text = ((TextView) help.findViewById(R.id.helpText)).getText().toString();
            assertTrue(text, text.startsWith(topics[i] + ": "));
            // Delivering takes this started intent off the queue, so the next openChild sees the
            // next help request.
            AppHost.deliverResult(main, help);
        }
    }
}
