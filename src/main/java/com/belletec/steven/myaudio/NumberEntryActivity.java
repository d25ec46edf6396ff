/*
 * Base for screens that edit one bounded integer. A subclass's onCreate calls setUpScreen, which
 * loads the layout, records the range and result key, and fills the field from the caller's
 * intent. Both buttons share one listener. It checks the typed text against the stored range, then
 * either shows a warning and stays open or returns the number and finishes.
 */
package com.belletec.steven.myaudio;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A screen that takes one whole number from minimum to maximum. Save returns it under resultKey;
 * Cancel finishes without a result.
 */
abstract class NumberEntryActivity extends AppCompatActivity {

    private EditText numberEditText;
    private TextView warningTextView;
    private String resultKey;
    private int minimum;
    private int maximum;

    /**
     * Must run in the subclass's onCreate before any click, because the listener reads resultKey,
     * minimum and maximum set here. oldDefault is shown when the intent lacks oldKey.
     */
    protected void setUpScreen(int layout, String oldKey, int oldDefault, String resultKey,
                               int minimum, int maximum) {
        setContentView(layout);
        setSupportActionBar((Toolbar) findViewById(R.id.save_toolbar));
        this.resultKey = resultKey;
        this.minimum = minimum;
        this.maximum = maximum;
        warningTextView = (TextView) findViewById(R.id.warningText);
        numberEditText = (EditText) findViewById(R.id.numberText);
        numberEditText.setText(String.valueOf(getIntent().getIntExtra(oldKey, oldDefault)));
        findViewById(R.id.buttonSave).setOnClickListener(btnClick);
        findViewById(R.id.buttonCancel).setOnClickListener(btnClick);
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.buttonCancel) {
                finish();
                return;
            }
            int number;
            try {
                // Text outside the int range, such as "9999999999", also throws
                // NumberFormatException and gets this warning. The trim lets "  7 " through as 7.
                number = Integer.parseInt(String.valueOf(numberEditText.getText()).trim());
            } catch (NumberFormatException e) {
                warningTextView.setText("WARNING. You must type a whole number.");
                return;
            }
            if (number < minimum || number > maximum) {
                // Integer.MAX_VALUE marks an open upper bound: minimum 0 gives "0 or more.", while
                // 1 and 5 give "from 1 to 5."
                warningTextView.setText("WARNING. The number must be "
                        + (maximum == Integer.MAX_VALUE ? minimum + " or more."
                        : "from " + minimum + " to " + maximum + "."));
                return;
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra(resultKey, number);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    };
}
