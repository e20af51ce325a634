/*
 * Shows the settings screen built from the preferences XML; App.loadSettings reads the stored
 * values on the next resume.
 */
package com.obvaro.splspectrumanalyzer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obvaro.splspectrumanalyzerpro.R;

public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
