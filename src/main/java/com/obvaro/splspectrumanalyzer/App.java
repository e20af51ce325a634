/*
 * Holds the app-wide state that the activities and the tone service share: the audio manager, the
 * one intent used to start and stop SignalService, its running and restart flags, and the settings
 * copied out of the default preferences. onCreate fills these once per process. loadSettings
 * copies the settings again whenever an activity resumes, so changes made on the settings screen
 * take effect without a restart.
 */
package com.obvaro.splspectrumanalyzer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

public class App extends Application {

	AudioManager audioManager;
	
	//Signal generator
	Intent serviceIntent;
	boolean serviceRunning = false;
	boolean restartService = false;
	
	//Settings
	int maxDb;
	/**
	 * One entry per key calibration0 to calibration20; a missing or malformed key gives 0.0.
	 */
	double[] calibration = new double[21];
	boolean showPeakFrequencies;
	boolean showSumLine;
	boolean useBluetooth;
	boolean useWiredHeadset;
	boolean feedbackEnabled;

	@Override
	public void onCreate() {
		super.onCreate();
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		serviceIntent = new Intent(this, SignalService.class);
		
		loadSettings();
	}
	
	// Reads the settings screen's values from the default preferences
	void loadSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The cast truncates toward zero, so an entry of "99.9" gives 99, and an empty entry gives
		// the default of 120.
		maxDb = (int) readNumber(sp, "maxDb", 120);
		for (int i = 0; i < calibration.length; i++) {
			calibration[i] = readNumber(sp, "calibration" + i, 0.0d);
		}
		
		showPeakFrequencies = sp.getBoolean("showPeakFrequencies", true);
		showSumLine = sp.getBoolean("showSumLine", true);
		useBluetooth = sp.getBoolean("useBluetooth", false);
		useWiredHeadset = sp.getBoolean("useWiredHeadset", false);
		// Inverted: feedback stays enabled on a fresh install until the rated flag is stored as
		// true.
		feedbackEnabled = !sp.getBoolean("rated", false);
	}
	
	// The settings screen stores numbers as text, so an empty or non-number entry gives the default.
	private static double readNumber(SharedPreferences sp, String key, double defaultValue) {
		try {
			return Double.parseDouble(sp.getString(key, ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
