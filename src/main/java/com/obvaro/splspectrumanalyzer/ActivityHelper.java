/*
 * Gives every activity one call that refreshes the shared settings fields held by App when it
 * resumes.
 */
package com.obvaro.splspectrumanalyzer;

import android.app.Activity;

public class ActivityHelper {

	// Loads the settings again, so a value changed on another screen applies when an activity
	// comes back.
	public static void onActivityResumed(Activity activity) {
		((App) activity.getApplication()).loadSettings();
	}
}
