/*
 * Shows a single trip by placing a TripFragment in the layout and passing it the trip URI from the
 * launching intent under the same key. The toolbar's up button closes the activity.
 */
package eu.ralnevia.apps.android.mlb.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import eu.ralnevia.apps.android.mlb.R;

public class TripActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trip_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

		// The URI is null when the extra is absent, and it is handed on unchanged.
		Uri tripUri = getIntent().getParcelableExtra("vnd.android.cursor.item/trip");

		Bundle args = new Bundle();
		args.putParcelable("vnd.android.cursor.item/trip", tripUri);

		Fragment fragment = new TripFragment();
		fragment.setArguments(args);

		tx.add(R.id.fragment_content, fragment);
		tx.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Up simply finishes the activity, returning to whatever activity launched it, while
			// other items return false so they are handled elsewhere.
			case android.R.id.home:
				finish();
				return true;

			default:
				return false;
		}
	}
}
