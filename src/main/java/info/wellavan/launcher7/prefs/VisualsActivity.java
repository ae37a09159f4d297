/*
 * Abstract base activity for the shared tile "visuals" page, where the user picks a tile color, a
 * text color, a title, an optional icon and an optional background image. initVisualsPage wires
 * the views and buttons, and it first loads values from tileToEdit when a subclass has set that
 * field beforehand. Each image pick runs startActivityForResult with a request code.
 * onActivityResult stores the returned URI or filename in selectedIcon or selectedBitmap and
 * refreshes the matching label. Tile color comes from a context menu on the change-color button: a
 * stock accent picker or a ColorPickerDialog. saveVisualsData copies the selected state into an
 * Intent under the key constants.
 */
package info.wellavan.launcher7.prefs;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.preference.colorpicker.AlphaPatternDrawable;
import com.att.preference.colorpicker.ColorPickerDialog;
import com.taltelio.android.wp7ui.widget.WPCheckBox;
import com.taltelio.android.wp7ui.widget.WPTextBox;

import info.wellavan.launcher7.AccentPicker;
import info.wellavan.launcher7.LauncherActivity;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.tiles.BaseTile;

/**
 * base visuals settings class 
 *
 */
public abstract class VisualsActivity extends LauncherActivity {

	/**
	 * Extra keys that saveVisualsData writes into the result Intent.
	 */
	public static final String TILE_TITLE = "tileTitle";
	public static final String TILE_COLOR = "tileColor";
	public static final String TEXT_COLOR = "textColor";
	public static final String BITMAP_URL = "bitmapUrl";
	public static final String ICON_URL = "iconUrl";

	protected ImageView colorViewer;
	protected ImageView textColorViewer;
	protected Button mChangeColor;

	/**
	 * When non-null before initVisualsPage runs, its color, text color, images and title seed the
	 * page.
	 */
	protected BaseTile tileToEdit = null;

	protected int selectedColor;
	protected int selectedTextColor;
	/**
	 * Null means no background image; unchecking the background checkbox resets it to null.
	 */
	protected String selectedBitmap = null;
	protected String selectedIcon;
	protected boolean iconModified = false;

	protected TextView tileIconText;
	protected WPTextBox tileTitle;
	protected TextView tileBackgroundText;
	
	protected WPCheckBox mUseIcon = null;
	protected CheckBox mUseBkImage = null;

	protected LinearLayout mIconOpts = null;
	protected TextView mBackgroundTitle = null;
	protected LinearLayout mBackgroundOpts = null;

