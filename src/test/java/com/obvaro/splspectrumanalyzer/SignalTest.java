/*
 * Follows the tone from SignalActivity through SignalService: the frequency the toggle sends, the
 * samples the service writes to the shadow AudioTrack, the stop through App's shared intent, the
 * rejection of bad input, and MainActivity stopping the service on pause and starting it again on
 * resume with the same frequency. Started services are not run here, so each test takes the
 * started intent from the shadow application and builds the service itself.
 */
package com.obvaro.splspectrumanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvaro.splspectrumanalyzerpro.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

public class SignalTest extends AnalyzerTest {

	SignalActivity openSignal() {
		start().signalButton.performClick();
		// The signal screen is built from the intent that MainActivity's signal button started.
		return Robolectric.buildActivity(SignalActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	// Starts the service from the intent that SignalActivity handed on, as the system would
	ServiceController<SignalService> startedService() {
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		// create and then startCommand, in the order the system uses, with flags 0 and start id 1.
		return Robolectric.buildService(SignalService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void toggleStartsToneOfTheFrequencyAndStopEndsIt() throws Exception {
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (written) {
				// Keeps only the first 88200 bytes, one second of 16-bit mono audio at 44100 Hz.
				// The lock guards the buffer because the listener and the waiting test thread both
				// touch it.
				if (written.size() < 88200)
					written.write(data, 0, data.length);
			}
		});
		SignalActivity signal = openSignal();
		assertEquals("1000", signal.frequencyText.getText().toString());
		signal.signalToggle.performClick();
		ServiceController<SignalService> service = startedService();
		assertTrue(activity.app.serviceRunning);
		while (written.size() < 88200)
			Thread.sleep(10);

		// One second of 16-bit little-endian samples
		byte[] bytes;
		synchronized (written) {
			bytes = written.toByteArray();
		}
		int crossings = 0;
		// Counts sign changes between neighbouring samples. A 1000 Hz sine crosses zero twice per
		// cycle, so one second gives about 2000.
		for (int i = 2; i < 88200; i += 2) {
			// The low byte is masked so it does not sign-extend, and the high byte carries the
			// sign.
			short previous = (short) ((bytes[i - 2] & 0xff) | (bytes[i - 1] << 8));
			short sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
			if ((previous < 0) != (sample < 0))
				crossings++;
		}
		assertEquals(2000, crossings, 4);

		signal.signalToggle.performClick();
		assertSame(activity.app.serviceIntent, shadowOf(activity.getApplication()).getNextStoppedService());
		service.destroy();
		assertFalse(activity.app.serviceRunning);
		// Destroying the service must have released the track.
		assertNull(service.get().audioTrack);
	}

	@Test
	public void frequencyOutOfRangeShowsToastAndStartsNothing() {
		SignalActivity signal = openSignal();
		// The empty text becomes 0, and 19 is just under the 20 Hz floor; both must show the toast
		// and start nothing.
		for (String text : new String[]{"", "19"}) {
			signal.frequencyText.setText(text);
			signal.signalToggle.performClick();
			assertFalse(signal.signalToggle.isChecked());
			assertNull(shadowOf(activity.getApplication()).getNextStartedService());
			assertEquals(signal.getString(R.string.invalid_frequency), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void mainPauseStopsPlayingServiceAndResumeStartsItAgain() throws Exception {
		openSignal().signalToggle.performClick();
		ServiceController<SignalService> service = startedService();

		controller.pause();
		// MainActivity's pause must stop the service with the shared intent, and the test then
		// destroys the service itself.
		assertSame(activity.app.serviceIntent, shadowOf(activity.getApplication()).getNextStoppedService());
		service.destroy();
		controller.resume();
		Intent restarted = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(1000.0, restarted.getDoubleExtra(SignalService.EXTRA_FREQUENCY, 0), 0.0);
		// Once the service has been started again, the restart flag must be cleared.
		assertFalse(activity.app.restartService);
	}
}
