package info.wellavan.launcher7.anim;

import android.content.Context;
import android.view.animation.Interpolator;

/**
 * Platform over-scroller that reports how far a fling runs past its bounds.
 */
public class OverScroller extends android.widget.OverScroller {

	public interface OnSqueezeListener {
		/**
		 * @param value 1 at the bound, down to 0 at the full over-scroll distance
		 * @param cubic true while moving away from the bound, false while springing back
		 */
		public void squeeze(float value, boolean cubic);
	}

	private OnSqueezeListener mListener;
	private boolean mBounded;
	private int mMinY, mMaxY, mOverY, mLastOver;

	public OverScroller(Context context, Interpolator interpolator, OnSqueezeListener listener) {
		super(context, interpolator);
		mListener = listener;
	}

	public OverScroller(Context context, OnSqueezeListener listener) {
		this(context, null, listener);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		mBounded = false;
		super.startScroll(startX, startY, dx, dy, duration);
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
			int overX, int overY) {
		mBounded = true;
		mMinY = minY;
		mMaxY = maxY;
		mOverY = overY;
		mLastOver = 0;
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
	}

	@Override
	public boolean computeScrollOffset() {
		boolean more = super.computeScrollOffset();
		if (more && mBounded) {
			int y = getCurrY();
			int over = y < mMinY ? mMinY - y : (y > mMaxY ? y - mMaxY : 0);
			if (over > 0 || mLastOver > 0) {
				mListener.squeeze(1f - Math.min(1f, (float) over / mOverY), over > mLastOver);
			}
			mLastOver = over;
		}
		return more;
	}
}
