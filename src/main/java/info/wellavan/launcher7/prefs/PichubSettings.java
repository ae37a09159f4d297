/*
 * Lets the user set up a picture hub tile: a list of chosen images, an app or shortcut the tile
 * launches, and the tile's visuals such as title and text color. onCreate builds a two-page pivot,
 * loads an existing tile when an "id" extra is given, and wires buttons that start pickers. Their
 * results come back through onActivityResult and update either the image list or the launch-target
 * fields. The create button packs the image URIs, launch target and visuals into a result intent
 * and finishes. mListItems backs mAdapter, and its first entry is always the "add" placeholder
 * row.
 */
package info.wellavan.launcher7.prefs;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.ApplicationSelector;
import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.apppicker.Model;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IResetModel;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.PictureHub;
import info.wellavan.launcher7.views.PivotControl;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.ArrayList;

public class PichubSettings extends VisualsActivity {

	/**
	 * Request codes used to route results in onActivityResult; any other code falls through to the
	 * superclass.
	 */
	private static final int REQUEST_PICK_IMAGE = 101;
	private static final int REQUEST_PICK_SHORTCUT = 190;
	private static final int REQUEST_CREATE_SHORTCUT = 191;
	private static final String TAG = "gllauncher";
	
	/**
	 * One row of the image list; a row with mAddItem set is the placeholder that opens the gallery
	 * instead of showing a picture.
	 */
	static class ListItem implements Parcelable {
		Bitmap mIcon;
		boolean mChecked;
		String mLine1;
		String mLine2;
		Uri mUri;
		boolean mAddItem;
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(mIcon, flags);
			dest.writeInt(mChecked ? 1 : 0);
			dest.writeString(mLine1);
			dest.writeString(mLine2);
			dest.writeParcelable(mUri, flags);
			dest.writeInt(mAddItem ? 1 : 0);
		}
		public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
            public ListItem createFromParcel(Parcel in) {
                return new ListItem(in);
            }
            public ListItem[] newArray(int size) {
                return new ListItem[size];
            }
        };
        /**
         * Mirrors writeToParcel field by field; booleans travel as ints, where 1 means true.
         */
        private ListItem(Parcel in) { 
        	mIcon = in.readParcelable(getClass().getClassLoader());
        	mChecked = in.readInt() == 1;
        	mLine1 = in.readString();
        	mLine2 = in.readString();
        	mUri = in.readParcelable(getClass().getClassLoader());
        	mAddItem = in.readInt() == 1;
        }
        public ListItem() { 
        }
	}
	
	/**
	 * Extra keys of the result intent; KEY_BITMAPS also names the saved-state entry for the list
	 * rows.
	 */
	public static final String KEY_IS_SHORTCUT = "isShortcut";
	public static final String KEY_SHORTCUT_NAME = "shortcutName";
	public static final String KEY_APP_NAME = "appName";
	public static final String KEY_PKG_NAME = "pkgName";
	public static final String KEY_BITMAPS = "bitmaps";
	public static final String KEY_ICON_RES = "shortcutIconRes";
	public static final String KEY_INTENT = "shortcutIntent";
	
	/**
	 * Backing list of mAdapter, so it is changed only through the adapter or followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<ListItem> mListItems;
	/**
	 * Launch target of the tile; mIsShortcut decides whether the shortcut fields (intent, icon,
	 * name) or the app and package names describe it.
	 */
	private String	mSelectedAppName;
	private String  mSelectedPkgName;
	private Intent.ShortcutIconResource mSelectedIconRes;
	private Intent mSelectedIntent;
	private String mSelectedName;
	private boolean mIsShortcut;
	
	private ArrayAdapter<ListItem> mAdapter;
	private TextView mAppShortcutTitle;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.pichubsettings);
	    initialize();
	    
	    // A non-negative "id" extra means an existing tile is being edited; the cursor is closed
	    // whether or not it had a row.
	    if (getIntent().getExtras() != null) {
	    	int eid = -1;
	    	if ((eid = getIntent().getExtras().getInt("id", -1)) >= 0) {
	    		Cursor cursor = LaunchDb.getInstance(this).getTileCursorForTile(eid);
	    		if (cursor != null) {
	    			if (cursor.moveToFirst()) {
	    				tileToEdit = LaunchDb.getInstance(this).createTileFromDbCursor(cursor);
	    				tileToEdit.loadExtraVisuals(this);
	    			}
	    			cursor.close();
	    		}
	    	}
	    }
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    PivotControl pivot = (PivotControl)findViewById(R.id.pivot);
	    View visuals = getLayoutInflater().inflate(R.layout.visualspage, null);
	    View pichubsettings = getLayoutInflater().inflate(R.layout.pichubpage1, null);
	    
	    mAppShortcutTitle = (TextView)pichubsettings.findViewById(R.id.appShortcutTitle);
	    // The launch title shows the shortcut name when the tile has launch data, else the app
	    // name found in the model, else the "none" string.
	    if (tileToEdit != null) {
	    	mSelectedAppName = tileToEdit.getAppName();
	    	mSelectedPkgName = tileToEdit.getPkgName();
	    	if (tileToEdit.hasLaunchData(this)) {
	    		final String text = String.format(getResources().getString(R.string.launchShortcut),
		    			tileToEdit.getShortcutName(this));
		    	mAppShortcutTitle.setText(text);
		    	mIsShortcut = true;
		    	// These casts assume the edited tile is a PictureHub.
		    	mSelectedIconRes = ((PictureHub)tileToEdit).loadShortcutIcon(this);
		    	mSelectedIntent = ((PictureHub)tileToEdit).loadShortcutIntent(this);
		    	mSelectedName = ((PictureHub)tileToEdit).getShortcutName(this);
	    	} else {
	    		final CharSequence name = ((IResetModel)getApplication()).getModel()
						.findAppName(tileToEdit.getAppName(), tileToEdit.getPkgName());
	    		if (name != null) {
	    			String text = String.format(getResources().getString(R.string.launchApplication), name);
	    			mAppShortcutTitle.setText(text);
	    		}
	    		else {
	    			mAppShortcutTitle.setText(
    						getResources().getString(R.string.launchApplication,
							getResources().getString(R.string.none)));
	    		}
	    		mIsShortcut = false;
	    	}
	    } else {
	    	mAppShortcutTitle.setText(
					getResources().getString(R.string.launchApplication,
					getResources().getString(R.string.none)));
	    	mIsShortcut = false;
	    }
	    
	    // Page order must match the order of the titles set just below.
	    pivot.addPage(pichubsettings);
	    pivot.addPage(visuals);
	    
	    pivot.setTitles(new String[] { 
	    		getResources().getString(R.string.pichubPivotTitle1),
	    		getResources().getString(R.string.pichubPivotTitle2)
	    	});
	    
	    // The placeholder is added first, so it stays at index 0 and picked images are appended
	    // after it.
	    mListItems = new ArrayList<ListItem>();
	    ListItem addItem = new ListItem();
	    addItem.mAddItem = true;
	    mListItems.add(addItem);
	    
	    Button createButton = (Button)findViewById(R.id.createPichub);
	    createButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				ArrayList<Uri> uris =  new ArrayList<Uri>();
				// Gathers URIs in list order and skips the placeholder; for example, rows [add, A,
				// B] give [A, B].
				for (int n = 0; n < mAdapter.getCount(); n++) {
					ListItem item = mAdapter.getItem(n);
					if (!item.mAddItem)
						uris.add(item.mUri);
				}
				
				i.putParcelableArrayListExtra(KEY_BITMAPS, uris);
				i.putExtra(KEY_APP_NAME, mSelectedAppName);
				i.putExtra(KEY_PKG_NAME, mSelectedPkgName);
				i.putExtra(KEY_IS_SHORTCUT, mIsShortcut);
				i.putExtra(KEY_SHORTCUT_NAME, mSelectedName);
				i.putExtra(KEY_ICON_RES, mSelectedIconRes);
				i.putExtra(KEY_INTENT, mSelectedIntent);
				saveVisualsData(i);
				
				// The id is returned only when editing, so the receiver can tell an update from a
				// new tile.
				if (tileToEdit != null)
					i.putExtra("id", tileToEdit.getId());
				
				setResult(RESULT_OK, i);
				finishActivity(911);
				finish();
			}
		});
	    
	    Button removeButton = (Button)findViewById(R.id.removeSelected);
	    removeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int top = mAdapter.getCount();
				// Walks backwards so that removing a row does not shift the rows not yet visited;
				// the placeholder is never removed.
				for (int i = top - 1; i >= 0; i--) {
					ListItem item = mAdapter.getItem(i);
					if (!item.mAddItem && item.mChecked) {
						mAdapter.remove(item);
						if (item.mIcon != null) {
							// The bitmap is recycled only after its row has left the adapter, so
							// no row still shows it.
							BitmapFactory.recycle(item.mIcon);
						}
					}	
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	    
	    Button pickAppButton = (Button)findViewById(R.id.pickApp);
	    pickAppButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAppPicker();
			}
			
		});
	    
	    Button pickShortcutButton = (Button)findViewById(R.id.pickShortcut);
	    pickShortcutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog has a single entry, and picking it (which == 0) starts the shortcut
				// chooser.
				AlertDialog.Builder builder = new AlertDialog.Builder(PichubSettings.this);
				builder.setTitle(R.string.pickShortcutMenuTitle);
				String[] values = new String[1];
				values[0] = getResources().getString(R.string.pickShortcut);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						PichubSettings.this, android.R.layout.select_dialog_item, values);

		        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        	switch (which) {
			        	case 0:
			        		startNormalShortcut();
			        		break;
			        	}
			        }
		        });
		        builder.show();
			}
		});  
	    
	    Button readMeButton = (Button)findViewById(R.id.readMe);
	    readMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayWarning();
			}
		});
	    
	    final LayoutInflater inflater = getLayoutInflater();
	    mAdapter = new ArrayAdapter<ListItem>(this,
	            android.R.layout.simple_list_item_1, mListItems) {

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	 // Recycled rows may have shown either kind of item before, so both containers get
	        	 // their visibility set on every call.
	        	 View v = convertView;
	
	             if (v == null) {
	                 v = inflater.inflate(R.layout.imagelistitem, null);
	             }
	             ListItem listitem = getItem(position);
	             
	             if (listitem.mAddItem) {
	            	 View container = v.findViewById(R.id.itemcontainer);
	            	 container.setVisibility(View.GONE);
	            	 v.findViewById(R.id.addcontainer).setVisibility(View.VISIBLE);
	            	 ImageView iv = (ImageView)v.findViewById(R.id.plusimage);
	            	 // The plus icon follows the theme, so it stays visible on both dark and light
	            	 // backgrounds.
	            	 if (WPTheme.isDark())
	            		 iv.setImageResource(R.drawable.plus);
	            	 else
	            		 iv.setImageResource(R.drawable.plusblack);
	             } else {
	            	 View container = v.findViewById(R.id.itemcontainer);
	            	 container.setVisibility(View.VISIBLE);
	            	 v.findViewById(R.id.addcontainer).setVisibility(View.GONE);
	            	 
		             ImageView iv = (ImageView)v.findViewById(R.id.image);
		             iv.setImageBitmap(listitem.mIcon);
		             TextView textLine1 = (TextView)v.findViewById(R.id.textline1);
		             textLine1.setText(listitem.mLine1);
		             TextView textLine2 = (TextView)v.findViewById(R.id.textline2);
		             textLine2.setText(listitem.mLine2);
		             CheckBox selector = (CheckBox)v.findViewById(R.id.selector);
		             selector.setChecked(listitem.mChecked);
	             }
	
	             return v;
	
	        }
	
	    };
	    
	    ListView list = (ListView)findViewById(R.id.imagelist);
	    list.setAdapter(mAdapter);
	    list.setCacheColorHint(0);
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ArrayAdapter<ListItem> adapter = (ArrayAdapter<ListItem>)adapterView.getAdapter();
				ListItem item = adapter.getItem(position);
				
				// Tapping the placeholder opens the gallery; tapping a picture row toggles its
				// checked flag, which getView reflects in the checkbox after the redraw.
				if (item.mAddItem)
					openGallery(REQUEST_PICK_IMAGE);
				else {
					
					item.mChecked = !item.mChecked;
					adapter.notifyDataSetChanged();
				}
			}
	    });
	    
	    // initVisualsPage sets up the inherited visuals controls, and initMyVisuals then fills in
	    // and trims them, so this order matters.
	    initVisualsPage(visuals);	    
	    initMyVisuals(visuals);

	    // Runs after mAdapter exists, because addBitmap appends to the list and notifies the
	    // adapter.
	    if (tileToEdit != null) {
	    	ArrayList<Uri> oldUris = ((PictureHub)tileToEdit).readUrisFromCache(this);
	    	if (oldUris != null) {
	    		for (Uri u : oldUris)
	    			addBitmap(u);
	    	}
	    }
	}
	
	/**
	 * New tiles get the "pictures" title and opaque white text (ARGB 0xFFFFFFFF); edited tiles
	 * keep their stored title and color.
	 */
	void initMyVisuals(View visuals) {
		String pics = getResources().getString(R.string.pictures);
		if (tileToEdit == null) {
			tileTitle.setText(pics);
			selectedTextColor = 0xFFFFFFFF;	
		} else {
			tileTitle.setText(tileToEdit.titleText);
			selectedTextColor = tileToEdit.textColor;
		}
		
		updateTileTextColor(selectedTextColor);
		// disable some not usable controls
		mUseIcon.setVisibility(View.GONE);
		mUseBkImage.setVisibility(View.GONE);
		mIconOpts.setVisibility(View.GONE);
		mBackgroundOpts.setVisibility(View.GONE);
		mBackgroundTitle.setVisibility(View.GONE);
	}
	
	@Override
	protected void openGallery(int pickerId) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, pickerId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a result without data is passed to the superclass, so the handlers
		// below can assume data is non-null.
		if (resultCode != RESULT_OK)
			super.onActivityResult(requestCode, resultCode, data);
		else if (data == null)
			super.onActivityResult(requestCode, resultCode, data);
		else {
			switch (requestCode) {
			case REQUEST_PICK_IMAGE:
				addBitmap(data.getData());
				break;
			case REQUEST_PICK_SHORTCUT:
				doShortcutOpts(data);
				break;
			case REQUEST_CREATE_SHORTCUT:
				finishShortcut(data);
				break;
			case ViewGlobals.REQUEST_PICK_APPLICATION:
				finishAppPicker(data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	private void doShortcutOpts(Intent data) {
		// The intent returned by the activity chooser is itself started, so the chosen app can
		// build its shortcut and return it under REQUEST_CREATE_SHORTCUT.
		startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
	}
	
	private void finishAppPicker(Intent data) {
		// The picker returns a ComponentName under "selectedItem", which is resolved through the
		// application's model.
		Model model = ((IResetModel)getApplication()).getModel();										
		ComponentName compname = (ComponentName)data.getExtras().get("selectedItem");

		AppItem app = model.findAppItem(compname);
		// If the component is not found in the model, the previous selection stays unchanged.
		if (app != null) {
			final CharSequence name = app.title;
			if (name != null) {
				final String text = String.format(getResources().getString(R.string.launchApplication), name);
				mAppShortcutTitle.setText(text);
			}
			// For apps the class name is stored, while finishShortcut stores the component's
			// string form instead.
			mSelectedAppName = app.componentName.getClassName();
			mSelectedPkgName = app.componentName.getPackageName();
			mIsShortcut = false;
		}
	}
	
	private void finishShortcut(Intent data) {
		if (data != null) {
			// Reads the standard shortcut extras: icon resource, display name and the intent to
			// launch.
			Intent.ShortcutIconResource iconRes = (Intent.ShortcutIconResource)data.getExtras().get("android.intent.extra.shortcut.ICON_RESOURCE");
			String name = data.getExtras().getString("android.intent.extra.shortcut.NAME");
			Intent intent = (Intent)data.getExtras().get("android.intent.extra.shortcut.INTENT");
			
			// The title is updated only when a name was returned, but the selection fields are
			// replaced in every case.
			if (name != null) {
				final String text = String.format(getResources().getString(R.string.launchShortcut), name);
				mAppShortcutTitle.setText(text);
			}
			
			mSelectedAppName = intent.getComponent() == null ? null : intent.getComponent().toString();
			mSelectedPkgName = intent.getPackage();
			mSelectedIntent = intent;
			mSelectedIconRes = iconRes;
			mSelectedName = name;
			mIsShortcut = true;
			
			Log.i(TAG, "Stored intent " + intent);
		}
	}
	
	void addBitmap(Uri uri) {
		// Load failures and out-of-memory errors are logged and shown as a toast instead of ending
		// the activity.
		try {
			addBitmapInt(uri);
		} catch (Exception e) {
			Log.e(TAG, "Failed to add bitmap", e);
			WPToast.makeText_3(this, "Failed to add bitmap\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "OOM", oom);
			WPToast.makeText_3(this, "OUT OF MEMORY!\nCan't add bitmap, there is no more memory available.\nPLEASE DO NOT ADD THIS PICTURE HUB TO YOUR MAIN PAGE", Toast.LENGTH_LONG).show();
		}
	}
	
	void addBitmapInt(Uri uri) {
		// A null URI is ignored; a bitmap that failed to load still produces a row, but with no
		// image.
		if (uri != null) {
			Bitmap bmp = loadFromMediaStore(this, uri);
			if (bmp == null)
				Log.w(TAG, "Failed to load bitmap...");
			ListItem item = new ListItem();
			item.mIcon = bmp;
			item.mChecked = false;
			item.mUri = uri;
			
			boolean dataOk = false;
			try {
				// Title and description come from the media store; if the query fails or returns
				// no row, the generic "picture" string and the URI path are used instead.
				Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri, new String[] { MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DESCRIPTION }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						item.mLine1 = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
						item.mLine2 = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));
						dataOk = true;
					}
					cursor.close();
				}
			} catch (Exception e) {
				Log.w(TAG, "Warning, failed to query media store.", e);
			}
			
			if (!dataOk) {
				item.mLine1 = getResources().getString(R.string.picture);
				item.mLine2 = uri.getPath();		
			}
			
			// The item is appended after the placeholder and any earlier pictures, and the adapter
			// is notified so the list redraws.
			mListItems.add(item);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns a copy scaled to a fixed width, and returns null on any exception or out-of-memory
	 * error.
	 */
	private Bitmap loadFromMediaStore(Context context, Uri uri) {
		try {
			Bitmap bmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
			if (bmap == null)
				return null;
			
			// Scale the bitmap to the width of two tiles, keeping its aspect ratio
			float ratio = (float)bmap.getHeight() / (float)bmap.getWidth();
			// With W = 2 * TILE_WIDTH + MARGIN, an 800x600 source gives ratio 0.75 and a height of
			// 0.75 * W, truncated to an int.
			int newH = (int)((BaseTile.TILE_WIDTH * 2 + BaseTile.MARGIN) * ratio);
			Bitmap dst = Bitmap.createBitmap(BaseTile.TILE_WIDTH * 2 + BaseTile.MARGIN, newH,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dst);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			canvas.drawBitmap(bmap, new Rect(0, 0, bmap.getWidth(), bmap.getHeight()), new Rect(0, 0, dst.getWidth(), dst.getHeight()),
							paint);
			
			// The full-size source is recycled once it has been drawn, so only the scaled copy
			// stays in memory.
			BitmapFactory.recycle(bmap);
			return dst;
		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "Out of memory while getting image from media store.", oom);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Error while accessing media store.", e);
			return null;
		}
	}
	
	private void displayWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PichubSettings.this);
		builder.setTitle(R.string.warning);
		TextView tv = new TextView(this);
		// The message resource is rendered as HTML, so markup in the string shows as formatted
		// text.
		tv.setText(Html.fromHtml(getResources().getString(R.string.warnPichubMsg)));
		tv.setTypeface(WPFonts.getFontSet().getMedium());
		builder.setView(tv);

        builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
        });         
        builder.show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The whole list is saved, placeholder included, because mAddItem travels with each row.
		outState.putParcelableArrayList(KEY_BITMAPS, mListItems);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored rows replace the current list, including any rows onCreate loaded from the
		// tile's cache.
		mListItems.clear();
		ArrayList<ListItem> bmps = savedInstanceState.getParcelableArrayList(KEY_BITMAPS);
		if (bmps != null)
			mListItems.addAll(bmps);
	}
	
	/**
	 * Builds an ACTION_PICK_ACTIVITY chooser over activities that handle ACTION_CREATE_SHORTCUT;
	 * the chosen activity's intent comes back as REQUEST_PICK_SHORTCUT.
	 */
	void startNormalShortcut() {
		Bundle bundle = new Bundle();
		ArrayList<String> shortcutNames = new ArrayList<String>();
		shortcutNames.add("[shortcut]");
		// A "[shortcut]" name list and an empty icon list are placed in the extras alongside the
		// chooser's title.
		bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
		ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
		bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		pickIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.pickShortcutMenuTitle));
		pickIntent.putExtras(bundle);
		startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
	}
	
	void openAppPicker() {
		// The selected component comes back in finishAppPicker under REQUEST_PICK_APPLICATION.
		Intent i = new Intent(this, ApplicationSelector.class);
		startActivityForResult(i, ViewGlobals.REQUEST_PICK_APPLICATION);
	}
}
