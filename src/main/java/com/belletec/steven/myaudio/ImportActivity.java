/*
 * Lists the .wav files in the public Downloads folder, sorted by name, and returns the one the
 * user taps to the screen that started it. onCreate gathers the names once, and the click handler
 * indexes that same list, so a row position maps straight to a file name. The size is read from
 * the file only when a row is tapped.
 */
package com.belletec.steven.myaudio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the .wav songs in the public Downloads folder. Picking one returns its file name and size;
 * with none there, leaving returns noSongs. Cancel otherwise finishes without a result.
 */
public class ImportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        setSupportActionBar((Toolbar) findViewById(R.id.save_toolbar));

        final File downloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        final List<String> songs = new ArrayList<String>();
        // listFiles returns null when Downloads is missing or unreadable, and that case is handled
        // like an empty folder.
        File[] files = downloads.listFiles();
        if (files != null) {
            // The ".wav" match is case-sensitive, so a name ending ".WAV" is not listed, and
            // folders are skipped.
            for (File file : files) {
                // Audio_Record keeps track 1 as <name>.wav, so only that ending imports.
                if (file.isFile() && file.getName().endsWith(".wav")) {
                    songs.add(file.getName());
                }
            }
        }
        // String order puts upper-case names before lower-case ones, so "Zed.wav" comes before
        // "abc.wav".
        Collections.sort(songs);

        TextView warningTextView = (TextView) findViewById(R.id.warningText);
        // The result is set here, not on a tap, so Cancel or Back still reports RESULT_OK with
        // noSongs true. When songs are present, leaving without a pick reports RESULT_CANCELED.
        if (songs.isEmpty()) {
            warningTextView.setText("There are no .wav songs in Downloads.");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("noSongs", true);
            setResult(Activity.RESULT_OK, resultIntent);
        } else {
            warningTextView.setText("Pick a song to import. It replaces the song in the app.");
        }

        ListView songList = (ListView) findViewById(R.id.songList);
        songList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, songs));
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String song = songs.get(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("noSongs", false);
                resultIntent.putExtra("importWavFile", song);
                // The size is read at tap time, so it reflects the file as it is then, not as it
                // was when the list was built.
                resultIntent.putExtra("importFileSize", (int) new File(downloads, song).length());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
