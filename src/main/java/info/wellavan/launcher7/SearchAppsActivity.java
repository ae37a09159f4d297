/*
 * Lets the user filter installed apps by title, then launch one or pin it through the tile options
 * screen. A support AsyncTaskLoader builds the rows off the UI thread from the application's
 * IApplicationListProvider. Each change to the search box stores a lowercase filter in that loader
 * and restarts it, and onLoadFinished swaps the adapter's contents for the new result. With a
 * non-empty filter the list ends in a SearchListItem row that opens a market search for the typed
 * text. Pinning starts TileOptionsNew with request code 225, and a RESULT_OK from it is passed
 * back to this activity's caller before this activity finishes.
 */
package info.wellavan.launcher7;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.widget.WPTextBox;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IApplicationListProvider;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.prefs.TileOptionsNew;
import info.wellavan.launcher7.views.JumplistButton;
import info.wellavan.launcher7.views.TiledImageView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchAppsActivity extends LauncherActivity
implements LoaderManager.LoaderCallbacks<List<SearchAppsActivity.BaseListItem>>
{	
	ListView            mList;
	AppsAdapter         mAdapter;
	WPTextBox           mSearchBox;
	/**
	 * The same object returned by initLoader, cast so the text watcher can push new filters into
	 * the running loader.
	 */
	IAppLoader          mLoader;
	
	/**
	 * Taken once at class load for the default locale, so titles sort by locale rules rather than
	 * raw character codes.
	 */
	private static final Collator sCollator = Collator.getInstance();
	/**
	 * Only two AppListItems are ordered; any pair involving another row type compares equal, which
	 * does no harm because the SearchListItem is appended after sorting.
	 */
	private static final Comparator<BaseListItem> APP_NAME_COMPARATOR = new Comparator<BaseListItem>()
	{
	    public final int compare(final BaseListItem a, final BaseListItem b)
	    {
	    	int r = 0;
	    	if(a instanceof AppListItem && b instanceof AppListItem)
	    	{
	    		AppListItem ali = (AppListItem)a;
	    		AppListItem ali2 = (AppListItem)b;
        		r = sCollator.compare(ali.appItem.title.toString(), ali2.appItem.title.toString());
	    	}
	    	
	        return r;
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchapps);
		
		this.initialize();
		
		// With the "wallpaper" background setting, the window background becomes a fully
		// transparent colour so whatever lies behind the window shows through.
		if("wallpaper".equals(mSettings.background))
		    getWindow().setBackgroundDrawable(new ColorDrawable(0));
		 
		mList = (ListView)findViewById(R.id.searchResults);
	    mAdapter = new AppsAdapter(this);
	    mList.setAdapter(mAdapter);
	    // Height 0 plus a null divider removes row separators so rows sit flush.
	    mList.setDividerHeight(0);
	    mList.setDivider(null);
    	mList.setOnItemClickListener(mItemClickListener);
    	mList.setLongClickable(true);
    	// A long press on a row then reaches onCreateContextMenu below.
    	registerForContextMenu(mList);
    	
    	mSearchBox = (WPTextBox)findViewById(R.id.searchString);
    	mSearchBox.hideLabel();
    	mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				// Soft keyboard action buttons can deliver a null event, so only a real Enter key
				// event hides the keyboard; returning false keeps the text view's default
				// handling.
				if(event != null)
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					// hide the keyboard.
					InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(mSearchBox.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				return false;
			}
    	});
	
	    // AppItemLoader does not override onStartLoading, so without forceLoad no first load would
	    // run and the list would stay empty until the first keystroke.
	    Loader<List<BaseListItem>> l = getSupportLoaderManager().initLoader(0, null, this);
	    l.forceLoad();
	    // The cast holds because onCreateLoader always returns an AppItemLoader.
	    mLoader = (IAppLoader)l;
	    mSearchBox.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Fires on every keystroke, and each call cancels any pending load and requests a
				// fresh one for the whole current text.
				mLoader.updateList(s.toString());
			}
    	});
	}
	
	@Override
	public Loader<List<BaseListItem>> onCreateLoader(int id, Bundle args)
	{
		Log.d("gllauncher", "created loaded");
		// The id and args are ignored; every request gets a new loader bound to this activity.
		return new AppItemLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<BaseListItem>> loader,
			List<BaseListItem> data)
	{
		Log.d("gllauncher", "GOT RESULTS!!");
		// Each result is a complete list for one filter, so the adapter is replaced wholesale
		// rather than merged.
		mAdapter.clear();
		for(BaseListItem i : data)
		    mAdapter.add(i);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoaderReset(Loader<List<BaseListItem>> loader)
	{
		// Drops the adapter's references to the old result when the loader resets.
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Its only mutable state is mFilter, written by updateList and read in loadInBackground.
	 */
	public static class AppItemLoader extends AsyncTaskLoader<List<BaseListItem>> implements IAppLoader
	{
		Context                  mContext;
		IApplicationListProvider mProvider;
		String                   mFilter;
		
		AppItemLoader(Context ctx)
		{
			super(ctx);
			mContext = ctx;
			// The application object must implement IApplicationListProvider, otherwise this cast
			// throws when the loader is created.
			mProvider = (IApplicationListProvider)ctx.getApplicationContext();
		}
		
		@Override
		public List<BaseListItem> loadInBackground()
		{
		    List<BaseListItem> result = null;
		    
		    // A null or empty filter yields every app, sorted, with no trailing search row.
		    if(mFilter == null || mFilter.length() == 0)
		    {
		        result = new ArrayList<BaseListItem>();
		        for(AppItem ai : mProvider.getAppItems())
		        {
		            result.add(new AppListItem(ai));
		        }
			    Collections.sort(result, APP_NAME_COMPARATOR);
		    }
		    else
		    {
		        result = new ArrayList<BaseListItem>();
		        for(AppItem x : mProvider.getAppItems())
		        {
		            // Case-insensitive substring match, since both sides are lowercase; for
		            // example, filter "cal" keeps "Calendar" and "Calculator". Apps with a null
		            // title are skipped.
		            if(x.title != null && x.title.toString().toLowerCase().contains(mFilter))
		                result.add(new AppListItem(x));
		        }
			    // Sorting before the append keeps the search row last.
			    Collections.sort(result, APP_NAME_COMPARATOR);
			    // one more item at the end - search the market.
			    result.add(new SearchListItem());
		    }
		    
		    return result;
		}
		
		@Override
		public void updateList(String filter)
		{
		    // Lowercased once here so the background comparison needs no further case folding.
		    mFilter = filter.toLowerCase();
		    // cancelLoad stops a load still running for the old filter; onContentChanged then
		    // starts a new load if the loader is started, or marks it changed for later.
		    cancelLoad();
		    onContentChanged();
		}
	}
	
	/**
	 * Lets the activity push a filter without depending on the loader's concrete class.
	 */
	interface IAppLoader
	{
	    void updateList(String filter);
	}
	
	/**
	 * Marker base type; rows are told apart only by instanceof checks.
	 */
	public static class BaseListItem { }
	public static class AppListItem extends BaseListItem
	{
	    public AppListItem(AppItem i) { appItem = i; }
	    AppItem appItem;
	}
	/**
	 * Carries no data; the query is read from the search box when the row is clicked.
	 */
	public static class SearchListItem extends BaseListItem { }

	/**
	 * The display settings are read once in the constructor, so later changes to them do not reach
	 * an existing adapter.
	 */
	public static class AppsAdapter extends ArrayAdapter<BaseListItem>
	{
		final LayoutInflater mInf;
		Context              mContext;
		boolean              mUseRoboto;
		boolean 			 mNoTiles;
		boolean 			 mUseBlackText;
		
		public AppsAdapter(Context ctx)
		{
			// getView inflates the row itself, so this layout id only satisfies the ArrayAdapter
			// constructor.
			super(ctx, R.layout.listitemwithindex);
			mContext = ctx;
			mInf = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        Settings1 settings = LaunchDb.getInstance(mContext).getSettings1();
	        // WPFonts' regular face is used unless the system font is chosen.
	        mUseRoboto = !settings.useSystemFont;
	        mNoTiles = settings.noAppDrawerTiles;
	        // Black text applies when the background setting parses as opaque white (0xFFFFFFFF,
	        // e.g. "#FFFFFF"). Any other parsable colour gives white text. Only when parsing
	        // throws, as for "wallpaper", does blackDrawerText decide.
	        try {
	        	mUseBlackText = Color.parseColor(settings.background) == 0xFFFFFFFF;
	        } catch(Exception e) {
	        	mUseBlackText = settings.blackDrawerText;
	        }
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	View view;
	    	final boolean isBlack = mUseBlackText;

	        // Views are recycled. Each branch resets text, size, colour and icon visibility, so a
	        // row never keeps state from the other row type.
	        if (convertView == null)
	            view = mInf.inflate(R.layout.listitemwithindex, null);
	        else
	            view = convertView;
        	

	        final BaseListItem bitem = getItem(position);
	        if(bitem instanceof AppListItem)
	        {
	            AppListItem ali = (AppListItem)bitem;
	            TextView tv = (TextView)view.findViewById(android.R.id.text1);
	            tv.setText(ali.appItem.title);
	            // App titles are 18dip; the search row uses 24dip.
	            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	            if(mUseRoboto)
	                tv.setTypeface(WPFonts.getFontSet().getRegular());
	            if(isBlack) 
	                tv.setTextColor(Color.BLACK);
	            else
	                tv.setTextColor(Color.WHITE);
	            
	            TiledImageView imv = (TiledImageView)view.findViewById(R.id.imview);
	            imv.setImageBitmap(ali.appItem.iconBitmap);
	            // Made visible again because a recycled view may come from the search row, which
	            // hides the icon.
	            imv.setVisibility(View.VISIBLE);
	            imv.setTileMode(mNoTiles);
	        }
	        else
	        if(bitem instanceof SearchListItem)
	        {
	            TextView tv = (TextView)view.findViewById(android.R.id.text1);
	            tv.setText(R.string.playStoreSearch);
	            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
	            if(mUseRoboto)
	                tv.setTypeface(WPFonts.getFontSet().getRegular());
	            if(isBlack)
	                tv.setTextColor(Color.BLACK);
	            else
	                tv.setTextColor(Color.WHITE);
	            
	            TiledImageView imv = (TiledImageView)view.findViewById(R.id.imview);
	            imv.setVisibility(View.GONE);
	        }

            // The index button is hidden for both row types.
            JumplistButton button = (JumplistButton)view.findViewById(R.id.indexbutton);
            button.setVisibility(View.GONE);
	        
	        return view;
	    }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The cast above holds because the menu is registered on mList, which supplies
		// AdapterContextMenuInfo.
		BaseListItem bli = mAdapter.getItem(info.position);
		
		// Only app rows get menu entries; the search row leaves the menu empty, so nothing is
		// shown for it.
		if(bli instanceof AppListItem)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.appmenu, menu);
			// Uninstall and removeFromThis are hidden here, leaving the other entries of appmenu.
			MenuItem mi = menu.findItem(R.id.uninstall);
			mi.setVisible(false);
			mi = menu.findItem(R.id.removeFromThis);
			mi.setVisible(false);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean result = false;
		
		// Only pinToStart is handled here; all other items go to the superclass.
		switch(item.getItemId())
		{
			case R.id.pinToStart:
			    pinToStart(info);
			    result = true;
			    break;
			default:
			    result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Opens TileOptionsNew for the row's component, using request code 225, which onActivityResult
	 * matches.
	 */
	void pinToStart(AdapterView.AdapterContextMenuInfo info)
	{
		BaseListItem data = mAdapter.getItem(info.position);
		if(data != null && data instanceof AppListItem)
		{
			AppListItem ali = (AppListItem)data;
		    Intent optsi = new Intent(SearchAppsActivity.this, TileOptionsNew.class);
		    optsi.putExtra("compName", ali.appItem.componentName);
		    startActivityForResult(optsi, 225);
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK for request 225 ends this screen and forwards the returned intent to
		// the caller; everything else goes to the superclass.
		if(resultCode == RESULT_OK)
		{
			if(reqCode == 225)
			{
				setResult(RESULT_OK, data);
				// Finishes any activity still running under request 225 before this one closes.
				finishActivity(225);
				finish();
			}
			else
			{
				super.onActivityResult(reqCode, resultCode, data);
			}
		}
		else
		{
			super.onActivityResult(reqCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Leaving with Back reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		finishActivity(225);
		finish();
	}
	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id)
		{
    		// Forwards to the private handler so it can use the activity's fields.
    		SearchAppsActivity.this.onItemClick(parent, view, pos, id);
		}
	};
	
	private void onItemClick(AdapterView<?> parent, View view, int pos,
			long id)
	{
		// Unchecked cast; the only list is mList, whose adapter is an AppsAdapter.
		AdapterView<AppsAdapter> parent2 = (AdapterView<AppsAdapter>)parent;
		AppsAdapter thisAdapter = (AppsAdapter)parent2.getAdapter();
		BaseListItem bli = thisAdapter.getItem(pos);
	
		if(bli == null)
			return;
	
		if(bli instanceof AppListItem)
		{
		    AppListItem ai = (AppListItem)bli;
		    // App rows without a component name do nothing on click.
		    if(ai.appItem.componentName != null)
		    {
			    // An explicit MAIN/LAUNCHER intent starts the app as from a home screen, and
			    // NEW_TASK puts it in its own task.
			    Intent i = new Intent("android.intent.action.MAIN");
			    i.addCategory("android.intent.category.LAUNCHER");
			    i.setComponent(ai.appItem.componentName);
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    try
			    {
			        startActivity(i);
			    }
			    catch(Exception e)
			    {
				    Log.e("gllauncher", "Failed to start", e);
	                // The failure is always logged; the toast is shown only when
	                // TestView.showToast is set.
	                if(TestView.showToast)
	                {
		                WPToast toast = WPToast.makeText_2(parent.getContext(), R.string.failedToStart2, Toast.LENGTH_SHORT);
		                toast.show();
	                }
			    }
		    }
		}
		else
		if(bli instanceof SearchListItem)
		{
	    	// display google play with the search text!!
	    	Uri searchUri = Uri.parse("market://search?q=" + mSearchBox.getText().toString());
	    	// Uses the box's current text as typed, not the lowercased filter. If no activity
	    	// handles the URI, the error is only logged.
	    	Intent i = new Intent(Intent.ACTION_VIEW, searchUri);
	    	try
	    	{
	    		startActivity(i);
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e("gllauncher", "Failed to start market search", e);
	    	}
		}
	}
}
