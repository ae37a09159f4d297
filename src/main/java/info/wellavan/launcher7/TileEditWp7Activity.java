/*
 * Lets the user edit one launcher tile, loaded from the database by the id passed in the starting
 * intent: its title, background and text colors, icon source, options type, and what it launches.
 * onCreate builds the tile from a cursor, fills the views and spinners from its current state, and
 * wires buttons that start pickers or dialogs. onActivityResult sends each picker's result back
 * into the in-memory tile, so nothing is stored until the modify button validates the options
 * choice, writes the tile and its visuals through LaunchDb, and returns the tile id as RESULT_OK.
 * The advanced shortcut path loads installed packages on a background task into mApplications and
 * shows them in an expandable list dialog whose children, the package's activities, are built on
 * first expand.
 */
package info.wellavan.launcher7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.att.preference.colorpicker.AlphaPatternDrawable;
import com.att.preference.colorpicker.ColorPickerDialog;
import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.widget.WPPivotControl;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.apppicker.Model;
import info.wellavan.launcher7.apppicker.Utilities;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IResetModel;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.prefs.StockIconBrowser;
import info.wellavan.launcher7.prefs.TileOptionsNew;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.BitmapTile;
import info.wellavan.launcher7.tiles.CalendarTile;
import info.wellavan.launcher7.tiles.FlippingContactsTile;
import info.wellavan.launcher7.tiles.FolderTile;
import info.wellavan.launcher7.tiles.GMailTile;
import info.wellavan.launcher7.tiles.Hub;
import info.wellavan.launcher7.tiles.PhoneTile;
import info.wellavan.launcher7.tiles.SMSTile;
import info.wellavan.launcher7.tiles.SimpleTile;
import info.wellavan.launcher7.views.AutoTextView;
import info.wellavan.launcher7.views.ViewGlobals;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TileEditWp7Activity extends LauncherActivity {
	/**
	 * Request codes for the two-step shortcut flow: first the user picks an activity that offers
	 * shortcuts, then that activity is started to create the shortcut.
	 */
	private static final int REQUEST_PICK_SHORTCUT = 111;
	private static final int REQUEST_CREATE_SHORTCUT = 112;
	
	/**
	 * The tile being edited. It is null only until onCreate loads it, and onCreate finishes at
	 * once if it stays null, so every other member assumes it is set.
	 */
	private BaseTile tileToEdit = null;
	/**
	 * Holds the bitmap source buttons; onIconTypeChanged shows it only while the icon type spinner
	 * is on position 1.
	 */
	private LinearLayout subLayout = null;
	/**
	 * Shows the file name of the chosen icon: the last path segment, or the display name for
	 * content URIs.
	 */
	private AutoTextView currentBitmap = null;
	/**
	 * Launch target label; every launch picker (app, shortcut, advanced activity) overwrites it
	 * with a formatted string.
	 */
	private AutoTextView appShortcutTitle = null;
	private Spinner optionsSpinner = null;
	private Spinner iconTypeSpinner = null;
	private EditText titleEditor = null;
	private Model model = null;
	private ImageView colorViewer = null;
	private ImageView textColorViewer = null;
	private Button mChangeColor;
	/**
	 * Icon URI as loaded in onCreate; the save handler compares it with the tile's current URI to
	 * decide whether the bitmap must be reloaded.
	 */
	String mOriginalIconUri = null;
	/**
	 * Text color chosen in the dialog. It is kept here rather than on the tile and is only passed
	 * to modifyTileVisuals on save.
	 */
	private int selectedTextColor;
	/**
	 * Set by finishAppPicker when a new app is chosen; it forces a bitmap reload on save even if
	 * the icon URI did not change.
	 */
	boolean changedApp = false;

	private View.OnClickListener onSelectStockClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			openStock();
		}
	};
	private View.OnClickListener onSelectBonusClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			openBonus();
		}
	};
	private View.OnClickListener onSelectSdClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			openGallery();
		}
	};
	private View.OnClickListener onPickAppClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			openAppPicker();
		}
	};
	
	private AdapterView.OnItemSelectedListener onIconTypeChanged = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {
			// Positions follow the order of R.array.tiletypes; other positions leave subLayout as
			// it is.
			switch(position){
			case 0: //No Icon
				subLayout.setVisibility(View.GONE);
				break;
			case 1: //Bitmap
				subLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {	
		}	
	};
	
	private View.OnClickListener onModifyClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// An invalid tile type and option pairing only shows a toast; the activity stays open
			// and nothing is written.
			if(!validate()){
				Toast.makeText(TileEditWp7Activity.this, R.string.errorOptionsCombo,
						Toast.LENGTH_SHORT).show();
			}else {
				// The tile's title is copied from the editor only here, so typing alone changes
				// nothing until save.
				tileToEdit.titleText = titleEditor.getText().toString();
			// Use first position if we selected no bitmap.
			if(iconTypeSpinner.getSelectedItemPosition() == 0)
				tileToEdit.setIconUri(null);
			boolean reloadBitmap = false;
			if(mOriginalIconUri == null){
				if(tileToEdit.getIconUri() != null)
					reloadBitmap = true;
			}else {
				if(mOriginalIconUri.equals(tileToEdit.getIconUri())){
					reloadBitmap = false;
				}else {
					reloadBitmap = true;
				}
			}
			// A newly picked app forces a reload whatever the icon URI comparison said.
			if(changedApp){
				reloadBitmap = changedApp;
			}
				
			// The options spinner position is handed to LaunchDb as the tile option; positions
			// follow R.array.tileextras, the same order onCreate uses to preselect it from the
			// tile's class.
			int tileOpt = optionsSpinner.getSelectedItemPosition();
				LaunchDb.getInstance(TileEditWp7Activity.this).modifyTile(tileToEdit,tileOpt, reloadBitmap);
				// Visuals are written after modifyTile, using the text color held in
				// selectedTextColor rather than a value on the tile.
				LaunchDb.getInstance(TileEditWp7Activity.this).modifyTileVisuals(tileToEdit, selectedTextColor);
				Intent response = new Intent();
				// The caller gets the edited tile's id back in the "id" extra.
				response.putExtra("id", tileToEdit.getId());
				setResult(RESULT_OK, response);
				
				finishActivity(893);
				finish();
			}
		}
	};
	private View.OnClickListener onChangeTextColorClikced = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			changeTextColor();
		}
	};
	/**
	 * The dialog starts from the current selection, and each change updates both selectedTextColor
	 * and the preview; the tile itself only gets the color on save.
	 */
	private void changeTextColor() {
		ColorPickerDialog dialog = new ColorPickerDialog(this,selectedTextColor);
		dialog.setAlphaSliderVisible(true);
	    dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {			
				@Override
				public void onColorChanged(int color) {
					selectedTextColor = color;
					textColorViewer.setImageBitmap( getColorPreview(color));
				}
			});
		dialog.show();
	}

	/**
	 * Validates the current options selection to see if its valid.
	 * @return True if valid, false otherwise.
	 */
	private boolean validate() {
		// Pairings rejected by position. A SimpleTile may not take 6 or 7, which onCreate uses for
		// CalendarTile and barless Hub, and a Hub may not take 1 to 5. Example: a Hub with option
		// 3 returns false, so the save handler shows the error toast.
		int selectedOption = optionsSpinner.getSelectedItemPosition();
		if (tileToEdit instanceof SimpleTile) {
			switch (selectedOption) {
			case 6:
			case 7:
				return false;
			}
		}else if(tileToEdit instanceof Hub){
			switch(selectedOption){
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return false;
			}
		}
		return true;
	}

	private View.OnClickListener onChangeColorClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			changeTileColor();
		}
	};
	private View.OnClickListener onResetColorClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			resetTileColor();
		}
	};
	
	/**
	 * Resets to the theme color from the stored settings and refreshes the preview; like every
	 * color change here, it is persisted only on save.
	 */
	private void resetTileColor(){
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		tileToEdit.setColor(settings.theme);
		colorViewer.setImageBitmap(getColorPreview(settings.theme));	
	}
	
	private void changeTileColor(){
		// A plain click opens the context menu registered in onCreate; onContextItemSelected then
		// picks either the stock accent list or the custom color dialog.
		openContextMenu(mChangeColor);
	}
	
	private void openColorPicker(){
		// Each chosen color goes straight onto tileToEdit and into the preview; it reaches the
		// database only through the save handler.
		ColorPickerDialog dialog = new ColorPickerDialog(this,tileToEdit.getColor());
		dialog.setAlphaSliderVisible(true);
	    dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {			
				@Override
				public void onColorChanged(int color) {
					tileToEdit.setColor(color);
					colorViewer.setImageBitmap( getColorPreview(color));
				}
			});
		dialog.show();
	}

	
	private void openAppPicker(){
		// ApplicationSelector's result comes back to finishAppPicker as a ComponentName in the
		// "selectedItem" extra.
		Intent i = new Intent(this,ApplicationSelector.class);
		startActivityForResult(i, ViewGlobals.REQUEST_PICK_APPLICATION);
	}
	/**
	 * Uses the system activity picker over every main launcher activity, with the same request
	 * code as openAppPicker.
	 */
	private void openAppPickerOld(){
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
	    pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
	    pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.pickTargetApp));
	    startActivityForResult(pickIntent, ViewGlobals.REQUEST_PICK_APPLICATION);
	}
	
	private void openStock(){
		Intent intent = new Intent(this, StockIconBrowser.class);
		// openStock and openBonus differ only in the asset folder browsed; both return through
		// ACTION_PICK_STOCK with the chosen path in "filename".
		intent.putExtra("uri", "file:///android_asset/myicons");
		intent.putExtra("name", "myicons");
		startActivityForResult(intent, TileOptionsNew.ACTION_PICK_STOCK);
	}
	private void openBonus(){
		Intent intent = new Intent(this, StockIconBrowser.class);
		intent.putExtra("uri", "file:///android_asset/bonus");
		intent.putExtra("name", "bonus");
		startActivityForResult(intent, TileOptionsNew.ACTION_PICK_STOCK);

	}
	private void openGallery(){
		// The gallery result is a URI in the intent data, handled under ACTION_PICK_IMAGE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, TileOptionsNew.ACTION_PICK_IMAGE);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tileeditor);
		initialize(findViewById(R.id.rootContainer));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The "id" extra is required; getExtras() is used without a null check.
		int tileId = getIntent().getExtras().getInt("id");
		LaunchDb db = LaunchDb.getInstance(this);
		
		// The application object must implement IResetModel; the model supplies app names and app
		// items for the launch pickers.
		model = ((IResetModel)getApplication()).getModel();
		
		// Only the first row is used to build the tile, and the cursor is closed whether or not a
		// row was found.
		Cursor c = db.getTileCursorForTile(tileId);
		if(c!=null){
			if(c.moveToFirst()){
				tileToEdit = db.createTileFromDbCursor(c);
			}
			c.close();
		}
		
		// With no matching tile the activity ends without setting a result, so the caller sees the
		// default cancel.
		if(tileToEdit == null){
			finishActivity(893);
			finish();
			return;
		}else{
			subLayout  = (LinearLayout)findViewById(R.id.sublayout1);
			currentBitmap = (AutoTextView)findViewById(R.id.currentBitmap);
			colorViewer = (ImageView)findViewById(R.id.colorpicker);
			textColorViewer = (ImageView)findViewById(R.id.textcolorpicker);
			AutoTextView tv = (AutoTextView)findViewById(R.id.title1);
			String title = getResources().getString(R.string.tileSettingsTitle).toUpperCase();
			tv.setText(title);
			WPPivotControl mCtrl = (WPPivotControl)findViewById(R.id.pivot);
			mCtrl.setTab(0, R.string.visuals);

			//Launch shortcuts
			if(tileToEdit.hasLaunchData(this)){
				// Tiles with stored launch data show the shortcut name; all others show the app
				// name looked up from the model by class and package name.
				appShortcutTitle= (AutoTextView)findViewById(R.id.appShortcutTitle);
				String text = String.format(getResources().getString(R.string.launchShortcut), tileToEdit.getShortcutName(this));
				appShortcutTitle.setText(text);
			}else{
				appShortcutTitle= (AutoTextView)findViewById(R.id.appShortcutTitle);
				CharSequence name = model.findAppName(tileToEdit.getAppName(), tileToEdit.getPkgName());
				String text = String.format(getResources().getString(R.string.launchApp), name);
				appShortcutTitle.setText(text);
			}
			EditText et = (EditText)findViewById(R.id.titleEdit);
			if(tileToEdit.titleText!=null)
				et.setText(tileToEdit.titleText);
			titleEditor = et;
			final Button but = (Button)findViewById(R.id.selectStock);
			but.setOnClickListener(onSelectStockClicked);
			
			Button but1 = (Button)findViewById(R.id.selectBonus);
			but1.setOnClickListener(onSelectBonusClicked);
			Button but2 = (Button)findViewById(R.id.selectSd);
			but2.setOnClickListener(onSelectSdClicked);
			Button but3 = (Button)findViewById(R.id.modifyButton);
			but3.setOnClickListener(onModifyClicked);
			Button but4 = (Button)findViewById(R.id.pickApp);
			but4.setOnClickListener(onPickAppClicked);
			Button but5 = (Button)findViewById(R.id.changeTextColor);
			but5.setOnClickListener(onChangeTextColorClikced);
			mChangeColor = (Button)findViewById(R.id.changeColor);
			
			// Registering lets changeTileColor open this button's context menu with
			// openContextMenu.
			registerForContextMenu(mChangeColor);
			mChangeColor.setOnClickListener(onChangeColorClicked);
			
			Button but6 = (Button)findViewById(R.id.resetColor);
			but6.setOnClickListener(onResetColorClicked);
			
			Button but7 = (Button)findViewById(R.id.pickShortcut);
			// Dialog item 0 starts the system shortcut picker; item 1 starts the advanced
			// per-activity list.
			but7.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder b = new AlertDialog.Builder(TileEditWp7Activity.this);
					b.setTitle(R.string.pickShortcutMenuTitle);
					String[] values = {getResources().getString(R.string.pickShortcut),
							getResources().getString(R.string.advanced)};
					@SuppressWarnings("unchecked")
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(TileEditWp7Activity.this, android.R.layout.select_dialog_item,values);
					b.setAdapter(adapter, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								startNormalShortcut();
								break;
							case 1:
								startAdvancedShortcut();
								break;
							default:
								break;
							}
						}
						});
					b.show();
				}
			});
			// Color and extra visuals must be loaded before getColor() and textColor are read for
			// the previews below.
			tileToEdit.loadColor(this);
			tileToEdit.loadExtraVisuals(this);
			// A checkerboard background of 5dp squares shows through translucent colors in the
			// preview.
			colorViewer.setBackgroundDrawable(new AlphaPatternDrawable((int)(5*getResources().getDisplayMetrics().density)));
			colorViewer.setImageBitmap( getColorPreview(tileToEdit.getColor()));
			textColorViewer.setBackgroundDrawable(new AlphaPatternDrawable((int)(5*getResources().getDisplayMetrics().density)));
			textColorViewer.setImageBitmap(getColorPreview(tileToEdit.textColor));
			selectedTextColor = tileToEdit.textColor;
			
			Spinner spin = (Spinner)findViewById(R.id.iconSpinner);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.tiletypes, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			spin.setOnItemSelectedListener(onIconTypeChanged);
			this.iconTypeSpinner = spin;
			
			// The spinner starts on Bitmap if the tile has an icon URI, otherwise on No Icon; the
			// listener above then shows or hides subLayout to match.
			String uri = tileToEdit.getIconUri();
			mOriginalIconUri = uri;
			if(uri==null){
				spin.setSelection(0);
			}else{
				spin.setSelection(1);
				Uri realUri = Uri.parse(uri);
				currentBitmap.setText(realUri.getLastPathSegment());
			}
			spin = (Spinner)findViewById(R.id.optionsSpinner);
			adapter = ArrayAdapter.createFromResource(
					this, R.array.tileextras, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			this.optionsSpinner = spin;
			
			// Preselects the options spinner from the tile's class. A Hub that is not barless gets
			// no explicit selection here, so the spinner keeps its default.
			if(tileToEdit instanceof BitmapTile){
				spin.setSelection(1);
			}else if(tileToEdit instanceof PhoneTile){
				spin.setSelection(2);
			}else if(tileToEdit instanceof SMSTile){
				spin.setSelection(3);
			}else if(tileToEdit instanceof GMailTile){
				spin.setSelection(4);
			}else if(tileToEdit instanceof FlippingContactsTile){
				spin.setSelection(5);
			}else if(tileToEdit instanceof CalendarTile){
				spin.setSelection(6);
			}else if(tileToEdit instanceof FolderTile){
				spin.setSelection(8);
			}else if(tileToEdit instanceof Hub){
				Hub h = (Hub)tileToEdit;
				if(h.isBarless())
					spin.setSelection(7);
			}else{
				spin.setSelection(0);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Only RESULT_OK is handled, so a cancelled picker leaves the tile as it was.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case TileOptionsNew.ACTION_PICK_STOCK: //Stock image (assets)
				//Load stockImage
				tileToEdit.setIconUri(data.getExtras().getString("filename"));
				Uri tmp = Uri.parse(data.getExtras().getString("filename"));
				currentBitmap.setText(tmp.getLastPathSegment());
				break;
			case TileOptionsNew.ACTION_PICK_IMAGE: //SD image (gallery)
				if(data!=null){
	                Uri currentUri = data.getData();
	                if(currentUri!=null){
						tileToEdit.setIconUri(currentUri.toString());
	                	// For file URIs the name comes from the path. Any other URI is queried,
	                	// and column 1 (_display_name) fills the label; managedQuery ties the
	                	// cursor to this activity's lifecycle.
	                	if(currentUri.toString().startsWith("file://")){
	                		currentBitmap.setText(currentUri.getLastPathSegment());
	        			}else{
		                    Cursor c= managedQuery(
		                            currentUri,
		                            new String[] { "_data", "_display_name" },
		                            null, // WHERE clause
		                            null,
		                            null);
		                    if (null != c) {
		                        if (c.moveToFirst()) { // if contains data
		                            String name = c.getString(1);
		    	            		currentBitmap.setText(name);
		                        }
		                    }
	        			}
	                }
				}
				break;
			case REQUEST_PICK_SHORTCUT:
				// The picked activity's intent is started again to have it create the shortcut;
				// its result arrives as REQUEST_CREATE_SHORTCUT.
				doShortcutOpts(data);
				break;
			case REQUEST_CREATE_SHORTCUT:
				finishShortcut(data);
				break;
			// 333 is the request code onContextItemSelected uses for AccentPicker.
			case 333:
				if(resultCode==RESULT_OK)
				setStockAccent(data);
				break;
			case ViewGlobals.REQUEST_PICK_APPLICATION:
				finishAppPicker(data);
				break;
				default:
					break;
			}
       }
	}
	private void doShortcutOpts(Intent data) {
		startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
	}
	private void finishShortcut(Intent data) {
		if (data != null) {
            // Store the picked shortcut as the tile's launch data
			Intent.ShortcutIconResource iconRes = (Intent.ShortcutIconResource)data.getExtras().get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			String name=data.getExtras().getString(Intent.EXTRA_SHORTCUT_NAME);
			Intent intent = (Intent)data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
			if(name!=null){
				String text = String.format(getResources().getString(R.string.launchShortcut), name);
				appShortcutTitle.setText(text);
			}
           	// The app name becomes the intent's component as a string, or null when the intent
           	// names no component.
           	tileToEdit.setAppName(intent.getComponent() == null ? null:intent.getComponent().toString());
			tileToEdit.setPkgName(intent.getPackage());
			tileToEdit.setLaunchData(this, intent,iconRes,name);
		}
	}
	
	private void finishAppPicker(Intent data){
		// An item the model does not know leaves the tile unchanged. Otherwise launch data is
		// cleared so the tile launches the app itself, and changedApp forces a bitmap reload on
		// save.
		ComponentName cn =  (ComponentName)data.getExtras().get("selectedItem");
		AppItem app = model.findAppItem(cn);
		if(app!=null){
			CharSequence name = app.title;
			if(name!=null){
				String text = String.format(getResources().getString(R.string.launchApplication), name);
				appShortcutTitle.setText(text);
			}
			tileToEdit.setAppName(app.componentName.getClassName());
			tileToEdit.setPkgName(app.componentName.getPackageName());
			tileToEdit.clearLaunchData(this);
			changedApp = true;
		}
	}
	
    /**
     * Filled by startAdvancedShortcut's background task and read by the adapter in displayResults.
     */
    List<App> mApplications = new ArrayList<App>();
	/**
	 * Builds a square swatch 31dp wide with a 2-pixel gray border around the color. Only cells
	 * with y >= x are visited and each is mirrored to (y, x), which works because the border test
	 * is symmetric. Example: at density 2 the bitmap is 62px, and pixels 2 to 59 on both axes take
	 * the color.
	 */
	private Bitmap getColorPreview(final int color) {
		final float density = getResources().getDisplayMetrics().density;
		final int borderColor = Color.GRAY;
        final int size = (int)(31*density);
        Bitmap bm = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);      
        final int w = bm.getWidth();
        final int h = bm.getHeight();
        for(int x = 0; x < w; x++){
        	for(int y = x; y < h; y++){
        		int c;
        		if(x > 1 && y > 1 && x < w - 2 && y < h - 2){
        			c = color;
        		}else{
        			c = borderColor;
        		}
        		bm.setPixel(x, y, c);
        		if(x!=y){
        			bm.setPixel(y, x, c);
        		}
        	}
        }
        return bm;
	}
	

	 @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
	    // Only the change-color button gets a menu, with the stock accent and custom color items.
	    if(v.getId() == R.id.changeColor){
	    	inflater.inflate(R.menu.colormenu, menu);
	    }
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stock accents come back through onActivityResult under request 333 and reach
		// setStockAccent; the extras tell AccentPicker this is for one tile, not the global color.
		if(item.getItemId() == R.id.stockaccents){
			Intent i = new Intent(this,AccentPicker.class);
			i.putExtra("itemPos", 0);
			i.putExtra("globalColor", false);
			startActivityForResult(i, 333);
		}else if(item.getItemId() == R.id.customcolor){
			openColorPicker();
		}else{
			return super.onContextItemSelected(item);
		}
		return true;

	}

	private void setStockAccent(Intent data) {
		// AccentPicker returns its choice as an int in "selectedColor".
		tileToEdit.setColor((int)data.getExtras().getInt("selectedColor"));
		colorViewer.setImageBitmap( getColorPreview(data.getExtras().getInt("selectedColor")));
	}
	
    /**
     * Opens the system activity picker over every handler of ACTION_CREATE_SHORTCUT, with one
     * extra named entry and an empty icon list passed in the extras; the chosen entry comes back
     * under REQUEST_PICK_SHORTCUT.
     */
    private void startNormalShortcut() {
        // Create the extras Bundle for the shortcut picker.
        Bundle bundle = new Bundle();

        // Shortcut names
        ArrayList<String> shortcutNames = new ArrayList<String>();
        shortcutNames.add("[shortcut]");
        bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);

        // Resource Images
        ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
        bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);

        // Intent for any activity
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        pickIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.pickShortcutMenuTitle));
        pickIntent.putExtras(bundle);
        startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
    }

	
    private void startAdvancedShortcut() {
    	// The indeterminate progress dialog stays up until onPostExecute dismisses it.
    	final ProgressDialog prg = ProgressDialog.show(this, getResources().getString(R.string.pleasewait), getResources().getString(R.string.loading), true);
        // Cleared on the UI thread before the task refills it, so repeated opens do not pile up
        // duplicate entries.
        mApplications.clear();
        PackageManager mPackageManager=getPackageManager();

        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
		        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		        final PackageManager pmgr = getPackageManager();
		        List<PackageInfo> pkgs = getPackageManager().getInstalledPackages(0);
		        for(PackageInfo p : pkgs){
		        	// Each package's activities are fetched one package at a time; a failed lookup
		        	// is ignored, and that package is left with whatever activity list the first
		        	// query gave it.
		        	try{
		        		p.activities = getPackageManager().getPackageInfo(p.packageName, PackageManager.GET_ACTIVITIES).activities;
		        	}catch (Exception e) {
					}
		        }
		        // Packages are sorted by visible label so the list reads alphabetically.
		        Collections.sort(pkgs, new Comparator<PackageInfo>() {
					@Override
					public int compare(PackageInfo lhs, PackageInfo rhs) {						
						String a1 = lhs.applicationInfo.loadLabel(pmgr).toString();
						String a2 = rhs.applicationInfo.loadLabel(pmgr).toString();
						return a1.compareTo(a2);
					}
				});
		        
		        // One group per package; activity infos are kept raw and only turned into Action
		        // children when the group is first expanded.
		        for(PackageInfo p : pkgs){
		        	App appz = new App();
		        	mApplications.add(appz);
		        	appz.mName = p.applicationInfo.loadLabel(pmgr);
		        	appz.mAinfo = p.applicationInfo;
		        	appz.mInfos = p.activities;
		        	appz.mIconRes = p.applicationInfo.icon;
		        }
		        Log.i("gllauncer","LOADER: Located " + pkgs.size() + " apps");
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try{
					// Dismiss failures are swallowed so the activity list is still shown.
					prg.dismiss();
				}catch (Exception e) {
				}
				displayResults();
			}
        	
        };
        task.execute((Void)null);

    }
    private void displayResults(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
        ExpandableListView view = new ExpandableListView(this);
        b.setView(view);
        b.setTitle(R.string.selectActivity);
        final LayoutInflater inf = getLayoutInflater();
        final PackageManager pmgr = getPackageManager();
        // The adapter reads mApplications live, so group and child counts follow whatever has been
        // built so far.
        BaseExpandableListAdapter adapter = new BaseExpandableListAdapter(){

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return mApplications.get(groupPosition).mActions.get(childPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				View v = convertView;
				if(v==null){
					v = inf.inflate(R.layout.treeviewchild, null);
				}
				Action act = (Action)getChild(groupPosition, childPosition);
				TextView tv = (TextView)v.findViewById(R.id.textline1);
				tv.setTypeface(WPFonts.getFontSet().getRegular());
				tv.setText(act.mName);
				return v;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				return mApplications.get(groupPosition).mActions.size();
			}
			@Override
			public long getCombinedChildId(long groupId, long childId) {
				// Combined ids pack group and child as group*10000 + child; for example group 3,
				// child 12 gives 30012, which stays unique while a group has fewer than 10000
				// children.
				return groupId * 10000 + childId;
			}
			@Override
			public long getCombinedGroupId(long groupId) {
				return groupId * 10000;
			}
			@Override
			public Object getGroup(int groupPosition) {
				return mApplications.get(groupPosition);
			}
			@Override
			public int getGroupCount() {
				return mApplications.size();
			}
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				View v = convertView;
				if(v==null){
					v = inf.inflate(R.layout.treeviewroot, null);
				}
				App appz = (App)getGroup(groupPosition);
				TextView tv = (TextView)v.findViewById(R.id.textline1);
				tv.setTypeface(WPFonts.getFontSet().getRegular());
				tv.setText(appz.mName);
				// Icons are cached behind weak references and rebuilt from the application info
				// whenever the cached bitmap has been collected.
				if(appz.mIcon.get()==null){
					Drawable d = appz.mAinfo.loadIcon(pmgr);
					appz.mIcon = new WeakReference<Bitmap>(Utilities.createIconBitmap(d, TileEditWp7Activity.this));
				}
				ImageView iv = (ImageView)v.findViewById(R.id.imview);
				iv.setImageBitmap(appz.mIcon.get());
				return v;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isChildSelectable(int groupPosition,
					int childPosition) {
				return true;
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public void onGroupCollapsed(int groupPosition) {								
			}
			@Override
			public void onGroupExpanded(int groupPosition) {								
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {				
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}
        	
        };
        view.setAdapter(adapter);
        view.setCacheColorHint(Color.TRANSPARENT);
        final AlertDialog dlg = b.create();
        view.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// An empty mActions means the group's children have not been built yet; later
				// expands reuse the list.
				App appz = (App)adapter.getGroup(groupPosition);
				if(appz.mActions.size()==0){
					if(appz.mInfos!=null){
						for(ActivityInfo a: appz.mInfos){
							Action act = new Action();
							appz.mActions.add(act);
							String cn = a.name;
							act.mClsName = a.name;
							act.mPkgName = a.applicationInfo.packageName;
							act.mIconRes = appz.mIconRes;
							if(cn!=null){
								// Each label is the activity label plus the class name from its
								// last dot, e.g. "com.example.Main" gives " (.Main)".
								int pos = cn.lastIndexOf(".");
								act.mName = a.loadLabel(getPackageManager()) + " ("+cn.substring(pos)+")";
							}else{
								act.mName = a.loadLabel(getPackageManager());
							}
						}
						adapter.notifyDataSetChanged();
						// Collapsing and reopening the group makes the list show the children
						// added just above.
						view.collapseGroup(groupPosition);
						view.expandGroup(groupPosition);
					}
				}
			}
		});
        view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Action act = (Action)adapter.getChild(groupPosition, childPosition);
				String name = act.mName.toString();
				if(name!=null){
					String text = String.format(getResources().getString(R.string.launchShortcut), name);
					appShortcutTitle.setText(text);
				} 
				try{
					// A context for the target package resolves its icon resource. Any failure is
					// logged and toasted, and the dialog still closes.
					Context remoteContext = createPackageContext(act.mPkgName, 0);
					Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(remoteContext, act.mIconRes);
					
					Intent i = new Intent(Intent.ACTION_MAIN);
			        i.addCategory(Intent.CATEGORY_LAUNCHER);
			        i.setClassName(remoteContext, act.mClsName==null?"":act.mClsName);
			        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            // The tile's name, package and launch data are set only after the intent and
		            // icon were built, so a failure above leaves them untouched.
		            tileToEdit.setAppName(act.mClsName==null?"":act.mClsName);
		            tileToEdit.setPkgName(act.mPkgName);
		            tileToEdit.setLaunchData(TileEditWp7Activity.this, i, iconRes, name);
				}catch (Exception e) {
					Log.e("gllauncher", "Failed to create launch data",e);
					WPToast.makeText_3(TileEditWp7Activity.this, "Failed to create launch data.", Toast.LENGTH_LONG).show();
				}

		        dlg.dismiss();
				return true;
			}
		});
        dlg.show();

        
    }
	/**
	 * One group row of the advanced list: a package's label, lazily cached icon, application info,
	 * raw activity infos and the Action children built from them.
	 */
	public static class App{
		public CharSequence mName;
		/**
		 * Starts with an empty reference so the first getGroupView loads the icon.
		 */
		public WeakReference<Bitmap> mIcon = new WeakReference<Bitmap>(null);
		public ApplicationInfo mAinfo;
		public List<Action> mActions = new ArrayList<Action>();
		public ActivityInfo[] mInfos;
		public int mIconRes;
	}
	/**
	 * One child row: an activity's class, package, display label and the package icon resource
	 * used for the shortcut.
	 */
	public static class Action{
		public String mClsName;
		public String mPkgName;
		public CharSequence mName;
		public int mIconRes;
		public Context mPkgContext;
		public Action(){
		}
	}
}