	/**
	 * initializes the visuals page
	 * @param pageRoot the root view
	 */
	protected void initVisualsPage(View pageRoot) {

		// initialize colour preview
		colorViewer = (ImageView) pageRoot.findViewById(R.id.colorpicker);
		textColorViewer = (ImageView) pageRoot.findViewById(R.id.textcolorpicker);

		tileIconText = (TextView) pageRoot.findViewById(R.id.tileIconText);
		tileTitle = (WPTextBox) pageRoot.findViewById(R.id.tileTitle);
		
		tileBackgroundText = (TextView) pageRoot.findViewById(R.id.tileBackground);
		
		// The alpha-pattern drawable sits behind the preview image, so a partly transparent color
		// shows over it; its size argument is 5 at density 1.0.
		colorViewer.setBackgroundDrawable(new AlphaPatternDrawable((int) (5 * getResources().getDisplayMetrics().density)));
		colorViewer.setImageBitmap(getColorPreview(TestView.currentThemeColor));
		// New tiles start with the current theme color and white text; the tile values below
		// override these when editing.
		selectedColor = TestView.currentThemeColor;

		textColorViewer.setBackgroundDrawable(new AlphaPatternDrawable((int) (5 * getResources().getDisplayMetrics().density)));
		textColorViewer.setImageBitmap(getColorPreview(0xffffffff));
		selectedTextColor = 0xffffffff;

		mUseBkImage = (CheckBox) pageRoot.findViewById(R.id.useBkgImage);
		final View optionsContainer = pageRoot.findViewById(R.id.bmapoptionscontainer);
		// The background-image pick buttons stay hidden until the checkbox is checked.
		optionsContainer.setVisibility(View.GONE);
		mBackgroundTitle = (TextView) findViewById(R.id.tileBackground);
		mBackgroundOpts = (LinearLayout) findViewById(R.id.tilebkgOptions);

		mUseBkImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b) {
					optionsContainer.setVisibility(View.VISIBLE);
				} else {
					optionsContainer.setVisibility(View.GONE);
					// Clearing selectedBitmap here means saveVisualsData writes a null BITMAP_URL,
					// and updateSelectedBitmap resets the label to the plain text.
					selectedBitmap = null;
					updateSelectedBitmap();
				}
			}
		});

		mUseIcon = (WPCheckBox) pageRoot.findViewById(R.id.useIcon);
		mIconOpts = (LinearLayout) pageRoot.findViewById(R.id.iconOptions);

		// Icon options start visible; unchecking only hides them and keeps selectedIcon, but
		// saveVisualsData then leaves ICON_URL out.
		mUseIcon.setChecked(true);
		mIconOpts.setVisibility(View.VISIBLE);

		mUseIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checked) {
					mIconOpts.setVisibility(View.VISIBLE);
				} else {
					mIconOpts.setVisibility(View.GONE);
				}
			}
		});
		// initialize buttons
		Button resetColor = (Button) pageRoot.findViewById(R.id.resetColor);
		resetColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedColor = TestView.currentThemeColor;
				colorViewer.setImageBitmap(getColorPreview(selectedColor));
			}
		});

		mChangeColor = (Button) pageRoot.findViewById(R.id.changeColor);
		// Registration is needed for openContextMenu in changeTileColor; onCreateContextMenu
		// inflates the color menu for this view id.
		registerForContextMenu(mChangeColor);
		mChangeColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTileColor();
			}
		});

		Button changeColor = (Button) pageRoot.findViewById(R.id.changeTextColor);
		changeColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTileTextColor();
			}
		});

		// The first three pick buttons choose the icon. The bonus button also uses
		// ACTION_PICK_STOCK, so its result is handled like a stock icon.
		Button selectStock = (Button) pageRoot.findViewById(R.id.selectStock);
		selectStock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStock(TileOptionsNew.ACTION_PICK_STOCK);
			}
		});

		Button selectBonus = (Button) pageRoot.findViewById(R.id.selectBonus);
		selectBonus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBonus(TileOptionsNew.ACTION_PICK_STOCK);
			}
		});

		Button selectSd = (Button) pageRoot.findViewById(R.id.selectSd);
		selectSd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery(TileOptionsNew.ACTION_PICK_IMAGE);
			}
		});

		// The second set of pick buttons uses the "2" request codes, which onActivityResult routes
		// to the background bitmap instead of the icon.
		Button selectStock2 = (Button) pageRoot.findViewById(R.id.selectStock2);
		selectStock2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStock(TileOptionsNew.ACTION_PICK_STOCK2);
			}
		});

		Button selectBonus2 = (Button) pageRoot.findViewById(R.id.selectBonus2);
		selectBonus2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBonus(TileOptionsNew.ACTION_PICK_STOCK2);
			}
		});

		Button selectSd2 = (Button) pageRoot.findViewById(R.id.selectSd2);
		selectSd2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery(TileOptionsNew.ACTION_PICK_IMAGE2);
			}
		});

		if (tileToEdit != null) {
			selectedColor = tileToEdit.getColor();
			selectedTextColor = tileToEdit.textColor;
			selectedBitmap = tileToEdit.bitmapUrl;
			selectedIcon = tileToEdit.getIconUri();
			// Checking the box fires its listener only if the state changes, so the container is
			// also made visible explicitly below.
			iconModified = true;
			updateSelectedIcon();
			updateSelectedBitmap();
			colorViewer.setImageBitmap(getColorPreview(selectedColor));
			textColorViewer.setImageBitmap(getColorPreview(selectedTextColor));
			tileTitle.setText(tileToEdit.titleText);
			if (selectedBitmap != null) {
				mUseBkImage.setChecked(true);
				optionsContainer.setVisibility(View.VISIBLE);
			}
		} else {
			// For a new tile this only changes the label if a subclass already set selectedIcon;
			// otherwise selectedIcon is null and nothing happens.
			updateSelectedIcon();
		}

	}

	/**
	 * create a bitmap for the color preview
	 * @param color color to display
	 * @return a square bitmap of the selected color with a gray border
	 */
	protected Bitmap getColorPreview(int color) {
		// The side is 31 dp truncated to pixels, for example 31 at density 1.0 and 46 at density
		// 1.5.
		int d = (int) (31 * getResources().getDisplayMetrics().density);
		Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		int w = bm.getWidth();
		int h = bm.getHeight();
		int c;
		for (int i = 0; i < w; i++) {
			// Only the triangle with j >= i is computed, and each pixel is mirrored to (j, i). The
			// frame is symmetric, so a 31-pixel bitmap gets a 2-pixel gray border (indices 0, 1,
			// 29, 30) around a 27x27 block of the color.
			for (int j = i; j < h; j++) {
				c = (i <= 1 || j <= 1 || i >= w - 2 || j >= h - 2) ? Color.GRAY : color;
				bm.setPixel(i, j, c);
				if (i != j) {
					bm.setPixel(j, i, c);
				}
			}
		}
		return bm;
	}

	/**
	 * open stock icon activity
	 * @param pickerId picker id
	 */
	protected void openStock(int pickerId) {
		// The browser gets an asset folder URI and a name. Its result arrives in onActivityResult
		// with a "filename" extra.
		Intent intent = new Intent(this, StockIconBrowser.class);
		intent.putExtra("uri", "file:///android_asset/myicons");
		intent.putExtra("name", "myicons");
		startActivityForResult(intent, pickerId);
	}

	/**
	 * open bonus icon activity
	 * @param pickerId picker id
	 */
	protected void openBonus(int pickerId) {
		Intent intent = new Intent(this, StockIconBrowser.class);
		intent.putExtra("uri", "file:///android_asset/bonus");
		intent.putExtra("name", "bonus");
		startActivityForResult(intent, pickerId);
	}

	/**
	 * open sd card browser
	 * @param pickerId picker id
	 */
	protected void openGallery(int pickerId) {
		// System picker limited to images; the chosen item comes back as the result Intent's data
		// URI.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, pickerId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		switch (v.getId()) {
		case R.id.changeColor:
			inflater.inflate(R.menu.colormenu, menu);
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stock accents use request code 333; setStockAccent reads the "selectedColor" extra from
		// that result. Returns true when one of the two items was handled.
		if (item.getItemId() == R.id.stockaccents) {
			Intent i = new Intent(VisualsActivity.this, AccentPicker.class);
			i.putExtra("itemPos", 0);
			i.putExtra("globalColor", false);
			startActivityForResult(i, 333);
		} else if (item.getItemId() == R.id.customcolor) {
			openColorPicker();
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * set stock accent after it's selected in accent chooser
	 * @param data Intent
	 */
	private void setStockAccent(Intent data) {
		// Only the tile color changes; the text color is left alone.
		selectedColor = data.getExtras().getInt("selectedColor");
		colorViewer.setImageBitmap(getColorPreview(selectedColor));
	}

	/**
	 * change tile color
	 */
	protected void changeTileColor() {
		openContextMenu(mChangeColor);
	}

	/**
	 * open color picker
	 */
	private void openColorPicker() {
		// The picker starts from the current tile color, and the listener updates selectedColor
		// and the preview on each change.
		ColorPickerDialog dialog = new ColorPickerDialog(this, selectedColor);
		dialog.setAlphaSliderVisible(true);
		dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				selectedColor = color;
				colorViewer.setImageBitmap(getColorPreview(selectedColor));
			}
		});
		dialog.show();
	}

	/**
	 * open color picker
	 * @param listener event listener           
	 */

	protected void openColorPicker(ColorPickerDialog.OnColorChangedListener listener) {
		// Same dialog setup, but the caller supplies the listener; it still starts from
		// selectedColor, the tile color, not the text color.
		ColorPickerDialog dialog = new ColorPickerDialog(this, selectedColor);
		dialog.setAlphaSliderVisible(true);
		dialog.setOnColorChangedListener(listener);
		dialog.show();
	}

	/**
	 * change tile text color
	 */
	protected void changeTileTextColor() {

		// Starts from the current text color; changes go through updateTileTextColor so the field
		// and its preview stay in step.
		ColorPickerDialog dialog = new ColorPickerDialog(this, selectedTextColor);
		dialog.setAlphaSliderVisible(true);
		dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				updateTileTextColor(color);
			}
		});
		dialog.show();
	}

	/**
	 * update tile text color
	 * @param color new color
	 */
	protected void updateTileTextColor(int color) {
		selectedTextColor = color;
		textColorViewer.setImageBitmap(getColorPreview(selectedTextColor));
	}

	/**
	 * save visuals data into given intent
	 * @param data Intent
	 */
	protected void saveVisualsData(Intent data) {
		data.putExtra(TILE_COLOR, selectedColor);
		// ICON_URL is absent from the Intent when the icon box is unchecked, which is different
		// from a null value.
		if (mUseIcon.isChecked()) {
			data.putExtra(ICON_URL, selectedIcon);
		}
		data.putExtra(TILE_TITLE, tileTitle.getText().toString());
		// Null when no background image was chosen.
		data.putExtra(BITMAP_URL, selectedBitmap);
		data.putExtra(TEXT_COLOR, selectedTextColor);

	}

	/**
	 * set selected  icon uri
	 */
	protected void updateSelectedIcon() {
		// The label becomes the icon string plus the URI's last path segment, for example a URI
		// ending in "/myicons/mail.png" gives " (mail.png)". With a null icon the label is left
		// unchanged.
		if (selectedIcon != null) {
			Uri u = Uri.parse(selectedIcon);
			String segment = u.getLastPathSegment();
			String base = getResources().getString(R.string.tileIcon);
			base += " (" + segment + ")";
			tileIconText.setText(base);
		}
	}

	/**
	 * set selected bitmap's uri
	 */
	protected void updateSelectedBitmap() {
		String base = getResources().getString(R.string.tileBackground);
		// Both null and empty strings reset the label to the plain background text.
		if (selectedBitmap != null && !"".equals(selectedBitmap)) {
			Uri u = Uri.parse(selectedBitmap);
			base += " (" + u.getLastPathSegment() + ")";
			tileBackgroundText.setText(base);
		} else {
			tileBackgroundText.setText(base);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled picks leave all selections unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 333: {
				if (resultCode == RESULT_OK) {
					setStockAccent(data);
				}
				break;
			}
			case TileOptionsNew.ACTION_PICK_IMAGE2: {
				if (data == null) {
					break;
				}
				Uri currentUri = null;
				if (data.getData() != null) {
					currentUri = data.getData();
				}
				if (currentUri != null) {
					// The URI is stored before the label is resolved. If the query below returns
					// no row, the bitmap is still set but the label keeps its old text.
					selectedBitmap = currentUri.toString();
					if (currentUri.toString().startsWith("file://")) {
						updateSelectedBitmap();
						break;
					}
					Cursor c = managedQuery(currentUri, new String[] { MediaStore.Images.ImageColumns.DATA, OpenableColumns.DISPLAY_NAME }, null, null, null);

					if (c != null && c.moveToFirst()) {
						// Column 1 is DISPLAY_NAME, the second column in the projection.
						String name = c.getString(1);
						String base = getResources().getString(R.string.tileBackground);
						base += " (" + name + ")";
						tileBackgroundText.setText(base);
					}
				}
				break;
			}
			case TileOptionsNew.ACTION_PICK_IMAGE: {
				Uri currentUri = data.getData();
				if (currentUri != null) {
					// Icon counterpart of the background branch above: the URI is stored first,
					// then the label is set from the path or the queried display name.
					selectedIcon = currentUri.toString();
					iconModified = true;

					if (currentUri.toString().startsWith("file://")) {
						updateSelectedIcon();
						break;
					}
					Cursor c = managedQuery(currentUri, new String[] { MediaStore.Images.ImageColumns.DATA, OpenableColumns.DISPLAY_NAME }, null, null, null);
					if (c != null && c.moveToFirst()) {
						String name = c.getString(1);
						String base = getResources().getString(R.string.tileIcon);
						base += " (" + name + ")";
						tileIconText.setText(base);
					}
				}
				break;
			}
			case TileOptionsNew.ACTION_PICK_STOCK2: {
				// Stock and bonus browsers return the chosen file in the "filename" extra.
				selectedBitmap = data.getExtras().getString("filename");
				updateSelectedBitmap();
				break;
			}
			case TileOptionsNew.ACTION_PICK_STOCK: {
				selectedIcon = data.getExtras().getString("filename");
				iconModified = true;
				updateSelectedIcon();
				break;
			}
			}
		}
	}
}
