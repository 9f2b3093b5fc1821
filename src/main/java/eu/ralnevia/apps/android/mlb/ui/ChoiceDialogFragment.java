/*
 * Base dialog fragment that cannot be cancelled by back press or an outside touch, and that holds
 * positive and negative click listeners for subclasses to read.
 */
package eu.ralnevia.apps.android.mlb.ui;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

public class ChoiceDialogFragment extends DialogFragment
{
	/**
	 * Both listeners stay null until their setters run, and each setter replaces any earlier
	 * listener.
	 */
	protected DialogInterface.OnClickListener positiveListener;
	protected DialogInterface.OnClickListener negativeListener;

	public ChoiceDialogFragment()
	{
		setCancelable(false);
	}

	public void setPositiveListener(DialogInterface.OnClickListener listener)
	{
		positiveListener = listener;
	}

	public void setNegativeListener(DialogInterface.OnClickListener listener)
	{
		negativeListener = listener;
	}
}
