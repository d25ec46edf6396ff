/*
 * Shows one help text, picked from the help_texts string array by the integer extra helpValue.
 */
package com.belletec.steven.myaudio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

/**
 * Shows the help of topic "helpValue", 0 to 8 in the order of Audio_Record's help items.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setSupportActionBar((Toolbar) findViewById(R.id.save_toolbar));
        // A missing extra shows entry 0, and an index at or past the array's length throws
        // ArrayIndexOutOfBoundsException, so callers must pass one inside the array.
        String[] helpTexts = getResources().getStringArray(R.array.help_texts);
        ((TextView) findViewById(R.id.helpText))
                .setText(helpTexts[getIntent().getIntExtra("helpValue", 0)]);
    }
}
