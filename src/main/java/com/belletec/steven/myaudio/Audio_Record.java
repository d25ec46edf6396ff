/*
 * Runs a small mono multitrack recorder. The microphone is captured as 16-bit 44.1 kHz PCM into
 * WAV files under the app's songMixes folder, a second take can be overdubbed while the first
 * plays back, and the result can be bounced, saved to Downloads, imported or shared. Setup waits
 * for the permission flow, and then finishOnCreate restores song name, sync offset, length and
 * track count from SharedPreferences. Recording and playback each run on a worker thread that
 * shares the recorder, the track, the loaded byteData and the volatile flags with the UI thread.
 * Button and menu visibility is recomputed by determineBtnVis from which track files exist, and
 * the workers post it back to the UI thread when they finish.
 */
package com.belletec.steven.myaudio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the listener for two dialogs: the delete confirmation (onDialogDeleteClick and
 * onDialogCancelClick) and the overwrite-in-Downloads confirmation (onDialogPositiveClick and
 * onDialogNegativeClick).
 */
public class Audio_Record extends AppCompatActivity implements SaveVsDelDialogActivity.NoticeDialogListener2,
        DialogActivity.NoticeDialogListener {
    /**
     * Request codes handed to startActivityForResult and matched again in onActivityResult. Each
     * child screen needs its own distinct value.
     */
    private static final int MY_CHILD_SYNC_ACTIVITY = 5;
    private static final int MY_CHILD_LENGTH_ACTIVITY = 7;
    private static final int MY_CHILD_SONGNAME_ACTIVITY = 14;
    private static final int MY_CHILD_NUMTRACK_ACTIVITY = 16;
    private static final int MY_CHILD_HELP_ACTIVITY = 18;
    private static final int MY_IMPORT_ACTIVITY = 11;
    /**
     * Capture and playback share one format (44100 Hz, mono, 16-bit signed PCM). The WAV header
     * and ONE_MINUTE_SONG both depend on these values.
     */
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_OUTPUT_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Shared between the UI thread and the recording thread. stopRecording, onDestroy and the
     * recording thread's own end-of-capture path release it and set it to null, so the worker
     * loops copy it into a local before each read.
     */
    private AudioRecord recorder = null;
    /**
     * Playback track created by startListening. The stop buttons pause and flush it from the UI
     * thread while the listening thread is blocked in write.
     */
    AudioTrack at = null;
    private Thread recordingThread = null;
    private Thread listeningThread = null;
    /**
     * Holds the whole WAV file loaded by populateByteData, with its 44-byte header. Playback skips
     * the header, and the overdub mix reads the first track's samples from offset 44 onward.
     */
    byte [] byteData = null;
    /**
     * Persisted flag. Once a test mix has been bounced or a song imported, determineBtnVis stops
     * offering to re-record the first track.
     */
    boolean hasBeenBounced = false;
    /**
     * Size in bytes of the capture buffer. writeAudioDataToFile recomputes it from maxSongMinutes,
     * so 3 minutes gives 15,876,000 bytes, allocated up front for each take.
     */
    private int maxFileSize = ONE_MINUTE_SONG*3;
    /**
     * One minute of audio in this format: 44100 samples per second × 2 bytes × 60 s = 5,292,000
     * bytes.
     */
    public static final int ONE_MINUTE_SONG = 5292000;
    private int maxSongMinutes = 3;
    /**
     * The Start button sets this to true and stopRecording clears it. The first-track capture loop
     * polls it, so it must be volatile to be seen across threads.
     */
    private volatile boolean recordCh1BtnPressed = false;
    /**
     * Cleared by the overdub stop button. The merge loop then breaks, and the test mix file is
     * deleted instead of written. startRecording sets it back to true for each new take.
     */
    private volatile boolean allowAudioInput = true;
    private String songName = "";
    /**
     * Number of tracks the user plans to stack. Each newly recorded take is scaled by 1/numTracks,
     * so with 3 tracks a take is multiplied by about 0.333 before storage.
     */
    private int numTracks = 3;
    private float numTrackShrinkMultiplier = 1f/numTracks;

    AudioManager am;
    SharedPreferences settings;
    private boolean hideSaveShare;
    ShareActionProvider myShareActionProvider;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 125;


    /**
     * Byte offset dropped from the start of an overdub capture so the new take lines up with the
     * playback it was recorded against. The default 12000 bytes is 6000 samples, about 136 ms at
     * 44.1 kHz, and onActivityResult keeps the value even.
     */
    private int syncVal;
    /**
     * Read by both menu callbacks. It is set while recording or playing and cleared by
     * determineBtnVis.
     */
    private boolean hideAllMenuItems = false;
    /**
     * Smallest capture buffer the platform accepts for this format, in bytes. Each read asks for
     * bufferSize/2 shorts, which is bufferSize bytes.
     */
    int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

    /**
     * Only the layout is set here. All other setup, including settings and am, happens in
     * finishOnCreate, either right away or after the permission result, so those fields stay null
     * until then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myaudio);
        readWritePermissionsWrapper();

    }

    /**
     * Gathers every missing permission and requests them together. permissionsNeeded holds
     * readable labels only for the missing permissions for which addPermission returned false, and
     * these are named in the toast.
     */
    private void readWritePermissionsWrapper() {
        //READ WRITE PERMISSIONS
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if(!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write External Storage");
        if(!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read External Storage");
        if(!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Record Audio");


        // Any missing permission triggers a request, and its result arrives in
        // onRequestPermissionsResult. When nothing is missing, setup finishes at once.
        if(permissionsList.size() > 0) {

            if (permissionsNeeded.size() > 0) {
                // Builds a comma-joined list, e.g. "You need to grant access to Write External
                // Storage, Record Audio for this app to work."
                String message = "You need to grant access to " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                message = message + " for this app to work.";
                Toast.makeText(this, message,
                        Toast.LENGTH_SHORT).show();

                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

            } else {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }else{
            //Do not need to ask for permissions, because we already have.
            finishOnCreate();
        }

    }

    /**
     * Adds the permission to the list when it is not yet granted. Returns false only when it is
     * missing and the platform says no rationale should be shown; a granted permission, or one
     * needing a rationale, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(Audio_Record.this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Audio_Record.this, permission))
                return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                // Each entry is seeded with PERMISSION_GRANTED, so permissions that were already
                // held, and so were left out of the request, count as granted.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);


                // permissions and grantResults are parallel arrays, so each requested permission's
                // seeded value is replaced by its real outcome.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // All three must be granted before setup completes. Otherwise only a toast is
                // shown, and the buttons never get their click handlers.
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    finishOnCreate();
                } else {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT)
                            .show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Finishes setup in an order the rest of the class relies on. Click handlers and the songMixes
     * folder come first, then settings and saved state are restored, and only then is
     * determineBtnVis called, since it reads songName and hasBeenBounced.
     */
    private void finishOnCreate() {
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // Watch for button clicks.
        setButtonHandlers();
        //Only create songMixes folder if there isn't one already.
        String folder_main = "songMixes";
        // Every track file lives here, in the app-specific external files directory. Both the
        // first track and the test mix are resolved relative to this folder.
        File f = new File(getExternalFilesDir(null), folder_main);
        if (!f.exists()) {
            f.mkdirs();
        }

        // Restore preferences
        settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        hasBeenBounced = settings.getBoolean("hasBeenBounced", false);  //hasBeenBounced => SAVED PREFERENCES
        syncVal = settings.getInt("syncVal", 12000);  //syncVal => SAVED PREFERENCES
        maxSongMinutes = settings.getInt("savedMinutes", 3); //maxSongMinutes => SAVED PREFERENCES
        songName = settings.getString("savedName", "");  //songName => SAVED PREFERENCES
        numTracks = settings.getInt("numTracks",3);
        // Recomputes the take scale from the restored track count, e.g. 4 tracks gives 0.25.
        numTrackShrinkMultiplier = 1f/numTracks;

        determineBtnVis();
        getSupportActionBar().setTitle("Song Name: "+songName);

        // Only reports space to the user. Nothing here limits recording length.
        checkFreeMemory();

        // The hardware volume keys then act on the music stream, which is the stream AudioTrack
        // plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Used by the overdub button to check for a wired headset.
        am = (AudioManager) getSystemService(AUDIO_SERVICE);

    }

    /**
     * Estimates how many minutes of new audio fit on primary external storage: free bytes divided
     * by ONE_MINUTE_SONG, using integer division. For example, 1 GiB free gives 1,073,741,824 /
     * 5,292,000 = 202 minutes.
     */
    private void checkFreeMemory(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            long availableBlocks;

            // The long-valued StatFs getters exist from API 18. Older devices fall back to the int
            // versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
            }
            else{
                blockSize = stat.getBlockSize();
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBlocks = stat.getAvailableBlocksLong();
            }
            else{
               availableBlocks = stat.getAvailableBlocks();
            }

            long minutesOfSongs = (availableBlocks*blockSize)/ONE_MINUTE_SONG;
            Toast.makeText(this, "Enough memory for " + minutesOfSongs + " minutes of new songs.",
                    Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(this, "Storage memory not available.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One shared listener serves all eight buttons. btnClick dispatches on the view id.
     */
    private void setButtonHandlers() {
        ((Button) findViewById(R.id.btnStart)).setOnClickListener(btnClick);
        ((Button) findViewById(R.id.btnStop)).setOnClickListener(btnClick);
        ((Button) findViewById(R.id.btn2Start)).setOnClickListener(btnClick);
        ((Button) findViewById(R.id.btn3Start)).setOnClickListener(btnClick);
        ((Button) findViewById(R.id.btn4Bounce)).setOnClickListener(btnClick);
        ((Button) findViewById(R.id.btnDelete)).setOnClickListener(btnClick);
        ((Button) findViewById(R.id.btn3Stop)).setOnClickListener(btnClick);
        ((Button) findViewById(R.id.btn2Stop)).setOnClickListener(btnClick);
    }



    /**
     * Creates and starts the microphone recorder on the calling thread, then hands capture to a
     * worker. The merging argument picks the overdub path over the first-track path.
     * allowAudioInput is reset so an earlier overdub stop cannot cancel this take.
     */
    private void startRecording(final boolean merging) {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, bufferSize);
        recorder.startRecording();
        allowAudioInput = true;
        recordingThread = new Thread(new Runnable() {
            public void run() {
                writeAudioDataToFile(merging);
            }
        }, "AudioRecorder Thread");

        recordingThread.start();  //now makes thread call writeAudioDataToFile function
    }

    /**
     * Smallest playback buffer for the output format. The track runs in stream mode, so this
     * buffer only sets how much is queued at a time.
     */
    int trackBufferSize = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_OUTPUT_CHANNELS,
            RECORDER_AUDIO_ENCODING);
    /**
     * Creates the track on the UI thread and plays byteData on a worker. doNotResetBtns is true
     * during an overdub so that the end of playback does not redraw the buttons while recording
     * goes on; the recording thread redraws them when it finishes.
     */
    private void startListening(final boolean doNotResetBtns) {
        at = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, RECORDER_OUTPUT_CHANNELS, RECORDER_AUDIO_ENCODING, trackBufferSize, AudioTrack.MODE_STREAM);
        listeningThread = new Thread(new Runnable() {
            public void run() {
                readAudioDataFromFile(doNotResetBtns);
            }
        }, "AudioListening Thread");
        listeningThread.start();  //now makes thread call readAudioDataFromFile function
    }

    /**
     * Converts samples to little-endian bytes, e.g. 0x1234 becomes 0x34 then 0x12. It also zeroes
     * the source array, so samples a later read does not fill stay silent.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];
        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i]);
            bytes[(i * 2) + 1] = (byte) ((sData[i] >> 8) & 0x00FF);
            sData[i] = 0;
        }
        return bytes;
    }

    /**
     * Runs on the listening thread and plays byteData from offset 44, the header length this class
     * writes. When playback is not an overdub, it then posts a button refresh to the UI thread.
     */
    private void readAudioDataFromFile(boolean doNotResetBtns) {

        // onDestroy may release and null the shared field while this thread plays the track.
        AudioTrack track = at;
        if(track!=null) {
            try {
                track.play();
                // In stream mode this write blocks until all data has been handed to the track.
                // The thread therefore lasts about as long as the song, unless pause and flush
                // from a stop button, or a release at onDestroy, cut it short.
                track.write(byteData, 44, byteData.length-44);
                track.stop();
                track.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("TCAudio", "audio track is not initialised ");
        }

        // Skipped during an overdub, where the recording thread owns the final refresh.
        if (!doNotResetBtns) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    determineBtnVis();
                }
            });
        }

        try {
            // The shared track field is cleared here only while a recorder still exists, which is
            // the overdub case.
            if (null != recorder && null != track) {
                track.stop();
                track.release();
                at = null;
            }
            stopListeningThread(listeningThread);
        } catch (IllegalStateException e) {
            //Handle exception
            e.printStackTrace();
        }
    }

    /**
     * Runs on the recording thread. It captures into a fixed-size buffer, either until the Stop
     * button or until the buffer is full (first track), or for the length of the loaded first
     * track plus syncVal (overdub). It then scales or mixes the samples in place, writes a 44-byte
     * WAV header followed by the data, and releases the recorder when capture ended by itself.
     */
    private void writeAudioDataToFile(boolean merging) {
        // Each read fills bufferSize/2 shorts, which becomes bufferSize bytes after conversion.
        short[] sData = new short[bufferSize / 2];
        FileOutputStream fOut = null;
        // Capacity comes from the current song length setting, e.g. 2 minutes gives 10,584,000
        // bytes. Anything captured past that is dropped.
        maxFileSize = maxSongMinutes*ONE_MINUTE_SONG;
        byte[] myAudioArray = new byte[maxFileSize];

        //Create write route
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            boolean oldFileDeleted = true;
            boolean newFileCreated = true;


            final File myFile;
            // An overdub always goes to the fixed test mix file, and a first-track take goes to
            // the file named after the song. Any existing file at that path is deleted first, so a
            // new take replaces the old one.
            if (merging) {
                myFile = new File(getExternalFilesDir(null), "songMixes/new8K16bitmono.wav");
            } else {
                myFile = new File(getExternalFilesDir(null), "songMixes/" + songName + ".wav");
            }
            if (myFile.exists() && !myFile.delete()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio_Record.this, "Could not delete old file.", Toast.LENGTH_LONG).show();
                    }
                });
                oldFileDeleted = false;
            }

            if (oldFileDeleted) {
                try {
                    // createNewFile returns false when the file already exists, which is treated
                    // like a failure to create.
                    if (!myFile.createNewFile()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio_Record.this, "Could not create file to write to.", Toast.LENGTH_LONG).show();
                            }
                        });
                        newFileCreated = false;
                    }
                } catch (IOException e1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio_Record.this, "Could not create file to write to.", Toast.LENGTH_LONG).show();
                        }
                    });
                    newFileCreated = false;
                }
                if (newFileCreated) {
                    boolean fileOpened = true;
                    try {
                        fOut = new FileOutputStream(myFile);
                    } catch (FileNotFoundException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio_Record.this, "Could not find file to write to.", Toast.LENGTH_LONG).show();
                            }
                        });
                        fileOpened = false;
                    }
                    if (fileOpened) { //We have a file to write to, lets write..
                        int p=0;
                        int chunkTotal = 0;
                        int arrayTotal = 0;

                        if(merging){
                            // The overdub keeps capturing until the kept bytes (arrayTotal minus
                            // syncVal) reach the first track's audio length or the buffer is full.
                            // For example, with 1,000,000 audio bytes and syncVal 12000, it stops
                            // once arrayTotal reaches at least 1,012,000, rounded up to a whole
                            // read.
                            while (((arrayTotal-syncVal) < (byteData.length-44)) && (chunkTotal  < myAudioArray.length)) {
                                // The overdub stop button clears allowAudioInput.
                                // onDestroy may release and null the recorder meanwhile.
                                AudioRecord input = recorder;
                                // Stops early when the overdub stop button clears allowAudioInput
                                // or the recorder has been released.
                                if(allowAudioInput && null != input) {
                                    input.read(sData, 0, bufferSize / 2);
                                    byte[] bData = short2byte(sData);
                                    for (p=0; p < bData.length; p++) {
                                        // Bytes past capacity are dropped. arrayTotal counts only
                                        // stored bytes, while chunkTotal counts every byte read,
                                        // so chunkTotal alone ends the first-track loop once the
                                        // buffer is full.
                                        if(chunkTotal+p < myAudioArray.length) {
                                            myAudioArray[chunkTotal + p] = bData[p];
                                            arrayTotal+=1;
                                        }
                                    }
                                    chunkTotal += bData.length;
                                }else{
                                    break;
                                }
                            }
                        } else {
                            // Loops until the Stop button clears recordCh1BtnPressed or the buffer
                            // is full. Reads that return an error code are skipped without storing
                            // anything.
                            while (recordCh1BtnPressed) {
                                if ( chunkTotal  < myAudioArray.length) {
                                    AudioRecord input = recorder;
                                    if(null != input) {
                                        int audioReadErr = input.read(sData, 0, bufferSize / 2);
                                        if (audioReadErr != AudioRecord.ERROR_BAD_VALUE && audioReadErr != AudioRecord.ERROR_INVALID_OPERATION) {
                                            byte[] bData = short2byte(sData);
                                            for (p = 0; p < bData.length; p++) {
                                                if (chunkTotal + p < myAudioArray.length) {
                                                    myAudioArray[chunkTotal + p] = bData[p];
                                                    arrayTotal+=1;
                                                }
                                            }
                                            chunkTotal += bData.length;
                                        }
                                    }
                                }else
                                    break;
                            }
                        }

                        //Now that we have our information stored in myAudioArray, let's begin the write onto our new file...
                        long totalAudioLen = 0, totalFileLen = 0, totalDataLen = 0, channels = 1, sampleRate = RECORDER_SAMPLERATE, fmtChunkSize = 16, bitsEveryPoint = 16;
                        // Bits per second: 44100 × 1 × 16 = 705,600. The header stores it divided
                        // by 8, which is the byte rate of 88,200.
                        long bitrate = (sampleRate * channels * bitsEveryPoint);

                        if(merging){
                            // An overdub drops its first syncVal bytes, so only arrayTotal minus
                            // syncVal bytes of mixed audio are written.
                            totalAudioLen = arrayTotal-syncVal;
                            totalDataLen = totalAudioLen;
                            // The RIFF size counts everything after its own 8-byte field: 36 more
                            // header bytes plus the data.
                            totalFileLen = totalAudioLen + 36;
                        }else {
                            totalAudioLen = arrayTotal;
                            totalDataLen = totalAudioLen;
                            totalFileLen = totalAudioLen + 36;
                        }

                        byte[] header = new byte[44];

                        header[0] = 'R'; // RIFF/WAVE header
                        header[1] = 'I'; // RIFF
                        header[2] = 'F'; // RIFF
                        header[3] = 'F'; // RIFF
                        // Writes the 32-bit RIFF size in little-endian byte order. The data size
                        // further on uses the same layout.
                        header[4] = (byte) (totalFileLen & 0xff);
                        header[5] = (byte) ((totalFileLen >> 8) & 0xff);
                        header[6] = (byte) ((totalFileLen >> 16) & 0xff);
                        header[7] = (byte) ((totalFileLen >> 24) & 0xff);
                        header[8] = 'W'; // WAVE
                        header[9] = 'A'; // WAVE
                        header[10] = 'V'; // file format
                        header[11] = 'E'; // file format
                        header[12] = 'f'; // 'fmt ' chunk
                        header[13] = 'm'; // 'fmt ' chunk
                        header[14] = 't'; // 'fmt ' chunk
                        header[15] = ' '; // 'fmt ' chunk
                        // A value of 16 is the fmt chunk size for plain PCM.
                        header[16] = (byte) fmtChunkSize;  // 4 bytes: size of 'fmt ' chunk
                        header[17] = 0;
                        header[18] = 0;
                        header[19] = 0;

                        // What type of pcm data this is for raw file(1: PCM integer, 3: IEEE Float)
                        header[20] = (byte)1;
                        header[21] = 0;
                        header[22] =  (byte) channels; //'1' = Mono, '2' = Stereo
                        header[23] = 0; //'1' = Mono, '2' = Stereo

                        // Sample rate 44100 = 0xAC44, little-endian
                        header[24] = (byte) 68;
                        // These two bytes match 44100 only. They are not computed from sampleRate
                        // or RECORDER_SAMPLERATE.
                        header[25] = (byte) 172;
                        header[26] = 0;
                        header[27] = 0;
                        // Byte rate
                        header[28] = (byte) (bitrate / 8 & 0xff);
                        header[29] = (byte) ((bitrate / 8 >> 8) & 0xff);
                        header[30] = (byte) ((bitrate / 8 >> 16) & 0xff);
                        header[31] = (byte) ((bitrate / 8 >> 24) & 0xff);
                        // Block align is channels × 2 bytes per 16-bit sample.
                        header[32] = (byte) 2; // block align
                        header[33] = 0;
                        header[34] = 16; // bits per sample
                        header[35] = 0;

                        // 'data' chunk
                        header[36] = 'd';
                        header[37] = 'a';
                        header[38] = 't';
                        header[39] = 'a';
                        // The data chunk size equals the number of audio bytes that follow the
                        // header.
                        header[40] = (byte) (totalDataLen & 0xff);
                        header[41] = (byte) ((totalDataLen >> 8) & 0xff);
                        header[42] = (byte) ((totalDataLen >> 16) & 0xff);
                        header[43] = (byte) ((totalDataLen >> 24) & 0xff);

                        short byteDataHolder = 0;
                        short AudioArrayShort = 0;
                        short byteDataShort = 0;
                        short CShort = 0;
                        float A,B,C;
                        //let's implement the merging algorithm here, because they have to work chunk by chunk.

                        if(merging) {
                            // Mixes one byte at a time. The new take is read at p+syncVal, and the
                            // first track is read after its header, or as 0 once it runs out. The
                            // mixed sample is written back at p-1 and p. Because the reads sit at
                            // or ahead of the writes when syncVal is zero or more, the mix can be
                            // built in place in myAudioArray.
                            for (p = 0; p < (arrayTotal - syncVal); p++) {
                                if((p+44) < byteData.length){
                                    byteDataHolder = byteData[p+44];
                                } else {
                                    byteDataHolder = 0;
                                }

                                // An even index holds a sample's low byte, masked to 0..255 so it
                                // is not sign-extended.
                                if ((p % 2) == 0) {
                                    AudioArrayShort = (short) (myAudioArray[p+syncVal] & 0x00FF);
                                    byteDataShort = (short) (byteDataHolder & 0x00FF);
                                } else {
                                    // An odd index adds the signed high byte, completing the
                                    // sample; e.g. 0x34 then 0x12 gives 0x1234 = 4660.
                                    AudioArrayShort = (short) ((short) (myAudioArray[p+syncVal]<< 8)
                                            + AudioArrayShort);
                                    byteDataShort = (short) ((short)(byteDataHolder<<8)
                                            + byteDataShort);

                                    A = AudioArrayShort / (float) (Short.MAX_VALUE);
                                    B = byteDataShort / (float) (Short.MAX_VALUE);
                                    // Only the new take is scaled, by 1/numTracks. The first track
                                    // was already scaled when it was recorded, so each take ends
                                    // up contributing its share. Example with 3 tracks: new 0.6
                                    // and old 0.5 give 0.2 + 0.5 = 0.7, about 22936 as a short.
                                    C = numTrackShrinkMultiplier*A + B; //NV
                                    // A sum past full scale is held at the short range before
                                    // the cast, which would wrap it, then limited to ±32700.
                                    CShort = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, C * Short.MAX_VALUE));
                                    // The result is then limited to ±32700, short of the full
                                    // ±32767 range.
                                    if (CShort > 32700)
                                        CShort = 32700;
                                    if (CShort < -32700)
                                        CShort = -32700;
                                    myAudioArray[p - 1] = (byte) (CShort);
                                    myAudioArray[p] = (byte) ((CShort >> 8) & 0x00FF);
                                }
                            }
                        } else {
                            // A first-track take is scaled across the whole buffer, unused zeros
                            // included. With 3 tracks, a sample of 30000 becomes about 10000.
                            for (p = 0; p < myAudioArray.length; p++) {
                                if ((p % 2) == 0) {
                                    AudioArrayShort = (short) (myAudioArray[p] & 0x00FF);
                                } else {
                                    AudioArrayShort = (short) ((short) (myAudioArray[p]<< 8)
                                            + AudioArrayShort);

                                    A = AudioArrayShort / (float) (Short.MAX_VALUE);
                                    C = numTrackShrinkMultiplier *A; //Normal Volume
                                    CShort = (short) (C * Short.MAX_VALUE);
                                    if (CShort > 32700)
                                        CShort = 32700;
                                    if (CShort < -32700)
                                        CShort = -32700;
                                    myAudioArray[p - 1] = (byte) (CShort);
                                    myAudioArray[p] = (byte) ((CShort >> 8) & 0x00FF);
                                }
                            }
                        }

                        // write the wav file per the wav file format

                        try {
                            // An overdub stopped by the button deletes its test mix instead of
                            // writing it. A first-track take is always written, with whatever was
                            // captured.
                            if(merging) {
                                if (allowAudioInput) {
                                    fOut.write(header, 0, 44);
                                    fOut.write(myAudioArray, 0, arrayTotal-syncVal);
                                } else {
                                    myFile.delete();
                                }
                            } else {
                                fOut.write(header, 0, 44);
                                fOut.write(myAudioArray, 0, arrayTotal);
                            }
                            fOut.flush();
                            fOut.close();

                            // When capture ended by itself (an overdub, or a full buffer), no Stop
                            // press released the recorder, so this thread stops and releases it
                            // and clears the record flag. After a Stop press, stopRecording has
                            // already set recorder to null.
                            if((merging) || (chunkTotal >= myAudioArray.length)) {
                                if (null != recorder) {
                                    recordCh1BtnPressed = false;
                                    recorder.stop();
                                    recorder.release();

                                    recorder = null;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            determineBtnVis();
                                        }
                                    });
                                }
                                stopThread(recordingThread);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                fOut.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio_Record.this, "Could not write to file.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Audio_Record.this, "External storage not available.", Toast.LENGTH_LONG).show();
                }
            });
        }
        // Refreshes the buttons on the UI thread after every outcome, including failures, so they
        // reflect whichever files now exist.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                determineBtnVis();
            }
        });
    }

    /**
     * Clears the flag before releasing, so the capture loop exits; the worker then writes out what
     * it captured and refreshes the buttons. The thread reference is dropped without being
     * interrupted.
     */
    private void stopRecording() {
        recordCh1BtnPressed = false;
        if (null != recorder) {
            recorder.stop();
            recorder.release();
            recorder = null;
            if (null != recordingThread) {
                recordingThread = null;
            }
        }
    }

    /**
     * Back closes the activity, and onDestroy then releases any recorder or track still held.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Only sets the interrupt flag. The capture loops end through their own flags and limits.
     */
    private synchronized void stopThread(Thread recordingThread) {
        if (null != recordingThread) {
            recordingThread.interrupt();
        }
    }

    private synchronized void stopListeningThread(Thread listeningThread) {
        if (null != listeningThread) {
            listeningThread.interrupt();
        }
    }

    /**
     * Loads a whole WAV file, header included, into byteData. playChan1 true selects the first
     * track; false selects the test mix. The array is sized from the file's length.
     */
    private void populateByteData(boolean playChan1){

        FileInputStream in = null;
        File oldFile;
        if(playChan1){
            oldFile = new File(getExternalFilesDir(null),"songMixes/"+songName+".wav");
        }
        else{
            oldFile = new File(getExternalFilesDir(null),"songMixes/new8K16bitmono.wav");
        }

        // The array is sized from the file's length, cast to int, so it holds the whole file in
        // one read.
        byteData = new byte[(int) oldFile.length()];

        try {
            //convert to input stream
            in = new FileInputStream(oldFile);
        }
        catch (FileNotFoundException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Audio_Record.this, "Could not find file to write to.", Toast.LENGTH_LONG).show();
                }
            });
        }
        try {
            //convert to byte array
            in.read(byteData);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener for all buttons. Each case hides every button and then shows only the control
     * for the action now running. The rest come back through determineBtnVis when a worker
     * finishes.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Track1 is the song's own file and Track2 is the test mix produced by an overdub.
            File Track1 = new File(getExternalFilesDir(null),"songMixes/"+songName+".wav");
            File Track2 = new File(getExternalFilesDir(null),"songMixes/new8K16bitmono.wav");
            boolean merging; //Think "playback channel 1(False) or channel 2 merge(True)"
            boolean playChan1;
            boolean doNotResetBtns;
            switch (v.getId()) {
                case R.id.btnStart:  //Start Recording Ch 1
                    allBtnsInvisible();
                    merging = false;
                    // The flag is set before the recording thread starts, so its loop condition is
                    // already true when it first runs.
                    recordCh1BtnPressed = true;

                    allBtnsInvisible();
                    ((Button)findViewById(R.id.btnStop)).setVisibility(View.VISIBLE);

                    hideAllMenuItems = true;
                    ActivityCompat.invalidateOptionsMenu(Audio_Record.this);
                    startRecording(merging);
                    break;
                case R.id.btnStop:  //STOP RECORDING
                    // Buttons stay hidden here. The recording thread restores them after it has
                    // written the file.
                    stopRecording();
                    allBtnsInvisible();
                    break;

                case R.id.btn2Start:  //RECORD CH 2
                    allBtnsInvisible();
                    hideAllMenuItems = true;
                    ActivityCompat.invalidateOptionsMenu(Audio_Record.this);

                    playChan1 = true;
                    doNotResetBtns = true;
                    // byteData must be loaded before either thread starts, since playback plays it
                    // and the merge loop sizes the overdub and mixes against it.
                    populateByteData(playChan1);
                    if(!am.isWiredHeadsetOn()){
                        ((TextView)findViewById(R.id.HeadphoneTxt)).setVisibility(View.VISIBLE);
                    }
                    ((Button)findViewById(R.id.btn2Stop)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.VolumeTextView)).setVisibility(View.VISIBLE);
                    merging = true;

                    startRecording(merging);
                    startListening(doNotResetBtns);

                    break;
                case R.id.btn2Stop:  //STOP RECORDING
                    allBtnsInvisible();
                    // Pausing and flushing lets the playback thread's blocking write return early.
                    if(at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        at.pause();
                        at.flush();
                    }
                    // Clearing allowAudioInput makes the merge loop break and discards the test
                    // mix rather than saving a partial one.
                    if(recordingThread.isAlive()){
                        allowAudioInput = false;
                    }
                    break;
                case R.id.btn3Start:  //Listen to Merge ***READ WAV FILE***
                    allBtnsInvisible();
                    hideAllMenuItems = true;
                    ActivityCompat.invalidateOptionsMenu(Audio_Record.this);

                    playChan1 = false;
                    doNotResetBtns = false;
                    // Plays the test mix when one exists, otherwise the first track.
                    if (!Track2.exists()){
                        playChan1 = true;
                   }
                    populateByteData(playChan1);
                    startListening(doNotResetBtns);
                    ((Button)findViewById(R.id.btn3Stop)).setVisibility(View.VISIBLE);  //now make stop listening button visible

                    ((TextView)findViewById(R.id.VolumeTextView)).setVisibility(View.VISIBLE);


                    break;
                case R.id.btn3Stop:  //STOP LISTENING
                    allBtnsInvisible();
                    // Stops playback early. determineBtnVis restores the buttons right away
                    // because the listening thread may still be returning from its write.
                    if(at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        at.pause();
                        at.flush();
                    }
                    determineBtnVis();
                    break;

                case R.id.btn4Bounce:
                    //Do nothing unless both tracks exist.
                    if (Track1.exists() && Track2.exists()){
                        //Move Track 2 over Track 1, overwriting the original Track 1
                        Track2.renameTo(Track1);
                        hasBeenBounced = true;
                        saveBouncedState();

                    }
                    determineBtnVis();
                    break;
                case R.id.btnDelete:         //Popup Delete Dialog Message
                    // The outcome arrives in onDialogDeleteClick or onDialogCancelClick.
                    SaveVsDelDialogActivity mySVDDialog = new SaveVsDelDialogActivity();
                    mySVDDialog.show(getSupportFragmentManager(),"shmissiles");
                    break;

            }
        }
    };

    /**
     * Buttons become INVISIBLE and keep their layout space, while the hint texts become GONE.
     */
    private void allBtnsInvisible(){
        ((Button)findViewById(R.id.btnStart)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btnStop)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btn2Start)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btn3Start)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btn4Bounce)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btnDelete)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btn3Stop)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btn2Stop)).setVisibility(View.INVISIBLE);

        ((TextView)findViewById(R.id.NameItTextView)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.HeadphoneTxt)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.VolumeTextView)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.reRecTextView22)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.RecTextView22)).setVisibility(View.GONE);
    }

    /**
     * Derives all control visibility from the song name, which track files exist, hasBeenBounced
     * and recordCh1BtnPressed. Start is offered when there is no first track, or when one exists
     * that was never bounced and has no test mix; in that case Overdub is also shown, so both hint
     * texts appear. An empty name shows only the naming hint and hides save and share.
     */
    private void determineBtnVis(){

        File Track1 = new File(getExternalFilesDir(null),"songMixes/"+songName+".wav");
        File Track2 = new File(getExternalFilesDir(null),"songMixes/new8K16bitmono.wav");

        allBtnsInvisible();
        hideAllMenuItems = false;

        if(!songName.isEmpty()) {

            //Start or Stop
            if(!Track1.exists() || (!hasBeenBounced && !Track2.exists())) {
                if (recordCh1BtnPressed) {
                    ((Button) findViewById(R.id.btnStop)).setVisibility(View.VISIBLE);
                }
                else{
                    ((Button) findViewById(R.id.btnStart)).setVisibility(View.VISIBLE);
                }
            }

            //RecOverdub
            if (Track1.exists()){
                ((Button) findViewById(R.id.btn2Start)).setVisibility(View.VISIBLE);
            }

            //Listen
            if (Track1.exists()){
                ((Button)findViewById(R.id.btn3Start)).setVisibility(View.VISIBLE);
                if(Track2.exists()){
                    ((Button)findViewById(R.id.btn3Start)).setText("Play Test Mix");
                }
                else{
                    ((Button)findViewById(R.id.btn3Start)).setText("Play Final Mix");
                }
            }

            //Bounce
            if(Track2.exists()){
                ((Button)findViewById(R.id.btn4Bounce)).setVisibility(View.VISIBLE);
            }

            //Delete
            if(Track1.exists()){
                ((Button)findViewById(R.id.btnDelete)).setVisibility(View.VISIBLE);
            }

            hideSaveShare = false;
        }
        else{
            ((TextView)findViewById(R.id.NameItTextView)).setVisibility(View.VISIBLE);
            hideSaveShare = true;
        }
        if((((Button)findViewById(R.id.btnStart)).getVisibility()== View.VISIBLE && ((Button)findViewById(R.id.btn2Start)).getVisibility()== View.VISIBLE)){
            ((TextView) findViewById(R.id.reRecTextView22)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.RecTextView22)).setVisibility(View.VISIBLE);
        }
        // Makes the menu rebuild through onPrepareOptionsMenu, so the cleared hideAllMenuItems and
        // the new hideSaveShare take effect.
        ActivityCompat.invalidateOptionsMenu(this);
    }


    /**
     * commit writes synchronously before returning.
     */
    private void saveBouncedState()
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("hasBeenBounced",hasBeenBounced);
        editor.commit();
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, then keeps the share provider
     * that onOptionsItemSelected fills in.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        if(hideAllMenuItems){
            for(int i =0; i < menu.size(); i++){
                menu.getItem(i).setVisible(false);
            }
        }
        else {
            for(int i =0; i < menu.size(); i++){
                menu.getItem(i).setVisible(true);
            }
        }


        if(hideSaveShare){
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        }
        MenuItem shareItem = menu.findItem(R.id.action_share);
        myShareActionProvider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        return true;
    }

    /**
     * Runs after each invalidate. It shows or hides every item, then hides save and share when
     * there is no song name.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(hideAllMenuItems){
            for(int i =0; i < menu.size(); i++){
                menu.getItem(i).setVisible(false);
            }
        }
        else {
            for(int i =0; i < menu.size(); i++){
                menu.getItem(i).setVisible(true);
            }
        }


        if(hideSaveShare){
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each settings screen receives its current value and returns a new one through
     * onActivityResult. Save warns about an unbounced test mix but still saves the first track,
     * and asks before replacing a file of the same name in Downloads. Help screens receive an
     * index from 0 to 8.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_sync:
                Intent syncMe = new Intent(this, SyncActivity.class);
                syncMe.putExtra("syncValue", syncVal);
                startActivityForResult(syncMe, MY_CHILD_SYNC_ACTIVITY);
                return true;
            case R.id.action_length:
                Intent oldSongLength = new Intent(this, SongLengthActivity.class);
                oldSongLength.putExtra("oldMinutes", maxSongMinutes);
                startActivityForResult(oldSongLength, MY_CHILD_LENGTH_ACTIVITY);
                return true;
            case R.id.action_num_of_tracks:
                Intent numOfTracks = new Intent(this, NumberTracksActivity.class);
                numOfTracks.putExtra("oldNumTracks", numTracks);
                startActivityForResult(numOfTracks, MY_CHILD_NUMTRACK_ACTIVITY);
                return true;

            case R.id.action_songname:
                Intent nameSong = new Intent(this, SongNameActivity.class);
                nameSong.putExtra("songName", songName);
                startActivityForResult(nameSong, MY_CHILD_SONGNAME_ACTIVITY);
                return true;
            case R.id.action_import:
                Intent importer = new Intent(this, ImportActivity.class);
                startActivityForResult(importer, MY_IMPORT_ACTIVITY);
                return true;
            case R.id.action_save:
                File Track22 = new File(getExternalFilesDir(null),"songMixes/new8K16bitmono.wav");
                if(Track22.exists()){
                    Toast.makeText(this, "You have an un-bounced test mix.",
                            Toast.LENGTH_LONG).show();
                }
                if (testIfNameInUse(songName)){
                    //Name in use, ask before overwriting
                    DialogActivity myDialog = new DialogActivity();
                    myDialog.show(getSupportFragmentManager(),"missiles");
                }
                else {
                    saveFile();
                }
                return true;
            case R.id.action_share:
                File Track23 = new File(getExternalFilesDir(null), "songMixes/new8K16bitmono.wav");
                if(Track23.exists()) {
                    Toast.makeText(this, "You have an un-bounced test mix.",
                            Toast.LENGTH_LONG).show();
                }
                // Builds a file URI to the song's first track under songMixes and sets it as the
                // share intent for the toolbar provider.
                String sharePathUri = "file://"+ getExternalFilesDir(null) + "/songMixes/"+songName+".wav";
                Uri uri = Uri.parse(sharePathUri);
                Intent myShareIntent = new Intent(Intent.ACTION_SEND);
                myShareIntent.setType("audio/*");
                myShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                myShareActionProvider.setShareIntent(myShareIntent);
                return true;
            case R.id.helpRecording:
                evokeHelpActivity(0);
                return true;
            case R.id.helpSynchronization:
                evokeHelpActivity(1);
                return true;
            case R.id.helpMaxSongLength:
                evokeHelpActivity(2);
                return true;
            case R.id.helpNumTracks:
                evokeHelpActivity(3);
                return true;
            case R.id.helpNameSong:
                evokeHelpActivity(4);
                return true;
            case R.id.helpImport:
                evokeHelpActivity(5);
                return true;
            case R.id.helpSave:
                evokeHelpActivity(6);
                return true;
            case R.id.helpShare:
                evokeHelpActivity(7);
                return true;
            case R.id.helpPrivacy:
                evokeHelpActivity(8);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void evokeHelpActivity(int whichHelp) {
        Intent helpMe = new Intent(this, HelpActivity.class);
        helpMe.putExtra("helpValue",whichHelp);
        startActivityForResult(helpMe, MY_CHILD_HELP_ACTIVITY);
    }

    /**
     * Each accepted result updates the field and persists it, so the value survives a restart
     * through finishOnCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        switch (requestCode) {
            case MY_CHILD_SYNC_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    syncVal = data.getIntExtra("synced", 12000);
                    // Keep the offset on a whole 16-bit sample
                    if (syncVal%2==1) --syncVal;
                    // Save the state
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("syncVal", syncVal);
                    editor.commit();
                }
                break;
            case MY_CHILD_LENGTH_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    maxSongMinutes = data.getIntExtra("newMinutes",3);
                    //Save
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("savedMinutes", maxSongMinutes);
                    editor.commit();
                }
                break;
            case MY_CHILD_NUMTRACK_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    numTracks = data.getIntExtra("newNumTracks",3);
                    Log.e("numtracks",String.valueOf(numTracks));
                    // Affects only takes recorded from now on. Files already written keep their
                    // scale.
                    numTrackShrinkMultiplier = 1f/numTracks;
                    SharedPreferences.Editor editor = settings.edit();
                    //Save
                    editor.putInt("numTracks", numTracks);
                    editor.commit();
                }
                break;
            case MY_CHILD_SONGNAME_ACTIVITY:
                if (resultCode == RESULT_OK){
                    String oldSongName = songName;
                    // The first track is renamed to match. The test mix has a fixed name and is
                    // unaffected.
                    songName = data.getStringExtra("newSongName");
                    updateSongName(songName);


                    File myOldFile = new File(getExternalFilesDir(null), "songMixes/"+oldSongName+".wav");
                    File myNewFile = new File(getExternalFilesDir(null), "songMixes/"+songName+".wav");
                    if(myOldFile.exists()){
                        myOldFile.renameTo(myNewFile);
                    }
                    determineBtnVis();
                }
                break;
            case MY_IMPORT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // A missing extra counts as "no songs", so nothing is imported.
                    boolean noSongs = data.getBooleanExtra("noSongs",true);
                    if(!noSongs) {
                        String importFileNm = data.getStringExtra("importWavFile");
                        importNewSong(importFileNm);
                        int importFileSize = data.getIntExtra("importFileSize", maxFileSize);
                        updateMaxFileSize(importFileSize);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Raises the song length only when the imported file exceeds the current capacity. It picks
     * the fewest whole minutes whose bytes plus the 44-byte header cover the file, capped at 5.
     * For example, 12,000,000 bytes with a 2-minute limit exceeds 10,584,044 but not 15,876,044,
     * so the limit becomes 3 minutes.
     */
    private void updateMaxFileSize(int importFileSize) {
        if(importFileSize > maxSongMinutes*ONE_MINUTE_SONG ) {
            if (importFileSize > 4*ONE_MINUTE_SONG+44){
                maxFileSize = 5*ONE_MINUTE_SONG;
                maxSongMinutes = 5;
            }

            else if (importFileSize > 3*ONE_MINUTE_SONG+44){
                maxFileSize = 4*ONE_MINUTE_SONG;
                maxSongMinutes = 4;
            }

            else if (importFileSize > 2*ONE_MINUTE_SONG+44){
                maxFileSize = 3*ONE_MINUTE_SONG;
                maxSongMinutes = 3;
            }

            else if (importFileSize > ONE_MINUTE_SONG+44){
                maxFileSize = 2*ONE_MINUTE_SONG;
                maxSongMinutes = 2;
            }

            else{
                maxFileSize = ONE_MINUTE_SONG;
                maxSongMinutes = 1;
            }
            Toast.makeText(this, "Changed maximum song length to " + maxSongMinutes + " minutes",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Releases the playback track and interrupts its thread. It then clears the record flag and
     * releases the recorder, so neither outlives the activity.
     */
    public void onDestroy() {
        if(at !=null){
            at.release();
            at = null;
            if(listeningThread != null) {
                listeningThread.interrupt();
                listeningThread = null;
            }
        }
        if (null != recorder) {
            // As in stopRecording, the writer loop ends and saves what it has captured.
            recordCh1BtnPressed = false;
            recorder.stop();
            recorder.release();
            recorder = null;
            if (null != recordingThread) {
                recordingThread.interrupt();
                recordingThread = null;
            }
        }
        super.onDestroy();
    }

    //When user chooses to delete, clear all songs and the saved state
    @Override
    public void onDialogDeleteClick(DialogFragment dialog){
        hasBeenBounced = false;
        saveBouncedState();               //Delete saved hasBeen Bounced State.
        deleteAllSongsInAppFolder();
        songName = "";
        updateSongName(songName);
        determineBtnVis();
    }

    @Override
    public void onDialogCancelClick(DialogFragment dialog){
        //noop
    }

    /**
     * The song name is the file name without its last extension, e.g. "demo.wav" gives "demo"; a
     * name with no dot makes substring throw. The folder is emptied before copying, so the
     * imported file becomes the only track, and it counts as bounced so Start stays hidden.
     */
    private void importNewSong(String importWavFile){
        songName = importWavFile.substring(0,importWavFile.lastIndexOf('.'));
        updateSongName(songName);
        deleteAllSongsInAppFolder();
        //Copy New Song into our private app folder
        File Track1 = new File(getExternalFilesDir(null), "songMixes/"+importWavFile);
        File Track3 = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), importWavFile);

        copyAndPaste(Track3,Track1);
        if(Track1.exists()){
            hasBeenBounced = true;
            saveBouncedState();
        }
        determineBtnVis(); //to make sure we have the right buttons displayed (i.e. bounce, save, etc.
    }

    /**
     * Copies the whole file through FileChannel.transferTo. Returns false if either stream fails
     * to open, the transfer fails or a close fails.
     */
    private boolean copyAndPaste(File copyFrom, File pasteTo){
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        boolean success = true;
        try {
            inStream = new FileInputStream(copyFrom);
            outStream = new FileOutputStream(pasteTo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        }
        if(success){
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        // Closes whichever stream was opened, after a failure too.
        try {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * listFiles returns null when the folder is missing, and that case is skipped. Only direct
     * children are deleted.
     */
    private void deleteAllSongsInAppFolder(){
        File songMixesFolder = new File(getExternalFilesDir(null) + "/songMixes");
        File[] files = songMixesFolder.listFiles();
        if(files!=null) {
            for (int g = 0; g <files.length; g++) {
                files[g].delete();
            }
        }
    }


    //Pass in the new song name (not the old)

    private void updateSongName(String songName){
        // Updates the title and persists the name. Callers assign the songName field themselves
        // first.
        getSupportActionBar().setTitle("Song Name: "+songName);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("savedName", songName);
        editor.commit();
    }



    //Checks to see if the same filename already exists in the Downloads folder
    private boolean testIfNameInUse(String fileNm){
        // Looks for <name>.wav in the public Downloads folder, the same path saveFile writes to.
        File Track3 = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), fileNm+".wav");
        return Track3.exists();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog){
        // Overwrite confirmed, so the existing file in Downloads is replaced.
        saveFile();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog){
        //noop
    }

    /**
     * Copies the first track to Downloads under the song name, replacing any file there. "File not
     * saved." covers both a missing track and a failed copy.
     */
    private void saveFile(){
        File Track1 = new File(getExternalFilesDir(null), "songMixes/" + songName + ".wav");
        File Track3 = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), songName + ".wav");
        boolean saveSuccess = false;
        if (Track1.exists()) {
            saveSuccess = copyAndPaste(Track1, Track3);
        }
        if(saveSuccess){
            Toast.makeText(this, "File saved.", Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(this, "File not saved.", Toast.LENGTH_SHORT).show();
        }
        determineBtnVis();
    }
}
