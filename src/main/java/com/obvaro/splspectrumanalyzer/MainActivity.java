/*
 * Shows a live microphone sound level and spectrum for three selectable channels, plus a compare
 * view that overlays all three. A SpectrumThread probes for a working AudioRecord and then loops:
 * it reads a block, applies a Hann window, runs a JTransforms FFT, turns the bins into calibrated
 * dB values, averages them into 20 logarithmic bands and builds AChartEngine series, which the UI
 * thread turns into a fresh chart view. The thread and the UI share the series arrays, the dataset
 * and the chartBusy flag, and use the activity as the lock for swapping the dataset. onCreate
 * builds the charts and listeners; onResume saves and redirects audio routing and restarts capture
 * if the RTA toggle is on; onPause restores routing, ends capture and releases the recorder.
 * Per-channel state is kept in three-slot arrays indexed by channel - 1.
 */
package com.obvaro.splspectrumanalyzer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mopub.mobileads.MoPubView;
import com.obvaro.splspectrumanalyzerpro.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.jtransforms.fft.DoubleFFT_1D;

import java.text.DecimalFormat;
import java.util.Arrays;

public class MainActivity extends Activity {

	/**
	 * Holds the recorder most recently published by a SpectrumThread. onPause releases it, and the
	 * thread clears it on exit only if it still points at that thread's own recorder.
	 */
	AudioRecord audioRecord;
	
	//Chart
	LinearLayout chartLayout;
    private GraphicalView chartView;
    /**
     * One chart view per channel. chartView is the one currently inside chartLayout, and the
     * capture thread replaces the entry for its channel on every redrawn cycle.
     */
    private GraphicalView[] charts = new GraphicalView[3];
    /**
     * Replaced by the capture thread on every cycle, under the activity lock. The UI thread builds
     * its next chart view from whichever dataset is current.
     */
    XYMultipleSeriesDataset dataset ; 
    XYMultipleSeriesRenderer renderer;
    
    /**
     * Chart type per series, in the same order as the dataset and the series renderers: peak
     * spectrum, peak sum, spectrum, sum, peak level, level.
     */
    String[] seriesTypes;
    
    //Series
	XYSeries sumSeries;
	/**
	 * Each array is indexed by channel - 1. The capture thread assigns new XYSeries objects to
	 * these slots instead of clearing the old ones, so any view that still holds an old object
	 * keeps its data.
	 */
	XYSeries[] spectrumSeries = new XYSeries[3];
	XYSeries[] levelSeries = new XYSeries[3];
	XYSeries[] peakSpectrumSeries = new XYSeries[3];
	XYSeries[] peakSumSeries = new XYSeries[3];
	XYSeries[] peakLevelSeries = new XYSeries[3];
	XYSeriesRenderer spectrumRenderer;
	XYSeriesRenderer peakSpectrumRenderer;
	XYSeriesRenderer levelRenderer;
	XYSeriesRenderer peakLevelRenderer;
	
	//GUI
	Button settingsButton;
	Button signalButton;
	Button channelButton1;
	Button channelButton2;
	Button channelButton3;
	Button compareButton;
	ToggleButton peakHoldToggle;
	ToggleButton rtaToggle;
	TextView splTextView;
	
	//SPL
	double[] peakLevels = new double[]{0.0d, 0.0d, 0.0d};
	/**
	 * Last overall level per channel in dB. peakLevels holds the highest level seen while peak
	 * hold is on, and is reset to 0 when peak hold is switched on.
	 */
	double[] splLevels = new double[3];
	double currentSpl = 0.0d;
	/**
	 * Rounds to one decimal place, so 73.46 is shown as "73.5".
	 */
	DecimalFormat formatter = new DecimalFormat("#0.0");
	
	//AudioBuffers
	short[] shortBuffer;
	/**
	 * Both buffers hold fftSize samples. Which one a read fills depends on use8BitFormat.
	 */
	byte[] byteBuffer;
    
	int densityDpi;
	
	//Ads
	MoPubView adView;
	
    int sampleRate = 44100;
    int bufferSize;
	/**
	 * With 2048, the FFT array holds 4096 doubles as interleaved real and imaginary pairs, and
	 * magnitudesDb holds 1024 bins up to half the sample rate.
	 */
	int fftSize = 2048;
	/**
	 * Rates are probed in this order, so the first one that works, highest first, is the one used.
	 */
	int[] sampleRates = new int[]{44100, 22050, 16000, 11025, 8000};
	/**
	 * Written by every probe in findWorkingAudioRecord. After a successful return it matches the
	 * format of the returned recorder.
	 */
	boolean use8BitFormat = false;
	/**
	 * channel is the selected slot, from 1 to 3. recordingChannel is copied from it at the start
	 * of each capture cycle, so all writes in one cycle go to the same slot even if the user
	 * switches mid-cycle.
	 */
	int channel = 1;
	int recordingChannel = 1;
	/**
	 * True while a channel button restores the toggles, so that turning peak hold back on through
	 * setChecked does not reset that channel's held level.
	 */
	boolean switchingChannel = false;
	boolean compareMode = false;
	boolean[] rtaEnabled = new boolean[]{false, false, false};
	boolean[] peakHoldEnabled = new boolean[]{false, false, false};
	/**
	 * Set while a dataset swap or a chart rebuild is in progress. The UI runnable checks it and
	 * skips the rebuild for that cycle instead of blocking.
	 */
	volatile boolean chartBusy = false;
	
	//Audio Routing
	boolean savedBluetoothScoOn = false;
	/**
	 * Routing captured in onResume before this screen changes it, and written back in onPause.
	 */
	boolean savedSpeakerphoneOn = false;
	boolean savedWiredHeadsetOn = false;
	int savedAudioMode = AudioManager.MODE_NORMAL;

	/**
	 * A running thread keeps looping only while this field still refers to it, so assigning a new
	 * thread or null here ends the old one after its current cycle.
	 */
	volatile SpectrumThread captureThread;
	int readCount;
	
	//Fft
	DoubleFFT_1D fft;
	/**
	 * Twice fftSize because complexForward works on interleaved real and imaginary values.
	 */
	int fftBufferLength;
	double[]    windowedInput;
	double[]    fftBuffer;
	double[]    magnitudesDb;
	
	//Application
    App app;

    public MainActivity() {
    	// With fftSize 2048 this gives 4096-element FFT and window arrays and 1024 magnitude bins.
    	fftBufferLength = 2 * fftSize;
    	fft = new DoubleFFT_1D(fftSize);
    	fftBuffer = new double[fftBufferLength];
    	windowedInput = new double[fftBufferLength];
    	magnitudesDb = new double[fftSize / 2];
    	shortBuffer = new short[fftSize];
    	byteBuffer = new byte[fftSize];
    }
    
