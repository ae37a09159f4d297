package info.wellavan.launcher7;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.db.StatusbarPolicy;

/**
 * Base of the launcher's own screens: after setContentView, initialize() applies the user's settings.
 */
public abstract class LauncherActivity extends FragmentActivity {
	protected Settings1 mSettings;

	/** Theme darkness and accent, fonts, window background, and the status bar or full screen, as MainScreen does. */
	protected void initialize() {
		mSettings = LaunchDb.getInstance(this).getSettings1();
		WPTheme.setThemeColor(mSettings.theme);
		boolean dark = true;
		try {
			dark = Color.parseColor(mSettings.background) != Color.WHITE;
		} catch (Exception e) {
			// "wallpaper" and unknown backgrounds are dark
		}
		WPTheme.setThemeDark(dark);
		WPFonts.setFonts(getAssets());
		getWindow().setBackgroundDrawable(new ColorDrawable(dark ? Color.BLACK : Color.WHITE));

		boolean wp7Bar = mSettings.wp7Statusbar && !mSettings.statusBarHidden;
		if (!mSettings.wp7Statusbar && !mSettings.statusBarHidden)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		StatusBarView bar = (StatusBarView) findViewById(R.id.wp7Statusbar);
		if (bar != null) {
			bar.setVisibility(wp7Bar ? View.VISIBLE : View.GONE);
			if (wp7Bar) {
				StatusbarPolicy policy = LaunchDb.getInstance(this).getStatusbarPolicy();
				bar.setDropDuration((int) (policy.timeout / 1000L));
				bar.clean();
				if (policy.timeout < 0)
					bar.drop();
				bar.findViewById(R.id.statusbar_battery_perc).setVisibility(mSettings.wp7ShowCharge ? View.VISIBLE : View.GONE);
				boolean blackIcons = (mSettings.transparentBar || "wallpaper".equals(mSettings.background))
						? mSettings.blackIcons : !dark;
				bar.setBackgroundColor(mSettings.transparentBar ? Color.TRANSPARENT : blackIcons ? Color.WHITE : Color.BLACK);
				bar.setAllColors(blackIcons ? Color.BLACK : Color.WHITE);
			}
		}
	}

	/** As initialize(), and paints root in the theme's background. */
	protected void initialize(View root) {
		initialize();
		root.setBackgroundColor(WPTheme.isDark() ? Color.BLACK : Color.WHITE);
	}
}
