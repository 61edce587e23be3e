/*
 * Drives HeartRateHandler with audio built from beat times. Each heartbeat is a single sample of
 * 9000 in otherwise silent audio, and a strap's code adds two more peaks after each beat. beats()
 * queues peak times, and the source provider turns them into a 30 s signal when a new recorder
 * first reads. run() starts monitoring or pairing and steps the handler's reads on the main
 * looper. The tests then check the detected rates, the pairing results sent through the listener,
 * and the recorder's state after Stop.
 */
package com.selvador.android.heartratedetection;

import static com.selvador.android.heartratedetection.HeartRateConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Feeds generated 16-bit microphone samples (8000 per second) to HeartRateHandler. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateHandlerTest {

	/**
	 * Strap id n uses COLUMN[n % 4] and ROW[n / 4], so the 16 ids cover every pair of row and
	 * column.
	 */
	private static final double[] ROW = { ROW_CODE_00, ROW_CODE_01, ROW_CODE_02, ROW_CODE_03 };
	private static final double[] COLUMN = { COLUMN_CODE_00, COLUMN_CODE_01, COLUMN_CODE_02, COLUMN_CODE_03 };

	private List<Double> peaks = new ArrayList<Double>();
	private AudioRecord record;
	private short[] signal;
	private int pos;
	private List<Byte> paired = new ArrayList<Byte>();

	@Before
	public void feed() {
		// The provider is asked on every read: one signal per recorder.
		ShadowAudioRecord.setSourceProvider(r -> {
			// A new recorder uses up the queued peaks, so beats() must be called before the run
			// that should hear them. Later reads continue in the same signal.
			if (r != record) {
				record = r;
				signal = new short[8000 * 30];
				for (double t : peaks)
					signal[(int) Math.round(t * 8000)] = 9000;
				peaks.clear();
				pos = 0;
			}
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] b, int off, int n, boolean blocking) {
					// Reads past the 30 s signal return silence, and every read reports n samples
					// filled.
					for (int i = 0; i < n; i++)
						b[off + i] = pos < signal.length ? signal[pos++] : 0;
					return n;
				}
			};
		});
	}

	/** Beats every gap seconds from start; a strap adds its column then its row gap. */
	private void beats(double start, double gap, int count, int strap) {
		for (int k = 0; k < count; k++) {
			double t = start + k * gap;
			peaks.add(t);
			if (strap >= 0) {
				peaks.add(t + COLUMN[strap % 4]);
				peaks.add(t + COLUMN[strap % 4] + ROW[strap / 4]);
			}
		}
	}

	/** Starts (or pairs) and steps the audio loop through the given seconds of 0.5 s reads. */
	private HeartRateHandler run(HeartRateHandler h, boolean pairing, double seconds) {
		h.setOnStrapPairedListener(id -> paired.add(id));
		if (pairing)
			h.StartPairing();
		else
			h.Start();
		// i starts at 1, so 2 * seconds - 1 tasks run, for example 19 for 10 seconds.
		for (int i = 1; i < seconds * 2; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		return h;
	}

	private HeartRateHandler handler() {
		return new HeartRateHandler(RuntimeEnvironment.getApplication());
	}

	@Test
	public void detectsHeartRateAndStops() {
		beats(0.3, 0.7, 14, -1);
		HeartRateHandler h = run(handler(), false, 10);
		// 0.7 s between beats is 60 / 0.7 = 85.7 beats per minute, shown as 86.
		assertEquals(86, h.getHeartRate());
		assertEquals(86, h.getInstantHeartRate());
		h.Stop();
		// Stop releases the recorder and leaves no read queued on the looper.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void pairsStrap() {
		// Strap 6 uses column index 2 and row index 1.
		beats(0.3, 0.9, 4, 6);
		HeartRateHandler h = run(handler(), true, 4);
		assertEquals(List.of((byte) 6), paired);
		assertEquals(6, h.getStrapId());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		// After ten seconds of monitoring, pairing again still has its own ten seconds and needs
		// three equal decodes: one stray strap 5 beat does not pair.
		run(h, false, 10).Stop();
		beats(0.3, 0.9, 1, 5);
		beats(1.2, 0.9, 4, 9);
		run(h, true, 5);
		// Stop ends a pairing under way: nothing stays queued and no result comes.
		run(h, true, 2).Stop();
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		// With 128-sample reads the dead time after a peak spans whole reads (300 reads, 4.8 s).
		beats(0.3, 0.9, 4, 10);
		h = handler();
		h.bufferSize = 128;
		// 8000 samples per second divided by 128 samples per read gives 62.5 reads per second. The
		// two fields are changed together to keep that ratio.
		h.numberOfBufferPerSecond = 62.5f;
		run(h, true, 150);
		assertEquals(List.of((byte) 6, (byte) 9, (byte) 10), paired);
	}

	@Test
	public void validityWindowAndAverage() {
		// 2.1 s gaps (28 per minute) are out of range: the instant rate shows, no average forms.
		beats(0.3, 2.1, 9, -1);
		HeartRateHandler h = run(handler(), false, 20);
		// 60 / 2.1 = 28.6, which rounds to 29. getHeartRate gives 1 when no average has formed, as
		// with the strap 5 beats further down.
		assertEquals(29, h.getInstantHeartRate());
		assertEquals(1, h.getHeartRate());
		h.Stop();
		// Window of 2: 0.7 s gaps average 85; a 150 far from it is refused; 92.3 then averages 88.
		beats(0.3, 0.7, 5, -1);
		// The gap from the beat at 3.1 s to the one at 3.5 s is 0.4 s, which is the refused rate
		// of 150 per minute.
		beats(3.5, 0.65, 2, -1);
		h = handler();
		assertTrue(h.setNumberOfAverage(2));
		run(h, false, 5);
		// 89 is the mean of 85.7 from the 0.7 s gaps and 92.3 from the 0.65 s gap, rounded.
		assertEquals(89, h.getHeartRate());
	}

	@Test
	public void codeTable() {
		for (int id = 0; id < 16; id++) {
			beats(0.3, 0.9, 4, id);
			run(handler(), true, 4);
		}
		List<Byte> all = new ArrayList<Byte>();
		for (byte id = 0; id < 16; id++)
			all.add(id);
		assertEquals(all, paired);
		// No code within ten seconds of audio pairs nothing.
		paired.clear();
		run(handler(), true, 12);
		// Silence for the whole pairing time reports NO_CODE through the listener.
		assertEquals(List.of(NO_CODE), paired);

		// Strap 6 set: its beats count even with the column split by a stray peak (0.07 + 0.05);
		// strap 5 (same row, other column) is not counted.
		beats(0.3, 0.7, 12, 6);
		// These extra peaks fall 0.07 s after each beat.
		for (int k = 0; k < 12; k++)
			peaks.add(0.37 + k * 0.7);
		HeartRateHandler h = handler();
		h.setStrapId(CODE_06);
		assertEquals(86, run(h, false, 10).getHeartRate());
		h.Stop();
		beats(0.3, 0.7, 12, 5);
		h = handler();
		h.setStrapId(CODE_06);
		assertEquals(1, run(h, false, 10).getHeartRate());
	}
}
