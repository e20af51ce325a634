/*
 * Screen that starts and stops the tone service. A click that checks the toggle reads the typed
 * frequency, rejects anything outside 20 to 20000 Hz and starts SignalService with App's shared
 * intent; a click that unchecks it stops the service. On resume the toggle takes its state from
 * App.serviceRunning, which the service sets and clears, so it reflects a tone that was started or
 * stopped elsewhere.
 */
package com.obvaro.splspectrumanalyzer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvaro.splspectrumanalyzerpro.R;

public class SignalActivity extends Activity {

	EditText frequencyText;
	ToggleButton signalToggle;
	
	App app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signal);
		
		app = (App)getApplication();
		
		frequencyText = findViewById(R.id.editTextFrequency);
		signalToggle = findViewById(R.id.toggleButtonSignal);
		signalToggle.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(signalToggle.isChecked()) {
					double frequency;
					try {
						frequency = Double.parseDouble(frequencyText.getText().toString());
					} catch (NumberFormatException e) {
						// An empty or non-number entry becomes 0, which fails the range check
						// below and leads to the toast.
						frequency = 0.0d;
					}
					
					if(frequency < 20 || frequency > 20000) {
						Toast.makeText(getBaseContext(), getString(R.string.invalid_frequency), Toast.LENGTH_LONG).show();
						// Unchecks the toggle that this click had just checked, so the screen does
						// not show a tone as playing.
						signalToggle.setChecked(false);
						return;
					}
					
					// The frequency travels in app.serviceIntent, so MainActivity restarts the
					// same tone after a pause.
					app.serviceIntent.putExtra(SignalService.EXTRA_FREQUENCY, frequency);
					startService(app.serviceIntent);
				}
				else {
					stopService(app.serviceIntent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		signalToggle.setChecked(app.serviceRunning);
	}
}
