/*
 * Draws a welcome tile whose picture is the tile color with a bitmap that fades in and shrinks
 * into place, looping through a timed state machine driven from draw(). Each draw that the base
 * class reports as successful calls updateAnimation, which dispatches on mState. Each step
 * compares System.currentTimeMillis() against mClock, and on a transition resets mClock, changes
 * mState and clears tileBitmap. createTileBitmap loads the resource bitmaps on first use and
 * redraws the shared mBaseBitmap through mCanvas. The front cycle idles one second, flies the icon
 * in for 1250 ms, waits 2500 ms, then flips, and onFlipCompleted hides the icon and restarts the
 * idle.
 */
package info.wellavan.launcher7.tiles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.WelcomeActivity;
import info.wellavan.launcher7.anim.EasingBase;
import info.wellavan.launcher7.anim.EasingMode;
import info.wellavan.launcher7.anim.ExponentEase;
import info.wellavan.launcher7.views.ViewGlobals;

//------------------------------------------------------------------------------

@SuppressWarnings("boxing")
public class WelcomeTile extends SimpleTile {

	//---------------------------------	
	private static final String TAG = "WelcomeTile";
	//---------------------------------	

	enum Sides {
		NORTH, SOUTH, EAST, WEST, NORTHEAST, NORTHWEST, SOUTHEAST, SOUTHWEST
	}

	//---------------------------------	
	
	enum AnimationState {
		/**
		 * updateAnimationFront acts on IDLE, ICON_FLY and IDLE_FOR_FLIP; the other values reach
		 * its default branch and do nothing there.
		 */
		IDLE,
		START_SW,
		HOLD_SW,
		END_SW,
		IDLE_FOR_FLIP,
		ICON_FLY
	}
	
	//---------------------------------	
	
	Bitmap mDroid = null;
	Bitmap mL7 = null;

	AnimationState mState;
	/**
	 * Opacity from 0 to 255 applied to mL7 when the front is rendered; it returns to 0 after each
	 * flip.
	 */
	int mIconAlpha;
	/**
	 * Time in milliseconds when the current state began; zero means not started, and
	 * updateAnimation fills it in on the first drawn frame.
	 */
	long mClock;
	Sides mAnimationSide;
	PointF mOffset;
	boolean mFlippedOnce = false;
	
	/**
	 * A single TILE_WIDTH square bitmap that mCanvas draws into; createTileBitmapFront returns
	 * this same object on every call.
	 */
	Bitmap mBaseBitmap;
	Matrix mMatrix;
	Rect mSrc;
	Rect mDst;
	Rect mL7Src;
	/**
	 * Where mL7 is drawn on the tile; animIconFly moves it, and it can reach past the tile edges.
	 */
	Rect mL7Dst;
	Paint mPaint;
	Canvas mCanvas;
	int mTextHeight;
	EasingBase mEaseIn;
	EasingBase mEaseOut;
	
	//---------------------------------	
	
	public WelcomeTile(int id, int x, int y, String title, int tileType) {
		super(id, x, y, 0, title, "", "", null, tileType);
		init();
	}

	//---------------------------------	
	
	public WelcomeTile(TestView view, int id, int x, int y, String title, int tileType) {
		super(view, id, x, y, 0, title, "", "", null, tileType);
		init();
	}	

	//---------------------------------
	
	private void init() {
		allowRecycle = false;
		mIconAlpha = 0;
		mOffset = new PointF();
		mMatrix = new Matrix();

		mL7Src = new Rect();
		mL7Dst = new Rect();
		
		mPaint = new Paint();
		mPaint.setTextSize(mkUnit(24f));
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setSubpixelText(true);
		mPaint.setDither(true);
		
		Rect rc = new Rect();		
		// Measured after setTextSize above, so the height reflects the 24-unit text size.
		mPaint.getTextBounds(titleText, 0, titleText.length(), rc);
		mTextHeight = rc.height();		

		mBaseBitmap = Bitmap.createBitmap(BaseTile.TILE_WIDTH, BaseTile.TILE_WIDTH, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBaseBitmap);

		mSrc = new Rect(0, 0, 0, 0);
		mDst = new Rect(0, 0, BaseTile.TILE_WIDTH, BaseTile.TILE_WIDTH);

		mEaseOut = new ExponentEase(6f, EasingMode.EaseOut);
		mEaseIn = new ExponentEase(6f, EasingMode.EaseIn);
		
		mState = AnimationState.IDLE;
	}
	
