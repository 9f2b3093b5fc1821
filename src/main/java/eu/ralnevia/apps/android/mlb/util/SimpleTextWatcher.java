package eu.ralnevia.apps.android.mlb.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A <code>TextWatcher</code> handing only the edited text on to its subclass.
 */
public abstract class SimpleTextWatcher implements TextWatcher
{
	/**
	 * Called after the text has been changed.
	 * @param s  the edited text
	 */
	public abstract void onTextEdited(Editable s);

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// do nothing
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		onTextEdited(s);
	}
}