    // Tries sample rates, formats and buffer sizes until a recorder delivers data
	public AudioRecord findWorkingAudioRecord(){
        // Nested loops try rates from high to low, 16-bit before 8-bit, mono only, and buffer
        // multipliers 1, 2, 4 and 8. The first recorder that starts, reads fftSize samples without
        // an error code and stops is returned. It is left stopped but not released, so the caller
        // must start it and later release it.
        short[] audioDataTmp = new short[fftSize];
        
        for (int i = 0; i < audioDataTmp.length; i++)
            audioDataTmp[i] = 0;

        AudioRecord audioRecordTmp = null;

        for (int sampleRateTmp : sampleRates) {
            for (short audioFormatTmp : new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
                for (short channelConfigTmp : new short[] { AudioFormat.CHANNEL_IN_MONO }) {
                	
                    for (int bufferSizeMultiplier : new int[] { 1, 2, 4, 8 }) {

                    	int bufferSizeInBytesTmp;
                    	
                    	try {                    	
		                    // Set before the probe so that, on success, the flag already describes
		                    // the recorder that is returned.
		                    if(audioFormatTmp == AudioFormat.ENCODING_PCM_8BIT) {
		                    	use8BitFormat = true;
		                    } else {
		                    	use8BitFormat = false;
		                    }
		
	                    	bufferSize = AudioRecord.getMinBufferSize(sampleRateTmp, channelConfigTmp, audioFormatTmp);
	                    	bufferSizeInBytesTmp = bufferSize;
                    	} catch (Exception ie){
                    		continue;
                    	}

                    	try {
	                    	// Any minimum size other than ERROR_BAD_VALUE is raised to at least 2
	                    	// * fftSize bytes, which is 4096. That makes the check below pass for
	                    	// every such result.
	                    	if(bufferSizeInBytesTmp != AudioRecord.ERROR_BAD_VALUE){
	                    		if (bufferSize < 2 * fftSize) {
	                    			bufferSize = 2 * fftSize;
	                    		}
	                    	}
	                    		    		
		                    if(bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize >= 2 * fftSize) {
		                    	// Only one probe recorder is kept alive: the previous one is
		                    	// released before the next is built.
		                    	if(audioRecordTmp != null) {
		                    		try {
		                    			audioRecordTmp.release();
		                    		} catch (Exception ie){}
		                    	}
		                    	
		                    	
		                    	try{
			                    	audioRecordTmp = new AudioRecord(MediaRecorder.AudioSource.MIC,
		                                    sampleRateTmp, channelConfigTmp, audioFormatTmp,
		                                    bufferSizeMultiplier * bufferSize);
		                    	} catch (Exception ie){
		                    		continue;
		                    	}

		                    	try{
			                     	audioRecordTmp.startRecording();

			                    	// The test read is always into a short array. Any count that
			                    	// is not one of the two error codes, zero included, counts as
			                    	// success.
			                    	int readCountTmp = audioRecordTmp.read(audioDataTmp, 0, fftSize);
			                    	
			                    	audioRecordTmp.stop();
			                    	
			                    	if(readCountTmp != AudioRecord.ERROR_INVALID_OPERATION
			                    			&& readCountTmp != AudioRecord.ERROR_BAD_VALUE){
			                            return audioRecordTmp;
			                    	}
		                    	} catch (Exception e){}
		                    }
                    	} catch (Exception ie){
                    		continue;
                    	}
                    }
                }
            }
            
        }
        // When nothing works the last probe is released and the result is null. SpectrumThread
        // then reaches the catch that shows the error toast, and its loop does not start.
        if(audioRecordTmp != null)
        	audioRecordTmp.release();
        return null;
    }
	
