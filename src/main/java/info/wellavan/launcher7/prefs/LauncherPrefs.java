/*
 * Lets the user view and edit launcher settings on a preference screen, copying values between the
 * settings object stored through LaunchDb and SharedPreferences. onCreate copies the stored
 * Settings1 fields into preference keys and attaches click handlers for the wallpaper chooser, the
 * about box, and the backup and restore dialogs. onResume reloads Settings1 and pushes it into the
 * widgets and their summaries. onSharedPreferenceChanged keeps list summaries in step with edits.
 * onPause reads keys and widgets back into a new Settings1, saves it, and unregisters the listener
 * that onCreate registered, so edits reach the database only when the screen pauses.
 */
package info.wellavan.launcher7.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.att.preference.colorpicker.ColorPickerPreference;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;

import java.io.File;
import java.io.FilenameFilter;

public class LauncherPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Request code given to startActivityForResult for the wallpaper chooser; onActivityResult
	 * compares against it so results from other requests are ignored.
	 */
	public static final int REQUEST_PICK_WALLPAPER = 9341;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		
		final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		// Registered before the editor below commits, so that commit can call
		// onSharedPreferenceChanged for each key whose stored value it changes.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// Settings1 from LaunchDb is the stored source of truth; the editor copies it into the
		// keys the XML widgets are bound to.
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("background", settings.background);
		editor.putInt("theme", settings.theme);
		editor.putString("show_notifys", settings.showNotifys);
		editor.putString("layout_anim", settings.animation);
		
		// The list stores "on"/"off" strings; this value comes from wp7Statusbar, while onPause
		// reads the same key into statusBarHidden and onResume sets it from statusBarHidden.
		editor.putString("show_statusbar", settings.wp7Statusbar ? "on" : "off");
		// List preferences hold strings, so the integer drawer type is written as decimal text,
		// e.g. 2 becomes "2", which onPause parses back.
		editor.putString("drawer_type", Integer.toString(settings.drawerType));
		editor.commit();
			
		
		
		((ColorPickerPreference) findPreference("theme")).setAlphaSliderEnabled(true);
				
		// The system wallpaper entry opens the platform's set-wallpaper chooser for a result, so
		// onActivityResult can learn whether a wallpaper was picked.
		Preference p = findPreference("system_wallpaper");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent i = new Intent(Intent.ACTION_SET_WALLPAPER);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivityForResult(i, REQUEST_PICK_WALLPAPER);
				return true;
			}
		});
		
		p = findPreference("aboutbox");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The credits dialog is built entirely in code; returning true marks the click as
				// handled.
				AlertDialog dialog = new AlertDialog.Builder(LauncherPrefs.this).create();
				dialog.setTitle("About Launcher 7");
				dialog.setMessage("(C) 2011, Sample Author\n\n" +
					"Icons made by Icon Designer\n\n" +
					"Translations:\n" +
					"French: Translator One\n" +
					"German: Translator Two\n" +
					
					"Korean: Translator Three\n" +
					"Polish: Translator Four\n" +
					"Russian: Translator Five\n" +
					"Spanish: Translator Six\n" +
					"Swedish: Translator Seven");
				
				
				dialog.show();
				return true;
			}
		});
		
		p = findPreference("dobackup");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(LauncherPrefs.this);
				dialog.setTitle(R.string.backupDialogTitle);
				dialog.setMessage(R.string.backupDialogMessage);
				// The text field is the dialog's content view, and its text is read only when Ok
				// is pressed.
				final EditText input = new EditText(LauncherPrefs.this);
				dialog.setView(input);
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				    { 
				        public void onClick(DialogInterface d, int which) 
				        {
				        	// getText runs at click time, so it sees whatever the user typed
				        	// before pressing Ok.
				        	Editable value = input.getText();
				        	if (value == null) {
				        		//error
				        		Toast.makeText(LauncherPrefs.this, R.string.pickFile, 0);
				        	}
				        	
				        
				        
				        } 
				    });
				// AlertDialog dismisses itself after any button click, so the empty handler just
				// closes the dialog.
				dialog.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() 
			    { 
			        public void onClick(DialogInterface d, int which) 
			        {
			        } 
			    });
				dialog.show();
				
				
				
				
				return true;
			}
		});
		
		p = findPreference("dorestore");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String state = Environment.getExternalStorageState();
				// Restore only looks for files while external storage is mounted; otherwise the
				// click is consumed without a dialog.
				if (Environment.MEDIA_MOUNTED.equals(state)) {
				    File base = Environment.getExternalStorageDirectory(); 
				    // Backups are looked up in one fixed folder under the external storage root.
				    File backupdir = new File(base.getPath()+"/Launcher7Backups");
				    // listFiles returns null when the folder does not exist or cannot be read,
				    // which the check below covers.
				    final File[] backups = backupdir.listFiles(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							Log.i("gllauncher", "accept: "+filename);
							// Only names ending in ".backup" are offered for restore.
							if (filename.endsWith(".backup")) {
								return true;
							}
							return false;
						}
				    });
				    
				    // A missing folder or no matching files means no dialog, but the click still
				    // counts as handled.
				    if (backups == null || backups.length == 0) {
				    	return true;
				    }
				    
				    
				    Log.i("gllauncher", "accepted "+backups.length);
				    // items[i] lines up with backups[i], so the which index passed to the item
				    // listener identifies the file.
				    final CharSequence[] items = new CharSequence[backups.length];
				    for(int i=0;i<backups.length;i++) {
				    	final File fle = backups[i];
				    	String nm = fle.getName().toString(); 
				    	// The filter guarantees the suffix is present, so index is never -1;
				    	// "home.backup" gives index 4 and the label "home".
				    	int index = nm.lastIndexOf(".backup");
				    	nm = nm.substring(0, index);
				    	items[i] = nm; 
				    }
				    
				    AlertDialog.Builder dialog = new AlertDialog.Builder(LauncherPrefs.this);
					dialog.setTitle(R.string.restoreDialogTitle);
					// The listener receives the tapped position as which, an index into both items
					// and backups.
					dialog.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							
						} 
					});
					
					dialog.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() 
				    { 
				        public void onClick(DialogInterface d, int which) 
				        {
				        } 
				    });
					
					dialog.show();
				    
					
					
				    return true;
				    
				}
				
				
				return true;
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both conditions are needed: a cancelled chooser returns a result other than RESULT_OK,
		// and other requests carry other codes.
		if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_WALLPAPER) {
			// A static flag rather than a callback, so TestView can notice the new system
			// wallpaper when it next checks.
			TestView.systemWallpaperChanged = true;
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		
		final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// A fresh Settings1 is filled here, so any field not assigned below keeps whatever a new
		// Settings1 starts with.
		Settings1 settings = new Settings1();
		
		// The fallbacks apply only when a key is absent from SharedPreferences.
		String value = prefs.getString("background", "#FF000000");
		settings.background = value;
		int cvalue = prefs.getInt("theme", -8993997);
		settings.theme = cvalue;
		value = prefs.getString("show_notifys", "yes");
		settings.showNotifys = value;
		value = prefs.getString("layout_anim", "fly");
		settings.animation = value;
		
		
		String drawerValue = prefs.getString("drawer_type", "0");
		// A missing key yields "0"; non-numeric text makes parseInt throw, and the catch also
		// falls back to 0, while "3" gives 3.
		try {
			settings.drawerType = Integer.parseInt(drawerValue);
		} catch (Exception e) {
			settings.drawerType = 0;
		}
		
		value = prefs.getString("show_statusbar", "on");
		// Only the exact string "on" keeps the status bar visible; any other value hides it.
		if ("on".equals(value)) {
			settings.statusBarHidden = false;
		} else {
			settings.statusBarHidden = true;
		}
		
		// The remaining booleans come from the widgets' checked state, not from getBoolean on the
		// preferences.
		boolean bvalue = ((CheckBoxPreference)findPreference("wp7_statusbar")).isChecked();
		settings.wp7Statusbar = bvalue;
		
		bvalue = ((CheckBoxPreference)findPreference("wp7_statustransparent")).isChecked();
		settings.transparentBar = bvalue;
		
		value = ((ListPreference) findPreference("wp7_iconcolor")).getValue();
		// Only "black" enables black icons; "white" or a null value gives false.
		if ("black".equals(value)) {
			settings.blackIcons = true;
		} else {
			settings.blackIcons = false;
		}
		
		bvalue = ((CheckBoxPreference)findPreference("bounce_scroll")).isChecked();
		settings.overscroll = bvalue;
		
		bvalue = ((CheckBoxPreference)findPreference("appdrawerStatusbar")).isChecked();
		settings.appdrawerStatusbar = bvalue;
		
		bvalue = ((CheckBoxPreference)findPreference("tile_lock")).isChecked();
		settings.lockLayout = bvalue;
		
		bvalue = ((CheckBoxPreference)findPreference("wp7_statuscharge")).isChecked();
		settings.wp7ShowCharge = bvalue;
		
		bvalue = ((CheckBoxPreference)findPreference("persistAnim")).isChecked();
		settings.animateScroll = bvalue;
		
		bvalue = ((CheckBoxPreference)findPreference("drawer_textcolor")).isChecked();
		settings.blackDrawerText = bvalue;
		
		bvalue = ((CheckBoxPreference)findPreference("staticBackground")).isChecked();
		settings.staticBackground = bvalue;
		
		value = ((ListPreference)findPreference("homeKeyAnimation")).getValue();
		// "on" maps to true; "off" or null maps to false, mirroring onResume.
		if ("on".equals(value)) {
			settings.animateHomeKey = true;
		}else {
			settings.animateHomeKey = false;
		}
		
		
		
		
		
		
		// The single save point, so settings changed on this screen reach LaunchDb only when the
		// activity pauses.
		LaunchDb.getInstance(this).saveSettings(settings);
		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloaded on every resume so the widgets reflect what was last saved, including the save
		// from the preceding onPause.
		final Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences(); 
		// a stored theme that is not an int is dropped
		try {
			prefs.getInt("theme", 0x12345678);
		} catch (Exception e) {
			SharedPreferences.Editor editor = prefs.edit();
			// Removing the bad value keeps later int reads of "theme", such as onPause's, from
			// throwing.
			editor.remove("theme");
			editor.commit();
		}
		
		
		String value = settings.background;
		// An older stored value is mapped to "wallpaper" before lookup so the list can find it
		// among its entry values.
		if ("tapeta".equals(value)) {
			value = "wallpaper";
		}
		ListPreference lp = (ListPreference) findPreference("background");
		// findIndexOfValue returns -1 for a value the list does not contain, so the value must be
		// one of the list's entry values before its label is read.
		int index = lp.findIndexOfValue(value);
		lp.setValue(value);
		lp.setSummary(lp.getEntries()[index]);
		
		ColorPickerPreference cpp = (ColorPickerPreference) findPreference("theme");
		// The picker shows TestView.currentThemeColor, the color the launcher is using, not
		// settings.theme.
		cpp.setSummary(ColorPickerPreference.convertToARGB(TestView.currentThemeColor));
		cpp.setColor(TestView.currentThemeColor);
		
		// These two come from SharedPreferences, which onCreate seeded from the same database
		// fields.
		value = getPreferenceScreen().getSharedPreferences().getString("show_notifys", "yes");
		lp = (ListPreference) findPreference("show_notifys");
		lp.setValue(value);
		lp.setSummary(lp.getEntries()[lp.findIndexOfValue(value)]);
		
		value = getPreferenceScreen().getSharedPreferences().getString("layout_anim", "yes");
		lp = (ListPreference) findPreference("layout_anim");
		lp.setValue(value);
		lp.setSummary(lp.getEntries()[lp.findIndexOfValue(value)]);
		
		value = Integer.toString((settings.drawerType));
		lp = (ListPreference) findPreference("drawer_type");
		lp.setSummary(lp.getEntries()[lp.findIndexOfValue(value)]);
		// The value set is the entry value at the index found for the drawer type's text, so it
		// matches a valid list entry.
		lp.setValue(lp.getEntryValues()[lp.findIndexOfValue(value)].toString());
		
		lp = (ListPreference) findPreference("homeKeyAnimation");
		if (settings.animateHomeKey)  {
			lp.setValue("on");
		}else {
			lp.setValue("off");
		}
		// The summary shows the label for whichever of "on" or "off" was just set.
		lp.setSummary(lp.getEntries()[lp.findIndexOfValue(lp.getValue())]);
		
		
		CheckBoxPreference rotation = (CheckBoxPreference) findPreference("tile_rotation");
		
		CheckBoxPreference cbp = (CheckBoxPreference) findPreference("bounce_scroll");
		cbp.setChecked(settings.overscroll);
		
		cbp = (CheckBoxPreference) findPreference("appdrawerStatusbar");
		cbp.setChecked(settings.appdrawerStatusbar);
		
		cbp = (CheckBoxPreference) findPreference("drawer_textcolor");
		cbp.setChecked(settings.blackDrawerText);
		
		cbp = (CheckBoxPreference) findPreference("staticBackground");
		cbp.setChecked(settings.staticBackground);
		
		value = "on";
		// The reverse of onPause's mapping, so statusBarHidden round-trips: hidden shows "off",
		// visible shows "on".
		if (settings.statusBarHidden) {
			value = "off";
		}
		lp = (ListPreference) findPreference("show_statusbar");
		lp.setValue(value);
		lp.setSummary(lp.getEntries()[lp.findIndexOfValue(value)]);
		
		cbp = (CheckBoxPreference) findPreference("wp7_statusbar");
		cbp.setChecked(settings.wp7Statusbar);
		
		cbp = (CheckBoxPreference) findPreference("wp7_statustransparent");
		cbp.setChecked(settings.transparentBar);
		
		cbp = (CheckBoxPreference) findPreference("tile_lock");
		cbp.setChecked(settings.lockLayout);
		
		cbp = (CheckBoxPreference) findPreference("wp7_statuscharge");
		cbp.setChecked(settings.wp7ShowCharge);
		
		cbp = (CheckBoxPreference) findPreference("persistAnim");
		cbp.setChecked(settings.animateScroll);
		
		lp = (ListPreference) findPreference("wp7_iconcolor");
		// Black icons select "black", otherwise "white", matching the strings onPause tests.
		if (settings.blackIcons) {
			lp.setValue("black");
			lp.setSummary(lp.getEntries()[ lp.findIndexOfValue("black")]);
		}else {
			lp.setValue("white");
			lp.setSummary(lp.getEntries()[ lp.findIndexOfValue("white")]);
		}
		
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// Each branch sets its list's summary to the label of the newly stored value; keys without
		// a branch, such as the checkboxes, get no summary refresh here.
		if ("background".equals(key)) {
			String value = prefs.getString(key, "#FF000000");
			ListPreference lp = (ListPreference) findPreference(key);
			int index = lp.findIndexOfValue(value);
			lp.setSummary(lp.getEntries()[index]);

		} else if ("theme".equals(key)) {
			// The summary is the picker's current color rendered as ARGB text.
			ColorPickerPreference cpp = (ColorPickerPreference) findPreference(key);
			cpp.setSummary(ColorPickerPreference.convertToARGB(cpp.getValue()));
		}else if ("show_notifys".equals(key)) {
			String value = prefs.getString(key, "yes");
			ListPreference lp = (ListPreference) findPreference(key);
			int index = lp.findIndexOfValue(value);
			lp.setSummary(lp.getEntries()[index]);

		}else if ("layout_anim".equals(key)) {
			String value = prefs.getString(key, "fly");
			ListPreference lp = (ListPreference) findPreference(key);
			int index = lp.findIndexOfValue(value);
			lp.setSummary(lp.getEntries()[index]);

		} else if ("show_statusbar".equals(key)) {
			String value = prefs.getString(key, "on");
			ListPreference lp = (ListPreference) findPreference(key);
			int index = lp.findIndexOfValue(value);
			lp.setSummary(lp.getEntries()[index]);
		} else if ("drawer_type".equals(key)) {
			String value = prefs.getString(key, "0");
			ListPreference lp = (ListPreference) findPreference(key);
			int index = lp.findIndexOfValue(value);
			lp.setSummary(lp.getEntries()[index]);
		} else if ("wp7_iconcolor".equals(key)) {
			String value = prefs.getString(key, "black");
			ListPreference lp = (ListPreference) findPreference(key);
			int index = lp.findIndexOfValue(value);
			lp.setSummary(lp.getEntries()[index]);
		} else if ("homeKeyAnimation".equals(key)){
			String value = prefs.getString(key, "off");
			ListPreference lp = (ListPreference) findPreference(key);
			int index = lp.findIndexOfValue(value);
			lp.setSummary(lp.getEntries()[index]);
		}
	}

	@Override
	public void onBackPressed() {
		// finishActivity only affects an activity this one started with request code 891; finish
		// then closes the settings screen, which triggers onPause and the save.
		finishActivity(891);
		finish();
	}
	
	
	
	
}
