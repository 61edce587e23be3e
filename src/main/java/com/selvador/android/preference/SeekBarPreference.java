/*
 * A dialog preference that shows a SeekBar with its current number above it and stores the chosen
 * int under the preference key. The value moves in three steps. onSetInitialValue loads it from
 * storage or from the default, and onCreateDialogView builds a fresh bar from it each time the
 * dialog opens. onDialogClosed then reads the last bar that was built and saves its value.
 */
package com.selvador.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks an int from 0 to android:max (100 when not given) with a SeekBar in its dialog, and
 * stores it as an int. android:defaultValue gives the first value.
 */
public class SeekBarPreference extends DialogPreference {
	/**
	 * max is looked up in the android namespace, so android:max in XML sets the top end of the
	 * bar.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private int mMax;
	private int mValue;
	private SeekBar mSeekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// mValue is still 0 here, so a key with nothing stored gives 0.
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			// The default is written at once, so later openings restore it from storage.
			persistInt(mValue);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);

		final TextView valueText = new TextView(getContext());
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(24);
		valueText.setText(String.valueOf(mValue));
		layout.addView(valueText);

		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label follows the drag; nothing is stored until OK.
				valueText.setText(String.valueOf(progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(mSeekBar);
		return layout;
	}

	/**
	 * OK stores the bar's value; Cancel keeps the old one.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int value = mSeekBar.getProgress();
			if (callChangeListener(value)) {
				mValue = value;
				persistInt(value);
			}
		}
	}
}