    /**
     * Must run after densityDpi, app and chartLayout are set, because text sizes, margins,
     * gradients and the y-axis maximum come from them. It builds the series for all three
     * channels, one shared dataset and renderer, and one chart view per channel, then shows the
     * view for the current channel.
     */
    private void initCharts() {
    	sumSeries = new XYSeries("");
    	
    	for (int k = 0; k < peakSpectrumSeries.length; ++k) {
			spectrumSeries[k] = new XYSeries("");
			levelSeries[k] = new XYSeries("");
			peakSpectrumSeries[k] = new XYSeries("");
			peakSumSeries[k] = new XYSeries("");
			peakLevelSeries[k] = new XYSeries("");
    	}
    	
    	// Fills 20 band slots, x 0 to 19, with -1 dB, which is below the y-axis minimum of 0, so
    	// the first chart shows empty bars.
    	for(int j = 0; j < 20; ++j) {
    		sumSeries.add(j, -1d);
    		for (int k = 0; k < spectrumSeries.length; ++k) {
    			spectrumSeries[k].add(j, -1d);
			}
    	}
    		
    	// The renderers added further down and seriesTypes follow this same order, which the
    	// combined chart needs to match each series with its renderer and type.
    	dataset = new XYMultipleSeriesDataset();
    	dataset.addSeries(peakSpectrumSeries[channel-1]);
    	dataset.addSeries(peakSumSeries[channel-1]);
       	dataset.addSeries(spectrumSeries[channel-1]);
    	dataset.addSeries(sumSeries);
    	dataset.addSeries(peakLevelSeries[channel-1]);
    	dataset.addSeries(levelSeries[channel-1]);
    		      
    	spectrumRenderer = new XYSeriesRenderer();
    	spectrumRenderer.setAnnotationsColor(Color.YELLOW);
    	// densityDpi / 15 is integer division: 480 dpi gives 32, and 320 dpi gives 21.
    	spectrumRenderer.setAnnotationsTextSize(densityDpi / 15);
    	spectrumRenderer.setAnnotationsTextAlign(Paint.Align.CENTER);
    	spectrumRenderer.setGradientEnabled(true);
    	spectrumRenderer.setGradientStart(0.0d, Color.YELLOW);
    	// The bar gradient reaches red 30 dB below the axis maximum. For maxDb 120 that is at 90
    	// dB.
    	spectrumRenderer.setGradientStop(app.maxDb - 30, Color.RED);
    	
    	peakSpectrumRenderer = new XYSeriesRenderer();
    	peakSpectrumRenderer.setAnnotationsColor(Color.LTGRAY);
    	peakSpectrumRenderer.setAnnotationsTextSize(densityDpi / 15);
    	peakSpectrumRenderer.setAnnotationsTextAlign(Paint.Align.CENTER);
    	peakSpectrumRenderer.setGradientEnabled(true);
    	peakSpectrumRenderer.setGradientStart(0.0d, Color.LTGRAY);
    	peakSpectrumRenderer.setGradientStop(app.maxDb - 30, Color.GRAY);
    	
    	levelRenderer = new XYSeriesRenderer();
    	levelRenderer.setGradientEnabled(true);
    	levelRenderer.setGradientStart(0.0d, Color.GREEN);
    	levelRenderer.setGradientStop(app.maxDb, Color.RED);
    	
    	peakLevelRenderer = new XYSeriesRenderer();
    	peakLevelRenderer.setGradientEnabled(true);
    	peakLevelRenderer.setGradientStart(0.0d, Color.WHITE);
    	peakLevelRenderer.setGradientStop(app.maxDb, Color.DKGRAY);
    	
    	SimpleSeriesRenderer sumRenderer = new XYSeriesRenderer();
    	sumRenderer.setColor(Color.GREEN);

    	SimpleSeriesRenderer peakSumRenderer = new XYSeriesRenderer();
    	peakSumRenderer.setColor(Color.DKGRAY);
    	
    	renderer = new XYMultipleSeriesRenderer();
    	renderer.setAxisTitleTextSize(densityDpi / 15);
    	renderer.setXTitle("Frequency [Hz]");
    	// Zero numeric labels, so only the text labels added below appear on the x axis.
    	renderer.setXLabels(0);
    	// Slot -1 holds the overall level bar, labelled "S". Band bars sit at 0 to 19, and 19.5
    	// leaves room for the last bar.
    	renderer.setXAxisMin(-1.0d);
    	renderer.setXAxisMax(19.5d);
    	renderer.setYTitle("SPL [dB]");
    	renderer.setYAxisMin(0.0d);
    	renderer.setYLabels(12);
    	renderer.setYLabelsAlign(Paint.Align.RIGHT);
    	renderer.setYAxisMax(app.maxDb);
    	renderer.setBarSpacing(0.1d);
    	renderer.setShowGrid(true);
    	renderer.setAntialiasing(true);
    	renderer.setPanEnabled(false, false);
    	renderer.setZoomEnabled(false, false);
    	renderer.setShowLegend(false);
    	
    	renderer.addSeriesRenderer(peakSpectrumRenderer);
    	renderer.addSeriesRenderer(peakSumRenderer);
    	renderer.addSeriesRenderer(spectrumRenderer);
    	renderer.addSeriesRenderer(sumRenderer);
    	renderer.addSeriesRenderer(peakLevelRenderer);
    	renderer.addSeriesRenderer(levelRenderer);
    	
    	// The left and bottom margins grow with screen density. At 480 dpi they are 80 and 21
    	// pixels.
    	renderer.setMargins(new int[]{0, densityDpi / 6, densityDpi / 22, 0});
    	
    	renderer.setLabelsTextSize(densityDpi/15);
    	renderer.addXTextLabel(-1.0d, "S");
    	
		// audioRecord is still null when this runs from onCreate, so the call throws and the
		// labels are computed for 44100 Hz.
		try{
				sampleRate = audioRecord.getSampleRate();
		} catch (Exception ex){
			sampleRate = 44100;
		}
    	
    	// Uses the same band spacing as the capture loop. Slot k is centred on bin
    	// round(1.41^(k+1)), and its label is (bin + 0.5) * sampleRate / fftSize. For k = 0, bin 1
    	// gives 1.5 * 44100 / 2048, about 32, shown as "30". For k = 12, bin 87 gives 1884, shown
    	// as "1.8k". The bound is tested before j is updated, so the last slot added is k = 19,
    	// where j first passes 727.
    	for(int j = 0, k = 0; j < fftSize / 2 / 1.41 + 1; ++k) {
    		j = (int)Math.round(Math.pow(1.41, k+1));
    		
    		int freqLabel = (int)((j + 0.5d) * sampleRate / fftSize);
    		
    		String label = (freqLabel > 10000) ? Integer.toString((int)(freqLabel / 1000d)) + "k" 
    				: ((freqLabel > 1000) ? Double.toString((int)(freqLabel / 100d) / 10d) + "k"
    				: Integer.toString((int)(freqLabel / 10d) * 10));
    		
    		// Only even slots carry text. Odd slots get an empty label.
    		if(k % 2 != 0) {
    			label = "";
    		}
    		
    		renderer.addXTextLabel(k, label);
    	}
    	
    	seriesTypes = new String[]{"Bar", "Line", "Bar", "Line", "Bar", "Bar"};
    	
    	// All three views are built from the same dataset and renderer. They only start to differ
    	// once the capture thread rebuilds a channel's entry.
    	for (int k = 0; k < charts.length; ++k) {
    		charts[k] = ChartFactory.getCombinedXYChartView(this, dataset, renderer, seriesTypes);
    	}
    	chartView = charts[channel-1];

    	chartLayout.addView(chartView);
    }


	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// densityDpi and chartLayout must be set before initCharts, which reads both.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		app = (App)getApplication();
		
        densityDpi = getResources().getDisplayMetrics().densityDpi;
		
		chartLayout = findViewById(R.id.chart);

    	initCharts();
    	
    	splTextView = findViewById(R.id.textViewSPL);
    	
