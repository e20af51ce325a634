/*
 * Drives MainActivity through its buttons, menu and lifecycle under Robolectric, and checks what
 * each action leaves behind. The checks cover the level text and its colour, the spectrum and peak
 * series in the chart stubs, the capture thread and its AudioRecord, peak hold, the state kept per
 * channel, the compare view, and the intents started from the menu and the feedback dialogs. Most
 * tests begin with startCapture on a 1000 Hz tone, and the base class's @After ends any capture
 * still running. Series are checked through the stub fields points, annotations and
 * annotationPoints.
 */
package com.obvaro.splspectrumanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioRecord;
import android.preference.PreferenceManager;

import com.obvaro.splspectrumanalyzerpro.R;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AnalyzerTest {

	/**
	 * Returns the index of the first point with the largest y. Ties keep the earlier index because
	 * the comparison is strict, and an empty series gives 0.
	 */
	static int tallestBand(XYSeries spectrum) {
		int tallest = 0;
		for (int i = 0; i < spectrum.points.size(); i++)
			if (spectrum.points.get(i)[1] > spectrum.points.get(tallest)[1])
				tallest = i;
		return tallest;
	}

	@Test
	public void rtaShowsToneReadingColourAndPeakLabel() throws Exception {
		startCapture(0.3);
		// The last cycle's chart is shown before its series are compared
		stopCapture();
		run(50);

		double spl = reading();
		assertTrue(spl > 40 && spl < 140);
		// Expected colour by level: below 70 green, below 100 yellow, otherwise red; a reading of
		// 85, for example, must be yellow.
		assertEquals(spl < 70 ? Color.GREEN : spl < 100 ? Color.YELLOW : Color.RED, activity.splTextView.getCurrentTextColor());
		XYSeries spectrum = activity.spectrumSeries[0];
		// Each spectrum holds 20 bands.
		assertEquals(20, spectrum.points.size());
		int band = tallestBand(spectrum);
		// The 1000 Hz tone is labelled "990 Hz", and the label must sit at the x of the tallest
		// band.
		int label = spectrum.annotations.indexOf("990 Hz");
		assertTrue(label >= 0);
		assertEquals(band, spectrum.annotationPoints.get(label)[0], 0.0);
		// The chart's third series must be this same spectrum object, not a copy.
		assertSame(spectrum, ((GraphicalView) activity.chartLayout.getChildAt(0)).dataset.series.get(2));
	}

	@Test
	public void rtaOffStopsCaptureAndReleasesRecorder() throws Exception {
		startCapture(0.3);
		Thread capture = activity.captureThread;
		AudioRecord recorder = activity.audioRecord;

		// Turning RTA off must end the thread within two seconds and release the recorder, leaving
		// it uninitialized.
		activity.rtaToggle.performClick();
		capture.join(2000);
		assertFalse(capture.isAlive());
		assertNull(activity.audioRecord);
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
	}

	@Test
	public void rtaOffAndOnQuicklyLeavesOneCaptureWithItsRecorder() throws Exception {
		startCapture(0.3);
		Thread old = activity.captureThread;

		// Off and on at once: the old thread must still end, and afterwards one live capture must
		// hold a recorder that is recording, so the old thread's cleanup must not take the new
		// recorder.
		activity.rtaToggle.performClick();
		activity.rtaToggle.performClick();
		old.join(2000);
		assertFalse(old.isAlive());
		run(200);
		Thread capture = activity.captureThread;
		assertTrue(capture.isAlive());
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, activity.audioRecord.getRecordingState());
	}

	@Test
	public void leavingWhileCapturingEndsTheThreadWithoutError() throws Exception {
		startCapture(0.3);
		Throwable[] thrown = new Throwable[1];
		// Leaving mostly finds the thread asleep and wakes it into a read; rounds make that near certain.
		for (int round = 0; round < 8; round++) {
			Thread capture = activity.captureThread;
			// A fresh handler each round records any exception the thread dies of, and the
			// assertion after join reports it.
			capture.setUncaughtExceptionHandler((thread, error) -> thrown[0] = error);
			controller.pause();
			capture.join(2000);
			assertFalse(capture.isAlive());
			assertNull(thrown[0]);
			controller.resume();
			run(100);
		}
		// After eight pause and resume rounds, capture must still produce readings.
		assertTrue(reading() > 40);
	}

	@Test
	public void failingMicrophoneShowsErrorToast() throws Exception {
		ShadowAudioRecord.setSource(new AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Every read fails, which must end the capture and lead to the error toast.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		start().rtaToggle.performClick();
		Thread capture = activity.captureThread;
		// Allows up to five seconds for the failing thread to finish before its posted toast is
		// run.
		capture.join(5000);
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void peakHoldKeepsLoudestCycleAndOffEmptiesIt() throws Exception {
		startCapture(0.5).peakHoldToggle.performClick();
		run(300);
		// The amplitude drops from 0.5 to 0.01, about 34 dB lower (20·log10 50), so the held peak
		// must stay more than 30 dB above the live reading.
		Tones.amplitude = 0.01;
		run(300);

		assertTrue(activity.peakLevels[0] > reading() + 30);
		// The first point of the peak level series must carry the held value exactly.
		assertEquals(activity.peakLevels[0], activity.peakLevelSeries[0].points.get(0)[1], 0.0);
		assertEquals(20, activity.peakSpectrumSeries[0].points.size());

		activity.peakHoldToggle.performClick();
		run(200);
		assertTrue(activity.peakSpectrumSeries[0].points.isEmpty());
		assertTrue(activity.peakLevelSeries[0].points.isEmpty());
	}

	@Test
	public void channelsKeepTheirOwnTogglesAndReading() throws Exception {
		startCapture(0.3);
		Thread capture = activity.captureThread;

		// Channel 2 starts with RTA off, so switching to it stops channel 1's capture and shows
		// 0.0 dB.
		activity.channelButton2.performClick();
		capture.join(2000);
		assertFalse(activity.rtaToggle.isChecked());
		assertEquals("0.0 dB", activity.splTextView.getText().toString());
		activity.peakHoldToggle.performClick();

		// Back on channel 1, its RTA toggle, reading and renderer return, while the peak hold
		// turned on for channel 2 stays with channel 2.
		activity.channelButton1.performClick();
		assertTrue(activity.rtaToggle.isChecked());
		assertFalse(activity.peakHoldToggle.isChecked());
		assertTrue(reading() > 40);
		assertSame(activity.renderer, ((GraphicalView) activity.chartLayout.getChildAt(0)).renderer);

		activity.channelButton2.performClick();
		assertTrue(activity.peakHoldToggle.isChecked());
	}

	@Test
	public void compareOverlaysThreeChannelsAndBackReturns() {
		start().compareButton.performClick();
		assertEquals("Back", activity.compareButton.getText().toString());
		GraphicalView compare = (GraphicalView) activity.chartLayout.getChildAt(0);
		// Twelve series and twelve renderers, four for each of the three channels.
		assertEquals(12, compare.dataset.series.size());
		assertEquals(12, compare.renderer.renderers.size());

		activity.compareButton.performClick();
		assertEquals("Compare", activity.compareButton.getText().toString());
		assertSame(activity.renderer, ((GraphicalView) activity.chartLayout.getChildAt(0)).renderer);
	}

	@Test
	public void menuOpensSettingsProAndPrivacy() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_pro);
		Intent pro = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pro.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.obvaro.splspectrumanalyzerpro", pro.getDataString());

		shadowOf(activity).clickMenuItem(R.id.menu_privacy);
		assertEquals("http://www.developer.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The settings button must open the same activity as the menu item.
		activity.settingsButton.performClick();
		assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Clicks a button of the newest dialog, then runs the main looper so the next dialog or
	 * started activity appears.
	 */
	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void feedbackLikeRatesOnceAndDislikeSendsEmail() throws Exception {
		start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_feedback));

		shadowOf(activity).clickMenuItem(R.id.menu_feedback);
		// Dislike on the first dialog followed by yes on the second must lead to a chooser that
		// wraps an email intent.
		answer(DialogInterface.BUTTON_NEGATIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:feedback@developer.example", email.getDataString());

		shadowOf(activity).clickMenuItem(R.id.menu_feedback);
		// Like followed by yes must store the rated flag and open the store listing.
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rated", false));
		assertEquals("market://details?id=com.obvaro.splspectrumanalyzerpro", shadowOf(activity).getNextStartedActivity().getDataString());

		// Pause and resume reload the settings, so the stored rated flag now removes the feedback
		// item while the settings item stays.
		controller.pause();
		controller.resume();
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menu_feedback));
		assertNotNull(menu.findItem(R.id.menu_settings));
	}
}
