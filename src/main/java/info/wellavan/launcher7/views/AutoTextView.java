package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;

/**
 * Text view that takes the WP font (when ViewGlobals.mUseRoboto) and, unless its layout sets a text colour,
 * the theme's text colour.
 */
public class AutoTextView extends TextView {

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (ViewGlobals.mUseRoboto) {
			setTypeface(WPFonts.getFontSet().getRegular());
		}
		if (attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor") == null) {
			setTextColor(WPTheme.isDark() ? Color.WHITE : Color.BLACK);
		}
	}

	/**
	 * Replaces the theme's text colour with a fixed one (e.g. the foreground hint of a folder theme).
	 */
	public void setTextColor2(int color) {
		setTextColor(color);
	}
}
