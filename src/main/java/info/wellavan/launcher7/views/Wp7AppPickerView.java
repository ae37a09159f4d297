/*
 * Shows the launcher's app drawer as a list built from a master list of apps. setApps, addApps,
 * removeApps and updateApps keep mAllAppsList sorted by Model.APP_NAME_COMPARATOR. Each then calls
 * rebuildFilter, which derives mFilteredAppsList by dropping components stored through AppFilter
 * and, unless disabled, inserting a letter header row before each run of titles that share a first
 * letter. The adapter, getAppAtIndex, scrollToIndex and the click handler all index into that
 * derived list. A row tap launches the app, or in multifilter mode toggles its selection until OK
 * saves the selected components as filters. updateSettings sets the text colour, font, icon and
 * header options that getView reads on the next redraw.
 */
package info.wellavan.launcher7.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPCheckBox;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.apppicker.AllAppsView;
import info.wellavan.launcher7.apppicker.Model;
import info.wellavan.launcher7.db.AppFilter;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.Settings1;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Wp7AppPickerView extends LinearLayout implements AllAppsView {

	/**
	 * Master list, kept sorted by inserting each item at its binary-search position; it is never
	 * shown directly.
	 */
	private ArrayList<AppItem> mAllAppsList = new ArrayList<AppItem>();
	/**
	 * Displayed list: mAllAppsList minus filtered components, plus JumplistAppItem headers;
	 * cleared and refilled by every rebuildFilter call.
	 */
	private ArrayList<AppItem> mFilteredAppsList = new ArrayList<AppItem>();
	
	private View pickerView;
	private BaseAdapter listAdapter;
	private ListView lv;
	private Context mContext;

	/**
	 * While true, row taps toggle AppItem.selected instead of launching, and getView shows each
	 * row's checkbox.
	 */
	private boolean mFilteringMode;
	private View mFilterContainer;
	private AutoTextView mFilterTitle;

	private TestView mainScreen;
	private Typeface segoe;

	/**
	 * Set by updateSettings and read by getView and the header buttons.
	 */
	private boolean useBlackText;

	private boolean mNoTiles;
	
	public Wp7AppPickerView(Context context) {
		super(context);
		mContext = context;
		initView(context);
	}
	
	public Wp7AppPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(context);
	}

	/**
	 * The context must be an Activity, because the final step casts it to register the list for
	 * context menus.
	 */
	private void initView(final Context context) {		
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		pickerView = inflater.inflate(R.layout.apppicker, null);
		mFilteringMode = false;

		// Font choice: a font file at this fixed path wins, else the library's regular font when
		// ViewGlobals.mUseRoboto is set, else null, which getView renders as Typeface.DEFAULT.
		File f = new File("/sdcard/SegoeWP-Light.ttf");
		if(f.exists())
			segoe = Typeface.createFromFile(f);
		else if(ViewGlobals.mUseRoboto)
			segoe = WPFonts.getFontSet().getRegular();
		else
			segoe = null;
	
		addView(pickerView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		
		mFilterContainer = pickerView.findViewById(R.id.filtercontainer);
		mFilterTitle = (AutoTextView) pickerView.findViewById(R.id.filterEnabled);
		
		lv = (ListView)pickerView.findViewById(R.id.theList);
		
		// Reads mFilteredAppsList live, so every change to that list must be followed by
		// notifyDataSetChanged.
		listAdapter = new BaseAdapter() {
			
			@Override
			public int getCount() {
				return mFilteredAppsList.size();
			}

			@Override
			public Object getItem(int position) {
				return (position >= 0 && position < mFilteredAppsList.size()) ? mFilteredAppsList.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
			
			// Header rows are disabled so taps on them never reach itemClickListener; their
			// JumplistButton handles clicks instead.
			@Override
			public boolean isEnabled(int position) {
				return !(getItem(position) instanceof JumplistAppItem);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {		
				AppItem item = (AppItem)getItem(position);
				if(convertView == null) {
					convertView = inflater.inflate(R.layout.listitemwithindex, null);
				}
				if(item instanceof JumplistAppItem) {
					JumplistButton x = (JumplistButton) convertView.findViewById(R.id.indexbutton);
					View rest = convertView.findViewById(R.id.rest);
					x.setVisibility(VISIBLE);
					x.setJumpchar(((JumplistAppItem)item).jumpchar);
					x.setUseBlackText(useBlackText);
					x.setOnClickListener(onJumpListButtonPress);
					x.setTypeface(segoe);
					rest.setVisibility(GONE);
				}else{
					JumplistButton x = (JumplistButton) convertView.findViewById(R.id.indexbutton);
					x.setVisibility(GONE);
					View rest = convertView.findViewById(R.id.rest);
					rest.setVisibility(VISIBLE);
				}
				TextView tv = (TextView)convertView.findViewById(android.R.id.text1);			
				tv.setTypeface(segoe == null ? Typeface.DEFAULT : segoe);
				if(item != null && item.title != null)
					tv.setText(item.title);
				else
					tv.setText("(no name)");
				if(useBlackText)
					tv.setTextColor(Color.BLACK);
				else
					tv.setTextColor(Color.WHITE);
				TiledImageView iv = (TiledImageView)convertView.findViewById(R.id.imview);
				iv.setTileMode(mNoTiles);
				WPCheckBox box = (WPCheckBox) convertView.findViewById(R.id.listcheckbox);
				// The checkbox mirrors item.selected, which itemClickListener flips in filtering
				// mode.
				if(mFilteringMode) {
					box.setVisibility(VISIBLE);
					box.setChecked(item.selected);
				}else
					box.setVisibility(GONE);
				if(disableIcons) {
					iv.setVisibility(GONE);
				}else
					iv.setVisibility(VISIBLE);
				if(item != null && item.iconBitmap != null)
					iv.setImageBitmap(item.iconBitmap);
				return convertView;
			}
		};

		// Divider null with zero height gives a continuous list without separators.
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setAdapter(listAdapter);
		lv.setLongClickable(true);
		lv.setOnItemClickListener(itemClickListener);
		WPButtonView btn = (WPButtonView) pickerView.findViewById(R.id.filterok);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/* ok pressed */
				List<ComponentName> filters = AppFilter.loadFilters(getContext());
				// Headers stay unselected, because enableMultifilter cleared every flag and
				// disabled header rows can't be tapped, so only app components are added.
				for(AppItem ai: mFilteredAppsList) {
					if(ai.selected) {
						filters.add(ai.componentName);
					}
				}
				AppFilter.saveFilters(getContext(), filters);
				// Rebuilding with notify hides the newly filtered apps before the controls go
				// away.
				rebuildFilter(true);
				hideFilterControls();
			}
		});
		WPButtonView btn1 = (WPButtonView) pickerView.findViewById(R.id.filtercancel);
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/* cancel pressed */
				hideFilterControls();
			}
		});
		
		((Activity)context).registerForContextMenu(lv);
	}
	
	/**
	 * When true, rebuildFilter adds no headers and scrollToIndex matches app titles by prefix
	 * instead.
	 */
	private boolean disableJumpchars;
	private boolean disableIcons;
	
	private void hideFilterControls() {
		mFilteringMode = false;
		mFilterContainer.setVisibility(GONE);
		mFilterTitle.setVisibility(GONE);
		// setFastScrollAlwaysVisible is missing on older platform levels; the NoSuchMethodError is
		// swallowed so fast scroll is still switched off.
		try {
			lv.setFastScrollAlwaysVisible(false);
		}catch(NoSuchMethodError e) {}
		lv.setFastScrollEnabled(false);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Null components are ignored; start failures are logged and optionally toasted, never
	 * rethrown.
	 */
	private void launchActivity(ComponentName compName) {
		if(compName != null) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setComponent(compName);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(i);
			}catch(Exception e) {
				Log.e("gllauncher", "Failed to start", e);
				if(TestView.showToast) {
					Toast.makeText(getContext(), R.string.sorry1, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/* List header row marking the start of a new first letter */
	private class JumplistAppItem extends AppItem {
		/**
		 * Stored lowercase so it compares directly with the lowercased first letters in
		 * rebuildFilter and the index char in scrollToIndex.
		 */
		public char jumpchar;
		public JumplistAppItem(char jumpchar) {
			super((AppItem) null);
			this.jumpchar = Character.toLowerCase(jumpchar);
		}
	}

	public TestView getMainScreen() {
		return mainScreen;
	}

	public void setMainScreen(TestView mainScreen) {
		this.mainScreen = mainScreen;
	}

	@Override
	public void setLauncher(Context launcher) {
	}

	@Override
	public void zoom(float zoom, boolean animate) {
//		 not implemented
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public void setApps(ArrayList<AppItem> list) {
		mAllAppsList.clear();
		addApps(list);
	}

	@Override
	public void addApps(ArrayList<AppItem> list) {
		final ArrayList<AppItem> allApps = mAllAppsList;
        final int N = list.size();
        for (int i=0; i<N; i++) {
            final AppItem item = list.get(i);
            
            // A miss returns -(insertionPoint)-1; for [Alarm, Clock] adding Browser gives -2, so
            // index 1 and [Alarm, Browser, Clock]. A hit inserts at the found index, beside the
            // equal item.
            int index = Collections.binarySearch(allApps, item,Model.APP_NAME_COMPARATOR);
            if (index < 0) {
                index = -(index+1);
            }
            allApps.add(index, item);
        }
        // Rebuilds without notifying, then notifies once here.
        rebuildFilter(false);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void removeApps(ArrayList<AppItem> list) {
		final ArrayList<AppItem> allApps = mAllAppsList;
        final int N = list.size();
        for (int i=0; i<N; i++) {
            final AppItem item = list.get(i);
            // Matches by componentName only and removes just the first match; unmatched items are
            // logged and skipped.
            int index = findAppByComponent(allApps, item);
            if (index >= 0) {
                allApps.remove(index);
            } else {
                Log.w("gllauncher", "couldn't find a match for item \"" + item + "\"");
            }

        }
        rebuildFilter(false);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void updateApps(ArrayList<AppItem> list) {
		// Removing then re-adding places an updated item at its new sorted position, for instance
		// after a title change.
		removeApps(list);
		addApps(list);
	}

	@Override
	public void rebuildFilter(boolean notify) {
		
		// Each app is checked against every stored filter, so the cost grows with apps times
		// filters; componentName must be non-null.
		List<ComponentName> filtered = AppFilter.loadFilters(getContext());
		List<AppItem> tmpList = new ArrayList<AppItem>();
		mFilteredAppsList.clear();
		
		for(AppItem ai: mAllAppsList) {
			boolean found = false;
			for(ComponentName c: filtered)
				if(ai.componentName.equals(c)) {
					found = true;
					break;
				}
			if(!found)
				tmpList.add(ai);
		}
		
		if(disableJumpchars) {
			mFilteredAppsList.addAll(tmpList);
		}else {
			
			// prev starts at 0, so the first titled app always gets a header. Example: Alarm,
			// apps, Browser gives 'a', Alarm, apps, 'b', Browser. Untitled apps get no header and
			// leave prev unchanged. A letter that reappears after a different one gets a second
			// header.
			char prev = 0;
			for(AppItem ai: tmpList) {			
				if(ai.title != null && ai.title.length() > 0) {
					char x = Character.toLowerCase(ai.title.charAt(0));
					if(x != prev) {
						prev = x;
						mFilteredAppsList.add(new JumplistAppItem(x));
						mFilteredAppsList.add(ai);
					}else {
						mFilteredAppsList.add(ai);
					}
				}else
					mFilteredAppsList.add(ai);
			}
		}
		if(notify)
			listAdapter.notifyDataSetChanged();		
	}

	private static int findAppByComponent(ArrayList<AppItem> list, AppItem item) {
        ComponentName component = item.componentName;
        final int N = list.size();
        for (int i = 0; i < N; i++) {
            AppItem x = list.get(i);
            if (x.componentName.equals(component)) {
                    return i;
            }
        }
        return -1;
	}

	@Override
	public void dumpState() {
	// not implemented
	}

	@Override
	public void surrender() {
	// not implemented
	}

	@Override
	public void updateSettings(Settings1 settings) {
		
		// A white background gives black text; any exception from parsing falls back to the
		// blackDrawerText setting.
		try {
			int c = Color.parseColor(settings.background);
			if(c == Color.WHITE)
				useBlackText = true;
			else
				useBlackText = false;
			
		} catch(Exception e) {
			useBlackText = settings.blackDrawerText;
		}
		
		// Only ever set to true here; it lengthens the scrollToIndex delay from 10 to 250 ms.
		if(!settings.statusBarHidden && !settings.wp7Statusbar)
			stockStatusBarUsed = true;
		
		// Header rows depend on this option, so the list is rebuilt only when it changes.
		boolean oldJump = disableJumpchars;
		disableJumpchars = settings.disableJumpchars;	
		disableIcons = settings.disableIcons;
		
		File f = new File("/sdcard/SegoeWP-Light.ttf");
		if(f.exists())
			segoe = Typeface.createFromFile(f);
		else if(!settings.useSystemFont)
			segoe = WPFonts.getFontSet().getRegular();
		else
			segoe = null;
		
		if(oldJump != disableJumpchars)
			rebuildFilter(false);
		listAdapter.notifyDataSetChanged();
		
		mNoTiles = settings.noAppDrawerTiles;
	}

	@Override
	public void requestNewAd() {
		// do nothing
	}

	public View.OnClickListener onJumpListButtonPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Looks up onJumplistPressed by reflection and invokes it on the context; if the
				// context is not that class, invoke throws and the error is only logged.
				final Method m = Class.forName("info.wellavan.launcher7.MainScreen").getMethod("onJumplistPressed");
				m.invoke(getContext());
			}catch(Exception ex) { Log.e("gllauncher", "Failed to call mainscreen", ex);}
		}
	};

	private boolean stockStatusBarUsed;
	
	@Override
	public void scrollToIndex(final String indexChar) {
		// Runs after a short delay, longer when the stock status bar shows.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// '#' jumps to the top. Otherwise it selects the first header whose jumpchar
				// equals indexChar's first char, or, without headers, the first app whose
				// lowercased title starts with indexChar. So "b" finds header 'b', and no match
				// leaves the selection unchanged.
				if("#".equals(indexChar)) {
					lv.setSelection(0);
				}else {
					char ch = indexChar.charAt(0);
					for(int i=0;i<listAdapter.getCount();i++) {
						if(disableJumpchars) {
							AppItem appItem = (AppItem) listAdapter.getItem(i);
							if(appItem == null || appItem instanceof JumplistAppItem || appItem.title == null)
								continue;
							if(appItem.title.toString().toLowerCase().startsWith(indexChar)) {
								lv.setSelection(i);
								return;
							}
						}else {
							AppItem appItem = (AppItem) listAdapter.getItem(i);
							if(appItem instanceof JumplistAppItem && ch == ((JumplistAppItem)appItem).jumpchar) { 
								lv.setSelection(i);
								return;
							}
						}
					}
				}					
			}
		}, stockStatusBarUsed ? 250 : 10);
	}

	@Override
	public AppItem getAppAtIndex(int index) {
		// Indexes the displayed list, so it can return a header row; out-of-range indexes give
		// null.
		return (index >= 0 && index < mFilteredAppsList.size()) ? mFilteredAppsList.get(index) : null;
	}

	@Override
	public List<AppItem> getFilteredApps() {
		// Returns the live list, not a copy; the next rebuildFilter clears and refills it.
		return mFilteredAppsList;
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// getItem returns null only for out-of-range positions, which the check skips.
			AppItem data = (AppItem) ((Adapter)parent.getAdapter()).getItem(position);
			if(data != null) {
				if(mFilteringMode) {
					data.selected = !data.selected;
					listAdapter.notifyDataSetChanged();
				}else
					launchActivity(data.componentName);				
			}
		}
	};

	@Override
	public void enableMultifilter() {
		// Clears selection on every displayed item, headers included, so OK saves only what is
		// tapped in this session.
		for(AppItem ai: mFilteredAppsList) {
			ai.selected = false;
		}
		mFilterContainer.setVisibility(VISIBLE);
		mFilterTitle.setVisibility(VISIBLE);
		try {
			lv.setFastScrollAlwaysVisible(true);
		}catch(NoSuchMethodError e) {}
		lv.setFastScrollEnabled(true);
		mFilteringMode = true;
		listAdapter.notifyDataSetChanged();
	}
}
