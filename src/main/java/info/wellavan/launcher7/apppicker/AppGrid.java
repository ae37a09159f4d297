package info.wellavan.launcher7.apppicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.AppFilter;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.Settings1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The classic app drawer (drawer type 1): a grid of icons with their names (R.layout.app_2d).
 */
public class AppGrid extends RelativeLayout implements AllAppsView, AdapterView.OnItemClickListener {

	private final ArrayList<AppItem> mAllApps = new ArrayList<AppItem>();
	private final ArrayList<AppItem> mFilteredApps = new ArrayList<AppItem>();
	private GridView mGrid;
	private BaseAdapter mAdapter;
	private boolean mBlackText;

	public AppGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mGrid = (GridView) findViewById(R.id.all_apps_2d_grid);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mFilteredApps.size();
			}

			public Object getItem(int position) {
				return mFilteredApps.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) (convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.application_boxed, parent, false));
				AppItem item = mFilteredApps.get(position);
				tv.setText(item.title);
				tv.setTextColor(mBlackText ? Color.BLACK : Color.WHITE);
				tv.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), item.iconBitmap), null, null);
				return tv;
			}
		};
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		((Activity) getContext()).registerForContextMenu(mGrid);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setComponent(mFilteredApps.get(position).componentName);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(i);
		} catch (Exception e) {
			Log.e("gllauncher", "Failed to start", e);
			if (TestView.showToast)
				Toast.makeText(getContext(), R.string.sorry1, Toast.LENGTH_SHORT).show();
		}
	}

	public void setLauncher(Context launcher) {
		// the grid registers its context menu on the activity that inflated it
	}

	public void zoom(float zoom, boolean animate) {
		setVisibility(zoom > 0.0f ? VISIBLE : GONE);
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	public void setApps(ArrayList<AppItem> list) {
		mAllApps.clear();
		addApps(list);
	}

	public void addApps(ArrayList<AppItem> list) {
		for (AppItem item : list) {
			int index = Collections.binarySearch(mAllApps, item, Model.APP_NAME_COMPARATOR);
			mAllApps.add(index < 0 ? -(index + 1) : index, item);
		}
		rebuildFilter(true);
	}

	public void removeApps(ArrayList<AppItem> list) {
		for (AppItem item : list) {
			for (int i = 0; i < mAllApps.size(); i++) {
				if (mAllApps.get(i).componentName.equals(item.componentName)) {
					mAllApps.remove(i);
					break;
				}
			}
		}
		rebuildFilter(true);
	}

	public void updateApps(ArrayList<AppItem> list) {
		removeApps(list);
		addApps(list);
	}

	/** Shows every app except the hidden ones (AppFilter). */
	public void rebuildFilter(boolean notify) {
		List<ComponentName> filters = AppFilter.loadFilters(getContext());
		mFilteredApps.clear();
		for (AppItem ai : mAllApps) {
			if (!filters.contains(ai.componentName))
				mFilteredApps.add(ai);
		}
		if (notify)
			mAdapter.notifyDataSetChanged();
	}

	public void dumpState() {
		Log.d("gllauncher", "AppGrid: " + mAllApps.size() + " apps, " + mFilteredApps.size() + " shown");
	}

	public void surrender() {
		// nothing held
	}

	public void updateSettings(Settings1 settings) {
		try {
			mBlackText = Color.parseColor(settings.background) == Color.WHITE;
		} catch (Exception e) {
			mBlackText = settings.blackDrawerText;
		}
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mGrid.setNumColumns(landscape ? settings.drawerColumnCountLscape : settings.drawerColumnCount);
		mAdapter.notifyDataSetChanged();
	}

	public void requestNewAd() {
		// no ads in the grid
	}

	public void scrollToIndex(String indexChar) {
		for (int i = 0; i < mFilteredApps.size(); i++) {
			CharSequence t = mFilteredApps.get(i).title;
			if ("#".equals(indexChar) || t.toString().toLowerCase().startsWith(indexChar)) {
				mGrid.setSelection(i);
				return;
			}
		}
	}

	public AppItem getAppAtIndex(int index) {
		return (index >= 0 && index < mFilteredApps.size()) ? mFilteredApps.get(index) : null;
	}

	public List<AppItem> getFilteredApps() {
		return mFilteredApps;
	}

	/** Lets the user tick apps to hide. */
	public void enableMultifilter() {
		final ArrayList<AppItem> apps = new ArrayList<AppItem>(mFilteredApps);
		CharSequence[] titles = new CharSequence[apps.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = apps.get(i).title;
			apps.get(i).selected = false;
		}
		new AlertDialog.Builder(getContext()).setTitle(R.string.startAppFilter)
				.setMultiChoiceItems(titles, null, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						apps.get(which).selected = isChecked;
					}
				}).setPositiveButton(R.string.doFilter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						List<ComponentName> filters = AppFilter.loadFilters(getContext());
						for (AppItem ai : apps) {
							if (ai.selected)
								filters.add(ai.componentName);
						}
						AppFilter.saveFilters(getContext(), filters);
						rebuildFilter(true);
					}
				}).setNegativeButton(R.string.cancelFilter, null).show();
	}
}
