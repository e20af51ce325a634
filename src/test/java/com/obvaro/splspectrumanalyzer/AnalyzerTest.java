/*
 * Base for the Robolectric tests. It builds MainActivity through its full lifecycle, feeds the
 * shadow microphone a sine from Tones, and offers helpers that write preferences, let the capture
 * thread and the main looper run, and parse the displayed level. The @After step clears all three
 * rtaEnabled flags and joins the capture thread, so no capture carries over into the next test.
 */
package com.obvaro.splspectrumanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

// Starts MainActivity as the manifest does and lets its capture thread run
@RunWith(RobolectricTestRunner.class)
public abstract class AnalyzerTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;

	MainActivity start() {
		// setup runs create, start, postCreate, resume and visible, as launching the activity
		// would.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	// MainActivity with RTA on a 1000 Hz tone, after a few capture cycles
	MainActivity startCapture(double level) throws InterruptedException {
		ShadowAudioRecord.setSource(Tones.sine(1000, level));
		start().rtaToggle.performClick();
		run(300);
		return activity;
	}

	void setting(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Booleans are stored as booleans; any other value is cast to String, because the settings
		// screen stores numbers as text.
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value).commit();
		else
			editor.putString(key, (String) value).commit();
	}

	// Lets the capture loop run and the main looper show its results
	void run(int millis) throws InterruptedException {
		// Time passes in 50 ms slices, each followed by draining the main looper so posted UI
		// updates run. run(300) gives six slices, and anything under 50 gives none.
		for (int i = 0; i < millis / 50; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	double reading() {
		String text = activity.splTextView.getText().toString();
		// Drops the three-character unit suffix: "72.5 dB" gives 72.5.
		return Double.parseDouble(text.substring(0, text.length() - 3));
	}

	// Ends the capture loop through the flag that ends it, so no capture outlives its test
	@After
	public void stopCapture() throws InterruptedException {
		if (activity != null && activity.captureThread != null) {
			Thread capture = activity.captureThread;
			activity.rtaEnabled[0] = activity.rtaEnabled[1] = activity.rtaEnabled[2] = false;
			// Waits at most two seconds, so a thread that does not stop cannot hang the test run.
			capture.join(2000);
		}
	}
}
