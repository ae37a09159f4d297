/*
 * Activity that lets the user pick a web address, tile size and page size, and returns them as
 * extras of a RESULT_OK intent. With a positive "id" extra it loads that tile from LaunchDb, fills
 * in its url, locks the size spinner to the tile's type, and writes the new url back to the
 * database on confirm. The url can be typed or taken from browser bookmarks, which are read into
 * parallel arrays before the spinner adapter is built. Back returns RESULT_CANCELED.
 */
package info.wellavan.launcher7.prefs;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.widget.WPRadioButton;

import info.wellavan.launcher7.LauncherActivity;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.WebHub;
import info.wellavan.launcher7.tiles.WebTile;
import info.wellavan.launcher7.tiles.WebVHub;

import java.io.File;

/**
 * web/rss tile configurer
 */
public class WebtileSettings extends LauncherActivity {

	private Typeface segoe;
	private Typeface segoeBold;
	/**
	 * Non-null only when the id is positive and the database returns a row; it drives the url
	 * prefill, the size lock and the database write.
	 */
	private BaseTile tileToEdit;

	/** url of the web page */
	public static final String DATA_URL = "url";
	/** position of the selected tile size */
	public static final String DATA_TILESIZE = "tilesize";

	/** page size to show */
	public static final String DATA_SIZE = "size";
	/** use fullsite */
	public static final int DATA_SIZE_FULL = -1;

	/**
	 * Screen density, used by recurseSegoe to pick a text size.
	 */
	private float mDensity;

	private Spinner bookmarkSpinner;
	private EditText urlControl;

	private String mBookmarkString;
	/**
	 * Parallel arrays: slot 0 holds the prompt with a null url, and readBookmarks swaps in larger
	 * arrays.
	 */
	private String[] bookmarkTitles = new String[1];
	private String[] bookmarkUrls = new String[1];

	/**
	 * Zero means a new tile; it stays zero when there are no extras or no "id".
	 */
	private int editedTileId;

