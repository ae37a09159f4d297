package net.londatiga.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import info.wellavan.launcher7.R;

/**
 * Base of the app's popups: a PopupWindow holding a popup layout (a scrolling track of
 * action_item rows between an upper and a lower arrow), shown above or below an anchor.
 */
public class PopupWindows {
	protected final Context mContext;
	protected final PopupWindow mWindow;
	protected final View mRootView;
	protected final ViewGroup mTrack;
	protected boolean mOnTop;
	protected int mArrowX;

	public PopupWindows(Context context, int layout) {
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(layout, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
	}

	/** Adds a row with the title and, if given, an icon. */
	protected View addRow(CharSequence title, Bitmap icon) {
		View row = LayoutInflater.from(mContext).inflate(R.layout.action_item, mTrack, false);
		ImageView iv = (ImageView) row.findViewById(R.id.iv_icon);
		if (icon != null) {
			iv.setImageBitmap(icon);
		} else {
			iv.setVisibility(View.GONE);
		}
		((TextView) row.findViewById(R.id.tv_title)).setText(title);
		mTrack.addView(row);
		return row;
	}

	/** Shows the popup on the side of the anchor (window coordinates) with more room, its arrow at the anchor's centre. */
	public void show(View parent, Rect anchor) {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		View up = mRootView.findViewById(R.id.arrow_up);
		View down = mRootView.findViewById(R.id.arrow_down);
		mOnTop = anchor.top > dm.heightPixels - anchor.bottom;
		up.setVisibility(mOnTop ? View.GONE : View.VISIBLE);
		down.setVisibility(mOnTop ? View.VISIBLE : View.GONE);
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int w = mRootView.getMeasuredWidth();
		int h = Math.min(mRootView.getMeasuredHeight(), mOnTop ? anchor.top : dm.heightPixels - anchor.bottom);
		int x = Math.max(0, Math.min(anchor.centerX() - w / 2, dm.widthPixels - w));
		View arrow = mOnTop ? down : up;
		mArrowX = anchor.centerX() - x;
		((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin = Math.max(0, mArrowX - arrow.getMeasuredWidth() / 2);
		mWindow.setHeight(h);
		mWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, mOnTop ? anchor.top - h : anchor.bottom);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
