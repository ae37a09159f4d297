/*
 * Preference screen where the user sets up a launcher tile for an app component and returns the
 * choices to the activity that started it. onCreate loads the preference XML, wires click handlers
 * that open image pickers or build the result, and resets the list choices through
 * updateSummaries; onSharedPreferenceChanged keeps summaries and the enabled state of dependent
 * options in step with the stored values. Picked images come back through onActivityResult into
 * currentUri. addTile reads the stored preferences, picks process1x1 or process2x1 by size, and
 * either finishes with RESULT_OK and an Intent describing the tile or shows a toast and stays
 * open.
 */
package info.wellavan.launcher7.prefs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.Toast;

import com.att.preference.colorpicker.ColorPickerPreference;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IResetModel;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;

import java.util.ArrayList;
import java.util.List;

public class TileOptionsNew extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Values of the "actionType" result extra: CUSTOMICON marks a tile drawn from currentUri,
	 * APPICON a 1x1 tile using the app's own icon.
	 */
	public static final String CUSTOMICON = "customicon";

	public static final String APPICON = "appicon";

	public static final String INTICON = "inticon";

	public static final String KEY_COMPONENT_NAME = "compName";

    /**
     * Request codes for startActivityForResult; onActivityResult tells the gallery and stock
     * pickers apart by them.
     */
    public static final int ACTION_PICK_IMAGE = 8423;
    public static final int ACTION_PICK_IMAGE2 = 8523;
    public static final int ACTION_PICK_STOCK = 7583;
    public static final int ACTION_PICK_STOCK2 = 7683;
    
    /**
     * Last image picked, from either the gallery or the stock browser, so the latest pick wins
     * whatever its source; null until a pick returns a URI.
     */
    private Uri currentUri;
    
    /**
     * Component from the "compName" extra; it may be null, which updateSummaries handles by naming
     * the tile "(unknown)".
     */
    ComponentName mComponentName;
    
    /**
     * Calendar ids copied into "calendarIds" when a calendar tile is built.
     */
    private List<Long> selectedCalendars;
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.tilepref);
		selectedCalendars = new ArrayList<Long>();
		
		mComponentName = (ComponentName) getIntent().getExtras().get(KEY_COMPONENT_NAME);
		
		final Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		
		final PreferenceScreen ps = (PreferenceScreen) this.findPreference("tile_iconoptions");
		// On opening the icon options screen, syncs the three pickers with tile_iconsource, the
		// same rule onSharedPreferenceChanged applies: "stock" enables the stock and bonus pickers
		// and disables the gallery one, any other value does the reverse.
		ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
    				if ("stock".equals(((ListPreference)findPreference("tile_iconsource")).getValue())) {
    					Preference p = findPreference("tile_iconfromstock");
    					p.setEnabled(true);
    					findPreference("tile_iconfromsdcard").setEnabled(false);
    					findPreference("tile_iconfrombonus").setEnabled(true);
    				} else {
    					Preference p = findPreference("tile_iconfromstock");
    					p.setEnabled(false);
    					findPreference("tile_iconfromsdcard").setEnabled(true);
    					findPreference("tile_iconfrombonus").setEnabled(false);
    				}				
            
                    return true;
            }
		});
		// Starts disabled; the tile_icon branch of onSharedPreferenceChanged enables it once a
		// value other than "stock" is stored.
		ps.setEnabled(false);
		
		final ColorPickerPreference color = (ColorPickerPreference)this.findPreference("tilecolor");
		// Starts the colour picker on the theme colour from Settings1, as restoreColorToTheme
		// does.
		color.setColor(settings.theme);
		color.onColorChanged(settings.theme);
		
		Preference p = findPreference("tile_iconfromstock");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openStock();
            
                    return true;
            }
		});
		p = findPreference("tile_iconfrombonus");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openBonus();
            
                    return true;
            }
		});
		p = findPreference("tile_iconfromsdcard");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	            	openGallery();
	            
                    return true;
            }
		});
		p = findPreference("tile_execute");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	addTile();
            
                    return true;
            }
		});
		p = findPreference("cleartilecolor");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	restoreColorToTheme();
            
                    return true;
            }
		});
		
		// Registered before updateSummaries, so values that method stores pass through
		// onSharedPreferenceChanged and update the dependent options.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateSummaries();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

	/**
	 * Runs on every onCreate, so each list choice is reset to its first entry instead of keeping
	 * the previous tile's values; the name defaults to the app's title when the component is
	 * found, and is left as it was when the component is set but not in the model.
	 */
	private void updateSummaries() {
		EditTextPreference ep = (EditTextPreference)findPreference("tile_name");
		
		if (mComponentName != null) {
			AppItem appItem = ((IResetModel) getApplication()).getModel().findAppItem(mComponentName);
			if (appItem != null) {
				ep.setSummary(appItem.title);
				// The summary was just set to the app title, so the editable name starts as that
				// title.
				ep.setText(ep.getSummary().toString());	// default to app name
			}
		} else {
			ep.setSummary("");
			ep.setText("(unknown)");
		}
		ListPreference lp = (ListPreference)this.findPreference("tile_size");
		lp.setSummary(lp.getEntries()[0]);
		lp.setValue(lp.getEntryValues()[0].toString());

		lp = (ListPreference)this.findPreference("tile_icon");
		lp.setSummary(lp.getEntries()[0]);
		lp.setValue(lp.getEntryValues()[0].toString());

		lp = (ListPreference)this.findPreference("tile_iconsource");
		lp.setSummary(lp.getEntries()[0]);
		lp.setValue(lp.getEntryValues()[0].toString());
 
		lp = (ListPreference)this.findPreference("tile_extraopts");
		lp.setSummary(lp.getEntries()[0]);
		lp.setValue(lp.getEntryValues()[0].toString());
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged
	 * (android.content.SharedPreferences, java.lang.String)
	 */
	@SuppressWarnings("unused")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
		if ("tile_icon".equals(s)) {
			ListPreference lp = (ListPreference)this.findPreference(s);
			// Each branch falls back to a default when the key is missing: "stock" for icon and
			// source, "none" for extra options, "1x1" for size.
			String val = sharedPreferences.getString(s, "stock");
			int idx = lp.findIndexOfValue(val);
			lp.setSummary(lp.getEntries()[idx]);
			// The stock icon needs no image, so the icon options screen is only reachable for a
			// custom icon.
			if ("stock".equals(val)) {
				Preference p = findPreference("tile_iconoptions");
				p.setEnabled(false);
			} else {
				Preference p = findPreference("tile_iconoptions");
				p.setEnabled(true);
			}				
		} else if ("tile_iconsource".equals(s)) {
			ListPreference lp = (ListPreference)this.findPreference(s);
			String val = sharedPreferences.getString(s, "stock");
			int idx = lp.findIndexOfValue(val);
			lp.setSummary(lp.getEntries()[idx]);
			if ("stock".equals(val)) {
				Preference p = findPreference("tile_iconfromstock");
				p.setEnabled(true);
				findPreference("tile_iconfromsdcard").setEnabled(false);
				findPreference("tile_iconfrombonus").setEnabled(true);
			} else {
				Preference p = findPreference("tile_iconfromstock");
				p.setEnabled(false);
				findPreference("tile_iconfromsdcard").setEnabled(true);
				findPreference("tile_iconfrombonus").setEnabled(false);
			}				
		} else if ("tile_extraopts".equals(s)) {
			ListPreference lp = (ListPreference)this.findPreference(s);
			String val = sharedPreferences.getString(s, "none");
			int idx = lp.findIndexOfValue(val);
			lp.setSummary(lp.getEntries()[idx]);
		} else if ("tile_name".equals(s)) {
			EditTextPreference ep = (EditTextPreference)this.findPreference(s);
			// The summary shows the typed name; other keys are ignored.
			ep.setSummary(ep.getText());
		} else if ("tile_size".equals(s)) {
			ListPreference lp = (ListPreference)this.findPreference(s);
			String val = sharedPreferences.getString(s, "1x1");
			int idx = lp.findIndexOfValue(val);
			lp.setSummary(lp.getEntries()[idx]);
			if ("1x1".equals(val)) {
				Preference p = findPreference("tile_extraopts");
				p.setEnabled(true);
			} else {
				Preference p = findPreference("tile_extraopts");
				p.setEnabled(true);
			}				
		}
	}

	/**
	 * Undoes a custom tile colour by setting the picker back to the theme colour from Settings1.
	 */
	private void restoreColorToTheme() {
		final Settings1 settings = LaunchDb.getInstance(this).getSettings1();

		final ColorPickerPreference pref = (ColorPickerPreference) this.findPreference("tilecolor");
		pref.setColor(settings.theme);
		pref.onColorChanged(settings.theme);
	}
	
	private void openGallery() {
        // Lets any app offering image content return one; the URI comes back under
        // ACTION_PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, ACTION_PICK_IMAGE);
	}

	/**
	 * openStock and openBonus share ACTION_PICK_STOCK and differ only in asset folder, so both
	 * results fill the tile_iconfromstock summary.
	 */
	private void openStock() {
        Intent intent = new Intent(this, StockIconBrowser.class);
        intent.putExtra("uri", "file:///android_asset/myicons");
        intent.putExtra("name", "myicons");
        startActivityForResult(intent, ACTION_PICK_STOCK);
	}

	private void openBonus() {
        Intent intent = new Intent(this, StockIconBrowser.class);
        intent.putExtra("uri", "file:///android_asset/bonus");
        intent.putExtra("name", "bonus");
        startActivityForResult(intent, ACTION_PICK_STOCK);
	}
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    currentUri = data.getData();
                    if (currentUri != null) {
                    	// A file URI already names the file, so its path is shown directly; other
                    	// URIs are resolved through MediaStore.
                    	if (currentUri.toString().startsWith("file://")) {
                    		final Preference p = findPreference("tile_iconfromsdcard");
    						p.setSummary(currentUri.getPath());
    						p.setEnabled(true);
                    	} else {
	                    	final Cursor c = managedQuery(currentUri, new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, }, null, null, null);
	                    	
	                    	if (c != null && c.moveToFirst()) {
	                    		// Column 1 is DISPLAY_NAME, the second projected column; if the
	                    		// cursor is empty the summary stays as it was, though currentUri
	                    		// is already set.
	                    		final String name = c.getString(1);
	                    		final Preference p = findPreference("tile_iconfromsdcard");
	    						p.setSummary(name);
	    						p.setEnabled(true);
	                    		// Stops the activity managing the cursor before closing it here,
	                    		// so the activity does not use it after close.
	                    		stopManagingCursor(c);
	                    		c.close();
	                    	}
                    	}
                    }
                }
            }
        } else if (requestCode == ACTION_PICK_STOCK) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                	currentUri = Uri.parse(data.getExtras().getString("filename"));
            		final String name = data.getExtras().getString("file");
            		final Preference p = findPreference("tile_iconfromstock");
					p.setSummary(name);
					p.setEnabled(true);
                }
            }
        }
    }

	private void addTile() {
		final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		// Missing size counts as "1x1"; any other value, such as "2x1" or "1x2", goes to
		// process2x1.
		if ("1x1".equals(sp.getString("tile_size", "1x1"))) {
			process1x1(sp);
		} else {
			process2x1(sp);
		}
	}

	private void process1x1(final SharedPreferences sp) {
		final Intent dataIntent = new Intent();
		String title = sp.getString("tile_name", "");
		// An empty name becomes a single space, so the tile always gets a non-empty title.
		if ("".equals(title)) {
			title = " ";
		}
		String extra = sp.getString("tile_extraopts", "none");
		// A calendar tile cannot be 1x1: a toast asks for 2x1 and the screen stays open.
		if ("calendartile".equals(extra)) {
			Toast.makeText(TileOptionsNew.this, R.string.pick2x1, Toast.LENGTH_SHORT).show();
		} else {
			String iconType = sp.getString("tile_icon", "stock");
			// With the stock icon the tile uses the app's icon through the component; any other
			// icon type needs a picked image, else a toast and return with no result set.
			if ("stock".equals(iconType)) {
				dataIntent.putExtra("actionType", APPICON);
				dataIntent.putExtra("title", title);
				dataIntent.putExtra(KEY_COMPONENT_NAME, mComponentName);
			} else {
				if (currentUri == null) {
					Toast.makeText(TileOptionsNew.this, R.string.bitmapRequired, Toast.LENGTH_SHORT).show();
					return;
				}
				dataIntent.putExtra("actionType", CUSTOMICON);
				dataIntent.putExtra("size", "tile");
				dataIntent.putExtra("title", title);
				dataIntent.putExtra("uri", currentUri);
			}
			// Maps the extra-options value to a "tiletype" extra; "none" or an unlisted value adds
			// none.
			if ("phonetile".equals(extra)) {
				dataIntent.putExtra("tiletype", "phone");
			} else if ("smstile".equals(extra)) {
				dataIntent.putExtra("tiletype", "sms");
			} else if ("gmailtile".equals(extra)) {
				dataIntent.putExtra("tiletype", "gmail");
			} else if ("contactstile".equals(extra)) {
				dataIntent.putExtra("tiletype", "contacts");
			} else if ("bitmaptile".equals(extra)) {
				dataIntent.putExtra("tiletype", "bitmap");
			} else if ("folder1x1".equals(extra)) {
				dataIntent.putExtra("tiletype", "folder1x1");
			}
			final ColorPickerPreference pref = (ColorPickerPreference) findPreference("tilecolor");
			dataIntent.putExtra(KEY_COMPONENT_NAME, mComponentName);
			dataIntent.putExtra("color", pref.getValue());
			setResult(Activity.RESULT_OK, dataIntent);
			finishActivity(225);
			finish();
		}
	}

	private void process2x1(final SharedPreferences sp) {
		String iconType = sp.getString("tile_icon", "stock");
		String extra = sp.getString("tile_extraopts", "none");
		String size = sp.getString("tile_size", "1x1");
		// Wide tiles cannot use the app icon, except a calendar tile, which may be built with no
		// image, so currentUri may be null in the result.
		if ("stock".equals(iconType) && !"calendartile".equals(extra)) {
			Toast.makeText(TileOptionsNew.this, R.string.appIcon2x1, Toast.LENGTH_SHORT).show();
		} else {
			if (currentUri == null && !"calendartile".equals(extra)) {
				Toast.makeText(TileOptionsNew.this, R.string.bitmapRequired, Toast.LENGTH_SHORT).show();
				return;
			}
			String title = sp.getString("tile_name", "");
			Intent dataIntent = new Intent();
			dataIntent.putExtra("actionType", CUSTOMICON);
			// "1x2" becomes a "verticalhub" size, every other wide size a "hub".
			if ("1x2".equals(size)) {
				dataIntent.putExtra("size", "verticalhub");
			} else {
				dataIntent.putExtra("size", "hub");
			}
			dataIntent.putExtra("title", title);
			dataIntent.putExtra("uri", currentUri);
			dataIntent.putExtra(KEY_COMPONENT_NAME, mComponentName);
			if ("calendartile".equals(extra)) {
				// Unboxes the List<Long> into the long[] an Intent extra accepts; an empty list
				// gives an empty array.
				long[] ary = new long[selectedCalendars.size()];
				for (int i = 0; i < selectedCalendars.size(); i++) {
					ary[i] = selectedCalendars.get(i);
				}
				dataIntent.putExtra("calendarIds", ary);
			} else if ("barlesshub".equals(extra)) {
				dataIntent.putExtra("tiletype", "barlesshub");
			}
			dataIntent.putExtra(KEY_COMPONENT_NAME, mComponentName);
			final ColorPickerPreference pref = (ColorPickerPreference) findPreference("tilecolor");
			dataIntent.putExtra("color", pref.getValue());
			setResult(Activity.RESULT_OK, dataIntent);
			finishActivity(225);
			finish();
		}
	}
}