	//---------------------------------
	
	Bitmap createTileBitmapFront() {
		// Filling with tileColor first hides the previous frame's icon, which was drawn at a
		// different size and alpha.
		mCanvas.drawColor(tileColor);
		mPaint.setAlpha(mIconAlpha);
		mCanvas.drawBitmap(mL7, mL7Src, mL7Dst, mPaint);		
		// mPaint is kept across calls, so full opacity and the text color are restored after the
		// icon is drawn.
		mPaint.setAlpha(255);
		mPaint.setColor(textColor);
		return mBaseBitmap;
	}
	
	//---------------------------------
	
	@Override
	protected Bitmap createTileBitmap() {
		// The bitmaps are loaded only on the first render, and parent must already be set by then.
		if (mDroid == null) {
			mDroid = ((BitmapDrawable) parent.getResources().getDrawable(R.drawable.little_android)).getBitmap();			
		}
		if (mL7 == null) {
			mL7 = ((BitmapDrawable) parent.getResources().getDrawable(R.drawable.transparent)).getBitmap();
			
			// The source is the whole mL7 image and the destination starts as the whole tile, so
			// before any fly step the icon fills the tile.
			mL7Src.left = 0;
			mL7Src.top = 0;
			mL7Src.right = mL7.getWidth();
			mL7Src.bottom = mL7.getHeight();
			
			mL7Dst.left = 0;
			mL7Dst.top = 0;
			mL7Dst.right = BaseTile.TILE_WIDTH;
			mL7Dst.bottom = BaseTile.TILE_WIDTH;
		}
		
		return mCurrentSide == TileSide.FRONT ? createTileBitmapFront() : createTileBitmapFront();
	}

	//---------------------------------	
	
	@Override
	public boolean draw(Canvas c) {
		if (super.draw(c)) {
			updateAnimation();
			return true;
		} else {
			return false;
		}
	}

	//---------------------------------	

	private void updateAnimation() {
		// Starting the clock here makes the first one-second idle count from the first drawn frame
		// rather than from construction.
		if (mClock == 0) {
			mClock = System.currentTimeMillis();
		}
		
		if (mCurrentSide == TileSide.FRONT) {
			updateAnimationFront();
		} else {
			updateAnimationFront();
		}
	}

	//---------------------------------	
	
	// Cycle: IDLE -> ICON_FLY -> IDLE_FOR_FLIP -> flip -> IDLE
	void updateAnimationFront() {
		switch(mState) {
		case IDLE:
			animIdleFront();
			break;
		case IDLE_FOR_FLIP:
			animIdleForFlip();
			break;
		case ICON_FLY:
			animIconFly();
			break;
		default:
			break;
		}
		
	}

	//---------------------------------
	
	private void animIdle() {
		long now = System.currentTimeMillis();
		if (now - mClock < 1000) {
			parent.postInvalidateDelayed(250);
		} else {
			mClock = now;
			mState = AnimationState.START_SW;
			releaseBitmap();
			parent.scheduleInvalidate();
			return;					
		}
	}
	
	private void animIdleFront() {
		long now = System.currentTimeMillis();
		// Under one second the tile re-polls every 250 ms instead of every frame, so the switch to
		// ICON_FLY can come up to about 250 ms late.
		if (now - mClock < 1000) {
			parent.postInvalidateDelayed(250);
		} else {
			mClock = now;
			mState = AnimationState.ICON_FLY;
			releaseBitmap();
			parent.scheduleInvalidate();
			return;					
		}
	}
	
