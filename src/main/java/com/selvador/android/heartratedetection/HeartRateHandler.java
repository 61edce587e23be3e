/*
 * Turns microphone audio into a heart rate by treating each 16-bit sample whose magnitude reaches
 * noiseThreshold as a pulse and timing the gaps between pulses. Start runs the monitoring loop:
 * getAudioBuffer reads a buffer with dump and passes it to checkBuffer, which feeds pulse times to
 * updateHeartRate for a moving average. StartPairing runs doPairing instead, decoding pairs of
 * pulse gaps with getCode until one strap id repeats three times, then reports it to the listener.
 * Both entry points call Stop first, so only one loop and one recorder are active. The two loops
 * share packetNumber, samplesToSkip, lastCodeTime and the code gap list.
 */
package com.selvador.android.heartratedetection;

import static com.selvador.android.heartratedetection.HeartRateConstants.*;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;

public class HeartRateHandler {

	private static final int SAMPLE_PER_SECOND = 8000;
	private static final int NUMBER_OF_AVERAGE_MIN = 1;
	private static final int NUMBER_OF_AVERAGE_MAX = 50;
	private static final int SECOND_PER_MINUTE = 60;
	private static final int SAMPLES_PER_40MS = 312;
	/**
	 * At 8000 samples per second, 312 samples span 39 ms and 1920 span 0.24 s, which is the gap
	 * between beats at 250 per minute.
	 */
	private static final int SAMPLES_PER_BEAT_AT_250_BPM = 1920;
	private static final int HEART_RATE_ERROR_RANGE = 30;
	/**
	 * The widest gap that pairing accepts as a row code.
	 */
	private static final double MAX_ROW_CODE_WIDTH = ROW_CODE_02 + CODE_ERROR;
	private static final int PAIRING_TIMEOUT_SECONDS = 10;
	private static final int CODE_SIZE = 2;
	private static final int DETECTION_SIZE = 3;

	private AudioRecord mAudioRecord;
	private AudioManager audioManager;

	private int numberOfAverage = 8;
	private int heartRate = 0;
	private short noiseThreshold = 3200;
	/**
	 * NO_CODE means unpaired, so checkBuffer accepts every pulse as a beat; any other value makes
	 * it require that strap's gap pattern.
	 */
	private byte strapId = NO_CODE;
	private float pulsePerMinute = 0;
	private double lastHRTime = 0;
	private double lastCodeTime = 0;
	private long previousSampledTime = 0;
	private long lastValidHRTime = 0;
	/**
	 * Samples still to ignore after a pulse; when the skip runs past the end of the current
	 * buffer, the remainder carries into the next one.
	 */
	private int samplesToSkip = 0;
	private ArrayList<Float> heartRateArray = new ArrayList<Float>();

	int minBufferSize;
	int bufferSize;
	float numberOfBufferPerSecond;
	private long packetNumber;
	private long pairingStartPacket;

	@SuppressWarnings("deprecation")
	public HeartRateHandler(Context context) {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_PER_SECOND,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		this.bufferSize = minBufferSize;
		this.numberOfBufferPerSecond = (float) SAMPLE_PER_SECOND
				/ (float) bufferSize;
		packetNumber = 0;
	}

