/*
 * Builds an AlertDialog inside a support DialogFragment. Its only state that survives recreation
 * is the old name in the arguments, which also fills the edit field at first. The positive button
 * reports the trimmed text and whether it is non-empty; the negative button reports the old name
 * as both names with the flag false. The listener is a plain field, so a fragment recreated by the
 * system has none, and taps report nothing until it is set again.
 */
package com.zennora.dayeapp.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zennora.dayeapp.R;

/**
 * Asks for a new name for a mower; the listener gets whether a name was given, the old name and
 * the new one.
 */
public class ChangeNameDialog extends DialogFragment {
    private static final String OLD_NAME = "old_name";
    private OnChangeNameListener mListener;

    /**
     * onCreateDialog reads the old name from the arguments, which are only set here, so the dialog
     * must be made through this factory.
     */
    public static ChangeNameDialog newInstance(String oldName) {
        ChangeNameDialog dialog = new ChangeNameDialog();
        Bundle args = new Bundle();
        args.putString(OLD_NAME, oldName);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnChangeNameListener(OnChangeNameListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String oldName = getArguments().getString(OLD_NAME);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.change_name_dialog, null);
        final EditText newNameEdit = view.findViewById(R.id.et_new_name);
        newNameEdit.setText(oldName);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rename)
                .setView(view)
                .setPositiveButton(R.string.positive_bt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: "  Mower 2 " gives "Mower 2" with status true, while only
                        // spaces give "" with status false.
                        String newName = newNameEdit.getText().toString().trim();
                        if (mListener != null) {
                            mListener.onChangeName(!newName.isEmpty(), oldName, newName);
                        }
                    }
                })
                .setNegativeButton(R.string.negative_bt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onChangeName(false, oldName, oldName);
                        }
                    }
                })
                .create();
    }

    public interface OnChangeNameListener {
        void onChangeName(boolean status, String oldName, String newName);
    }
}
