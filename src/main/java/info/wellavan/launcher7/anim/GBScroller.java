package info.wellavan.launcher7.anim;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller of L7Scroller; the platform scroller behaves as the Gingerbread one.
 */
public class GBScroller extends Scroller {
	public GBScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}
}