	@SuppressWarnings("deprecation")
	public void Start() {
		Stop();
		try {
			this.mAudioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, SAMPLE_PER_SECOND,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 5);
			mAudioRecord.startRecording();
			getAudioBuffer.run();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private Handler mHandler = new Handler();
	private Runnable getAudioBuffer = new Runnable() {

		@Override
		public void run() {
			checkBuffer(dump());
			mHandler.postDelayed(this, (bufferSize / SAMPLE_PER_SECOND) * 800);
		}

	};

	private short[] dump() {
		short targetArray[] = new short[bufferSize];
		try {
			// If fewer samples arrive or the read throws, the rest of the array stays zero, which
			// is below any positive threshold.
			mAudioRecord.read(targetArray, 0, bufferSize);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return targetArray;
	}

	private void checkBuffer(short[] buffer) {

		packetNumber++;
		if (SystemClock.elapsedRealtime() - previousSampledTime > 10000){
			heartRateArray.clear();
			pulsePerMinute = 0;
			heartRate = 0;
		}

		if (samplesToSkip >= buffer.length) {
			samplesToSkip -= buffer.length;
		} else {

			// if skip samples were negative
			if (samplesToSkip < 0)
				samplesToSkip = 0;

			for (int i = samplesToSkip; i < buffer.length; i++) {
				samplesToSkip = 0;
				try {
					if (Math.abs(buffer[i]) >= noiseThreshold) {

						samplesToSkip = (strapId == NO_CODE) ? SAMPLES_PER_BEAT_AT_250_BPM
								: SAMPLES_PER_40MS;

						i += samplesToSkip;

						// E.g. a pulse at index 900 in a 1024-sample buffer with a 312-sample skip
						// moves i to 1212, leaving a carry of 188, so the next buffer is scanned
						// from index 188.
						samplesToSkip = i - buffer.length;
						// E.g. with 1024-sample buffers, packetNumber 10 and i at 1100 after the
						// skip, the time is 0.1375 + 1.28 = 1.4175 s; the added skip shifts every
						// pulse time by the same amount.
						double currentHRTime = (i / (double) SAMPLE_PER_SECOND)
								+ (packetNumber / numberOfBufferPerSecond);

						if (strapId != NO_CODE) {

							double pulseDuration = currentHRTime - lastCodeTime;
							lastCodeTime = currentHRTime;
							code.add(pulseDuration);

							// A beat is a pulse whose gap from the previous pulse matches the
							// strap's row width within 0.003 s, provided at least one earlier gap
							// exists for the column check to sum.
							if (Math.abs(pulseDuration - getRowCodeWidth(strapId)) < CODE_ERROR
									&& code.size() >= CODE_SIZE) {

								if (compareColumnCode()) {
									previousSampledTime = SystemClock
											.elapsedRealtime();
									updateHeartRate(currentHRTime);
								}
								// The gap list restarts after every row-width match, accepted or
								// not, so the next code is built from fresh gaps.
								code.clear();
							}

						} else {
							previousSampledTime = SystemClock
									.elapsedRealtime();
							updateHeartRate(currentHRTime);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void updateHeartRate(double currentHRTime) {
		// Gaps of 0.25 s or less, which would be above 240 per minute, leave the previous instant
		// rate in place; e.g. a 0.8 s gap gives 60 / 0.8 = 75.
		if (currentHRTime - lastHRTime > 0.25) {
			pulsePerMinute = (float) (SECOND_PER_MINUTE / (currentHRTime - lastHRTime));
			lastHRTime = currentHRTime;
		}

		if (heartRateIsValid()) {
			heartRateArray.add(pulsePerMinute);
			lastValidHRTime = SystemClock.elapsedRealtime();
		} else if (SystemClock.elapsedRealtime() - lastValidHRTime > 20000) {
			heartRateArray.clear();
			heartRate = 0;
		}

		// With the default of 8, the ninth valid reading triggers the first average, over readings
		// two to nine, and heartRate stays 0 until then. The int sum drops fractions, and the
		// division truncates.
		if (heartRateArray.size() > numberOfAverage) {
			heartRateArray.remove(0);
			int heartRateSum = 0;
			for (float hr : heartRateArray) {
				heartRateSum += hr;
			}
			heartRate = heartRateSum / heartRateArray.size();
		}
	}

	/**
	 * A reading must lie strictly between 30 and 240. When no average exists yet (heartRate below
	 * 29), any such reading passes; otherwise it must be within 30 of the average, e.g. 100
	 * against 75 passes and 110 fails.
	 */
	private boolean heartRateIsValid() {
		boolean result = true;
		if (pulsePerMinute <= MIN_HEART_RATE || pulsePerMinute >= MAX_HEART_RATE)
			result = false;
		else if (heartRate + 1 < MIN_HEART_RATE){
			result = true;
		}
		else if (Math.abs(pulsePerMinute - heartRate) > HEART_RATE_ERROR_RANGE)
			result = false;

		return result;
	}

	public void clearHeartRateHistory() {
		heartRateArray.clear();
	}

	public void setNoiseThreshold(short value) {
		this.noiseThreshold = value;
	}

	public boolean setNumberOfAverage(int number) {
		if (number < NUMBER_OF_AVERAGE_MIN || number > NUMBER_OF_AVERAGE_MAX)
			return false;

		this.numberOfAverage = number;
		return true;
	}

	/**
	 * Cancels the monitoring and pairing loops, and releases the recorder.
	 */
	public void Stop() {
		mHandler.removeCallbacks(getAudioBuffer);
		mPairingHandler.removeCallbacks(doPairing);
		if (mAudioRecord != null) {
			if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecord.stop();
			}
			mAudioRecord.release();
		}
	}

	public int getInstantHeartRate() {
		return (int) pulsePerMinute + 1;
	}

	public int getHeartRate() {
		return heartRate + 1;
	}

	public boolean isHardwareConnected() {
		return true;
	}

	public void setStrapId(byte id) {
		strapId = id;
	}

	public byte getStrapId() {
		return strapId;
	}

	private ArrayList<Double> code = new ArrayList<Double>();

	/**
	 * Decodes the last two gaps: the latest is the row and picks a group of four codes, and the
	 * one before it is the column and picks the position within that group. E.g. a 0.12 s column
	 * gap followed by a 0.07 s row gap yields CODE_10; a gap outside every 0.003 s window yields
	 * NO_CODE.
	 */
	private byte getCode() {

		byte returnValue = NO_CODE;

		if (code.size() >= CODE_SIZE) {

			double rowCode = code.get(code.size() - 1);
			double columnCode = code.get(code.size() - 2);

			if (Math.abs(rowCode - ROW_CODE_00) <= CODE_ERROR) {
				if (Math.abs(columnCode - COLUMN_CODE_00) <= CODE_ERROR)
					returnValue = CODE_00;
				else if (Math.abs(columnCode - COLUMN_CODE_01) <= CODE_ERROR)
					returnValue = CODE_01;
				else if (Math.abs(columnCode - COLUMN_CODE_02) <= CODE_ERROR)
					returnValue = CODE_02;
				else if (Math.abs(columnCode - COLUMN_CODE_03) <= CODE_ERROR)
					returnValue = CODE_03;
			} else if (Math.abs(rowCode - ROW_CODE_01) <= CODE_ERROR) {
				if (Math.abs(columnCode - COLUMN_CODE_00) <= CODE_ERROR)
					returnValue = CODE_04;
				else if (Math.abs(columnCode - COLUMN_CODE_01) <= CODE_ERROR)
					returnValue = CODE_05;
				else if (Math.abs(columnCode - COLUMN_CODE_02) <= CODE_ERROR)
					returnValue = CODE_06;
				else if (Math.abs(columnCode - COLUMN_CODE_03) <= CODE_ERROR)
					returnValue = CODE_07;
			} else if (Math.abs(rowCode - ROW_CODE_02) <= CODE_ERROR) {
				if (Math.abs(columnCode - COLUMN_CODE_00) <= CODE_ERROR)
					returnValue = CODE_08;
				else if (Math.abs(columnCode - COLUMN_CODE_01) <= CODE_ERROR)
					returnValue = CODE_09;
				else if (Math.abs(columnCode - COLUMN_CODE_02) <= CODE_ERROR)
					returnValue = CODE_10;
				else if (Math.abs(columnCode - COLUMN_CODE_03) <= CODE_ERROR)
					returnValue = CODE_11;
			} else if (Math.abs(rowCode - ROW_CODE_03) <= CODE_ERROR) {
				if (Math.abs(columnCode - COLUMN_CODE_00) <= CODE_ERROR)
					returnValue = CODE_12;
				else if (Math.abs(columnCode - COLUMN_CODE_01) <= CODE_ERROR)
					returnValue = CODE_13;
				else if (Math.abs(columnCode - COLUMN_CODE_02) <= CODE_ERROR)
					returnValue = CODE_14;
				else if (Math.abs(columnCode - COLUMN_CODE_03) <= CODE_ERROR)
					returnValue = CODE_15;
			}
		}

		return returnValue;
	}

	/**
	 * Walks back from the gap before the latest, summing gaps until the sum matches the strap's
	 * column width within 0.003 s, so a column split by extra pulses still matches; e.g. for a 0.1
	 * s column, earlier gaps of 0.05 and 0.05 match.
	 */
	private boolean compareColumnCode() {
		boolean result = false;
		double columnCode = 0;
		if (code.size() >= CODE_SIZE) {

			for (int i = code.size() - 2; i > 0; i--) {
				columnCode += code.get(i);

				if (Math.abs(columnCode - getConfiguredColumnCode()) <= CODE_ERROR) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The column follows the id's position within its group of four (id modulo 4); NO_CODE falls
	 * through to COLUMN_CODE_00.
	 */
	private double getConfiguredColumnCode() {
		double columnCodeValue = COLUMN_CODE_00;
		switch (strapId) {
		case CODE_00:
		case CODE_04:
		case CODE_08:
		case CODE_12:
			columnCodeValue = COLUMN_CODE_00;
			break;
		case CODE_01:
		case CODE_05:
		case CODE_09:
		case CODE_13:
			columnCodeValue = COLUMN_CODE_01;
			break;
		case CODE_02:
		case CODE_06:
		case CODE_10:
		case CODE_14:
			columnCodeValue = COLUMN_CODE_02;
			break;
		case CODE_03:
		case CODE_07:
		case CODE_11:
		case CODE_15:
			columnCodeValue = COLUMN_CODE_03;
			break;
		default:
			break;
		}
		return columnCodeValue;
	}

	/**
	 * The row follows the id's group of four (id divided by 4); NO_CODE falls through to
	 * ROW_CODE_02.
	 */
	private double getRowCodeWidth(byte id) {
		double rowCodeValue = ROW_CODE_02;

		switch (id) {
		case CODE_00:
		case CODE_01:
		case CODE_02:
		case CODE_03:
			rowCodeValue = ROW_CODE_00;
			break;
		case CODE_04:
		case CODE_05:
		case CODE_06:
		case CODE_07:
			rowCodeValue = ROW_CODE_01;
			break;
		case CODE_08:
		case CODE_09:
		case CODE_10:
		case CODE_11:
			rowCodeValue = ROW_CODE_02;
			break;
		case CODE_12:
		case CODE_13:
		case CODE_14:
		case CODE_15:
			rowCodeValue = ROW_CODE_03;
			break;
		default:
			break;
		}
		return rowCodeValue;
	}

	/**
	 * Receives the paired strap id, or NO_CODE when pairing times out; it is called on the pairing
	 * loop's thread.
	 */
	public interface OnStrapPairedListener {
		void onStrapPaired(byte strapId);
	}

	protected OnStrapPairedListener mOnStrapPairedListener;

	/**
	 * The listener must be set first. The ten-second timeout counts from here.
	 */
	@SuppressWarnings("deprecation")
	public void StartPairing() {
		Stop();
		pairingStartPacket = packetNumber;
		detectedIdArray.clear();
		try {
			this.mAudioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, SAMPLE_PER_SECOND,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 5);
			
			mAudioRecord.startRecording();
			doPairing.run();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private Handler mPairingHandler = new Handler();

	private Runnable doPairing = new Runnable() {

		@Override
		public void run() {

			short[] buffer = dump();
			
			packetNumber++;
			// E.g. with 1024-sample buffers, the timeout fires at pairing's packet 86, the first count
			// where 86 * 1024 / 8000 exceeds 10.
			if ((packetNumber - pairingStartPacket) * buffer.length
					/ SAMPLE_PER_SECOND > PAIRING_TIMEOUT_SECONDS) {
				mPairingHandler.removeCallbacks(this);
				mOnStrapPairedListener.onStrapPaired(NO_CODE);
				Stop();
			} else {

				if (samplesToSkip >= buffer.length) {
					samplesToSkip -= buffer.length;
				} else {

					// if skip samples were negative
					if (samplesToSkip < 0)
						samplesToSkip = 0;

					for (int i = samplesToSkip; i < buffer.length; i++) {
						samplesToSkip = 0;
						if (Math.abs(buffer[i]) >= noiseThreshold) {

							previousSampledTime = SystemClock.elapsedRealtime();
							// Pairing always uses the 312-sample skip, which is shorter than the
							// narrowest gap getCode must see, 0.04 s.
							samplesToSkip = SAMPLES_PER_40MS;

							i += samplesToSkip;

							samplesToSkip = i - buffer.length;
							double currentHRTime = (i / (double) SAMPLE_PER_SECOND)
									+ (packetNumber / numberOfBufferPerSecond);

							double pulseDuration = currentHRTime - lastCodeTime;
							code.add(pulseDuration);
							
							// Only a gap below 0.073 s, the widest row plus tolerance, can end a
							// code; longer gaps just accumulate as possible column gaps.
							if (pulseDuration < MAX_ROW_CODE_WIDTH
									&& code.size() >= CODE_SIZE) {
								byte id = getCode();
								if (id != NO_CODE) {
									detectedIdArray.add(id);

									// Three equal ids in a row confirm the strap. On a mismatch
									// the oldest id is dropped, so the window slides by one id:
									// e.g. 5, 6, 6 followed by 6 confirms 6.
									if (detectedIdArray.size() >= DETECTION_SIZE) {
										boolean correctId = true;

										for (int j = 1; j < DETECTION_SIZE; j++)
											if (detectedIdArray.get(0) != detectedIdArray
													.get(j)) {
												correctId = false;
											}

										if (correctId) {
											strapId = id;
											mPairingHandler.removeCallbacks(this);
											mOnStrapPairedListener
													.onStrapPaired(strapId);
											Stop();
											return;
										}

										else{
											detectedIdArray.remove(0);
									}
									}
								}
								code.clear();
							}
							lastCodeTime = currentHRTime;
							
						}
					}
				}

				mPairingHandler.postDelayed(this, (bufferSize / SAMPLE_PER_SECOND) * 800);
			}
		}

	};

	private ArrayList<Byte> detectedIdArray = new ArrayList<Byte>();

	public void setOnStrapPairedListener(OnStrapPairedListener l) {
		this.mOnStrapPairedListener = l;
	}

}
