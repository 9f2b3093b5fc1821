package eu.ralnevia.apps.android.mlb.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import eu.ralnevia.apps.android.mlb.R;

/**
 * A generic dialog representing a simple acknowledge of an information.
 */
public class InfoDialog extends ChoiceDialogFragment
{
	/**
	 * Argument keys to configure this information dialog via the fragment's arguments.
	 */
	private static final String
		KEY_TITLE = "KEY_TITLE",
		KEY_TEXT = "KEY_TEXT";

	/**
	 * Creates this information dialog.
	 * @param titleId    resource id of the title to be shown
	 * @param contentId  resource id of the content to be shown
	 * @return An initialized dialog.
	 */
	public static InfoDialog newInstance(final int titleId, final int contentId)
	{
		final Bundle args = new Bundle(2);
		args.putInt(KEY_TITLE, titleId);
		args.putInt(KEY_TEXT, contentId);
		final InfoDialog result = new InfoDialog();
		result.setArguments(args);
		// This fragment must not be cancelled (e.g. by pressing back button).
		result.setCancelable(false);
		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getInt(KEY_TITLE));
		// use HTML for styling content
		//noinspection deprecation
		builder.setMessage(Html.fromHtml(getString(getArguments().getInt(KEY_TEXT))));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, positiveListener);
		return builder.create();
	}
}
