/*
 * Lets children receive touches normally but watches for a long press. On ACTION_DOWN, a delayed
 * check is posted; ACTION_UP, ACTION_CANCEL or cancelLongPress remove it. If the check fires and
 * performLongClick succeeds, the next intercepted event is taken from the children and the flag is
 * cleared.
 */
package info.wellavan.launcher7.widgets;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import info.wellavan.launcher7.tiles.BaseTile;

/**
 * Widget host view that detects long presses made on the widget.
 */
public class L7BigAppWidgetHostView extends AppWidgetHostView {
	public BaseTile tile;

	public L7BigAppWidgetHostView(Context context) {
		super(context);
	}

	public L7BigAppWidgetHostView(Context context, int animationIn, int animationOut) {
		super(context, animationIn, animationOut);
	}

	public static final int MAX_OBJS = 512;

	/**
	 * Used to determine when to cancel a long click.
	 */
	private CheckForLongPress mPendingCheckForLongPress;
	/**
	 * Whether a long click has been performed. When a long click is performed, the next
	 * intercepted event is consumed.
	 */
	private boolean mHasPerformedLongPress;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;

		if (mHasPerformedLongPress) {
			mHasPerformedLongPress = false;
			// Intercepting sends the children ACTION_CANCEL, so they do not act on the rest of the
			// gesture.
			intercept = true;
		} else {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					postCheckForLongClick();
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mHasPerformedLongPress = false;
					if (mPendingCheckForLongPress != null) {
						removeCallbacks(mPendingCheckForLongPress);
					}
					break;
			}
		}

		return intercept;
	}

	private void postCheckForLongClick() {
		mHasPerformedLongPress = false;

		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}
		// Records the attach count so a detach and reattach before the timeout voids the check.
		mPendingCheckForLongPress.rememberWindowAttachCount();
		postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		mHasPerformedLongPress = false;
		if (mPendingCheckForLongPress != null) {
			removeCallbacks(mPendingCheckForLongPress);
		}
	}

	class CheckForLongPress implements Runnable {
		private int mOriginalWindowAttachCount;

		@Override
		public void run() {
			// Fires only if the view is still attached and focused, in the same attachment, with
			// no long press already done.
			if (getParent() != null && hasWindowFocus()
		        && mOriginalWindowAttachCount == getWindowAttachCount() && !mHasPerformedLongPress) {
				if (performLongClick()) {
					mHasPerformedLongPress = true;
				}
			}
		}

		public void rememberWindowAttachCount() {
			mOriginalWindowAttachCount = getWindowAttachCount();
		}
	}
}
