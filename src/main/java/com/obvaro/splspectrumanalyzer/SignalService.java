/*
 * Plays a tone. Each start command first tears down any previous tone, then opens a mono 16-bit
 * AudioTrack at 44100 Hz in stream mode and starts a thread that writes sine samples to it until
 * stopTone clears the thread's flag. App.serviceRunning is set after the thread starts and cleared
 * on destroy, which is how the other screens learn whether a tone is playing.
 */
package com.obvaro.splspectrumanalyzer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;

// Plays a continuous sine tone of the frequency in the start intent
public class SignalService extends Service {

	static final String EXTRA_FREQUENCY = "frequency";
	
	int sampleRate = 44100;
	
	AudioTrack audioTrack;
	ToneThread toneThread;
	App app;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app = (App)getApplication();
		// Tearing down first means a repeated start with a new frequency replaces the old thread
		// and track instead of leaving them running.
		stopTone();
		
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.play();
		
		// If the intent has no frequency extra, the tone is 1000 Hz.
		toneThread = new ToneThread(intent.getDoubleExtra(EXTRA_FREQUENCY, 1000.0d));
		toneThread.start();
		app.serviceRunning = true;
		
		// The system does not recreate the service by itself after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopTone();
		if(app != null)
			app.serviceRunning = false;
		super.onDestroy();
	}
	
	private void stopTone() {
		if(toneThread != null) {
			toneThread.playing = false;
			try {
				// Waits for the thread's last write to return, so the track is stopped and
				// released only after nothing is writing to it.
				toneThread.join();
			} catch (InterruptedException e) {}
			toneThread = null;
		}
		
		if(audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	private class ToneThread extends Thread {
		
		volatile boolean playing = true;
		double frequency;
		
		ToneThread(double frequency) {
			this.frequency = frequency;
		}
		
		@Override
		public void run() {
			// 16-bit little-endian samples; the phase carries over from one buffer to the next so
			// the tone has no clicks.
			byte[] buffer = new byte[4096];
			double phase = 0.0d;
			// Example: 1000 Hz gives a step of 2π·1000/44100 ≈ 0.1425 rad, so one cycle spans 44.1
			// samples.
			double step = 2 * Math.PI * frequency / sampleRate;
			
			while(playing) {
				for (int i = 0; i < buffer.length; i += 2) {
					// Half of full scale, so the peak is about 16383.
					short sample = (short) (Math.sin(phase) * 0.5d * Short.MAX_VALUE);
					buffer[i] = (byte) sample;
					buffer[i + 1] = (byte) (sample >> 8);
					phase = (phase + step) % (2 * Math.PI);
				}
				audioTrack.write(buffer, 0, buffer.length);
			}
		}
	}
}
