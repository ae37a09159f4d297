/*
 * Runs a one-screen setup wizard that lets the user map seven fixed tile roles to apps, then
 * builds a default tile set from those choices. onCreate fills mWizItems, binds it to a ListView
 * through an inline adapter, and checks which layouts are still empty. Tapping a row calls that
 * item's openAppPicker, and a RESULT_OK result with request code APPSELECT_REQ comes back through
 * onActivityResult to onAppSelected. mWizItems is the state shared by the adapter, the save and
 * restore hooks, and createTiles, which hands the whole list to LaunchDb.createDefaultSet.
 */
package info.wellavan.launcher7;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.views.WizardItem;

import java.util.ArrayList;

public class TileWizard extends LauncherActivity {

	/**
	 * Request code that onActivityResult matches; only a RESULT_OK result with this code reaches
	 * onAppSelected, and every other combination goes to the superclass.
	 */
	private final int APPSELECT_REQ = 894;
	/**
	 * Set in applyRoboto, which onCreate calls before the list adapter exists, so applyFont always
	 * has it when rows are inflated.
	 */
	Typeface mRobotoR;
	
	ListView mViewConfig;
	/**
	 * The adapter is built over this same list, so edits to its items show in the rows once
	 * notifyDataSetChanged is called.
	 */
	ArrayList<WizardItem> mWizItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
        
		setContentView(R.layout.tilewizard);
		
		initialize();
		// Fonts are applied to the static layout first; list rows get theirs later in getView,
		// since they don't exist yet.
		applyRoboto();
        // Fills the portrait and landscape status lines and may hide the go button, so it needs
        // the content view set above.
        validateLayouts();
		
		// make up a lovely wizard list..
        mWizItems = new ArrayList<WizardItem>();
        mViewConfig = (ListView) findViewById(R.id.wizconfig);

        // Each item gets a distinct ItemId, which onRestoreInstanceState uses to match saved
        // entries back to these instances.
        WizardItem tmp = new WizardItem(this, "Phone tile", WizardItem.ItemId.PHONE);
        mWizItems.add(tmp);
        
        tmp = new WizardItem(this, "SMS/MMS tile", WizardItem.ItemId.SMS);
        mWizItems.add(tmp);

        tmp = new WizardItem(this, "Browser", WizardItem.ItemId.BROWSER);
        mWizItems.add(tmp);
        
        tmp = new WizardItem(this, "Market", WizardItem.ItemId.MARKET);
        mWizItems.add(tmp);
        
        tmp = new WizardItem(this, "Contacts", WizardItem.ItemId.CONTACTS);
        mWizItems.add(tmp);

        tmp = new WizardItem(this, "Videos", WizardItem.ItemId.VIDEOS);
        mWizItems.add(tmp);

        tmp = new WizardItem(this, "Music", WizardItem.ItemId.MUSIC);
        mWizItems.add(tmp);
        
        
        
        final LayoutInflater inf = getLayoutInflater();
        // Binds each WizardItem to a row showing its title, its chosen app name and a pick hint.
        ArrayAdapter<WizardItem> adapter = new ArrayAdapter<WizardItem>(this, R.layout.wizarditem, mWizItems) {
        
        	
        	@Override public View getView(int position, View convertView, ViewGroup parent) {
        		
                View v = convertView;
                // Only a newly inflated row gets the font; a recycled convertView already got it
                // when it was first inflated.
                if (v == null) {
                    v = inf.inflate(R.layout.wizarditem, null, false);
                    applyFont(v);
                }
        		
                final WizardItem item = getItem(position);
                
                TextView title = (TextView) v.findViewById(R.id.wizTitleLine);
                title.setText(item.mTitle);
                
                TextView appName = (TextView) v.findViewById(R.id.wizAppLine);
                appName.setText(item.mAppName);
                
                TextView pickLine = (TextView) v.findViewById(R.id.wizPickLine);
                
                // The pick hint stays visible while no app is chosen, and a null or empty name
                // both count as unpicked.
                if (item.mAppName != null && item.mAppName.length() >= 1) {
                	pickLine.setVisibility(View.GONE);
                }
                else {
                	pickLine.setVisibility(View.VISIBLE);
                }
                
                return v;
        	}
        };
        
