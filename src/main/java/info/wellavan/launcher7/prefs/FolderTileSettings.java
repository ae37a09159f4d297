/*
 * Lets the user create or edit a folder tile: choose a folder from the database, choose a theme
 * provider package found by an intent query, toggle content display and animation, and set the
 * visuals handled by the base class. onCreate loads the tile named by a positive "id" extra,
 * builds the folder page and the visuals page in a pivot, and wires the save button. Saving writes
 * an edited tile back through LaunchDb and returns every choice as Intent extras with RESULT_OK.
 * refreshUi and refreshThemesUi rebuild both spinners, and onResume reselects the theme. The flags
 * mTextModified and mFromSpinner decide when picking a folder may overwrite the title.
 */
package info.wellavan.launcher7.prefs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPCheckBox;
import com.taltelio.android.wp7ui.widget.WPTextBox;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.tiles.FolderTile;
import info.wellavan.launcher7.views.AutoTextView;
import info.wellavan.launcher7.views.PivotControl;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Settings for the folder tile.  We want many of the same settings
 * buttons, except instead of the button to select an activity, we
 * put a button to manage the folders
 *
 */
public class FolderTileSettings extends VisualsActivity {
	
	static final String ASSET_BASE = "file:///android_asset/myicons/";
	static final String GMAIL_ASSET = ASSET_BASE + "Mail2.png";
	/**
	 * Icon URI the tile had when loaded; on save it is compared with the new URI to decide whether
	 * the cached icon is removed.
	 */
	String mOriginalIconUri;
	private LinearLayout mSpinnerContainer;
	private Spinner mSpinner;
	private Spinner mThemeSpinner;
	private WPCheckBox mDisplayContent;
	private WPCheckBox mEnableAnimation;
	private List<FolderItem> mFolders;
	private FolderItem mSelectedFolder;
	private WPTextBox mTitleBox;
	/**
	 * Set just before the folder spinner writes the title, so the text watcher treats that one
	 * change as automatic and clears the flag.
	 */
	private boolean mFromSpinner=false;
	private AutoTextView mInfoText;
	/**
	 * While false, picking a folder copies its name into the title box; it becomes true once the
	 * user types, or at once when an existing tile is loaded.
	 */
	private boolean mTextModified=false;
	private View mPage1;
	/**
	 * Parallel to mThemeTitles; index 0 is the default theme with a null provider, later entries
	 * are package names of installed theme activities.
	 */
	private String[] mThemeProviders;
	private String[] mThemeTitles;
	private String mSelectedTheme=null;
	/**
	 * Recorded in onPause and reapplied in onResume, so the dark setting in effect when this
	 * screen was left is restored on return.
	 */
	private boolean themeWasDark;
	private Settings1 settings;
	private WPButtonView mDownloadButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		settings = LaunchDb.getInstance(this).getSettings1();
		setContentView(R.layout.foldertilesettings);

		initialize();
		
		themeWasDark = WPTheme.isDark();

