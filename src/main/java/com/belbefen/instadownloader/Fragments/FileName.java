/*
 * Shows a dialog with one text field for a file name. OK casts the host activity to
 * OnFragmentInteractionListener and passes it the typed text unchanged, even when empty; Cancel
 * only closes the dialog. A host activity that does not implement the interface makes OK throw
 * ClassCastException.
 */
package com.belbefen.instadownloader.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.belbefen.instadownloader.Interfaces.OnFragmentInteractionListener;
import com.belbefen.instadownloader.R;

/**
 * Asks for the name of the file to save. OK hands the name to the activity.
 */
public class FileName extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText name = new EditText(getActivity());
        // A fixed id lets code outside this method find the field, as the tests do with
        // findViewById(android.R.id.edit).
        name.setId(android.R.id.edit);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.file_name)
                .setView(name)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(name.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
