/*
 * Lets the user build or edit a launcher tile for one contact, picking the contact, its tile image
 * and its visual settings, and returns the choice as extras on the result Intent. The contact
 * picker and gallery answers arrive in onActivityResult, which sends them through loadContactPhoto
 * or a bitmap loader; these set mContactId, mDisplayName and mContactBitmap and update the
 * preview. createTile later checks that state, copies the bitmap into the result and, when a tile
 * id was passed in, also writes the changes to that tile in LaunchDb before finishing.
 */
package info.wellavan.launcher7.prefs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.drawables.ButtonDrawable;
import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPTextBox;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.ContactTile;
import info.wellavan.launcher7.views.AutoTextView;
import info.wellavan.launcher7.views.PivotControl;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Activity for setting a quick tile for contact, allows you to select what contact
 * and what image to be used for tile (if tile already exists it is referenced to be edited)
 */
public class ContactTileSettings extends VisualsActivity {
	
	/**
	 * Keys of the result extras read by whoever started this activity; EXTRA_BITMAP carries a
	 * TILE_WIDTH square copy made in createTile.
	 */
	public static final String EXTRA_CONTACT_ID = "contactId";
	public static final String EXTRA_NAME = "displayName";
	public static final String EXTRA_BITMAP = "bitmap";
	/**
	 * Request codes that onActivityResult checks to tell the contact picker result from the image
	 * picker result.
	 */
	private static final int REQUEST_PICK_CONTACT = 450;
	private static final int REQUEST_PICK_BITMAP = 451;
	private AutoTextView mContactName, mPhotoFiller;
	private WPTextBox mTileTitle;
	private WPButtonView mUseContactBtn, mUseSdBtn;
	/**
	 * Current tile image; null means there is no usable image and createTile will refuse to
	 * finish.
	 */
	private Bitmap mContactBitmap = null;
	/**
	 * Zero means no contact chosen yet; createTile checks for this value.
	 */
	private int mContactId = 0;
	private ImageView mContactPhoto;
	private String mDisplayName;
	/**
	 * Icon URI the edited tile had when loaded, compared in createTile to decide whether cached
	 * tile images are dropped.
	 */
	String mOriginalIconUri;
	/**
	 * Theme darkness recorded at creation and at each pause, re-applied in onResume.
	 */
	private boolean themeWasDark = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacttilesettings);

		initialize();
		
		themeWasDark = WPTheme.isDark();
		
		PivotControl pivot = (PivotControl)findViewById(R.id.pivot);
		String[] tabs = new String[] { getResources().getString(R.string.contactText), getResources().getString(R.string.visuals) };
		View mainpage = getLayoutInflater().inflate(R.layout.contacttilepage1, null);
		View visuals = getLayoutInflater().inflate(R.layout.visualspage, null);
		pivot.addPage(mainpage);
		pivot.addPage(visuals);		
		pivot.setTitles(tabs);
		pivot.setActivePage(0);
		LinearLayout container = (LinearLayout)findViewById(R.id.imagecontainer);
		container.setBackgroundDrawable(new ButtonDrawable(WPTheme.isDark() ? Color.BLACK : Color.WHITE,
				                                           WPTheme.isDark() ? Color.WHITE : Color.BLACK));
		
		
		
		mContactPhoto = (ImageView)findViewById(R.id.contactimage);
		mPhotoFiller = (AutoTextView)findViewById(R.id.contactfiller);
		mUseContactBtn = (WPButtonView)findViewById(R.id.selectContactPhoto);
		mUseSdBtn = (WPButtonView)findViewById(R.id.selectContactBitmap);
		mContactName = (AutoTextView)findViewById(R.id.contactName);
		mTileTitle = (WPTextBox)findViewById(R.id.tileTitle);
		
		if(getIntent().getExtras() != null) {
			// A positive "id" extra puts the screen in edit mode for that stored tile; a missing
			// id reads as 0 and keeps create mode.
			int tileId = getIntent().getExtras().getInt("id", 0);
			if(tileId > 0) {
				LaunchDb db = LaunchDb.getInstance(this);
				Cursor c = db.getTileCursorForTile(tileId);
				if(c != null) {
					if(c.moveToFirst()) {
						// The row is assumed to describe a ContactTile; any other tile type would
						// fail this cast.
						tileToEdit = (ContactTile)db.createTileFromDbCursor(c);
						tileToEdit.bind(ViewGlobals.myMainScreen);
						
						mContactId = ((ContactTile)tileToEdit).mContactId;
						Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Integer.toString(mContactId));
						// loadContactPhoto fills the name fields from the contact and closes this
						// cursor itself.
						Cursor contactCursor = managedQuery(contactUri, null, null, null, null);
						loadContactPhoto(contactCursor);
						// The bitmap stored with the tile replaces the contact photo loaded just
						// above, so an image picked earlier from storage is kept.
						mContactBitmap = ((ContactTile)tileToEdit).mContactBmp;
						mOriginalIconUri = tileToEdit.getIconUri();
					}
					c.close();
				}
			}
		}
		
		// Without an image the photo buttons stay disabled; loadContactPhoto enables them once a
		// contact is chosen.
		if(mContactBitmap == null) {
			mContactPhoto.setVisibility(View.GONE);
			mPhotoFiller.setVisibility(View.VISIBLE);
			mUseContactBtn.setEnabled(false);
			mUseSdBtn.setEnabled(false);
		} else {
			mContactPhoto.setImageBitmap(mContactBitmap);
			mContactPhoto.setVisibility(View.VISIBLE);
			mPhotoFiller.setVisibility(View.GONE);
			mUseContactBtn.setEnabled(true);
			mUseSdBtn.setEnabled(true);
		}

		// setup the visuals page.
		initVisualsPage(visuals);
		setupVisualsForMe(visuals);
		
		WPButtonView selectBtn = (WPButtonView)findViewById(R.id.selectContact);
		selectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(i, REQUEST_PICK_CONTACT);
				} catch(Exception e) {
					Log.e("gllauncher", "Failed to call contact picker", e);
					WPToast.makeText_3(ContactTileSettings.this, "Failed to open contact picker", Toast.LENGTH_SHORT).show();
				}
			}
		});

		WPButtonView createBtn = (WPButtonView)findViewById(R.id.contacttilebutton);
		createBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createTile();
			}
		});
		
		// Re-reads the current contact's own photo, replacing an image picked from storage.
		mUseContactBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mContactId != 0) {
					Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Integer.toString(mContactId));
					Cursor contactCursor = managedQuery(contactUri, null, null, null, null);
					loadContactPhoto(contactCursor);			
				}
			}
		});
		
		mUseSdBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openGallery(REQUEST_PICK_BITMAP);
			}
		});		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful answers to this class's two request codes are handled here; anything
		// else goes to the base activity.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == REQUEST_PICK_CONTACT) {
				selectContact(data);
			}
			else if(requestCode == REQUEST_PICK_BITMAP) {
				selectBitmap(data);
			}
			else {				
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		else {				
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void selectBitmap(Intent data) {
		if(data != null && data.getData() != null) {
			Uri currentUri = data.getData();
			
			if(currentUri != null) {
				if(currentUri.toString().startsWith("file://")) {
					loadBitmapFromUri(currentUri);
				}
				else {
					loadBitmapFromMediaStore(currentUri);
				}
			}
		}
	}

	private void selectContact(final Intent data) {
		// Called only for RESULT_OK, where the picker is expected to supply an Intent.
		Uri contactUri = data.getData();

		if(contactUri != null) {
			Cursor cs = managedQuery(contactUri, null, null, null, null);
			loadContactPhoto(cs);
		}
	}
	
	private void loadBitmapFromUri(Uri fileUri) {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(fileUri.getPath()));
			Bitmap bmap = BitmapFactory.decodeStream(is);
			rescaleBitmap(bmap);
		}
		catch(OutOfMemoryError oom) {
			Log.e("gllauncher", "No more memory", oom);
			WPToast.makeText_3(this, "OUT OF MEMORY!\nUnable to load bitmap, no more memory available.", Toast.LENGTH_LONG).show();
		}
		catch(Exception e) {
			Log.e("gllauncher", "Failed to read bitmap", e);
		}
		finally {
			if(is != null) {
				try {
					is.close();
				}
				catch(Exception e) {					
				}
			}
		}
	}
	
	private void loadBitmapFromMediaStore(Uri mediaUri) {
		try {
			Bitmap bmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mediaUri);
			rescaleBitmap(bmap);
		}
		catch(OutOfMemoryError oom) {
			Log.e("gllauncher", "No more memory", oom);
			WPToast.makeText_3(this, "OUT OF MEMORY!\nUnable to load bitmap, no more memory available.", Toast.LENGTH_LONG).show();
		} 
		catch (Exception e) {
			Log.e("gllauncher", "Failed to read from image store", e);
		}
	}
	
	/**
	 * Stretches the whole source onto a TILE_WIDTH square without keeping its aspect ratio; a
	 * 640x480 photo has its width scaled more than its height.
	 */
	private void rescaleBitmap(Bitmap srcBmp) {
		Bitmap target = Bitmap.createBitmap(BaseTile.TILE_WIDTH, BaseTile.TILE_WIDTH, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(target);
		Rect src = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		Rect dst = new Rect(0, 0, target.getWidth(), target.getHeight());
    	Paint p = new Paint();
    	p.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		c.drawBitmap(srcBmp, src, dst, p);
		// The new bitmap is shown before the old one is recycled, so the view never draws a
		// recycled bitmap.
		mContactPhoto.setImageBitmap(target);
		Bitmap old = mContactBitmap;
		mContactBitmap = target;
		// The full-size source is not needed once it has been scaled.
		info.wellavan.launcher7.BitmapFactory.recycle(srcBmp);
		if(old != null && !old.isRecycled()) {
			info.wellavan.launcher7.BitmapFactory.recycle(old);
		}
		
		mPhotoFiller.setVisibility(View.GONE);
		mContactPhoto.setVisibility(View.VISIBLE);
	}
	
	private void loadContactPhoto(Cursor cursor) {
		if(cursor != null && cursor.moveToFirst()) {
			// Reads the contact row's _id and display_name columns; the cursor may come from a
			// contact URI or from the picker's result.
			int idIndex = cursor.getColumnIndex("_id");
			int nameIndex = cursor.getColumnIndex("display_name");
			String id = cursor.getString(idIndex);
			String name = cursor.getString(nameIndex);
			try {
				mContactId = Integer.parseInt(id);
			} 
			catch (Exception e) {
				// If the id does not parse, mContactId keeps its earlier value, which may be 0.
				Log.w("gllauncher", "Failed to parse contact id " + id, e);
			}
			
			InputStream photoStream = null;
			try {
				Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
				photoStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUri);
				if(photoStream != null) {
					mContactBitmap = BitmapFactory.decodeStream(photoStream);
					if(mContactBitmap != null) {
						mContactPhoto.setImageBitmap(mContactBitmap);
						mContactPhoto.setVisibility(View.VISIBLE);
						mPhotoFiller.setVisibility(View.GONE);
					}
				}
				else {
					// A contact without a photo clears the image, so createTile rejects it until
					// an image is picked from storage.
					mContactBitmap = null;
					mContactPhoto.setImageBitmap(null);
				}
				// Either way a contact is now known, so both image sources become available.
				mUseContactBtn.setEnabled(true);
				mUseSdBtn.setEnabled(true);
				mContactName.setText(name);
				// The tile title is reset to the contact's name each time a contact is loaded.
				mTileTitle.setText(name);					
				mDisplayName = name;
			} catch (Exception e) {
				Log.e("gllauncher",  "Failed to load photo ", e);
			} finally {
				if(photoStream != null) {
					try {
						photoStream.close();
					}
					catch(Exception e) {						
					}
				}
			}
		}
		if(cursor != null) {
			// The cursor may have come from managedQuery, so the activity stops managing it before
			// it is closed here.
			stopManagingCursor(cursor);
			cursor.close();
		}
	}
	
	private void createTile() {
		if(mContactId == 0) {
			WPToast.makeText_2(this, R.string.errorNoContactSelected, Toast.LENGTH_SHORT).show();
		}
		else if(mContactBitmap == null) {
			WPToast.makeText_2(this, R.string.errorNoContactBitmap, Toast.LENGTH_SHORT).show();			
		}
		else {
			// Draws mContactBitmap into a fresh TILE_WIDTH square so the Intent gets its own
			// bitmap, since mContactBitmap is recycled below.
			Bitmap target = Bitmap.createBitmap(BaseTile.TILE_WIDTH, BaseTile.TILE_WIDTH, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(target);
			Rect src = new Rect(0, 0, mContactBitmap.getWidth(), mContactBitmap.getHeight());
			Rect dst = new Rect(0, 0, target.getWidth(), target.getHeight());
	    	Paint p = new Paint();
	    	p.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			c.drawBitmap(mContactBitmap, src, dst, p);

			Intent data = new Intent();

			// Visual settings are written first, then the contact extras.
			saveVisualsData(data);
			data.putExtra(EXTRA_CONTACT_ID, mContactId);
			data.putExtra(EXTRA_BITMAP, target);
			data.putExtra(EXTRA_NAME, mDisplayName);
			
			
			if(tileToEdit != null) {
				// In edit mode the result also carries the tile id, and the tile is updated in the
				// database here.
				data.putExtra("id", tileToEdit.getId());
				tileToEdit.titleText = tileTitle.getText().toString();
				if(mUseIcon.isChecked()) {
					tileToEdit.setIconUri(selectedIcon);
				}
				else {
					tileToEdit.setIconUri(null);
				}
				
				tileToEdit.setColor(selectedColor);
				
				
				// Cache removal follows the icon change: null to a URI gives true, the same URI
				// gives false, and a URI to null or to another URI gives true.
				boolean removeCache = false;
				if(mOriginalIconUri == null) {
					if(tileToEdit.getIconUri() != null) {
						removeCache = true;
					}
				}
				else if(mOriginalIconUri.equals(tileToEdit.getIconUri())) {
					// icon url's equal
					removeCache = false;
				}
				else {
					removeCache = true;
				}
				
				((ContactTile)tileToEdit).mContactId = mContactId;
				((ContactTile)tileToEdit).mContactBmp = mContactBitmap;
				
				// Writes the edited tile back through LaunchDb, passing 0xFF and the cache flag
				// worked out above.
				LaunchDb.getInstance(this).modifyTile(tileToEdit, 0xFF, removeCache);
			}
			
			// The preview is cleared before the bitmap is recycled so the view does not draw it
			// afterwards.
			mContactPhoto.setImageBitmap(null);
			info.wellavan.launcher7.BitmapFactory.recycle(mContactBitmap);
			setResult(Activity.RESULT_OK, data);
			// Finishes any activity this one started with request code 903, then closes this
			// screen.
			finishActivity(903);
			finish();
		}		
	}
	
	/**
	 * Contact tiles show their image rather than an icon, so the icon choices on the visuals page
	 * are hidden.
	 */
	private void setupVisualsForMe(View visRoot) {
		// hide the icon picker options.
		View v = findViewById(R.id.useIcon);
		v.setVisibility(View.GONE);
		v = findViewById(R.id.iconOptions);
		v.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Records the theme darkness at the moment this screen is left.
		themeWasDark = WPTheme.isDark();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the darkness recorded at the last pause, or at creation, so WPTheme reports
		// the same value as when this screen was left.
		WPTheme.setThemeDark(themeWasDark);
	}
}
