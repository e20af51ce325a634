/*
 * Runs the shared start-and-capture path with a tone chosen by a system property and asserts
 * nothing, so its output is what it prints plus the optional image file.
 */
package com.obvaro.splspectrumanalyzer;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

// Starts the app under Robolectric: MainActivity from the manifest, a sine of -Dtone Hz (default
// 1000) in the microphone, RTA on for about a second; prints the reading and, with -Dshot=FILE,
// saves a PNG of the screen.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AnalyzerTest {

	@Test
	public void launch() throws Exception {
		// A -Dtone value that is not a number throws NumberFormatException and fails the run.
		double tone = Double.parseDouble(System.getProperty("tone", "1000"));
		ShadowAudioRecord.setSource(Tones.sine(tone, 0.3));
		start().rtaToggle.performClick();
		run(1000);
		System.out.println("Tone " + tone + " Hz: SPL " + activity.splTextView.getText());

		String shot = System.getProperty("shot");
		if (shot != null) {
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			// This draw works because the class runs in NATIVE graphics mode; the bitmap takes the
			// size of the laid-out window.
			screen.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(shot)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + shot);
		}
	}
}
