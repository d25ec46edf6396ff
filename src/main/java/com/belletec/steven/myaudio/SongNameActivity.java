package com.belletec.steven.myaudio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

/**
 * This activity gets a name of a track from the user to save the song with.
 */
public class SongNameActivity extends AppCompatActivity

        implements DialogActivity.NoticeDialogListener{

    private String songName;
    private String oldSongName;
    private File Track2 = null;
    private File Track3 = null;
    private Button saveButton;
    private Button cancelButton;
    private EditText fileNameEditText;
    private TextView warningTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_name);

        songName = "";

        Toolbar myChildToolbar =
                (Toolbar) findViewById(R.id.save_toolbar);
        setSupportActionBar(myChildToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        Track2 = new File(getExternalFilesDir(null), "new8K16bitmono.wav");
        warningTextView = (TextView) findViewById(R.id.warningText);
        // This warning does not block saving, and any later validation warning replaces its text.
        if (Track2.exists()) {
            warningTextView.setText("WARNING. You have an un-bounced channel 2.");
        }

        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(btnClick);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(btnClick);
        fileNameEditText = (EditText)findViewById(R.id.filenameText);

        Intent intent = getIntent();
        songName = intent.getStringExtra("songName");
        // Keeps the incoming name so Cancel can hand it back unchanged after edits.
        oldSongName = songName;
        fileNameEditText.setText(songName);
    }

    // Save and cancel button
    private View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            int testBadChar = 0;
            switch (v.getId()) {
                case R.id.buttonSave:
                    songName = String.valueOf(fileNameEditText.getText());
                    // An empty name is rejected before the character scan, which would otherwise
                    // return 0 and let it through.
                    if(songName.contentEquals("")) {
                        warningTextView.setText ("WARNING. You must type a name for the file.");
                        break;
                    }

                    // Go through song name and test if there are any illegal characters
                    testBadChar = testIllegalCharacters(songName);
                    if (testBadChar != 0) {
                        // Display that there is a bad character.
                        warningTextView.setText ("WARNING. Character " + testBadChar +
                                " is an illegal character.");
                        break;
                    }

                    // See if the name is used already
                    if(testIfNameInUse(songName)) {
                        // Saving waits for the dialog. A positive click calls saveName, and a
                        // negative click leaves this screen open for another name.
                        DialogFragment dialog = new DialogActivity();
                        dialog.show(getSupportFragmentManager(), "missiles");
                    } else {
                        saveName();
                    }
                    break;

                case R.id.buttonCancel:
                    // Cancel also reports RESULT_OK, but with the name passed in. That is null if
                    // the intent carried no "songName" extra.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("newSongName", oldSongName);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    // This method actually saving the name changes
    public void saveName() {
        // Return the song name
        Intent resultIntent = new Intent();
        resultIntent.putExtra("newSongName", songName);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    // Test if this song name already exists in Downloads directory
    private boolean testIfNameInUse(String fileNm) {
        // Only a ".wav" file of the same name in the public Downloads folder counts as a clash.
        // Files elsewhere are not checked.
        Track3 = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), fileNm + ".wav");
        return Track3.exists();
    }

    /**
     * Returns the 1-based position of the first rejected character, so 0 means none was found. For
     * example, "a.b" returns 2. The dot is rejected, so a name can never carry its own extension.
     */
    private int testIllegalCharacters(String fileNm) {
        int illegalCharacterFound = 0;
        for (int u = 0; u < fileNm.length(); u++) {
            char testChar = fileNm.charAt(u);
            if (testChar == '.' || testChar == '?' || testChar == ':' || testChar == '"'
                    || testChar == '*' || testChar == '|' || testChar == '/' || testChar == '\\'
                    || testChar == '<' || testChar == '>') {
                illegalCharacterFound = u + 1;
                break;
            }
        }

        return illegalCharacterFound;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        saveName();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Do nothing
    }
}
