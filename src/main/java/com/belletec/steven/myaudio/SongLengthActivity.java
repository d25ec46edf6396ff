package com.belletec.steven.myaudio;

import android.os.Bundle;

/**
 * Takes the longest take in whole minutes.
 */
public class SongLengthActivity extends NumberEntryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_length, "oldMinutes", 3, "newMinutes", 1, 5);
    }
}
