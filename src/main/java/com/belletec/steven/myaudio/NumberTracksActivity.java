package com.belletec.steven.myaudio;

import android.os.Bundle;

/**
 * Takes the number of tracks that each new take is scaled for.
 */
public class NumberTracksActivity extends NumberEntryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_number_tracks, "oldNumTracks", 3, "newNumTracks", 1, Integer.MAX_VALUE);
    }
}
