package info.wellavan.launcher7.apppicker;

import android.content.Context;

import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.Settings1;

import java.util.ArrayList;
import java.util.List;

/**
 * The app list page next to the tiles (Wp7AppPickerView or AppGrid); implementors are Views.
 */
public interface AllAppsView {
	public void setLauncher(Context launcher);

	public void zoom(float zoom, boolean animate);

	public boolean isVisible();

	public void setApps(ArrayList<AppItem> list);

	public void addApps(ArrayList<AppItem> list);

	public void removeApps(ArrayList<AppItem> list);

	public void updateApps(ArrayList<AppItem> list);

	public void rebuildFilter(boolean notify);

	public void dumpState();

	public void surrender();

	public void updateSettings(Settings1 settings);

	public void requestNewAd();

	public void scrollToIndex(String indexChar);

	public AppItem getAppAtIndex(int index);

	public List<AppItem> getFilteredApps();

	public void enableMultifilter();
}