    	peakHoldToggle = findViewById(R.id.toggleButtonPeakHold);
    	peakHoldToggle.getBackground().setAlpha(getResources().getInteger(R.integer.buttonAlpha));
    	// Acts on whatever channel is selected at the moment of the event. Switching peak hold on
    	// resets the held level unless the change comes from a channel button restoring the state.
    	peakHoldToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					peakHoldEnabled[channel-1] = true;
					if(!switchingChannel)
						peakLevels[channel-1] = 0.0d;
				}
				else {
					peakHoldEnabled[channel-1] = false;
				}
			}
		});
    	
    	rtaToggle = findViewById(R.id.toggleButtonRTA);
    	rtaToggle.getBackground().setAlpha(getResources().getInteger(R.integer.buttonAlpha));
    	// Checking starts a new capture thread, and any earlier one stops because captureThread no
    	// longer refers to it. Unchecking clears the flag for the current channel and detaches the
    	// thread. Because of the null check on captureThread, unchecking with no thread running
    	// leaves rtaEnabled unchanged.
    	rtaToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rtaEnabled[channel-1] = true;
					captureThread = new SpectrumThread();
					captureThread.start();
				}
				else if(captureThread != null) {
					rtaEnabled[channel-1] = false;
					captureThread.interrupt();
					captureThread = null;
				}
			}
		});
    	
    	settingsButton = findViewById(R.id.buttonSettings);
    	settingsButton.getBackground().setAlpha(getResources().getInteger(R.integer.buttonAlpha));
    	settingsButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), PrefsActivity.class));
			}
		});
    	
    	signalButton = findViewById(R.id.buttonSignal);
    	signalButton.getBackground().setAlpha(getResources().getInteger(R.integer.buttonAlpha));
    	signalButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), SignalActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
    		
    	});
    	
    	channelButton1 = findViewById(R.id.button1);
    	channelButton1.getBackground().setAlpha(getResources().getInteger(R.integer.buttonAlpha));
    	channelButton1.setOnClickListener(new OnClickListener() {
			
			// channel is set first so that the toggle listeners fired by setChecked act on the new
			// channel. OnCheckedChangeListener only fires when the state actually changes. If the
			// new channel's RTA flag differs from the toggle, capture is started or stopped here.
			// If both are on, the running thread simply picks up the new channel on its next
			// cycle.
			public void onClick(View v) {
				channel = 1;
				switchingChannel = true;
				compareMode = false;
				compareButton.setText(getString(R.string.compare));
				
				if(peakHoldEnabled[channel-1])
					peakHoldToggle.setChecked(true);
				else
					peakHoldToggle.setChecked(false);
				
				if(rtaEnabled[channel-1])
					rtaToggle.setChecked(true);
				else 
					rtaToggle.setChecked(false);
				
				// Colour bands are below 70 dB green, 70 up to 100 yellow, and 100 and above red.
				// For example, 85.2 is yellow.
				splTextView.setText(formatter.format(splLevels[channel-1]) + " dB");
				
				if(splLevels[channel-1] < 70)
					splTextView.setTextColor(Color.GREEN);
				else if(splLevels[channel-1] < 100)
					splTextView.setTextColor(Color.YELLOW);
				else
					splTextView.setTextColor(Color.RED);
				
		        // Shows the stored view for the new channel, which holds its most recent rebuilt
		        // chart.
		        chartLayout.removeView(chartView);
		        chartView = charts[channel-1];
				chartLayout.addView(chartView);
				switchingChannel = false;
			}
		});
    	
    	channelButton2 = findViewById(R.id.button2);
    	channelButton2.getBackground().setAlpha(getResources().getInteger(R.integer.buttonAlpha));
    	channelButton2.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				channel = 2;
				switchingChannel = true;
				compareMode = false;
				compareButton.setText(getString(R.string.compare));
				
				if(peakHoldEnabled[channel-1])
					peakHoldToggle.setChecked(true);
				else
					peakHoldToggle.setChecked(false);
				
				if(rtaEnabled[channel-1])
					rtaToggle.setChecked(true);
				else 
					rtaToggle.setChecked(false);
				
				splTextView.setText(formatter.format(splLevels[channel-1]) + " dB");
				
				if(splLevels[channel-1] < 70)
					splTextView.setTextColor(Color.GREEN);
				else if(splLevels[channel-1] < 100)
					splTextView.setTextColor(Color.YELLOW);
				else
					splTextView.setTextColor(Color.RED);
				
		        chartLayout.removeView(chartView);
		        chartView = charts[channel-1];
				chartLayout.addView(chartView);
				switchingChannel = false;
			}
		});
    	
    	channelButton3 = findViewById(R.id.button3);
    	channelButton3.getBackground().setAlpha(getResources().getInteger(R.integer.buttonAlpha));
    	channelButton3.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				channel = 3;
				switchingChannel = true;
				compareMode = false;
				compareButton.setText(getString(R.string.compare));
				
				if(peakHoldEnabled[channel-1])
					peakHoldToggle.setChecked(true);
				else
					peakHoldToggle.setChecked(false);
				
				if(rtaEnabled[channel-1])
					rtaToggle.setChecked(true);
				else 
					rtaToggle.setChecked(false);
				
				splTextView.setText(formatter.format(splLevels[channel-1]) + " dB");
				
				if(splLevels[channel-1] < 70)
					splTextView.setTextColor(Color.GREEN);
				else if(splLevels[channel-1] < 100)
					splTextView.setTextColor(Color.YELLOW);
				else
					splTextView.setTextColor(Color.RED);
				
		        chartLayout.removeView(chartView);
		        chartView = charts[channel-1];
				chartLayout.addView(chartView);
				switchingChannel = false;
			}
		});
    	
    	compareButton = findViewById(R.id.buttonComp);
    	compareButton.getBackground().setAlpha(getResources().getInteger(R.integer.buttonAlpha));
    	compareButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
		    	
				//Start compare mode
				if(compareButton.getText().toString().equals(getString(R.string.compare))){
					// The button's own label decides the mode. Compare mode stops the capture
					// thread's UI updates because the runnable checks compareMode.
					compareMode = true;
					buildCompareChart();
					// Zero formats as "0.0 dB"; compare mode has no single level to show.
					splTextView.setText(formatter.format(0) + " dB");
					splTextView.setTextColor(Color.GREEN);
					compareButton.setText(getString(R.string.back));
				}
				//Stop compare mode
				else {
					// Leaving compare mode restores the toggles, the level text and the
					// single-channel view exactly as a channel button does, but without setting
					// switchingChannel.
					compareMode = false;
					
					if(peakHoldEnabled[channel-1])
						peakHoldToggle.setChecked(true);
					else
						peakHoldToggle.setChecked(false);
					
					if(rtaEnabled[channel-1])
						rtaToggle.setChecked(true);
					else 
						rtaToggle.setChecked(false);
					
					splTextView.setText(formatter.format(splLevels[channel-1]) + " dB");
					
					if(splLevels[channel-1] < 70)
						splTextView.setTextColor(Color.GREEN);
					else if(splLevels[channel-1] < 100)
						splTextView.setTextColor(Color.YELLOW);
					else
						splTextView.setTextColor(Color.RED);
					
			        chartLayout.removeView(chartView);
			        chartView = charts[channel-1];
					chartLayout.addView(chartView);
					compareButton.setText(getString(R.string.compare));
				}
			}
		});
    	
    	adView = findViewById(R.id.adView);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Feedback entries are only inflated when app.feedbackEnabled is set.
		if(app.feedbackEnabled){
			getMenuInflater().inflate(R.menu.main, menu);
		}
		else {
			getMenuInflater().inflate(R.menu.main_no_feedback, menu);	
		}
		
		return true;
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before the activity itself.
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		
		// Every branch falls through to the superclass call, so the return value comes from
		// Activity.
		switch (item.getItemId()) {
        case R.id.menu_settings:
        	Intent intentSettings = new Intent(this, PrefsActivity.class);
        	startActivity(intentSettings);
            break;
        case R.id.menu_pro:
        	Intent intentPro = new Intent(Intent.ACTION_VIEW, 
        			Uri.parse("https://play.google.com/store/apps/details?id=com.obvaro.splspectrumanalyzerpro"));
            startActivity(intentPro);
            break;
        case R.id.menu_privacy:
        	Intent intentPrivacy = new Intent(Intent.ACTION_VIEW, 
        			Uri.parse("http://www.developer.example/privacy"));
            startActivity(intentPrivacy);
            break;
        case R.id.menu_feedback:
        	showFeedbackDialog();
        	break;
		default:
			break;
        }
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Restores the routing saved in onResume, ends capture, releases the recorder and stops
		// the service. Whether the service was running is remembered so that onResume can restart
		// it.
		super.onPause();
		
		app.audioManager.setBluetoothScoOn(savedBluetoothScoOn);
        app.audioManager.stopBluetoothSco();
        app.audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        app.audioManager.setWiredHeadsetOn(savedWiredHeadsetOn);
        app.audioManager.setMode(savedAudioMode);
		
		// The RTA flag is cleared here, but the toggle stays checked, so onResume starts capture
		// again.
		if(captureThread != null){
			rtaEnabled[channel-1] = false;
			captureThread.interrupt();
			captureThread = null;
		}
		
		if(audioRecord != null) {
			try{
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			} catch(Exception ie){}
		}
		
		// Equivalent to restartService = serviceRunning.
		if(!app.serviceRunning)
			app.restartService = false;
		else
			app.restartService = true;
		stopService(app.serviceIntent);
	}

	@Override
	protected void onResume() {
		// Saves the current routing first so onPause can put it back. It then routes input through
		// Bluetooth SCO, the wired headset or the speakerphone, in that order of preference, and
		// switches to in-call mode.
		super.onResume();
		
		ActivityHelper.onActivityResumed(this);
		
		savedAudioMode = app.audioManager.getMode();
		savedBluetoothScoOn = app.audioManager.isBluetoothScoOn();
        savedSpeakerphoneOn = app.audioManager.isSpeakerphoneOn();
        savedWiredHeadsetOn = app.audioManager.isWiredHeadsetOn();
		
        if(app.useBluetooth){
        	app.audioManager.startBluetoothSco();
        	app.audioManager.setBluetoothScoOn(true);
        }
        else if(app.useWiredHeadset) {
        	app.audioManager.setBluetoothScoOn(false);
        	app.audioManager.stopBluetoothSco();
        	app.audioManager.setWiredHeadsetOn(true);
        	app.audioManager.setSpeakerphoneOn(false);
        }
        else{
        	app.audioManager.setBluetoothScoOn(false);
        	app.audioManager.stopBluetoothSco();
        	app.audioManager.setSpeakerphoneOn(true);
        	app.audioManager.setWiredHeadsetOn(false);
        }
        
    	app.audioManager.setMode(AudioManager.MODE_IN_CALL);
        
		// Re-applied on every resume, so the gradients and the y axis follow the current
		// app.maxDb.
		spectrumRenderer.setGradientStop(app.maxDb - 30, Color.RED);
    	peakSpectrumRenderer.setGradientStop(app.maxDb - 30, Color.GRAY);
    	levelRenderer.setGradientStop(app.maxDb, Color.RED);
    	peakLevelRenderer.setGradientStop(app.maxDb, Color.DKGRAY);
		renderer.setYAxisMax(app.maxDb);
		
		// Starts the service only if onPause found it running, then clears the flag.
		if(app.restartService){
			startService(app.serviceIntent);
			app.restartService = false;
		}
		
		// onPause cleared the RTA flag and the thread, so a checked toggle is enough to start a
		// new capture thread.
		if(rtaToggle.isChecked()){
			rtaEnabled[channel-1] = true;
			captureThread = new SpectrumThread();
			captureThread.start();
		}
	}
    
    /**
     * Two-step dialog tree. "Yes" asks about rating, and a second "Yes" there stores rated = true
     * and opens the store page. "No" asks about sending feedback by email. "Cancel" just closes
     * the dialog. Neither dialog can be dismissed by back or an outside touch.
     */
    public void showFeedbackDialog() {   
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(R.string.do_you_like)
               .setCancelable(false)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                        builder2.setMessage(R.string.would_you_rate)
                               .setCancelable(false)
                               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                        SharedPreferences.Editor ed = sp.edit();
                                        ed.putBoolean("rated", true);
                                        // commit writes the preference synchronously, before the
                                        // store page opens.
                                        ed.commit();
                                       
                            	        Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
                            	        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            	        // Opens the store in its own task with no history entry.
                            	        // If no app handles the market scheme, the web page is
                            	        // opened instead.
                            	        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            	                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            	                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            	        try {
                            	            startActivity(goToMarket);
                            	        } catch (ActivityNotFoundException e) {
                            	            startActivity(new Intent(Intent.ACTION_VIEW,
                            	                    Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
                            	        }
                                   }
                               })
                               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                   }
                               });
                        AlertDialog alert2 = builder2.create();
                        alert2.show();
                   }
               })
               .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
           	      public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               })
               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                        builder2.setMessage(R.string.would_you_send)
                               .setCancelable(false)
                               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                       
                                        // SENDTO with a mailto URI offers only apps that handle
                                        // that scheme. Failures to start the chooser are ignored.
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse("mailto:feedback@developer.example"));
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "My feedback: " + getBaseContext().getPackageName());
                                        try {
                                            startActivity(Intent.createChooser(intent, "Send email using..."));
                                        } catch (Exception ie){}
                                   }
                               })
                               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                   }
                               });
                        AlertDialog alert2 = builder2.create();
                        alert2.show();
                   }
               });
        AlertDialog alert = builder1.create();
        alert.show();
   }
   
 	/**
 	 * Builds a one-off overlay of all three channels: for each channel, peak spectrum and spectrum
 	 * as lines, and peak level and level as circles, coloured red, green and blue with lighter
 	 * tones for peaks. It holds the series objects that exist at the click. The capture thread
 	 * assigns new objects instead of changing these and skips chart updates in compare mode, so
 	 * this view stays fixed until Back is pressed.
 	 */
 	private void buildCompareChart() {
 	   XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset(); 
 	   for (int k = 0; k < spectrumSeries.length; k++) {
 		   dataset.addSeries(peakSpectrumSeries[k]);
 		   dataset.addSeries(spectrumSeries[k]);
 		   dataset.addSeries(peakLevelSeries[k]);
 		   dataset.addSeries(levelSeries[k]);
 	   }     
 	   
 	  XYSeriesRenderer spectrumRenderer1 = new XYSeriesRenderer();
 	  XYSeriesRenderer spectrumRenderer2 = new XYSeriesRenderer();
 	  XYSeriesRenderer spectrumRenderer3 = new XYSeriesRenderer();
 	  XYSeriesRenderer peakSpectrumRenderer1 = new XYSeriesRenderer();
 	  XYSeriesRenderer peakSpectrumRenderer2 = new XYSeriesRenderer();
 	  XYSeriesRenderer peakSpectrumRenderer3 = new XYSeriesRenderer();
 	  XYSeriesRenderer levelRenderer1 = new XYSeriesRenderer();
 	  XYSeriesRenderer levelRenderer2 = new XYSeriesRenderer();
 	  XYSeriesRenderer levelRenderer3 = new XYSeriesRenderer();
 	  XYSeriesRenderer peakLevelRenderer1 = new XYSeriesRenderer();
 	  XYSeriesRenderer peakLevelRenderer2 = new XYSeriesRenderer();
 	  XYSeriesRenderer peakLevelRenderer3 = new XYSeriesRenderer();
 	        
 	  // Float.MIN_VALUE text size and black annotation colour keep the peak frequency labels of
 	  // the series out of sight in this view.
 	  spectrumRenderer1.setAnnotationsTextSize(Float.MIN_VALUE);
 	  spectrumRenderer2.setAnnotationsTextSize(Float.MIN_VALUE);
 	  spectrumRenderer3.setAnnotationsTextSize(Float.MIN_VALUE);
 	  peakSpectrumRenderer1.setAnnotationsTextSize(Float.MIN_VALUE);
 	  peakSpectrumRenderer2.setAnnotationsTextSize(Float.MIN_VALUE);
 	  peakSpectrumRenderer3.setAnnotationsTextSize(Float.MIN_VALUE);
 	        
 	  spectrumRenderer1.setAnnotationsColor(Color.BLACK);
 	  spectrumRenderer2.setAnnotationsColor(Color.BLACK);
 	  spectrumRenderer3.setAnnotationsColor(Color.BLACK);
 	  peakSpectrumRenderer1.setAnnotationsColor(Color.BLACK);
 	  peakSpectrumRenderer2.setAnnotationsColor(Color.BLACK);
 	  peakSpectrumRenderer3.setAnnotationsColor(Color.BLACK);

 	  spectrumRenderer1.setColor(Color.RED);
 	  spectrumRenderer2.setColor(Color.GREEN);
 	  spectrumRenderer3.setColor(Color.BLUE);
 	  peakSpectrumRenderer1.setColor(Color.rgb(255, 180, 180));
 	  peakSpectrumRenderer2.setColor(Color.rgb(180, 255, 180));
 	  peakSpectrumRenderer3.setColor(Color.rgb(180, 180, 255));
 	        
 	  levelRenderer1.setColor(Color.RED);
 	  levelRenderer1.setPointStyle(PointStyle.CIRCLE);
 	  // Point stroke grows with density. At 480 dpi it is 12.
 	  levelRenderer1.setPointStrokeWidth(densityDpi / 40);
 	  levelRenderer2.setColor(Color.GREEN);
 	  levelRenderer2.setPointStyle(PointStyle.CIRCLE);
 	  levelRenderer2.setPointStrokeWidth(densityDpi / 40);
 	  levelRenderer3.setColor(Color.BLUE);
 	  levelRenderer3.setPointStyle(PointStyle.CIRCLE);
 	  levelRenderer3.setPointStrokeWidth(densityDpi / 40);
 	  peakLevelRenderer1.setColor(Color.rgb(255, 180, 180));
 	  peakLevelRenderer1.setPointStyle(PointStyle.CIRCLE);
 	  peakLevelRenderer1.setPointStrokeWidth(densityDpi / 40);
 	  peakLevelRenderer2.setColor(Color.rgb(180, 255, 180));
 	  peakLevelRenderer2.setPointStyle(PointStyle.CIRCLE);
 	  peakLevelRenderer2.setPointStrokeWidth(densityDpi / 40);
 	  peakLevelRenderer3.setColor(Color.rgb(180, 180, 255));
 	  peakLevelRenderer3.setPointStyle(PointStyle.CIRCLE);
 	  peakLevelRenderer3.setPointStrokeWidth(densityDpi / 40);
 	  
 	  XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
 	  mRenderer.setAxisTitleTextSize(densityDpi / 15);
 	  mRenderer.setXTitle("Frequency [Hz]");
 	  mRenderer.setXLabels(0);
 	  mRenderer.setXAxisMin(-1.0d);
 	  mRenderer.setXAxisMax(19.5d);
 	  mRenderer.setYTitle("SPL [dB]");
 	  mRenderer.setYAxisMin(0.0d);
 	  mRenderer.setYLabels(12);
 	  mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
 	  mRenderer.setYAxisMax(app.maxDb);
 	  mRenderer.setBarSpacing(0.1d);
 	  mRenderer.setShowGrid(true);
 	  mRenderer.setAntialiasing(true);
 	  mRenderer.setPanEnabled(false, false);
 	  mRenderer.setZoomEnabled(false, false);
 	  mRenderer.setShowLegend(false);
 	        
 		mRenderer.setMargins(new int[]{0, densityDpi / 6, densityDpi / 22, 0});
 	        
 		mRenderer.setLabelsTextSize(densityDpi/15);
 		mRenderer.addXTextLabel(-1.0d, "S");
 		
 		// Renderer order follows the dataset: per channel peak spectrum, spectrum, peak level, level
 		mRenderer.addSeriesRenderer(peakSpectrumRenderer1);
 		mRenderer.addSeriesRenderer(spectrumRenderer1);
 		mRenderer.addSeriesRenderer(peakLevelRenderer1);
 		mRenderer.addSeriesRenderer(levelRenderer1);
 		mRenderer.addSeriesRenderer(peakSpectrumRenderer2);
 		mRenderer.addSeriesRenderer(spectrumRenderer2);
 		mRenderer.addSeriesRenderer(peakLevelRenderer2);
 		mRenderer.addSeriesRenderer(levelRenderer2);
 		mRenderer.addSeriesRenderer(peakSpectrumRenderer3);
 		mRenderer.addSeriesRenderer(spectrumRenderer3);
 		mRenderer.addSeriesRenderer(peakLevelRenderer3);
 		mRenderer.addSeriesRenderer(levelRenderer3);
 	        
 		// Same slot labelling as in initCharts, using the sampleRate field as it stands now.
 		for(int j = 0, k = 0; j < fftSize / 2 / 1.41 + 1; ++k) {
 				j = (int)Math.round(Math.pow(1.41, k+1));
 		        
 		        int freqLabel = (int)((j + 0.5d) * sampleRate / fftSize);
 		        
 		        String label = (freqLabel > 10000) ? Integer.toString((int)(freqLabel / 1000d)) + "k" 
 		        		: ((freqLabel > 1000) ? Double.toString((int)(freqLabel / 100d) / 10d) + "k"
 		        		: Integer.toString((int)(freqLabel / 10d) * 10));
 		        
 		        if(k % 2 != 0) {
 		        	label = "";
 		        }
 		        
 		        mRenderer.addXTextLabel(k, label);
 		}
 		
 		// Four types per channel, matching the dataset and renderer order above.
 		String[] types = new String[]{"Line", "Line", "Scatter", "Scatter", "Line", "Line", "Scatter", "Scatter", "Line", "Line", "Scatter", "Scatter"};
 		
 		GraphicalView compareChart = ChartFactory.getCombinedXYChartView(this, dataset, mRenderer, types);
 		
 	    // Replaces the shown view without touching charts[], so switching a channel or pressing
 	    // Back brings the stored view back.
 	    chartLayout.removeView(chartView);
 	    chartView = compareChart;
 		chartLayout.addView(chartView);
 	}

	/**
	 * The capture loop. Its life depends on captureThread, the RTA flag for the selected channel
	 * and the recorder's state. It is started by the RTA toggle or onResume, and it stops and
	 * releases its recorder when it leaves the loop.
	 */
	private class SpectrumThread extends Thread{
		
		@Override
		public void run(){
			super.run();

			// Both arrays have fftSize entries, so one loop clears both.
			for (int k = 0; k < shortBuffer.length; k++){
 	        	shortBuffer[k] = 0;
 	        	byteBuffer[k] = 0;
 	        }
			
			// The thread reads and releases only its own recorder, so onPause or a thread that
			// starts after it cannot null or release the recorder under its read.
			AudioRecord recorder = findWorkingAudioRecord();
			// Published so that onPause can stop and release the recorder.
			audioRecord = recorder;
			
			try{
				// A null recorder throws here, shows the toast, and keeps the loop from starting
				// because the loop checks for null.
				recorder.startRecording();
				// Peak labels use the rate that the recorder was found at.
				sampleRate = recorder.getSampleRate();
			 	readCount = recorder.read(shortBuffer, 0, fftSize);
			} catch (Exception ie){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
			 			Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
					}
				});
			}
			
 	        long loopCycleStartTime = 0;
 	        long loopCycleFinishTime = 0;
 	        int[] peakIndex = new int[5];
 	        double[] peakHeight = new double[5];
 	        
			// The loop reads rtaEnabled for the channel selected now, not the one it started on.
			// Clearing that flag, or a newer thread taking captureThread, is what ends it, since
			// interrupt() only cuts the sleep short: the InterruptedException is caught and the
			// loop goes on.
			while (captureThread == this && rtaEnabled[channel-1] && recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {  
				recordingChannel = channel;
				
 				// Paces each cycle to at least 20 ms. A cycle that took 8 ms is followed by a 12
 				// ms sleep. On the first pass both times are 0, so it sleeps the full 20 ms.
 				if(loopCycleFinishTime - loopCycleStartTime < 20L){
 					try {
						Thread.sleep(20L - loopCycleFinishTime + loopCycleStartTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
 				}
 				loopCycleStartTime = System.currentTimeMillis();
 

                // The format found by the probe picks the buffer. A read returns the sample count
                // or a negative error code.
                if(!use8BitFormat) {
                	readCount = recorder.read(shortBuffer, 0, fftSize);
                } else {
                	readCount = recorder.read(byteBuffer, 0, fftSize);
                }
 				
                // Hann-windowed samples as interleaved complex values (imaginary part 0)
                for (int j = 0, i = 0; i < fftBufferLength && j < readCount; j++, i += 2) {
                	
                	// 16-bit samples are scaled to [-1, 1) by 32768, and unsigned 8-bit samples
                	// are centred on 128 and scaled by 128.
                	if(!use8BitFormat) {
                		windowedInput[i] = shortBuffer[j] / 32768.0;
                	} else {
                		windowedInput[i] = ((byteBuffer[j] & 0xFF) - 128) / 128.0;
                	}	
                	
                	// Hann window 0.5 * (1 - cos(2πj / (N - 1))) with N = 2048. Its weight is 0 at
                	// j = 0 and j = 2047 and close to 1 in the middle.
                	windowedInput[i] = windowedInput[i] * (0.5d * (1.0d - Math.cos(2 * Math.PI * j / (fftSize - 1))));
                    windowedInput[i + 1] = 0;

                }

 				// Zero-pads after a short read, and clears all after an error code, so samples
 				// from an earlier cycle do not reach the transform. Indices are doubled because of
 				// the interleaving.
 				if(readCount >= 0){
 					// After a read of 1500 samples, entries 3000 to 4095 are cleared.
 					for (int j = 2 * readCount; j < fftBufferLength; j++) {
 				        windowedInput[j] = 0.0d;
 				    }	
 				}
 				else{
 					readCount = 0;
 					Arrays.fill(windowedInput, 0.0d);
 				}
 				
 				// complexForward transforms in place, so it works on a copy and windowedInput is
 				// left as it is.
 				for (int j = 0; j < fftBufferLength; j++) {
 					fftBuffer[j] = windowedInput[j];
 				}
 				
 				fft.complexForward(fftBuffer);
 				
 				splLevels[recordingChannel - 1] = 0.0d;
 				for(int k = 0; k < 5; ++k) {
 					peakIndex[k] = 0;
 					peakHeight[k] = 0.0d;
 				}
 			    for (int k = 0, j = 0; j < fftSize; j += 2, k += 2) {
 			    	// j walks the real and imaginary pairs of the first 1024 bins, and bin k / 2
 			    	// gets 20 * log10(|X| / 0.03). A magnitude of 0.3 gives 20 dB before
 			    	// calibration.
 			    	magnitudesDb[k / 2] = 20d * Math.log10(Math.sqrt(Math.pow(fftBuffer[j], 2) + Math.pow(fftBuffer[j + 1], 2)) / 0.03d);	
 			    	
 			    	// The calibration slot is the log base 1.41 of the bin, rounded. Bin 100 uses
 			    	// slot 13 and bin 1023 uses slot 20. Bins 0 and 1 use slot 1. Slot 0 is added
 			    	// to every bin as an overall offset.
 			    	int index = 1;
 			    	if(k / 2 > 1){
 			    		index = (int) Math.round(Math.log(k / 2) / Math.log(1.41d));
 			    	}

 			        magnitudesDb[k / 2] += app.calibration[index] + app.calibration[0];
 			        
 			        // Sums linear amplitudes recovered from the calibrated dB, not powers.
 			        splLevels[recordingChannel-1] += Math.pow(10d, magnitudesDb[k / 2] / 20d) * 0.03d;
 			    }
 			    
 			    for(int k = 0; k < fftSize / 2; ++k){
 			    	// Groups the bins into five peak regions from 0 to 4 along the same log scale.
 			    	// Bin 0 is in region 0, bin 10 in region 1 and bin 1023 in region 4. Each
 			    	// region keeps its highest bin.
 			    	int index = (int) Math.round(Math.log(k + 1) / Math.log(1.41d) * 4d / 20d);
 			    	if(magnitudesDb[k] > peakHeight[index]) {
 			    		peakHeight[index] = magnitudesDb[k];
 			    		peakIndex[index] = k;
 			    	}
 			    }
 			    
 			    // Converts the amplitude sum back to dB. If every bin sits at 0 dB, the sum is
 			    // 1024 * 0.03, which gives about 60.2 dB.
 			    splLevels[recordingChannel-1] = 20d * Math.log10(splLevels[recordingChannel-1] / 0.03);
 			    currentSpl = splLevels[recordingChannel-1];
 			    
				// New objects rather than cleared ones, so peak-hold copies, the compare chart and
				// the dataset being drawn keep the previous cycle's data.
				spectrumSeries[recordingChannel-1] = new XYSeries("");
				levelSeries[recordingChannel-1] = new XYSeries("");
				sumSeries = new XYSeries("");

	 			// The overall level bar sits in the "S" slot at x = -1.
	 			levelSeries[recordingChannel-1].add(-1.0d, splLevels[recordingChannel-1]);
	 			
	 			// Average the bins of each logarithmic band
				for (int j = 0, i = 0, end = 0; j < magnitudesDb.length / 1.41 + 1; ++i) {
 		            // Band i ends at end = 2 * round(1.41^(i+1)) - start and starts just after the
 		            // previous band. This gives bins 1-1, 2-2, 3-3, 4-4, 5-7, 8-8 and 9-13 for the
 		            // first seven bands. Bin 0 is never used, and the last band is cut at bin
 		            // 1023. Each band shows the dB of the mean amplitude of its bins.
 		            j = (int)Math.round(Math.pow(1.41, i+1));
 		            
 		            int start = end + 1;
 		            end = j - start + j;
 		            
 		            if(end >= magnitudesDb.length){
 		            	end = magnitudesDb.length - 1;
 		            }
 		            
 			    	double calcAmp = 0.0d;
 		            for(int k = start; k <= end; ++k){
 		            	double calcSPL = Math.pow(10d, magnitudesDb[k] / 20d) * 0.03d;
 		            	calcAmp += calcSPL;
 		            }
 		            double amplitudeToDbInSpectrum = 20 * Math.log10((calcAmp / (end - start + 1)) / 0.03d);

 		            spectrumSeries[recordingChannel-1].add(i, amplitudeToDbInSpectrum);
 		            
 		            // A region's peak is labelled in the band that contains its bin. It gets a
 		            // label only if it is more than 3 log steps away from each neighbouring
 		            // region's peak, or higher than that neighbour. Regions 0 and 4 have one
 		            // neighbour, and the others must pass on both sides. The text is bin *
 		            // sampleRate / fftSize in whole Hz, so bin 100 at 44100 reads "2153 Hz". It is
 		            // placed 10 dB above the bar.
 		            if(app.showPeakFrequencies) {
 		            	for(int k = 0; k < 5; ++k) {
 		            		if (peakIndex[k] >= start && peakIndex[k] <= end) { 
 		            			if(k == 0){
 		            				if((Math.round(Math.log(peakIndex[k+1] + 1) / Math.log(1.41d)) - Math.round(Math.log(peakIndex[k] + 1) / Math.log(1.41d)) > 3L)
 		            						|| (peakHeight[k+1] < peakHeight[k]))
 				            			spectrumSeries[recordingChannel-1].addAnnotation(Integer.toString(peakIndex[k] * sampleRate / fftSize) + " Hz", i, amplitudeToDbInSpectrum + 10d);
 		            			}
 		            			else if(k == 4) {
 		            				if((Math.round(Math.log(peakIndex[k] + 1) / Math.log(1.41d)) - Math.round(Math.log(peakIndex[k-1] + 1) / Math.log(1.41d)) > 3L)
 		            						|| (peakHeight[k-1] < peakHeight[k]))
 				            			spectrumSeries[recordingChannel-1].addAnnotation(Integer.toString(peakIndex[k] * sampleRate / fftSize) + " Hz", i, amplitudeToDbInSpectrum + 10d);
 		            			}
 		            			else {
 		            				if((Math.round(Math.log(peakIndex[k] + 1) / Math.log(1.41d)) - Math.round(Math.log(peakIndex[k-1] + 1) / Math.log(1.41d)) > 3L)
 		            						|| (peakHeight[k-1] < peakHeight[k]))
 		            					if((Math.round(Math.log(peakIndex[k+1] + 1) / Math.log(1.41d)) - Math.round(Math.log(peakIndex[k] + 1) / Math.log(1.41d)) > 3L)
 		            							|| (peakHeight[k+1] < peakHeight[k]))
 				            			spectrumSeries[recordingChannel-1].addAnnotation(Integer.toString(peakIndex[k] * sampleRate / fftSize) + " Hz", i, amplitudeToDbInSpectrum + 10d);
 		            			}
 		            		}
 		            	}
 		            }
 		            
 		            if(app.showSumLine) {
	 		            // Subtracting 20 * log10(1024), about 60.2 dB, gives the level per bin if
	 		            // the total were spread evenly. It is drawn as a flat line across the
	 		            // bands.
	 		            sumSeries.add(i, splLevels[recordingChannel-1] - 20 * Math.log10(fftSize / 2));
 		            }
 		            
 		        }
 			    
 			    // When the level beats the held peak, the current series objects become the peak
 			    // series. They are never changed afterwards, so they keep that cycle's shape.
 			    if(peakHoldEnabled[recordingChannel-1]) {
					if(splLevels[recordingChannel-1] > peakLevels[recordingChannel-1]) {
			 			peakLevels[recordingChannel-1] = splLevels[recordingChannel-1];
						peakSpectrumSeries[recordingChannel-1] = spectrumSeries[recordingChannel-1];
						peakSumSeries[recordingChannel-1] = sumSeries;
						peakLevelSeries[recordingChannel-1] = levelSeries[recordingChannel-1];
					}
				}
 			    else {
			    	// Without peak hold the peak series are empty, so nothing is drawn behind the
			    	// live bars.
			    	peakSpectrumSeries[recordingChannel-1] = new XYSeries("");
			    	peakSumSeries[recordingChannel-1] = new XYSeries("");
			    	peakLevelSeries[recordingChannel-1] = new XYSeries("");
			    }
 				
			    // Swaps the dataset under the activity lock that the UI runnable also takes.
			    // chartBusy tells the UI thread that a swap is in progress.
			    synchronized(MainActivity.this){
				    chartBusy = true;
			        dataset = new XYMultipleSeriesDataset();
			        dataset.addSeries(peakSpectrumSeries[recordingChannel-1]);
			        dataset.addSeries(peakSumSeries[recordingChannel-1]);
			        dataset.addSeries(spectrumSeries[recordingChannel-1]);
			        dataset.addSeries(sumSeries);
			        dataset.addSeries(peakLevelSeries[recordingChannel-1]);
			        dataset.addSeries(levelSeries[recordingChannel-1]);
			        chartBusy = false;
			    }
			    
			    // Checked again inside the runnable, because the user may switch channel or enter
			    // compare mode before it runs.
			    if(!compareMode && channel == recordingChannel) {
				    MainActivity.this.runOnUiThread(new Runnable() {		
						@Override
						public void run() {
							if(!compareMode && channel == recordingChannel){
								// If the capture thread is swapping the dataset, the chart rebuild
								// is skipped for this cycle, but the level text is still updated.
								if(!chartBusy) {
									synchronized(MainActivity.this) {
							        	chartBusy = true;
										try {
								            chartLayout.removeAllViews();
	
								            // A new chart view is built from the current dataset
								            // on each cycle and stored for the channel, so
								            // switching back later shows the latest data.
								            charts[recordingChannel-1] = ChartFactory.getCombinedXYChartView(getBaseContext(), dataset, renderer, seriesTypes);
								            charts[recordingChannel-1].repaint();
								            
								            chartView = charts[recordingChannel-1];
								            chartLayout.addView(chartView);
										} catch (Exception ie){}
							        	chartBusy = false;
									}
								}
								
					 		 	splTextView.setText(formatter.format(currentSpl) + " dB");
					 		 	
					 		 	if(currentSpl < 70) {
					 		 		splTextView.setTextColor(Color.GREEN);
					 		 	}
					 		 	else if(currentSpl < 100) {
					 		 		splTextView.setTextColor(Color.YELLOW);
					 		 	}
					 		 	else {
					 		 		splTextView.setTextColor(Color.RED);
					 		 	}
							}
						}
				    });
			    }
			    
				// Together with the start time, this decides how long the next cycle sleeps.
				loopCycleFinishTime = System.currentTimeMillis();
 			}  
			
			if(recorder != null) {
				try{
					recorder.stop();
					recorder.release();
					// Only cleared if no newer thread has already published its own recorder.
					if(audioRecord == recorder)
						audioRecord = null;
				} catch(Exception ie){}
			}
 			
		}
	};
	
}
