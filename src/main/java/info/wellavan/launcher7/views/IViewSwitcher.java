/*
 * Contract for a paged screen container: it applies settings, gets or sets the current screen,
 * adds or removes child views, snaps to home or a numbered screen, and reports its horizontal
 * scroll.
 */
package info.wellavan.launcher7.views;

import android.view.View;

import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.db.Settings2;

public interface IViewSwitcher 
{
	public void updateSettings(Settings1 set, Settings2 set2);
	public int getCurrentScreen();
	public void setCurrentScreen(int screen);
	public void setTileView(TestView ih);
	public void addView(View v);
	public void removeViewAt(int idx);
	public void snapToHome();
	public void snapToScreen(int num);
	public int getScrollX();
}
