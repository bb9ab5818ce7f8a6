/*
 * Activity that shows SettingsFragment as its whole content. On every creation it writes
 * "changes"=true to the default shared preferences, whether or not anything is edited. Back, the
 * Up button and any other options item all finish the activity.
 */
package com.alsavik.application;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class Settings extends Activity {

	@Override
    public void onBackPressed() {
        finish();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar Up button is shown only on API level 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// add up button in toolbar
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		SettingsFragment fragment = new SettingsFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();

        // commit() writes synchronously, so the flag is stored before onCreate returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("changes", true);
        editor.commit();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The switch has only a default branch, so every item finishes the activity before the
		// event also reaches the superclass.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		default:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
