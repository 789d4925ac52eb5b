/*
 * Shows a PIN entry dialog built with AlertDialog and passes the typed text to a registered
 * PinInputListener when the positive button is pressed. The negative button closes the dialog
 * after showing a notice toast. Without a listener, a confirmed PIN is discarded.
 */
package com.zennora.dayeapp.MyFragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.github.cirno_poi.verifyedittextlibrary.VerifyEditText;
import com.zennora.dayeapp.R;

public class PinInputDialogFragment extends DialogFragment {
    private VerifyEditText mPinInput;

    /**
     * May stay null, in which case confirming only closes the dialog.
     */
    private PinInputListener mListener;

    public void setOnPinInputListener(PinInputListener listener) {
        this.mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(R.layout.pin_input_dialog, null);
        mPinInput = view.findViewById(R.id.pin_input);
        builder.setView(view)
                .setPositiveButton(R.string.positive_bt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // The content is passed on as read, with no length or format check in
                            // this class.
                            mListener.onPinInputComplete(mPinInput.getContent());
                        }
                    }
                })
                .setNegativeButton(R.string.negative_bt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), R.string.input_pin_notice, Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(false);

        return builder.create();
    }

    /* 输入PIN码完成监听的接口 */
    public interface PinInputListener {
        void onPinInputComplete(String pinStr);
    }
}
