// Small replacement for ColorPickerPreference of the com.att.preference.colorpicker library (served by no registry),
// written from this app's callers: a Preference that keeps a colour as its int, shows it as a swatch and lets the
// user change it in a ColorPickerDialog.
package com.att.preference.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {
	/**
	 * Always starts as black, because no persisted or XML default value is read back, unlike the
	 * library's preference.
	 */
	private int mValue = Color.BLACK;
	private boolean mAlphaSliderEnabled;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		frame.setVisibility(View.VISIBLE);
		frame.removeAllViews();
		int size = (int) (30 * getContext().getResources().getDisplayMetrics().density);
		ImageView swatch = new ImageView(getContext());
		swatch.setBackgroundDrawable(new AlphaPatternDrawable(size / 6));
		swatch.setImageDrawable(new ColorDrawable(mValue));
		frame.addView(swatch, size, size);
	}

	@Override
	protected void onClick() {
		ColorPickerDialog dialog = new ColorPickerDialog(getContext(), mValue);
		dialog.setAlphaSliderVisible(mAlphaSliderEnabled);
		dialog.setOnColorChangedListener(this);
		dialog.show();
	}

	public void onColorChanged(int color) {
		setColor(color);
		persistInt(color);
	}

	public void setColor(int color) {
		mValue = color;
		notifyChanged();
	}

	public int getValue() {
		return mValue;
	}

	public void setAlphaSliderEnabled(boolean enable) {
		mAlphaSliderEnabled = enable;
	}

	public static String convertToARGB(int color) {
		return String.format("#%08X", color);
	}
}
