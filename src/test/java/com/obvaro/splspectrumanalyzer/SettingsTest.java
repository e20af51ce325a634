/*
 * Checks the settings path end to end. Every key the app reads must exist on PrefsActivity's
 * screen, and changed or malformed values must reach App and MainActivity after a pause and
 * resume. Audio routing must follow the Bluetooth and wired-headset switches on resume and be
 * undone on pause.
 */
package com.obvaro.splspectrumanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AnalyzerTest {

	@Test
	public void settingsScreenHoldsEveryKey() {
		start().settingsButton.performClick();
		PreferenceActivity prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// calibration0, 1 and 20 sample the range of 21 calibration keys; a missing key fails with
		// its name as the message.
		for (String key : new String[]{"maxDb", "calibration0", "calibration1", "calibration20", "showPeakFrequencies", "showSumLine", "useBluetooth", "useWiredHeadset"})
			assertNotNull(key, prefs.findPreference(key));
	}

	@Test
	public void changedMaxDbAndCalibrationApplyOnResume() throws Exception {
		startCapture(0.3);
		double before = reading();

		setting("maxDb", "100");
		setting("calibration0", "10");
		controller.pause();
		controller.resume();
		run(300);
		// After resume, both the chart's top and the spectrum gradient stop must follow the new
		// maxDb.
		assertEquals(100.0, activity.renderer.yMax, 0.0);
		assertEquals(70.0, activity.spectrumRenderer.gradientStopValue, 0.0);
		// Setting calibration0 to 10 must raise the 1000 Hz reading by 10, within 0.3.
		assertEquals(before + 10, reading(), 0.3);
	}

	@Test
	public void nonNumberEntriesFallBackToDefaults() throws Exception {
		// An empty maxDb and a text calibration5 must fall back to 120 and 0.0 through readNumber.
		setting("maxDb", "");
		setting("calibration5", "abc");
		start();
		assertEquals(120, activity.app.maxDb);
		assertEquals(0.0, activity.app.calibration[5], 0.0);
		assertEquals(120.0, activity.renderer.yMax, 0.0);
	}

	@Test
	public void peakLabelsAndSumLineOffLeaveTheNextCapture() throws Exception {
		startCapture(0.3);
		assertFalse(activity.spectrumSeries[0].annotations.isEmpty());
		assertFalse(activity.sumSeries.points.isEmpty());

		setting("showPeakFrequencies", false);
		setting("showSumLine", false);
		controller.pause();
		controller.resume();
		run(300);
		assertTrue(activity.spectrumSeries[0].annotations.isEmpty());
		assertTrue(activity.sumSeries.points.isEmpty());
	}

	@Test
	public void resumeRoutesInputAndPauseRestoresIt() throws Exception {
		AudioManager audio = start().app.audioManager;
		// With neither switch on, the speakerphone is on.
		assertTrue(audio.isSpeakerphoneOn());
		controller.pause();

		setting("useBluetooth", true);
		controller.resume();
		assertTrue(audio.isBluetoothScoOn());
		// Bluetooth input puts the audio mode in call; pause must then turn SCO off and restore
		// normal mode.
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		controller.pause();
		assertFalse(audio.isBluetoothScoOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

		setting("useBluetooth", false);
		setting("useWiredHeadset", true);
		controller.resume();
		assertTrue(audio.isWiredHeadsetOn());
		assertFalse(audio.isSpeakerphoneOn());
	}
}
