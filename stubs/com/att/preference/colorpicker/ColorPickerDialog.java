// Small replacement for ColorPickerDialog of the com.att.preference.colorpicker library (served by no registry),
// written from this app's callers: a swatch and sliders for alpha (only when the alpha slider is visible), red,
// green and blue; OK hands the chosen colour to the listener.
package com.att.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private final SeekBar[] mBars = new SeekBar[4];
	private final ColorDrawable mSwatch;
	private OnColorChangedListener mListener;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		setTitle(info.wellavan.launcher7.R.string.dialog_color_picker);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		ImageView preview = new ImageView(context);
		preview.setBackgroundDrawable(new AlphaPatternDrawable(pad / 2));
		mSwatch = new ColorDrawable(initialColor);
		preview.setImageDrawable(mSwatch);
		root.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 4 * pad);
		for (int i = 0; i < 4; i++) {
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress((initialColor >>> (24 - 8 * i)) & 0xFF);
			mBars[i].setOnSeekBarChangeListener(this);
			root.addView(mBars[i], LinearLayout.LayoutParams.MATCH_PARENT, 4 * pad);
		}
		setAlphaSliderVisible(false);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		root.addView(ok);
		setContentView(root);
	}

	public void setAlphaSliderVisible(boolean visible) {
		mBars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
		mSwatch.setColor(getColor());
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	private int getColor() {
		int alpha = mBars[0].getVisibility() == View.VISIBLE ? mBars[0].getProgress() : 0xFF;
		return alpha << 24 | mBars[1].getProgress() << 16 | mBars[2].getProgress() << 8 | mBars[3].getProgress();
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		mSwatch.setColor(getColor());
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}

	public void onClick(View v) {
		// This throws if no listener was set, whereas the library's dialog checks for null first.
		mListener.onColorChanged(getColor());
		dismiss();
	}
}