	private void animIconFly() {
		long now = System.currentTimeMillis();
		// After 1250 ms the fly ends, and the icon keeps its last alpha and rectangle through
		// IDLE_FOR_FLIP.
		if (now - mClock > 1250) {
			mClock = now;
			mState = AnimationState.IDLE_FOR_FLIP;
			releaseBitmap();
			parent.scheduleInvalidate();
		} else {
			float diff = now - mClock;
			// Alpha ramps linearly over the first 350 ms and then holds at 255; for example, diff
			// 175 gives 255 * 0.5 = 127.
			if (diff > 350f) {
				mIconAlpha = 255;
			} else {
				mIconAlpha = (int) (255f * (diff / 350f));
				if (mIconAlpha > 255) {
					mIconAlpha = 255;
				}
			}

			float n = mEaseOut.Ease(diff / 1250f);			
			// amount runs from 0 up to half of mkUnit(150). At 0 the rectangle overhangs each tile
			// edge by mkUnit(50), and as amount grows the rectangle shrinks evenly toward the
			// center.
			float amount = mkUnit(150f) * n / 2f;
			mL7Dst.left = (int) (amount - mkUnit(50f));
			mL7Dst.top = (int) (amount - mkUnit(50f));
			mL7Dst.right = (int) (BaseTile.TILE_WIDTH - amount + mkUnit(50f));
			mL7Dst.bottom = (int) (BaseTile.TILE_WIDTH - amount + mkUnit(50f));
			
			// Clearing the bitmap and invalidating at once on every step keeps the fly redrawing
			// frame by frame, unlike the 250 ms polling of the waiting states.
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}
	
	private void animIdleForFlip() {
		long now = System.currentTimeMillis();
		if (now - mClock < 2500) {
			parent.postInvalidateDelayed(250);
		} else {
			mClock = now;
			mState = AnimationState.IDLE;
			// mState is set to IDLE before flip(); onFlipCompleted sets IDLE again and restarts
			// mClock once the flip finishes.
			flip();
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}

	//---------------------------------
	
	private void animStartSw() {
		long now = System.currentTimeMillis();
		if (now - mClock > 500) {
			mClock = now;
			mState = AnimationState.HOLD_SW;
			releaseBitmap();
			parent.scheduleInvalidate();
		} else {				
			float t = (now - mClock) / 500f;
			t = mEaseOut.Ease(t);
			mOffset.x = 75f * ViewGlobals.DENSITY * t;
			mOffset.y = 75f * ViewGlobals.DENSITY * t;
			releaseBitmap();
			parent.scheduleInvalidate();
		}		
	}

	//---------------------------------
	
	private void animHoldSw() {
		long now = System.currentTimeMillis();
		if (now - mClock < 4000) {
			parent.postInvalidateDelayed(250);
		} else {
			mClock = now;
			mState = AnimationState.END_SW;
			
			releaseBitmap();
			parent.scheduleInvalidate();
			return;					
		}		
	}

	//---------------------------------
	
	private void animEndSw() {
		long now = System.currentTimeMillis();
		if (now - mClock > 500) {
			mClock = now;
			mIconAlpha = 0;
			mState = AnimationState.IDLE_FOR_FLIP;
			releaseBitmap();
			parent.scheduleInvalidate();
			Log.d(TAG, "Now in " + mState);
		} else {				
			float t = 1f - (now - mClock) / 500f;
			t = mEaseOut.Ease(t);
			mOffset.x = 75f * ViewGlobals.DENSITY * t;
			mOffset.y = 75f * ViewGlobals.DENSITY * t;
			releaseBitmap();
			parent.scheduleInvalidate();
		}		
	}

	//---------------------------------
	
	private void releaseBitmap() {
		// Every step that changes alpha, the icon rectangle or the state calls this, so the next
		// draw does not reuse the picture made before the change.
		tileBitmap = null;		
	}
	
	//---------------------------------
	
	@Override
	public void launchActivity() {
		// Tapping opens WelcomeActivity, using the context of the parent view.
		parent.getContext().startActivity(new Intent(parent.getContext(), WelcomeActivity.class));
	}

	//---------------------------------	
	
	@Override
	protected void onFlipCompleted() {
		// Whichever side is now showing, the icon is hidden and the idle timer restarts, so the
		// next cycle fades the icon in from zero.
		if (mCurrentSide == TileSide.BACK) {
			mIconAlpha = 0;
			mClock = System.currentTimeMillis();
			mState = AnimationState.IDLE;
			releaseBitmap();
			parent.scheduleInvalidate();						
		} else {
			mIconAlpha = 0;
			mClock = System.currentTimeMillis();
			mState = AnimationState.IDLE;
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}
	
}

//------------------------------------------------------------------------------
