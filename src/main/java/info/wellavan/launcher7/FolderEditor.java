/*
 * Lets the user rename one stored folder and edit its list of apps. It loads all folders from
 * LaunchDb, picks one from the launching intent, and shows that folder's contents in a checkable
 * list headed by a fixed "add" row. Apps are added through ApplicationSelector, and the result
 * comes back in onActivityResult. Rows are removed through the context menu or the options menu,
 * and the options menu can also sort the list and check or uncheck all rows. Every edit changes
 * only the in-memory mContent list; onPause copies the name and the app rows back into the chosen
 * folder and saves the whole folder list.
 */
package info.wellavan.launcher7;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPCheckBox;
import com.taltelio.android.wp7ui.widget.WPTextBox;

import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.FolderContent;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.IIconCacheProvider;
import info.wellavan.launcher7.db.IResetModel;
import info.wellavan.launcher7.db.IconCache;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FolderEditor extends LauncherActivity {
	/**
	 * Pairs a folder entry with its checkbox state, which lives only while this screen is open and
	 * is never saved.
	 */
	public static class WrappedFolderContent {
		public FolderContent content;
		public boolean selected;
	}

	private Typeface segoe;

	private FolderItem mFolder;
	private List<WrappedFolderContent> mContent;
	private ArrayAdapter<WrappedFolderContent> mAdapter;

	private static final Collator sCollator = Collator.getInstance();
	/**
	 * Keeps the add row ahead of every app and orders apps by display name using the locale's
	 * collator.
	 */
	public static final Comparator<WrappedFolderContent> FOLDER_APP_NAME_COMPARATOR_ASCENDING = new Comparator<WrappedFolderContent>() {
		public final int compare(WrappedFolderContent a, WrappedFolderContent b) {
			if (a.content.isAddItem) {
				return -1;
			} else if (b.content.isAddItem) {
				return 1;
			} else {
				return sCollator.compare(a.content.displayName, b.content.displayName);
			}
		}
	};

	/**
	 * Used directly, this puts the add row last. sortFolder calls it with swapped arguments, which
	 * reverses the name order but keeps the add row first; for apps A and B plus the add row, the
	 * result is add row, B, A.
	 */
	public static final Comparator<WrappedFolderContent> FOLDER_APP_NAME_COMPARATOR_DESCENDING = new Comparator<WrappedFolderContent>() {
		public final int compare(WrappedFolderContent a, WrappedFolderContent b) {
			if (a.content.isAddItem) {
				return 1;
			} else if (b.content.isAddItem) {
				return -1;
			} else {
				return sCollator.compare(a.content.displayName, b.content.displayName);
			}
		}
	};

	/**
	 * Holds every folder, not just the edited one; mFolder is one element of this list, so saving
	 * the list also writes the edits.
	 */
	private List<FolderItem> mAllFolders;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.foldereditor);
		this.initialize();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		WPFonts.setFonts(getAssets());

		// The font is optional; when the file is missing, segoe stays null and the rows keep their
		// default typeface.
		File fontFile = new File("/sdcard/SegoeWP-Light.ttf");
		if (fontFile.exists()) {
			segoe = Typeface.createFromFile(fontFile);
		} else {
			segoe = null;
		}

		TextView mainTitle = (TextView) findViewById(R.id.settingsTitle);
		mainTitle.setTypeface(WPFonts.getFontSet().getBold());

		TextView fakeTitle = (TextView) findViewById(R.id.fakePivotTitle);
		fakeTitle.setTypeface(WPFonts.getFontSet().getLight());
		fakeTitle.setText(getResources().getStringArray(R.array.folderSettingTitles)[0]);
		
		mAllFolders = LaunchDb.getInstance(this).loadFolders(FolderEditor.this);
		// A non-negative id selects the folder by id, otherwise by position.
		long folderId = getIntent().getLongExtra("id", 0);
		// A missing "id" extra reads as 0, so the search looks for folder id 0. Only a negative id
		// switches to lookup by "index", which is checked against the list size.
		if (folderId >= 0) {
			for (FolderItem folder: mAllFolders) {
				if (folder.id == folderId) {
					mFolder = folder;
					break;
				}
			}
		} else {
			int index = getIntent().getIntExtra("index", 0);
			if (index < mAllFolders.size()) {
				mFolder = mAllFolders.get(index);
			}
		}

		// When no folder matches, only a toast appears; the list, adapter and handlers are never
		// set up, and onPause returns early, so nothing is saved.
		if (mFolder == null) {
			Toast.makeText(this, "Internal error: folder not found.", 0).show();
		} else {
			WPTextBox edit = (WPTextBox) findViewById(R.id.editFolderName);
			edit.setText(mFolder.name);
	
			ListView lv = (ListView) findViewById(R.id.folderApplist);
			lv.setDivider( null );
			if (WPTheme.isDark()) {
				lv.setCacheColorHint(Color.BLACK);
			} else {
				lv.setCacheColorHint(Color.WHITE);
			}
			
			mContent = new ArrayList<WrappedFolderContent>();
			
			// The first row is the "add application" entry.
			WrappedFolderContent first = new WrappedFolderContent();
			first.content = new FolderContent();
			first.content.isAddItem = true;
			mContent.add(first);
			mContent.addAll(generateWrappedContent( mFolder.contents ));
			
			final IconCache iconCache = ((IIconCacheProvider)getApplication()).getIconCache();
			final LayoutInflater inflater = this.getLayoutInflater();
						
			// A recycled row may have shown either kind of entry, so getView sets the visibility
			// of both containers on every call.
			mAdapter = new ArrayAdapter<WrappedFolderContent>(this, R.layout.folderappitem, mContent) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View row=convertView;
					if (row==null) {
						row = inflater.inflate(R.layout.folderappitem, parent, false);
					}
					
					WrappedFolderContent item=getItem(position);
					
					LinearLayout addRoot = (LinearLayout) row.findViewById( R.id.addcontainer );
					LinearLayout textRoot = (LinearLayout) row.findViewById( R.id.textcontent );
					
					if (item.content.isAddItem) {
						addRoot.setVisibility(View.VISIBLE);
						textRoot.setVisibility(View.GONE);
						
						if (segoe != null) {
							TextView tv = (TextView) row.findViewById(R.id.folderTitleId);
							tv.setTypeface( segoe );
						}

						ImageView iv = (ImageView) row.findViewById( R.id.plusimage );
						if ( WPTheme.isDark() ) {
							iv.setImageResource(R.drawable.plus);
						} else {
							iv.setImageResource(R.drawable.plusblack);
						}
					} else {
						addRoot.setVisibility(View.GONE);
						textRoot.setVisibility(View.VISIBLE);
						
						WPCheckBox box = (WPCheckBox) row.findViewById(R.id.listcheckbox);
						
						TextView text = (TextView) row.findViewById(R.id.folderText1);

						if (segoe != null) {
							text.setTypeface( segoe );
						}
						
						if (item.content.displayName != null) {
							text.setText(item.content.displayName);
						}
						
						box.setChecked(item.selected);
						
						// Icons load lazily. A missing or recycled bitmap is fetched from the icon
						// cache with a launcher intent built from the stored package and class,
						// then kept on the content so later redraws reuse it.
						if (item.content.iconBitmap == null || item.content.iconBitmap.isRecycled()) {
							ComponentName comp = new ComponentName(item.content.pkgName, item.content.appName);
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_LAUNCHER);
							i.setComponent(comp);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);							
							item.content.iconBitmap = iconCache.getIcon(i);
						}

						ImageView iv = (ImageView) row.findViewById( R.id.imview );
						iv.setImageBitmap(item.content.iconBitmap);						
					}
					
					return row;
				}
			};
			
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener( new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> list, View view, int item,
						long arg3) {
					WrappedFolderContent fc = (WrappedFolderContent) ((Adapter) list.getAdapter()).getItem(item);
					if (fc != null) {
						if (fc.content.isAddItem) {
							openAppPicker();
						} else {
							// Tapping an app row only flips its check flag and redraws; nothing is
							// removed until a delete action runs.
							fc.selected = !fc.selected;
							((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
						}
					} 
				}
				
			});

			// A long press on a row calls onCreateContextMenu with that row's adapter position.
			registerForContextMenu( lv );
			
		}
	}


	/**
	 * Wraps each stored entry unchecked. The FolderContent objects are the same references held in
	 * mFolder.contents.
	 */
	private Collection<? extends WrappedFolderContent> generateWrappedContent(List<FolderContent> contents) {
		ArrayList<WrappedFolderContent> ret = new ArrayList<FolderEditor.WrappedFolderContent>();
		for (FolderContent fc: contents) {
			WrappedFolderContent wfc = new WrappedFolderContent();
			wfc.content = fc;
			wfc.selected = false;
			ret.add(wfc);
		}
		return ret;
	}


	public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenuInfo menuInfo) {
		super.onCreateContextMenu( menu, v, menuInfo );
		AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) menuInfo;
		// Menu items are inflated only for app rows. On the add row the menu stays empty, so both
		// findItem calls below return null and their updates are skipped.
		if ( acmi.position > 0 ) {
			MenuInflater inf = getMenuInflater();
			inf.inflate(R.menu.folderappmenu, menu);
		}
		WrappedFolderContent selectedWfc = mContent.get( acmi.position );
		String title = "(unknown)";
		if (selectedWfc != null) {
			title = selectedWfc.content.displayName;
		}
		MenuItem menuItem = menu.findItem( R.id.deleteFolder );
		if ( menuItem != null ) {
			// The deleteItem string is a format pattern that receives the row's display name.
			menuItem.setTitle( String.format( getResources().getString( R.string.deleteItem ), title ) );
		}
		int count = 0;
		for( WrappedFolderContent wfc: mContent ) {
			if ( wfc.selected ) {
				count++;
			}
		}
		menuItem = menu.findItem( R.id.deleteFolderChecked );
		if ( menuItem != null ) {
			// The "delete checked" item is shown only when two or more rows are checked; with one
			// checked row it stays hidden and the single-row delete applies.
			menuItem.setVisible( count > 1 );
		}
	}

	
	public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        AdapterContextMenuInfo info1 = (AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.deleteFolder) {
            removeApp(info1);
        } else if (item.getItemId() == R.id.deleteFolderChecked) {
        	removeCheckedItems();
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

	/**
	 * Removes the row the menu was opened on, by position; the change reaches the database only
	 * when onPause saves it.
	 */
	private void removeApp(AdapterContextMenuInfo info1) {
		if (info1 != null) {
            mContent.remove( info1.position );
            mAdapter.notifyDataSetChanged();
        }		
	}

	/**
	 * The count is taken when the dialog is built and is used only in its message. On Yes, the
	 * selected flags are read again at that moment.
	 */
	private void removeCheckedItems() {
		int count = 0;
		for( WrappedFolderContent wfc: mContent ) {
			if ( wfc.selected ) {
				count++;
			}
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Removing through the iterator lets rows be deleted during the walk without
					// breaking it.
					Iterator<WrappedFolderContent> i = mContent.iterator();
					while (i.hasNext()) {
						WrappedFolderContent wfc = (WrappedFolderContent) i.next();
						if (wfc.selected) {
							i.remove();
						}
					}
					mAdapter.notifyDataSetChanged();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( String.format( getResources().getString( R.string.confirmRemove ), Integer.valueOf(count) ) )
		.setPositiveButton(R.string.yes, listener)
		.setNegativeButton(R.string.no, listener)
		.show();

		
	}

	/**
	 * Runs every time the screen leaves the foreground, not only on exit, so each pause saves the
	 * current state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mFolder == null) {
			return;
		}
		WPTextBox edit = (WPTextBox) findViewById(R.id.editFolderName);
		mFolder.name = edit.getText().toString();
		// Rebuilds the folder from mContent in its current order, so sorting and removals are kept
		// and the add row is left out.
		mFolder.contents.clear();
		for( int i = 0; i < mContent.size(); i++) {
			WrappedFolderContent fc = mContent.get( i );
			if ( !fc.content.isAddItem ) {
				mFolder.contents.add( fc.content );
			}
		}
		LaunchDb.getInstance(FolderEditor.this).saveFolders(FolderEditor.this, mAllFolders);
	}

	@Override
	public void onBackPressed() {
		// Back returns a canceled result, but the edits are still saved by onPause.
		setResult( RESULT_CANCELED );
		finishActivity( 332 );
		finish();
	}

	/**
	 * Only successful results for the app-pick request code are handled; a canceled pick changes
	 * nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK 
				&& requestCode == ViewGlobals.REQUEST_PICK_APPLICATION) {
			finishAppPicker( data );
		}
	}

	private void openAppPicker() {
		Intent i = new Intent(FolderEditor.this, ApplicationSelector.class);
		// Asks the selector to allow several apps; it answers with a "selectedItems" list of
		// component names.
		i.putExtra("multiSelect", true);
		startActivityForResult(i, ViewGlobals.REQUEST_PICK_APPLICATION);
	}

	/**
	 * Uses the system activity picker over launcher activities, with the same request code as
	 * openAppPicker.
	 */
	private void openAppPickerOld() {
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		Intent appPick = new Intent(Intent.ACTION_PICK_ACTIVITY);
		appPick.putExtra(Intent.EXTRA_INTENT, mainIntent);
		appPick.putExtra(Intent.EXTRA_TITLE, getText(R.string.pickTargetApp));
		
		startActivityForResult(appPick, ViewGlobals.REQUEST_PICK_APPLICATION);
	}

	private void finishAppPicker(Intent data) {
		IResetModel application = (IResetModel) getApplication();
		// Components not found in the application model are skipped; new rows are appended at the
		// end, unchecked.
		ArrayList<ComponentName> items = data.getParcelableArrayListExtra("selectedItems");
		if (items != null) {
			for( ComponentName comp: items) {
				AppItem app = application.getModel().findAppItem( comp );
				if (app != null) {
					FolderContent fc = new FolderContent();
					// The entry id is the current clock time in milliseconds.
					fc.id = System.currentTimeMillis();
					fc.isAddItem = false;
					fc.appName = app.componentName.getClassName();
					fc.pkgName = app.componentName.getPackageName();
					fc.displayName = app.title.toString();
					WrappedFolderContent wfc = new WrappedFolderContent();
					wfc.content = fc;
					wfc.selected = false;
					mContent.add( wfc );
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}


	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.foldereditormenu, menu);
        return true;
    }

    
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.sortAsc) {
			sortFolder( false );
        } else if (item.getItemId() == R.id.sortDesc) {
        	sortFolder( true );
        } else if (item.getItemId() == R.id.selectAll) {
        	selectAll( true );
        } else if (item.getItemId() == R.id.unselectAll) {
        	selectAll( false );
        } else if (item.getItemId() == R.id.removeSelected) {
        	removeCheckedItems();
        }
        // Reports the menu event as handled for every item id, including unrecognized ones.
        return true;
	}

	private void selectAll(boolean checked) {
    	for(int i = 0; i < mAdapter.getCount(); i++) {
    		WrappedFolderContent wfc = mAdapter.getItem( i );
    		// The add row is always cleared, so selecting all never marks it and removing checked
    		// rows cannot drop it.
    		wfc.selected = checked && !wfc.content.isAddItem;
    	}
    	mAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts mContent in place. The adapter wraps the same list, so notifying it is enough to
	 * redraw.
	 */
	private void sortFolder(final boolean desceding) {
		Collections.sort(mContent, new Comparator<WrappedFolderContent>() {
			public int compare(WrappedFolderContent a1, WrappedFolderContent a2) {
				return desceding ? FOLDER_APP_NAME_COMPARATOR_DESCENDING.compare(a2, a1) : FOLDER_APP_NAME_COMPARATOR_ASCENDING.compare(a1, a2);
			}
		});
		mAdapter.notifyDataSetChanged();
	}

}
