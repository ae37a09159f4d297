/*
 * Draws a launcher tile for one contact whose photo slides down like a curtain to show the name
 * over a theme color or background image, then slides back up. The draw override runs a six-state
 * timed machine: each step sets mCurtainY, clears tileBitmap and schedules another invalidate, and
 * createTileBitmap composes the frame for the current state and curtain position. The contact id
 * and photo are kept in a per-tile file that saveExtraSettings writes and initializeTile reads
 * back. Tapping opens the contact in the system contacts app, and editing starts a settings
 * activity.
 */
package info.wellavan.launcher7.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.anim.EasingMode;
import info.wellavan.launcher7.anim.ExponentEase;
import info.wellavan.launcher7.prefs.ContactTileSettings;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ContactTile extends SimpleTile {

	private static final String TAG = "ContactTile";

	/**
	 * Length in milliseconds of each rolling phase; elapsed time divided by it gives the 0..1
	 * progress passed to the ease.
	 */
	private static final long ROLL_DELAY = 1000;

	private String mLine1;

	private String mLine2;

	private Rect mLine1Rc;

	private Rect mLine2Rc;

	/**
	 * Pixel offset of the photo's top edge: 0 shows the whole photo, TILE_WIDTH / 2 shows half of
	 * it, and TILE_WIDTH hides it.
	 */
	private float mCurtainY;

	/**
	 * Square TILE_WIDTH bitmap reused for every frame; mCanvas draws into it.
	 */
	private Bitmap mBaseBitmap;

	private Canvas mCanvas;

	private Rect mSrc;

	private Rect mDst;

	private Paint mThemePaint;

	private Paint mPaint;

	public int mContactId;

	public Bitmap mContactBmp;

	private AnimationState mState;

	/**
	 * Start time in ms of the current state; 0 means not started yet, and the first
	 * updateAnimation call sets it.
	 */
	private long mClock;

	/**
	 * Milliseconds to stay in HOLD_TOP; it stays 0 until seed() is called, so an unseeded tile
	 * starts rolling on its first animated draw.
	 */
	private int mSeed;

	private ExponentEase mEase;

	public ContactTile(TestView parent, int id, int x, int y, String title,
			String appName, int tileType) {
		super(parent, id, x, y, 0, title, appName, "", null, tileType);
		mState = AnimationState.HOLD_TOP;
		mClock = 0;
		mSeed = 0;
		init();
	}
	
	private Rect trc1 = new Rect();
	private Rect trc2 = new Rect();

	public ContactTile(int id, int x, int y, String title,
			String appName, int tileType) {
		super(id, x, y, 0, title, appName, "", null, tileType);
		mState = AnimationState.HOLD_TOP;
		mClock = 0;
		mSeed = 0;
		init();
	}

	private void init() {
		mPaint = createSharedPaint();
		mPaint.setTextSize(18f * ViewGlobals.DENSITY);

		mThemePaint = createSharedPaint();
		mThemePaint.setTextSize(mkUnit(24f));
		mThemePaint.setStyle(Paint.Style.FILL);

		mBaseBitmap = Bitmap.createBitmap(TILE_WIDTH, TILE_WIDTH,
				Bitmap.Config.ARGB_8888);

		mCanvas = new Canvas(mBaseBitmap);

		mSrc = new Rect(0, 0, 0, 0);
		mDst = new Rect(0, 0, TILE_WIDTH, TILE_WIDTH);
		mEase = new ExponentEase(6f, EasingMode.EaseOut);
	}

	public void seed() {
		// Math.random() is in [0,1), so the hold is 5750 to 9999 ms; for example 0.5 gives 2125 +
		// 5750 = 7875.
		mSeed = (int) (Math.random() * 4250d) + 5750;
		Log.i(TAG, "seed set to " + mSeed);
	}

	@Override
	public ContactTile initWithColor(Context ctx, int color) {
		mThemePaint.setColor(color);
		ContactTile ret = (ContactTile) super.initWithColor(ctx, color);
		return ret;
	}

	public ContactTile initWithContact(int contactId, Bitmap contactBmp, String msg, Bundle opts) {
		mContactBmp = contactBmp;
		mContactId = contactId;
		
		storeExtraVisuals(parent.getContext(), opts);
		
		mPaint.setColor(textColor);
		// Splits the title into lines, measures them with mPaint, and then passes the photo
		// through adjustBitmap.
		adjustName();
		adjustContactBitmap();
		return this;
	}

	@Override
	public void bind(TestView parent) {
		super.bind(parent);
		mThemePaint.setColor(getColor());
		mPaint.setColor(textColor);
		initializeTile(parent);
	}
	
	/**
	 * Reads the layout that saveExtraSettings writes: int contact id, UTF title, int byte count,
	 * PNG bytes. The photo is decoded only when the count is above 0 and no live photo is held.
	 * Any failure, such as a missing file, is logged and leaves the fields as they were.
	 */
	void initializeTile(TestView parent) {
		ObjectInputStream ois = null;
		try {
			Context context = parent.getContext();
			ois = new ObjectInputStream(new BufferedInputStream(context.openFileInput("contacttile_" + id + ".prop")));

			mContactId = ois.readInt();
			// Stored title is skipped
			ois.readUTF();
			
			int len = ois.readInt();
			
			if (len > 0 && (mContactBmp == null || mContactBmp.isRecycled())) {
				byte[] data = new byte[len];
				ois.readFully(data, 0, len);
				mContactBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Clears the cached tile so the next frame is composed with the new photo.
				tileBitmap = null;
			}
			
			adjustName();
			adjustContactBitmap();
			adjustBackgroundBitmap();
		} catch (Exception e) {
			Log.e(TAG, "Failed to read contact tile settings", e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {}
			}
		}
	}
	
	private void adjustBackgroundBitmap() {
		if (backgroundBitmap != null) {
			backgroundBitmap = adjustBitmap(backgroundBitmap);
		}
	}
	
	private void adjustContactBitmap() {
		if (mContactBmp != null) {
			mContactBmp = adjustBitmap(mContactBmp);
		}
	}

	private void adjustName() {
		mLine1 = null;
		mLine2 = null;
		if (titleText == null)
			return;

		int pos = titleText.indexOf(' ');
		if (pos >= 0) {
			String[] tmp = titleText.split(" ", 2);
			mLine1 = tmp[0].trim();
			mLine2 = tmp[1].trim();
			mLine1Rc = new Rect();
			mPaint.getTextBounds(mLine1, 0, mLine1.length(), mLine1Rc);
			mLine2Rc = new Rect();
			mPaint.getTextBounds(mLine2, 0, mLine2.length(), mLine2Rc);
		} else {
			mLine2 = titleText.trim();
			mLine2Rc = new Rect();
			mPaint.getTextBounds(mLine2, 0, mLine2.length(), mLine2Rc);
		}
	}

	/**
	 * Rebuilds the base bitmap and reloads the extra visuals if the base bitmap was recycled, and
	 * reloads the photo from file if it is missing. The canvas is then cleared to transparent and
	 * drawn according to mState.
	 */
	@Override
	protected Bitmap createTileBitmap() {
		if (mBaseBitmap == null || mBaseBitmap.isRecycled()) {
			mBaseBitmap = Bitmap.createBitmap(TILE_WIDTH, TILE_WIDTH,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBaseBitmap);
			loadExtraVisuals(parent.getContext());
		}

		if (mContactBmp == null || mContactBmp.isRecycled()) {
			initializeTile(parent);
		}
		
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		boolean isOk = (mContactBmp != null && !mContactBmp.isRecycled());

		if (isOk) {
			mSrc.right = mContactBmp.getWidth();
			mSrc.bottom = mContactBmp.getHeight();
		}

		switch (mState) {
		case HOLD_TOP:
			if (isOk) {
				mDst.top = 0;
				mDst.bottom = TILE_WIDTH;
				mCanvas.drawBitmap(mContactBmp, 0, 0, mPaint);
			}
			break;
		// The background is drawn at mCurtainY - TILE_WIDTH so its bottom edge meets the curtain.
		// Without a background, the theme color fills the area above the curtain. The name sits
		// just above the curtain and the photo starts at it.
		case ROLL_MIDDLE:
		case ROLL_DOWN:
		case ROLL_UP:

			if (backgroundBitmap != null) {
				mCanvas.drawBitmap(backgroundBitmap, 0, -TILE_WIDTH
						+ mCurtainY, mPaint);
			} else {
				mCanvas.drawRect(0, 0, TILE_WIDTH, mCurtainY, mThemePaint);
			}

			drawTextLines(mCurtainY);

			mDst.top = (int) mCurtainY;
			mDst.bottom = (int) mCurtainY + TILE_WIDTH;

			if (isOk) {
				mCanvas.drawBitmap(mContactBmp, 0, (int) mCurtainY, mPaint);
			}
			break;

		// The same layout as the rolling states, with the curtain fixed at half the tile.
		case HOLD_MIDDLE:

			if (backgroundBitmap != null) {
				mCanvas.drawBitmap(backgroundBitmap, 0, -TILE_WIDTH / 2f,
						mPaint);
			} else {
				mCanvas.drawRect(0, 0, TILE_WIDTH, TILE_WIDTH / 2f,
						mThemePaint);
			}

			drawTextLines(TILE_WIDTH / 2f);

			mDst.top = (int) (TILE_WIDTH / 2f);
			mDst.bottom = (int) (TILE_WIDTH / 2f + TILE_WIDTH);

			if (isOk) {
				mCanvas.drawBitmap(mContactBmp, 0,
						(int) (TILE_WIDTH / 2f), mPaint);
			}

			break;

		// The photo is off the tile, so only the background or theme color and the name at the
		// bottom are drawn.
		case HOLD_DOWN:
			if (backgroundBitmap != null) {
				mCanvas.drawBitmap(backgroundBitmap, 0, 0, mPaint);
			} else {
				mCanvas.drawRect(0, 0, TILE_WIDTH, TILE_WIDTH, mThemePaint);
			}
			drawTextLines(TILE_WIDTH);
			break;
		}
		return mBaseBitmap;
	}

	private void drawTextLines(float ty) {
		if (mLine1 != null || mLine2 != null) {
			if (mLine1 != null) {
				mCanvas.drawText(
						mLine1,
						mkUnit(8f) - mLine1Rc.left,
						ty - mkUnit(16.0f) - mLine1Rc.height() - mLine2Rc.bottom
								- mLine1Rc.bottom, mPaint);
			}
			if (mLine2 != null) {
				mCanvas.drawText(mLine2, mkUnit(8f) - mLine2Rc.left, ty
						- mkUnit(8f) - mLine2Rc.bottom, mPaint);
			}
		}
	}

	@Override
	public void dispose() {
		// Removes the per-tile settings file before the base class disposes the tile.
		parent.getContext().deleteFile("contacttile_" + id + ".prop");
		super.dispose();
	}

	@Override
	public void recycle() {
		super.recycle();

		// The isRecycled checks keep each bitmap from being recycled twice. createTileBitmap later
		// rebuilds the base bitmap and the photo if they are recycled.
		if (mContactBmp != null && !mContactBmp.isRecycled()) {
			info.wellavan.launcher7.BitmapFactory.recycle(mContactBmp);
		}
		if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
			info.wellavan.launcher7.BitmapFactory.recycle(mBaseBitmap);
		}
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			info.wellavan.launcher7.BitmapFactory.recycle(backgroundBitmap);
		}
	}

	@Override
	public boolean draw(Canvas c) {
		// The animation only advances after the base class has drawn successfully.
		boolean ok = super.draw(c);
		if (ok) {
			updateAnimation(c);
			return true;
		}
		return false;
	}

	/**
	 * Cycle: HOLD_TOP for mSeed ms, ROLL_MIDDLE 1 s, HOLD_MIDDLE 5 s, ROLL_DOWN 1 s, HOLD_DOWN 5
	 * s, ROLL_UP 1 s, then back to HOLD_TOP.
	 */
	private void updateAnimation(Canvas c) {

		if (mClock == 0) {
			mClock = System.currentTimeMillis();
		}

		switch (mState) {
		case HOLD_TOP:
			animHolding(c);
			break;
		case ROLL_MIDDLE:
			animMiddle(c);
			break;
		case HOLD_MIDDLE:
			animHoldingMiddle(c);
			break;
		case ROLL_DOWN:
			animDown(c);
			break;
		case HOLD_DOWN:
			animHoldingDown(c);
			break;
		case ROLL_UP:
			animUp(c);
			break;
		}
	}

	private void animHolding(Canvas c) {
		long now = System.currentTimeMillis();
		long delta = now - mClock;
		if (delta < mSeed) {
			// Hold states poll every 250 ms and keep the cached bitmap, so nothing is redrawn
			// until the next transition.
			parent.postInvalidateDelayed(250);
		} else {
			mCurtainY = 0;
			mClock = now;
			mState = AnimationState.ROLL_MIDDLE;
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}

	private void animMiddle(Canvas c) {
		long now = System.currentTimeMillis();
		long delta = now - mClock;

		if (delta > ROLL_DELAY) {
			mClock = System.currentTimeMillis();
			mCurtainY = (TILE_WIDTH / 2f);

			mState = AnimationState.HOLD_MIDDLE;
			releaseBitmap();
			parent.scheduleInvalidate();
		} else {
			// For example, delta 500 gives progress 0.5, which the exponent ease-out reshapes
			// before it scales half the tile height.
			float ly = mEase.Ease((float) delta / (float) ROLL_DELAY);
			mCurtainY = (TILE_WIDTH / 2f) * ly;
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}

	private void animHoldingMiddle(Canvas c) {
		long now = System.currentTimeMillis();
		long delta = now - mClock;
		if (delta < 5000) {
			parent.postInvalidateDelayed(250);
		} else {
			mClock = now;
			mState = AnimationState.ROLL_DOWN;
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}

	private void animDown(Canvas c) {
		long now = System.currentTimeMillis();
		long delta = now - mClock;

		if (delta > ROLL_DELAY) {
			mCurtainY = TILE_WIDTH;
			mClock = System.currentTimeMillis();

			mState = AnimationState.HOLD_DOWN;
			releaseBitmap();
			parent.scheduleInvalidate();
		} else {
			float ly = mEase.Ease((float) delta / (float) ROLL_DELAY);
			// Moves the curtain from half the tile down to the full tile.
			mCurtainY = (TILE_WIDTH / 2) + ((TILE_WIDTH / 2f) * ly);
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}

	private void animHoldingDown(Canvas c) {
		long now = System.currentTimeMillis();
		long delta = now - mClock;
		if (delta < 5000) {
			parent.postInvalidateDelayed(250);
		} else {
			mClock = now;
			mState = AnimationState.ROLL_UP;
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}

	private void animUp(Canvas c) {
		long now = System.currentTimeMillis();
		long delta = now - mClock;

		if (delta > ROLL_DELAY) {
			mCurtainY = 0;
			mClock = System.currentTimeMillis();

			mState = AnimationState.HOLD_TOP;
			releaseBitmap();
			parent.scheduleInvalidate();
		} else {
			float ly = mEase.Ease((float) delta / (float) ROLL_DELAY);
			// Moves the curtain from the full tile back up to 0.
			mCurtainY = TILE_WIDTH - (TILE_WIDTH * ly);
			releaseBitmap();
			parent.scheduleInvalidate();
		}
	}

	/**
	 * Clearing the cached tile bitmap makes the next frame rebuild it for the new curtain
	 * position.
	 */
	private void releaseBitmap() {
		tileBitmap = null;
	}

	@Override
	public void launchActivity() {
		// A contact id of 0 means no contact has been chosen, so a tap does nothing. Otherwise the
		// id is appended to the contacts content URI.
		if (mContactId != 0) {
			Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
					Integer.toString(mContactId));
			Intent i = new Intent(Intent.ACTION_VIEW, contact);
			try {
				parent.getContext().startActivity(i);
			} catch (Exception e) {
				Log.e("gllauncher", "Failed to launch contact.", e);
				WPToast.makeText_3(parent.getContext(), "Failed to start contact :(", 0).show();
			}
		}
	}
	
	@Override
	public void saveExtraSettings(Context context) {
		super.saveExtraSettings(context);
		ObjectOutputStream oos = null;
		try {
			// Mode 0 is Context.MODE_PRIVATE. The layout must match the reads in initializeTile.
			oos = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput("contacttile_" + id + ".prop", 0)));
			oos.writeInt(mContactId);
			// writeUTF throws on a null title; the catch below logs it.
			oos.writeUTF(titleText);
			if (mContactBmp != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mContactBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				baos.flush();
				baos.close();
				byte[] data = baos.toByteArray();
				if (data != null) {
					oos.writeInt(data.length);
					oos.write(data, 0, data.length);
				} else {
					oos.writeInt(0);
				}
			} else {
				// A count of 0 tells initializeTile that no photo bytes follow.
				oos.writeInt(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to save contact tile settings.", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {}
			}
		}
	}
	
	public void setupTile(Context context, Bundle opts) {
		storeExtraVisuals(context, opts);
	}
	
	@Override
	public void rebuildIcon() {
		// Do nothing
	}
	
	/**
	 * Requires the parent's context to be an Activity. The tile id goes to the settings screen,
	 * and its result comes back under REQUEST_CONTACTTILE_EDIT.
	 */
	@Override
	public void onBeginTileEdit() {	
		Activity context = (Activity)parent.getContext();
		Intent intent = new Intent(context, ContactTileSettings.class);
		intent.putExtra("id", getId());
		context.startActivityForResult(intent, ViewGlobals.REQUEST_CONTACTTILE_EDIT);
	}

	/**
	 * The declaration order follows the animation cycle.
	 */
	enum AnimationState {
		HOLD_TOP, ROLL_MIDDLE, HOLD_MIDDLE, ROLL_DOWN, HOLD_DOWN, ROLL_UP
	}
}