		if(getIntent().getExtras()!=null)
		{
			// A missing "id" extra gives 0, and only positive ids are looked up, so 0 means a new
			// tile.
			int tileId = getIntent().getExtras().getInt("id", 0);
			if(tileId>0)
			{
				LaunchDb db = LaunchDb.getInstance(this);
				Cursor tileCursor = db.getTileCursorForTile(tileId);
				if(tileCursor!=null)
				{
					// An empty cursor leaves tileToEdit unset, and the screen then behaves as if
					// creating a new tile.
					if(tileCursor.moveToFirst())
					{	
						tileToEdit = db.createTileFromDbCursor(tileCursor);
						tileToEdit.loadExtraVisuals(this);
						tileToEdit.loadColor(this);
						((FolderTile)tileToEdit).loadFolderId(this);
						((FolderTile)tileToEdit).loadFolderVisuals(this);
						// Keeps the stored title of an existing tile from being replaced by the
						// folder name when refreshUi selects its folder.
						mTextModified=true;
						mOriginalIconUri=tileToEdit.getIconUri();
						Log.i("gllauncher","tileToEdit="+tileToEdit);
						Log.i("gllauncher","Magic value="+((FolderTile)tileToEdit).mThemeProvider);
					}
					tileCursor.close();
				}
			}
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		WPTheme.setThemeColor(settings.theme);
		PivotControl pivot = (PivotControl)this.findViewById(R.id.pivot);
		String[] titles = this.getResources().getStringArray(R.array.foldertileSettingPages);
		// load the pages
		final View folderpage1 = getLayoutInflater().inflate(R.layout.foldertilepage1, null);
		final View visualroot = getLayoutInflater().inflate(R.layout.visualspage, null);
		mPage1=folderpage1;
		selectedIcon=null;
		// Must follow the tile load, since initPage1 reads tileToEdit to preset the checkboxes and
		// the folder selection.
		initPage1(folderpage1);

		initVisualsPage(visualroot);

		pivot.addPage(folderpage1);
		pivot.addPage(visualroot);
		pivot.setTitles(titles);
		pivot.setActivePage(0);

		mTitleBox = ((WPTextBox)(findViewById(R.id.visualsroot).findViewById(R.id.tileTitle)));
		mTitleBox.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable arg0) {
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the first change after a spinner-driven setText is ignored; every later
				// edit marks the title as user-modified.
				if(mFromSpinner==false)
				{
					mTextModified=true;
				}else{
					mFromSpinner=false;
				}
			}});

		WPButtonView folderTileButton = (WPButtonView)this.findViewById(R.id.foldertilebutton);
		folderTileButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Saving needs a selected folder; with none, a toast appears and the activity
				// stays open.
				if(mSelectedFolder == null)
				{
					String txt = getResources().getString(R.string.selectFolder);
					WPToast.makeText_3(FolderTileSettings.this,txt,Toast.LENGTH_SHORT).show();
				}else{
					Intent data = new Intent();

					saveVisualsData(data);

					if(tileToEdit!=null)
					{
						data.putExtra("id", tileToEdit.getId());
						tileToEdit.titleText=tileTitle.getText().toString();
						if(mUseIcon.isChecked() )
						{
							tileToEdit.setIconUri(selectedIcon);
						}else{
							tileToEdit.setIconUri(null);
						}
						tileToEdit.setColor(selectedColor);
						// Example: original null, new "x" gives true; original "a", new "a" gives
						// false; original "a", new null gives true because equals(null) is false.
						boolean removeCache=false;
						if(mOriginalIconUri==null)
						{
							if(tileToEdit.getIconUri()!=null)
							{
								removeCache=true;
							}
						}else{
							if(mOriginalIconUri.equals(tileToEdit.getIconUri()))
							{
								removeCache=false;
							}else{
								removeCache=true;
							}
						}
						LaunchDb.getInstance(FolderTileSettings.this).modifyTile(tileToEdit,255,removeCache);
					}
					
					data.putExtra("showContent",mDisplayContent.isChecked());
					// Animation is only reported as on when content display is on; otherwise
					// "animate" is always false.
					if(mDisplayContent.isChecked())
					{
						data.putExtra("animate",mEnableAnimation.isChecked());
					}
					else{
						data.putExtra("animate", false);
					}
					if(mSelectedFolder!=null)
					{
						data.putExtra("folderId",mSelectedFolder.id);
					}
					if(mSelectedTheme!=null)
					{
						data.putExtra("themeProvider", mSelectedTheme);
					}
					
					FolderTileSettings.this.setResult(Activity.RESULT_OK, data);
					// Finishes any activity this one started with request code 900 before closing
					// itself.
					FolderTileSettings.this.finishActivity(900);
					FolderTileSettings.this.finish();
				}
			}
		});
		if(tileToEdit!=null)
		{
			// The use-icon box is ticked only when the loaded tile has a non-empty icon URI.
			if(tileToEdit.getIconUri() != null && tileToEdit.getIconUri().length()>=1)
			{
				mUseIcon.setChecked(true);
			}else{
				mUseIcon.setChecked(false);
			}
		}
	}

	private void initPage1(View pageRoot)
	{
		mDisplayContent = (WPCheckBox)pageRoot.findViewById(R.id.showcontent);
		mEnableAnimation = (WPCheckBox)pageRoot.findViewById(R.id.animatecontent);
		mSpinner = (Spinner)pageRoot.findViewById(R.id.folderspinner);
		mThemeSpinner = (Spinner)pageRoot.findViewById(R.id.themespinner);
		mDownloadButton = (WPButtonView)pageRoot.findViewById(R.id.downloadTheme);
		mSpinnerContainer = (LinearLayout)pageRoot.findViewById(R.id.themeContainer);
		
		WPButtonView cfgButton = (WPButtonView)pageRoot.findViewById(R.id.configureTheme);
		// Searches activities in the THEME_CONFIG category for one whose package equals the
		// selected theme and launches it; a toast appears when none matches or the launch throws.
		cfgButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent("android.intent.action.MAIN", null);
				mainIntent.addCategory("info.wellavan.launcher7.THEME_CONFIG");
				List <ResolveInfo> extensions = getPackageManager().queryIntentActivities(mainIntent,0);
				boolean hit=false;
				for(ResolveInfo resolveInfo:extensions)
				{
					if(resolveInfo.activityInfo.packageName.equals(mSelectedTheme))
					{
						ComponentName comp = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
					    Intent i = new Intent(Intent.ACTION_MAIN);
					    i.addCategory(Intent.CATEGORY_LAUNCHER);
					    i.setComponent(comp);
					    try{
					    	startActivity(i);
					    	hit=true;
					    }catch(Exception e)
					    {
					    	WPToast.makeText_3(FolderTileSettings.this, "This theme has no configuration.", Toast.LENGTH_SHORT).show();
					    }
					    break;
					}
				}
				if(hit==false)
				{
					WPToast.makeText_3(FolderTileSettings.this, "This theme has no configuration.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// The animation option can only be changed while content display is ticked.
		mDisplayContent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				mEnableAnimation.setEnabled(arg1);
			}
		});
		// Fills mThemeProviders and mFolders before the listeners below and the default selection
		// at index 0 use them.
		refreshUi();
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions match mFolders because refreshUi builds the adapter from that list in
				// the same sorted order.
				mSelectedFolder = mFolders.get(position);
				if(mTextModified==false)
				{
					mFromSpinner = true;
					mTitleBox.setText((String)parent.getAdapter().getItem(position));
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				mSelectedFolder=null;
			}});
		mThemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking the default entry at position 0 sets mSelectedTheme to null.
				mSelectedTheme = mThemeProviders[position];
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				mSelectedTheme=null;
			}});
		FolderTile folderTile = (FolderTile)tileToEdit;
		// A new tile starts with content and animation off, animation disabled, and the default
		// theme.
		if(folderTile==null)
		{
			mDisplayContent.setChecked(false);
			mEnableAnimation.setChecked(false);
			mEnableAnimation.setEnabled(false);
			mThemeSpinner.setSelection(0);
			mSelectedTheme=mThemeProviders[0];
		}else{
			mDisplayContent.setChecked(folderTile.mShowContent);
			if(folderTile.mShowContent)
			{
				mEnableAnimation.setChecked(folderTile.mAnimating);
			}else{
				mEnableAnimation.setChecked(false);
			}
		}
		WPButtonView folderbutton = (WPButtonView)mPage1.findViewById(R.id.managefolders);
		folderbutton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// Opens the settings screen on page 2; a RESULT_OK reply is handled in
				// onActivityResult by reloading the folder list.
				Intent i = new Intent(FolderTileSettings.this,NewLauncherSettings.class);
				i.putExtra("page",2);
				FolderTileSettings.this.startActivityForResult(i,ViewGlobals.REQUEST_SETTINGS);
			}
		});
		
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		themeWasDark = WPTheme.isDark();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WPTheme.setThemeDark(themeWasDark);
		// Rebuilds the theme list on each resume, so providers installed or removed while away
		// show up, and resets the spinner adapter.
		refreshThemesUi();
		final FolderTile ft = (FolderTile)tileToEdit;
		// A theme chosen during this session wins; only when none is chosen is the tile's stored
		// provider used.
		if(mSelectedTheme!=null)
		{
			for(int i = 0;i<mThemeProviders.length;i++)
			{
				if(mThemeProviders[i]!=null && mThemeProviders[i].equals(mSelectedTheme))
				{
					Log.i("gllauncher","SELECTING SPINNER TO "+i);
					final int number=i;
					// The selection is posted 100 ms later instead of being set right after the
					// adapter was replaced. Example: providers [null, "a.b", "c.d"] with "c.d"
					// selected gives position 2.
					mThemeSpinner.postDelayed(new Runnable() {
						public void run() {
							Log.i("gllauncher","setting theme selection to "+number+" "+mThemeProviders[number]);
						    mThemeSpinner.setSelection(number);
						}
						
					}, 100);
					break;
				}
			}
		}else{
			// check the tile
			if(ft==null  || ft.mThemeProvider==null || "".equals(ft.mThemeProvider))
			{
				mThemeSpinner.setSelection(0);
				mSelectedTheme = mThemeProviders[0];
			}else{
				// search all the theme providers for a match, and set that to the default
				for(int i = 0;i<mThemeProviders.length;i++)
				{
					if(mThemeProviders[i]!=null && mThemeProviders[i].equals(ft.mThemeProvider))
					{
						final int number=i;
						mThemeSpinner.postDelayed(new Runnable() {
							public void run() {
								Log.i("gllauncher","setting theme selection to "+number+" "+mThemeProviders[number]);
							    mThemeSpinner.setSelection(number);
							}
							
						}, 100);
						mSelectedTheme = mThemeProviders[i];
						break;
					}
				}
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a successful return from the settings screen refreshes this page; all other results
		// go to the base class.
		if(resultCode==RESULT_OK)
		{
			if(requestCode==ViewGlobals.REQUEST_SETTINGS)
			{
				refreshUi();
			}else{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void refreshThemesUi()
	{
		Log.i("gllauncher","***Refreshing themes ui");
		loadFolderThemes();
		Log.i("gllauncher","*** theme count "+mThemeTitles.length);
		ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mThemeTitles);
		themeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mThemeSpinner.setAdapter(themeAdapter);
		
		// Length below 2 means only the default entry exists, so no theme provider is installed
		// and the download button is shown.
		if(mThemeProviders.length<2)
		{
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
				    // Opens the store page of the theme package through a market: URI.
				    i.setData(Uri.parse("market://details?id=info.wellavan.launcher7.foldertheme"));
				    startActivity(i);
				}
			});
		}else{
			mDownloadButton.setVisibility(View.GONE);
		}

		
	}
	

	
	private void refreshUi()
	{
		refreshThemesUi();
		mFolders=LaunchDb.getInstance(this).loadFolders(this);
		// Sorting uses String.compareTo, so order is case-sensitive: "Zed" comes before "apps".
		Collections.sort(mFolders,new Comparator<FolderItem>(){

			public int compare(FolderItem arg0, FolderItem arg1) {
				return arg0.name.compareTo(arg1.name);
			}
			
		});
		String[] folderNames = new String[mFolders.size()];
		for(int i = 0;i<mFolders.size();i++)
		{
			folderNames[i]=mFolders.get(i).name;
		}
		
		mInfoText = (AutoTextView)mPage1.findViewById(R.id.nofolders);
		mInfoText.setVisibility(View.GONE);
		// The container is shown first and hidden again below when the folder list is empty.
		mSpinnerContainer.setVisibility(View.VISIBLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, folderNames);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(adapter);
		if(mFolders.size()>0)
		{
			// select the folder of the edited tile
			if(tileToEdit!=null)
			{
				FolderTile ft = (FolderTile)tileToEdit;
				Log.i("gllauncher","I should find folder "+ft.getFolderId());
				for(int i = 0;i<mFolders.size();i++)
				{
					if(mFolders.get(i).id==ft.getFolderId())
					{
						mSpinner.setSelection(i);
						mSelectedFolder = mFolders.get(i);
						return;
					}
				}

			}else{
				// A new tile defaults to the first folder in sorted order.
				mSpinner.setSelection(0);
				mSelectedFolder = mFolders.get(0);
			}
		}else{
			// With no folders, the info text replaces the container.
			mSpinnerContainer.setVisibility(View.GONE);
			mInfoText.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadFolderThemes() {
		Intent mainIntent = new Intent("android.intent.action.MAIN", null);
		mainIntent.addCategory("info.wellavan.launcher7.FOLDER_THEME");
		List<ResolveInfo> extensions = getPackageManager()
				.queryIntentActivities(mainIntent, 0);

		// One slot is reserved for the default theme; for example, two matching activities give
		// arrays of length 3.
		int nExtensions = 1;
		if (extensions != null && extensions.size() > 0)
			nExtensions = extensions.size() + 1;

		mThemeProviders = new String[nExtensions];
		mThemeTitles = new String[nExtensions];

		mThemeProviders[0] = null;
		mThemeTitles[0] = getResources().getString(R.string.defaultTheme);
		if (extensions != null) {
			int i = 1;
			for (ResolveInfo resolveInfo : extensions) {
				mThemeProviders[i] = resolveInfo.activityInfo.packageName;
				try{
					Resources themeResources = getPackageManager().getResourcesForApplication(mThemeProviders[i]);
					// Looks up a string named themeName inside the provider package; when it is
					// absent the id is 0, getString throws, and the catch falls back to the
					// activity label.
					int id = themeResources.getIdentifier(mThemeProviders[i]+":string/themeName", null, null);
					String title = themeResources.getString(id);
					if(title!=null)
					{
						mThemeTitles[i]=title;
					}
				}catch(Exception e)
				{
					mThemeTitles[i] =resolveInfo.loadLabel(getPackageManager()).toString();
				}

				i++;
			}
		}
	}
}
