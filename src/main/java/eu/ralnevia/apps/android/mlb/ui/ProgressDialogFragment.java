/*
 * Shows a modal spinner dialog whose message is a string resource id kept in the fragment
 * arguments.
 */
package eu.ralnevia.apps.android.mlb.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Progress dialog which defaults to basic spinner and mandatory text.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * The fragment is made non-cancelable, as the dialog is too, so the back button cannot dismiss
     * it while a task runs.
     */
    public ProgressDialogFragment() {
        setCancelable(false);
    }

    /**
     * The text id goes into the arguments, so it survives fragment recreation and onCreateDialog
     * can read it.
     */
    public static ProgressDialogFragment newInstance(int textId) {
        Bundle args = new Bundle(2);
        args.putInt("KEY_TEXT", textId);

        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(getArguments().getInt("KEY_TEXT")));
        dialog.setCancelable(false);
        return dialog;
    }
}
