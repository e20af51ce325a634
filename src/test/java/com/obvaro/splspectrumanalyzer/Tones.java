/*
 * Each read fills the requested slice with the next samples of the sine. A running sample index
 * lets successive reads join without a jump, and because amplitude is static and volatile, a
 * change made while capture runs applies to the next read.
 */
package com.obvaro.splspectrumanalyzer;

import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

// Microphone input for the tests and the launcher: a continuous sine at 44100 Hz
class Tones {

	static volatile double amplitude;

	static AudioRecordSource sine(final double frequency, double level) {
		amplitude = level;
		return new AudioRecordSource() {
			long sample = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, sample++)
					data[offset + i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * frequency * sample / 44100));
				return size;
			}
		};
	}
}