	/**
	 * called when the activity is created
	 * @param savedInstanceState bundle of saved data
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDensity = getResources().getDisplayMetrics().density;

		mBookmarkString = getResources().getString(R.string.pickBookmark);
		bookmarkTitles[0] = mBookmarkString;

		if (getIntent().getExtras() != null) {
			editedTileId = getIntent().getExtras().getInt("id", 0);
		}

		if (editedTileId > 0) {
			LaunchDb instance = LaunchDb.getInstance(this);
			Cursor c = instance.getTileCursorForTile(editedTileId);
			if (c != null) {
				if (c.moveToFirst()) {
					// With no matching row tileToEdit stays null, while editedTileId keeps its
					// value for the button label and onBackPressed.
					tileToEdit = instance.createTileFromDbCursor(c);
				}
				c.close();
			}
		}

		// A light font file on external storage is used first; otherwise the bundled font set is
		// loaded from assets.
		File f = new File("/sdcard/SegoeWP-Light.ttf");
		if (f.exists()) {
			segoe = Typeface.createFromFile(f);
			segoeBold = Typeface.create(segoe, Typeface.BOLD);
		} else {
			WPFonts.setFonts(getAssets());
			segoe = WPFonts.getFontSet().getLight();
			segoeBold = WPFonts.getFontSet().getBold();
		}
		setContentView(R.layout.webtilesettings);
		initialize();
		TextView mainTitle = (TextView) findViewById(R.id.settingsTitle);
		mainTitle.setTypeface(segoeBold);

		((WPRadioButton) findViewById(R.id.pagesize256)).setTypeface(segoe);
		((WPRadioButton) findViewById(R.id.pagesizefull)).setTypeface(segoe);

		// apply segoe to all text views
		if (segoe != null) {
			// recurseSegoe gives every nested TextView the bold typeface, whatever its earlier
			// typeface.
			recurseSegoe((ViewGroup) findViewById(R.id.contentroot));
		}
		TextView fakeTitle = (TextView) findViewById(R.id.fakePivotTitle);
		fakeTitle.setText(getResources().getString(R.string.webtileSettingsTitle));
		fakeTitle.setTypeface(WPFonts.getFontSet().getLight());

		// Must run before the adapter below is built, because it replaces the array references the
		// adapter is given.
		readBookmarks();

		urlControl = (EditText) findViewById(R.id.editUri);
		if (tileToEdit != null) {
			urlControl.setText(tileToEdit.getAppName());
		}

		bookmarkSpinner = (Spinner) findViewById(R.id.bookmarkSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bookmarkTitles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bookmarkSpinner.setAdapter(adapter);
		bookmarkSpinner.setSelection(0);
		bookmarkSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				// Position 0 is the prompt with a null url, so it never overwrites the text field.
				if (i > 0 && i < bookmarkUrls.length) {
					urlControl.setText(bookmarkUrls[i]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		final Spinner tileSizeSpinner = (Spinner) findViewById(R.id.webTileSizes);
		final String[] values = getResources().getStringArray(R.array.webTileSizeValues);
		ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(this, R.array.webTileSizeEntries, android.R.layout.simple_spinner_item);
		sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tileSizeSpinner.setAdapter(sizeAdapter);
		tileSizeSpinner.setSelection(0);

		if (tileToEdit != null) {
			if (tileToEdit instanceof WebTile) {
				// findIndex falls back to 0 when the value is missing from the array.
				tileSizeSpinner.setSelection(findIndex(values, "1x1"));
			} else if (tileToEdit instanceof WebHub) {
				tileSizeSpinner.setSelection(findIndex(values, "2x1"));
			} else if (tileToEdit instanceof WebVHub) {
				tileSizeSpinner.setSelection(findIndex(values, "1x2"));
			}
			// The tile's type is fixed once it exists, so only the url can change.
			tileSizeSpinner.setEnabled(false);
		}

		final RadioGroup group = (RadioGroup) findViewById(R.id.pagesize);

		// New tiles default to the 256 page size.
		group.check(R.id.pagesize256);
		Button webTileButton = (Button) findViewById(R.id.webtilebutton);
		webTileButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				String url = urlControl.getText().toString();
				// An empty field just returns and leaves the activity open.
				if (url == null || url.length() < 1) {
					return;
				}
				if (url.indexOf("://") < 0) {
					url = "http://" + url;
				}
				// Sends the spinner position, not the size string.
				i.putExtra(DATA_TILESIZE, tileSizeSpinner.getSelectedItemPosition());
				i.putExtra(DATA_URL, url);
				if (group.getCheckedRadioButtonId() == R.id.pagesize256) {
					i.putExtra(DATA_SIZE, 256);
				} else if (group.getCheckedRadioButtonId() == R.id.pagesizefull) {
					i.putExtra(DATA_SIZE, DATA_SIZE_FULL);
				}

				if (tileToEdit != null) {
					i.putExtra("id", tileToEdit.getId());
					tileToEdit.setAppName(url);
					// The url is kept as the tile's app name and saved here, before the result is
					// returned.
					LaunchDb.getInstance(WebtileSettings.this).modifyTile(tileToEdit, -1, true);
				}

				setResult(RESULT_OK, i);
				if (tileToEdit != null) {
					// 896 is used for an edited tile and 895 for a new one.
					finishActivity(896);
				} else {
					finishActivity(895);
				}
				finish();
			}
		});

		if (editedTileId > 0) {
			webTileButton.setText(R.string.modifyWebTile);
		}
	}

	@Override
	public void onBackPressed() {
		// Picks the code from editedTileId, not from whether a tile was loaded.
		setResult(RESULT_CANCELED);
		if (editedTileId > 0) {
			finishActivity(896);
		} else {
			finishActivity(895);
		}
		finish();
	}

	/**
	 * helper to find a value in an array
	 * @param ary an array of strings
	 * @param value String
	 * @return position of value in ary or 0
	 */
	private int findIndex(String[] ary, String value) {
		// Linear search returning the first match; with {"1x1","2x1"} and "2x1" it returns 1.
		for (int i = 0; i < ary.length; i++) {
			if (ary[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * read bookmarks from the browser
	 */
	private void readBookmarks() {
		try {
			// The selection keeps only rows flagged as bookmarks in the browser's bookmark table.
			Cursor c = managedQuery(Browser.BOOKMARKS_URI, null, "bookmark = 1", null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// One extra slot for the prompt: 3 bookmarks give arrays of length 4, filled
					// at 1 to 3.
					bookmarkTitles = new String[c.getCount() + 1];
					bookmarkUrls = new String[c.getCount() + 1];
					bookmarkTitles[0] = mBookmarkString;
					bookmarkUrls[0] = null;
					int i = 1;

					do {
						int idx = c.getColumnIndex("title");
						bookmarkTitles[i] = c.getString(idx);
						idx = c.getColumnIndex("url");
						bookmarkUrls[i++] = c.getString(idx);
					} while (c.moveToNext());
				}
				// Stops the activity's management before closing, so the cursor is not handled a
				// second time.
				stopManagingCursor(c);
				c.close();
			}
		} catch (Exception e) {
			// Any failure falls back to prompt-only arrays, so the spinner still shows one entry.
			Log.w("gllauncher", "Failed to read bookmarks.", e);
			bookmarkTitles = new String[1];
			bookmarkUrls = new String[1];
			bookmarkTitles[0] = mBookmarkString;
			bookmarkUrls[0] = null;
		}
	}

	/**
	 * recurse through viewgroup and set textviews to segoe
	 * @param g viewgroup
	 */
	private void recurseSegoe(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setTypeface(segoeBold);

				// getTextSize is in pixels. Only text under 25 px is resized: density 1.0 gives
				// 14, density 2.0 gives 20.
				if (mDensity < 1.5f) {
					if (tv.getTextSize() < 25) {
						tv.setTextSize(14 * mDensity);
					}
				} else {
					if (tv.getTextSize() < 25) {
						tv.setTextSize(10 * mDensity);
					}
				}

			} else if (v instanceof ViewGroup) {
				// Nested groups are walked recursively, and TextView subclasses such as buttons
				// match the first branch.
				recurseSegoe((ViewGroup) v);
			}
		}
	}
}
