/*
 * Forwards scrolling calls to one of two scrollers built from the same interpolator, a GBScroller
 * or an android.widget.Scroller, chosen by mIcs. Both constructors set mIcs to true, which selects
 * the GBScroller. getImplementation reports the class of the scroller in use.
 */
package info.wellavan.launcher7.anim;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class L7Scroller {
	GBScroller mIcsScroller;
	Scroller mNormalScroller;
	boolean mIcs = false;
	
	public L7Scroller(Context context, Interpolator irp) {
		mIcsScroller = new GBScroller(context, irp);
		mNormalScroller = new Scroller(context, irp);
		// Set only after both scrollers exist, so either branch has a target.
		mIcs = true;
	}
	
	public L7Scroller(Context context) {
		this(context, null);
	}
	
	public boolean isFinished() {
		return mIcs ? mIcsScroller.isFinished() : mNormalScroller.isFinished();
	}
	public void abortAnimation() {
		if (mIcs)
			mIcsScroller.abortAnimation();
		else
			mNormalScroller.abortAnimation();
	}
	public int getFinalX() {
		return mIcs ? mIcsScroller.getFinalX() : mNormalScroller.getFinalX();
	}
	public void startScroll(int scrollX, int scrollY, int i, int j, int animTime) {
		if (mIcs)
			mIcsScroller.startScroll(scrollX, scrollY, i, j, animTime);
		else
			mNormalScroller.startScroll(scrollX, scrollY, i, j, animTime);
	}
	public boolean computeScrollOffset() {
		// Callers poll this each frame; the active scroller advances its position, and getCurrX
		// and getCurrY then read it.
		return mIcs ? mIcsScroller.computeScrollOffset() : mNormalScroller.computeScrollOffset();
	}
	public int getCurrX() {
		return mIcs ? mIcsScroller.getCurrX() : mNormalScroller.getCurrX();
	}
	public int getCurrY() {
		return mIcs ? mIcsScroller.getCurrY() : mNormalScroller.getCurrY();
	}
	public void fling(int startx, int starty, int vx, int vy, int minx, int maxx, int miny, int maxy) {
		if (mIcs)
			mIcsScroller.fling(startx, starty, vx, vy, minx, maxx, miny, maxy);
		else
			mNormalScroller.fling(startx, starty, vx, vy, minx, maxx, miny, maxy);
	}
	/**
	 * Without a duration argument, the active scroller's own default length applies.
	 */
	public void startScroll(int getCurrX, int getCurrY2, int i, int j) {
		if (mIcs)
			mIcsScroller.startScroll(getCurrX, getCurrY2, i, j);
		else
			mNormalScroller.startScroll(getCurrX, getCurrY2, i, j);
	}
	
	public String getImplementation() {
		return mIcs ? mIcsScroller.getClass().toString() : mNormalScroller.getClass().toString();
	}
}