        mViewConfig.setAdapter(adapter);
        mViewConfig.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Resolves the tapped row to its WizardItem through the adapter, so the position
        		// maps straight into mWizItems.
        		final WizardItem item = ((ArrayAdapter<WizardItem>) parent.getAdapter()).getItem(position);
        		item.openAppPicker();
        	}
        });
        
        
        // setup the wizard go button
        final WPButtonView btn = (WPButtonView) findViewById(R.id.wizGoButton);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoClicked();
			}
        });
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		
		// Cancelled or failed results skip the app-selection path entirely and fall to the
		// superclass.
		switch (resultCode) {
		case RESULT_OK:
			
			switch (reqCode) {
			case APPSELECT_REQ:
				onAppSelected(data);
				break;
				
			default:
				super.onActivityResult(reqCode, resultCode, data);
				break;
			}
			
			break;

		default:
			super.onActivityResult(reqCode, resultCode, data);
			break;
		}
		
	}

	void onAppSelected(Intent data) {
		
		// A picker that returns no intent, or no "selectedItem" component, leaves every item
		// unchanged.
		if (data == null) {
			return;
		}
		
		final Bundle bundle = data.getExtras();
		final ComponentName comp = (ComponentName) bundle.get("selectedItem");
		
		if (comp == null) {
			return;
		}
		
		// ok, so we got ourselves a component,
		// search for the item that is asking for a pick
		for (WizardItem item : mWizItems) {
			// Every item whose mInitiated flag is set receives the component, so two flagged items
			// would both get the same app.
			if (item.mInitiated) {
				item.onAppSelected(comp);
			}
		}
		
		// wild refresh, just for the laughs ;)
		ArrayAdapter<WizardItem> adapter = ((ArrayAdapter<WizardItem>) mViewConfig.getAdapter());
		// Redraws the rows so the new app name appears and the pick hint hides.
		adapter.notifyDataSetChanged();
		
	}
	
	void applyRoboto() {
    	// apply roboto!
        mRobotoR = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        applyFont(this.findViewById(R.id.rootContainer));
	}
	
	/**
	 * Walks the view tree depth-first and sets mRobotoR on each TextView leaf; a ViewGroup only
	 * passes the call to its children. For example, a layout holding a label and a nested row with
	 * two labels ends with all three labels in Roboto.
	 */
	void applyFont(View v) {
        
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            
            for(int i = 0; i < vg.getChildCount(); i++) {
                
                View c = vg.getChildAt(i);
                applyFont(c);
            }
            
            return;
            
        } else if (v instanceof TextView) {
            ((TextView)v).setTypeface(mRobotoR);
        } else if (v instanceof CheckBox) {
            ((CheckBox)v).setTypeface(mRobotoR);
        }

	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		// Runs after onCreate, so mWizItems already holds fresh items. Only mAppName and
		// mComponent are copied onto the item with the same mId, which keeps the instances the
		// adapter already shows.
		if (savedInstanceState != null) {
			final ArrayList<WizardItem> items = savedInstanceState.getParcelableArrayList("items");
			
			for (WizardItem savedItem : items) {
				for (WizardItem item : mWizItems) {
					if (savedItem.mId.equals(item.mId)) {
						item.mAppName = savedItem.mAppName;
						item.mComponent = savedItem.mComponent;
						break;
					}
				}
			}
			
			// wild refresh, just for the laughs ;)
			ArrayAdapter<WizardItem> adapter = ((ArrayAdapter<WizardItem>) mViewConfig.getAdapter());
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saved under "items", the key onRestoreInstanceState reads back.
		outState.putParcelableArrayList("items", mWizItems);
		
		super.onSaveInstanceState(outState);
	}
	
	private void validateLayouts() {
		
        // The false-flag result drives the portrait line and the true-flag result drives the
        // landscape line.
        final boolean v1ok = LaunchDb.getInstance(this).isLayoutEmpty(false);
        final boolean v2ok = LaunchDb.getInstance(this).isLayoutEmpty(true);
        
        final TextView portLine = (TextView) findViewById(R.id.wizPortrait);
        final TextView landLine = (TextView) findViewById(R.id.wizLandscape);
        
        final String s1 = getResources().getString(R.string.wizardTxt2);
        final String s2 = getResources().getString(R.string.wizardTxt3);
        final String ok = getResources().getString(R.string.wizOK);
        final String nok = getResources().getString(R.string.wizFail);
        
        // Each format string gets the OK or the fail text in its placeholder.
        portLine.setText(String.format(s1, v1ok ? ok : nok));
        landLine.setText(String.format(s2, v2ok ? ok : nok));
        
        // The go button is hidden only when both checks fail; if either layout is empty, the
        // wizard can still run.
        if (v1ok == false && v2ok == false) {
        	
        	// neither layout is empty, so the wizard can't run
        	WPButtonView btn = (WPButtonView) findViewById(R.id.wizGoButton);
        	btn.setVisibility(View.GONE);
        	
        	final String msg = getResources().getString(R.string.wizErrorMsg);
        	WPToast.makeText_3(this, Html.fromHtml(msg), 1).show();
        	
        }
	}
	
	private void onGoClicked() {
		
		// if any items did not get an app pick, then show an alert!
		boolean fail = false;
		// Checks every item and sets fail if any item has no component picked.
		for (WizardItem item : mWizItems) {
			if (item.mComponent == null) {
				fail = true;
			}
		}
		
		// user missed something?
		if (fail) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.wizWarning);
			dlg.setMessage(R.string.wizWarnMsg);
			dlg.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Confirming goes ahead with createTiles anyway, passing the unmapped items
					// along with the rest.
					createTiles();
				}
			});
			dlg.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dlg.show();
			
		}
		else {
			// ok so all apps are mapped,
			// create tiles etc!
			this.createTiles();
		}
	}
	
	/**
	 * Writes the default tile set from all items, shows a success toast, then returns RESULT_OK to
	 * the caller and closes the wizard.
	 */
	private void createTiles() {
		
		// ok, so finish..
        LaunchDb.getInstance(this).createDefaultSet(mWizItems);
        
        Log.w("gllauncher", "*** TILES HAVE BEEN CREATED");
        
        final String msg = getResources().getString(R.string.wizSuccessMsg);
        WPToast.makeText_3(this, Html.fromHtml(msg), 1).show();
        
        // finish the wizard
        finishActivity(913);
        
        // The result has to be set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        this.finish();
        
	}
}
