package com.belletec.steven.myaudio;

import android.os.Bundle;

/**
 * Takes the sync offset in bytes, cut from the start of each overdub take.
 */
public class SyncActivity extends NumberEntryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_sync, "syncValue", 12000, "synced", 0, Integer.MAX_VALUE);
    }
}
