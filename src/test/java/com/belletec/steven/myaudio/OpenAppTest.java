/*
 * Runs two Robolectric tests of starting the app through its permission request, both through
 * AppHost helpers. In the first, a song name saved beforehand and granted permissions lead to a
 * main screen that shows the name, shows only the first start button, creates the songMixes folder
 * and toasts the free recording time. In the second, a denial leaves the start button without a
 * click listener and creates no folder.
 */
package com.belletec.steven.myaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Opening the app through its permission request. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void allowOpensTheMainScreenWithTheSavedSong() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Saving before openApp lets the screen read the name as it starts; commit writes
        // synchronously, so the value is stored before launch.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putString("savedName", "demo").commit();

        Audio_Record main = AppHost.openApp();

        assertEquals("Song Name: demo", main.getSupportActionBar().getTitle());
        assertTrue(new File(main.getExternalFilesDir(null), "songMixes").isDirectory());
        assertTrue(AppHost.shown(main, R.id.btnStart));
        assertFalse(AppHost.shown(main, R.id.btn2Start));
        assertFalse(AppHost.shown(main, R.id.NameItTextView));
        // The pattern needs a whole number without a leading zero, so "Enough memory for 12
        // minutes of new songs." passes and "0 minutes" fails; passing the toast as the message
        // shows its real text on failure.
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().matches("Enough memory for [1-9][0-9]* minutes of new songs\\."));
    }

    @Test
    public void denialSetsNoButtonGoing() throws Exception {
        AppHost.prepareDevice();
        Activity main = AppHost.launch();
        // List equality compares element by element, so the three permissions must be requested in
        // exactly this order.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        AppHost.answerPermissions(main, false);

        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.btnStart).hasOnClickListeners());
        // This is the opposite of the granted case, where the folder exists.
        assertFalse(new File(main.getExternalFilesDir(null), "songMixes").exists());
    }
}
