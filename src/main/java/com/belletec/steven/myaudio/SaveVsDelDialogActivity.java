/*
 * Builds a two-button alert confirming deletion of the song and its test mix, and reports the
 * choice to the host activity. onAttach captures the host as the listener before the dialog
 * exists, and each button calls back with this fragment.
 */
package com.belletec.steven.myaudio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to confirm deleting the song. The activity it is attached to hears the answer.
 */
public class SaveVsDelDialogActivity extends DialogFragment {

    public interface NoticeDialogListener2 {
        void onDialogDeleteClick(DialogFragment dialog);
        void onDialogCancelClick(DialogFragment dialog);
    }

    private NoticeDialogListener2 mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NoticeDialogListener2, or this cast throws
        // ClassCastException on attach.
        mListener = (NoticeDialogListener2) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Delete this song and its test mix? Save it to Downloads first to keep a copy.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete is the positive button, so DialogInterface.BUTTON_POSITIVE leads
                        // to onDialogDeleteClick.
                        mListener.onDialogDeleteClick(SaveVsDelDialogActivity.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogCancelClick(SaveVsDelDialogActivity.this);
                    }
                })
                .create();
    }
}
