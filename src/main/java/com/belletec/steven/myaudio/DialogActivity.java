/*
 * Builds a two-button alert asking whether to overwrite the same-named song in Downloads and
 * passes the tap to the host activity. onAttach stores the host as the listener before the dialog
 * is built, so each button's click calls straight back into it with this fragment.
 */
package com.belletec.steven.myaudio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks whether to overwrite the song of the same name that is already in Downloads. The activity
 * it is attached to hears the answer.
 */
public class DialogActivity extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NoticeDialogListener, or this cast throws
        // ClassCastException when the fragment attaches.
        mListener = (NoticeDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("A song of this name is already in Downloads. Overwrite it?")
                .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passing this fragment lets the host tell which dialog answered; Cancel
                        // below does the same through onDialogNegativeClick.
                        mListener.onDialogPositiveClick(DialogActivity.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(DialogActivity.this);
                    }
                })
                .create();
    }
}
