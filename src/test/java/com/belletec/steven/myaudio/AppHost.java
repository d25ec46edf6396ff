package com.belletec.steven.myaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's part that a phone plays for the app under Robolectric: mounted storage with a
 * Downloads folder, a microphone that hears a tone in real time, the launcher, the permission
 * prompt, and the hand-over of a screen's result to the screen that asked for it.
 */
final class AppHost {
    static final int TONE_PEAK = 16000;
    static final int TONE_HERTZ = 440;
    /** When false, the microphone answers at once, so a take fills its buffer without waiting. */
    static volatile boolean realTime = true;
    /** The screen that launch() started. */
    private static ActivityController<? extends Activity> launched;

    static short tone(long sample) {
        return (short) Math.round(TONE_PEAK * Math.sin(2 * Math.PI * TONE_HERTZ * sample / 44100));
    }

    /** Storage, Downloads and the microphone, as a phone has them before the app starts. */
    static void prepareDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        downloads().mkdirs();
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // Robolectric asks the provider on every read, so each recorder keeps its own tone.
        Map<AudioRecord, ToneSource> microphones = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new ToneSource()));
    }

    /** A microphone that hears the tone from the moment its recorder first reads. */
    private static final class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        private long sample = 0;
        private final long start = System.nanoTime();

        @Override
        public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                audioData[offset + i] = tone(sample++);
            }
            long due = start + sample * 1_000_000_000L / 44100 - System.nanoTime();
            if (realTime && due > 0) {
                try {
                    Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Starts the activity that the manifest's launcher intent names. */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        launched = Robolectric.buildActivity(main, launcher).setup();
        return launched.get();
    }

    /** Closes the launched screen, as Back does. */
    static void leave() {
        launched.pause().stop().destroy();
        idle();
    }

    /** Answers the app's permission request as a user tapping Allow, or Deny, on each. */
    static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** The app as a user finds it after Allow. */
    static Audio_Record openApp() throws ClassNotFoundException {
        prepareDevice();
        Activity activity = launch();
        answerPermissions(activity, true);
        return (Audio_Record) activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's threads of that name to end, then runs what they posted to the screen. */
    static void finishThreads(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(60_000);
            }
        }
        idle();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts the screen that the activity last asked for with startActivityForResult. */
    static <T extends Activity> T openChild(Activity parent, Class<T> screen) {
        ShadowActivity.IntentForResult started = shadowOf(parent).peekNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("not started: " + screen.getSimpleName());
        }
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Hands a finished screen's result back to the activity that started it. */
    static void deliverResult(Activity parent, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
    }

    /** Taps a menu item, which has to be shown. */
    static void choose(Activity activity, int id) {
        if (!menu(activity).findItem(id).isVisible()) {
            throw new AssertionError("menu item hidden: " + activity.getResources().getResourceEntryName(id));
        }
        menu(activity).performIdentifierAction(id, 0);
        idle();
    }

    /** Names the song through the menu and SongNameActivity, as a user does. */
    static void nameSong(Activity main, String name) {
        choose(main, R.id.action_songname);
        SongNameActivity naming = openChild(main, SongNameActivity.class);
        ((EditText) naming.findViewById(R.id.filenameText)).setText(name);
        tap(naming, R.id.buttonSave);
        deliverResult(main, naming);
    }

    /** Records track 1 with Start and, a moment later, Stop, as a user does. */
    static void recordTrack1(Activity main) throws InterruptedException {
        tap(main, R.id.btnStart);
        Thread.sleep(300);
        tap(main, R.id.btnStop);
        finishThreads("AudioRecorder Thread");
    }

    /** Records an overdub with its Start and waits until the take is mixed and played. */
    static void overdub(Activity main) throws InterruptedException {
        tap(main, R.id.btn2Start);
        finishThreads("AudioRecorder Thread");
        finishThreads("AudioListening Thread");
    }

    /** Sample i of a WAV file's data. */
    static short sample(byte[] wav, int i) {
        return (short) ((wav[44 + 2 * i] & 0xFF) | (wav[45 + 2 * i] << 8));
    }

    /** Taps a button, such as DialogInterface.BUTTON_POSITIVE, of the dialog on the screen. */
    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
