/*
 * Draws a launcher tile as a four-faced cube that the user spins by dragging, and keeps a separate
 * launch target, colour, icon and background for each face. Rotation state is an angle rot between
 * 0 and 90 degrees plus a face index nFace; the two visible faces are nFace and nFace+1, drawn by
 * drawDirect through a Camera transform with cosine lighting. setRotation feeds drag deltas in,
 * while finishRotation and rotateBackToFront hand the snap to the shared Animator as CUBE_ROLLBACK
 * tasks whose per-frame callbacks rewrite rot and nFace. Per-face settings live in mLaunchInfos,
 * read from and written to a private file, and launchActivity uses the face nearest the front to
 * decide what to start. bind must run before drawing, since it loads colour and settings, sets
 * parent and builds the face bitmaps.
 */
package info.wellavan.launcher7.tiles;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.anim.AnimationTask;
import info.wellavan.launcher7.anim.Animator;
import info.wellavan.launcher7.anim.IAnimRunnable;
import info.wellavan.launcher7.anim.IAnimationTask;
import info.wellavan.launcher7.anim.IProvidesUpdate;
import info.wellavan.launcher7.db.CubeTileLaunchInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import melnoren.graphics.Camera;

public class CubeTile extends SimpleTile {
	
	/**
	 * Ambient plus diffuse is 55 + 200 = 255, so a face seen head-on reaches exactly MAX_INTENSITY
	 * and turned faces darken from there.
	 */
	private static final int AMBIENT_LIGHT = 55;
	private static final int DIFFUSE_LIGHT = 200;
	private static final int MAX_INTENSITY = 0xFF;
	/**
	 * With both specular terms at zero, the highlight colour in calculateLight is always black, so
	 * the filter only scales and adds nothing.
	 */
	private static final float SPECULAR_LIGHT = 0f;
	private static final float SHININESS = 0f;

	/**
	 * Indexed 0..3 to match getFaceCount; all three arrays must stay the same length because loops
	 * over one index the others.
	 */
	protected Bitmap mFaces[] = new Bitmap[4];
	protected Canvas mFaceCanvas[] = new Canvas[4];
	protected CubeTileLaunchInfo mLaunchInfos[] = new CubeTileLaunchInfo[4];
	
	/**
	 * Degrees turned from nFace towards nFace+1, kept between 0 and 90 by the wrap logic in
	 * setRotation, setRotationDelta and the animation callbacks.
	 */
	float rot;
	/**
	 * Face index kept in 0..3 by the wrap steps; drawFace tolerates nFace+1 reaching 4.
	 */
	int nFace;
	Canvas mBaseCanvas;
	Bitmap mBaseBmp;
	Paint mPaint;
	Camera mCamera = new Camera();
	Matrix mMatrix = new Matrix();
	protected long mRotationTimestap;
	Direction mDirection = Direction.None;
	/**
	 * True while a CUBE_ROLLBACK animation is expected to be running; setRotation uses it to abort
	 * that animation before applying a new drag.
	 */
	protected boolean mRollback = false;

	public CubeTile(int id, int x, int y, int resIcon, String title, String appName, String pkgName, String iconUri, int props) {
		super(id, x, y, resIcon, title, appName, pkgName, iconUri, props);
		initCubeInfo();
	}

	public CubeTile(TestView parent, int id, int x, int y, int resIcon, String title, String appName, String pkgName, String iconUri, int props) {
		super(parent, id, x, y, resIcon, title, appName, pkgName, iconUri, props);
		initCubeInfo();
	}

	/**
	 * Gives every face a default launch info so accessors never see a null slot before
	 * loadCubeLaunchInfo runs.
	 */
	void initCubeInfo() {
		for (int i = 0; i < mLaunchInfos.length; i++) {
			mLaunchInfos[i] = new CubeTileLaunchInfo();
		}
	}
	
	@Override
	public void bind(TestView parent) {
		// Order matters: the colour must be loaded before bindCube reads tileColor, and parent
		// must be set before any face work that touches it.
		loadColor(parent.getContext());
		loadExtraVisuals(parent.getContext());
		loadCubeLaunchInfo(parent.getContext());
		this.parent = parent;
		bindCube();
	}
	
	protected void bindCube() {
		mPaint = createSharedPaint();
		mPaint.setAntiAlias(true);
		final int faceCount = getFaceCount();
		for (int i = 0; i < faceCount; i++) {
			// A fully opaque tile colour needs no alpha channel, so the cheaper RGB_565 format is
			// used; any translucency needs ARGB_8888.
			if (Color.alpha(tileColor) == 0xFF)
				mFaces[i] = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH,
						Bitmap.Config.RGB_565, this);
			else
				mFaces[i] = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH,
						Bitmap.Config.ARGB_8888, this);
			mFaceCanvas[i] = new Canvas(mFaces[i]);
			mFaceCanvas[i].drawColor(WPTheme.getThemeColor());
			// In this class generateFace then points the slot at the shared base bitmap, so the
			// per-face bitmap created just above is replaced.
			generateFace(i);
		}
		mRotationTimestap = System.currentTimeMillis();
		rot = 0;
	}
	
	protected void generateFace(int faceNum) {
		// The base bitmap is made once and reused; it is rebuilt only when absent or recycled, and
		// only then filled with tileColor.
		if (mBaseBmp == null || mBaseBmp.isRecycled()) {
			mBaseBmp = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
			mBaseCanvas = new Canvas(mBaseBmp);
			mBaseCanvas.drawColor(tileColor);
		}
		// all faces share the same base bitmap
		mFaceCanvas[faceNum] = mBaseCanvas;
		mFaces[faceNum] = mBaseBmp;
	}
	
	/**
	 * Decodes an asset image and draws it onto c, either across the whole tile when big, or scaled
	 * into a 100 by 100 square centred on the tile (with a tile width of 200 that square spans 50
	 * to 150 on both axes).
	 */
	void makeFace(Canvas c, String uri, boolean big) {
		try {
			Bitmap b = android.graphics.BitmapFactory.decodeStream(parent.getResources().getAssets().open(uri));
			int w = 100, h = 100;
			int wx = TILE_WIDTH / 2 - 50;
			int wy = TILE_WIDTH / 2 - 50;
			if (big) {
				w = h = TILE_WIDTH;
				wx = 0;
				wy = 0;
			}
			Rect destRect = new Rect(wx, wy, wx + w, wy + h);
			Rect sourceRect =  new Rect(0, 0, b.getWidth(), b.getHeight());
			c.drawBitmap(b, sourceRect, destRect, mPaint);
			// The decoded image is only needed for this one draw, so it is recycled straight away.
			b.recycle();
		}
		catch (Exception e) {
			Log.e("gllauncher", "No pic", e);
		}
	}
	
	@Override
	public boolean draw(Canvas c) {
		return super.draw(c);
	}

	@Override
	protected Bitmap createTileBitmap() {
		// Returns no bitmap; the cube draws its faces each frame in drawDirect instead.
		return null;
	}
	
	@Override
	public void drawDirect(Canvas c) {
		mTileRc = testCalcMyRect();
		// Off-screen tiles are skipped: in portrait the vertical extent, shifted by screenMidY, is
		// tested against the screen height; otherwise the horizontal extent is tested against
		// parent.screenSize.y.
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
			if ((mTileRc.bottom + parent.screenMidY < 0
					|| mTileRc.top + parent.screenMidY > parent.screenSize.y)) 
			{
				if (this instanceof IProvidesUpdate)
					((IProvidesUpdate)this).updateAnimation(false);
				return;
			}
		}
		else {
			if ((mTileRc.right < 0 || mTileRc.left > parent.screenSize.y)) {
				if (this instanceof IProvidesUpdate)
					((IProvidesUpdate)this).updateAnimation(false);
				return;
			}
		}
		
		// The face nearer the viewer is drawn last so it covers the other. At rot 30, face nFace
		// is drawn at -60 first and nFace+1 at 30 on top; at rot 60, nFace+1 at 60 goes first and
		// nFace at -30 on top. A face turned within 5 degrees of edge-on is skipped.
		if (rot < 45.0f) {
			if (Math.abs(rot) > 5) {
				drawFace(c, nFace, rot - 90, mTileRc.left, mTileRc.top + parent.screenMidY);
			}

			drawFace(c, nFace + 1, rot, mTileRc.left, mTileRc.top + parent.screenMidY);
		}
		else {
			if (Math.abs(rot) < 85)
				drawFace(c, nFace + 1, rot, mTileRc.left, mTileRc.top + parent.screenMidY);
			drawFace(c, nFace, rot - 90, mTileRc.left, mTileRc.top + parent.screenMidY);
		}
		updateAnimation();
		// Keeps the view repainting on every frame while the cube is visible.
		parent.doRepaint = true;
	}
	
	/**
	 * Draws one face as a cube side turned by rotation degrees, about the Y axis in portrait or
	 * the X axis otherwise, placed at the given offset.
	 */
	void drawFace(Canvas c, int facenum, float rotation, int offsetX, int offsetY) {
		int face = facenum;
		// Callers pass nFace, nFace+1 or nFace-1-style values only one step outside 0..3, so a
		// single wrap of 4 is enough here.
		if (face < 0)
			face += 4;
		else if (face > 3)
			face -= 4;

		mCamera.save();
		// Pushing the plane back by half a tile before rotating and pulling it forward after makes
		// the face pivot about the cube centre rather than its own surface.
		mCamera.translate(0.0f, 0.0f, TILE_WIDTH / 2);
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT)
			mCamera.rotateY(rotation);
		else
			mCamera.rotateX(rotation);

		mCamera.translate(0.0f, 0.0f, -TILE_WIDTH / 2);
		mCamera.getMatrix(mMatrix);

		mCamera.restore();
		// Moves the pivot to the bitmap centre, then places that centre at the tile's centre on
		// screen.
		mMatrix.preTranslate(-TILE_WIDTH / 2, -TILE_WIDTH / 2);
		mMatrix.postTranslate(TILE_WIDTH / 2 + offsetX, TILE_WIDTH / 2 + offsetY);
		
		// Lighting is applied only between 5 and 85 degrees; at 0 the shared paint stays
		// unfiltered, which matches full intensity anyway.
		if (Math.abs(rotation) > 5 && Math.abs(rotation) < 85) {
			mPaint.setColorFilter(calculateLight(rotation));
		}
		int oldAlpha = mPaint.getAlpha();
		mPaint.setAlpha(baseAlphaProtected);
		c.drawBitmap(mFaces[face], mMatrix, mPaint);
		// The paint is shared, so alpha and colour filter are restored after each face to keep one
		// face's settings from leaking into the next draw.
		mPaint.setAlpha(oldAlpha);
		mPaint.setColorFilter(null);
	}
	
	void updateAnimation() {
	}
	
	/**
	 * Applies a drag step: deltaX is clamped to ±30 and halved, so one event moves at most 15
	 * degrees. From rot 80 with deltaX 30, rot becomes 95, so nFace drops by one and rot becomes
	 * 5; from rot 10 with deltaX -30, rot becomes -5, so nFace rises by one and rot becomes 85.
	 */
	public void setRotation(int deltaX) {
		if (mRollback) {
			Animator.mAnimator.abortAnimation(AnimationTask.TAGS.CUBE_ROLLBACK);
			mRollback = false;
		}

		mRotationTimestap = System.currentTimeMillis();
		if (deltaX < -30)
			deltaX = -30;
		else if (deltaX > 30)
			deltaX = 30;
		
		rot += (deltaX) / 2.0f;
		if (rot > 90) {
			nFace--;
			rot %= 90;
			if (nFace < 0)
				nFace += 4;
			else if (nFace > 3)
				nFace -= 4;
		}
		else if (rot < 0) {
			nFace++;
			rot += 90;
			if (nFace < 0)
				nFace += 4;
			else if (nFace > 3)
				nFace -= 4;
		}
		// Drops the cached tile bitmap reference since the visible face may have changed.
		tileBitmap = null;
		parent.scheduleInvalidate();
	}
	
	/**
	 * Same wrap rules as setRotation but with no clamp or halving; a single wrap is applied, so
	 * deltas are expected to stay under 90.
	 */
	void setRotationDelta(float delta) {
		rot += delta;
		if (rot > 90) {
			nFace--;
			rot %= 90;
			if (nFace < 0)
				nFace += 4;
			else if (nFace > 3)
				nFace -= 4;
		}
		else if (rot < 0) {
			nFace++;
			rot += 90;
			if (nFace < 0)
				nFace += 4;
			else if (nFace > 3)
				nFace -= 4;
		}
	}
	
	/**
	 * Starts a snap animation from the current rot. A fling faster than the platform minimum
	 * settles by direction: positive vx to 90, negative to 0. A slow release settles to whichever
	 * edge is nearer, rot 45 or more going to 90.
	 */
	public void finishRotation(int vx) {
		mRotationTimestap = System.currentTimeMillis();
		mRollback = true;
		int endRot;
		if (Math.abs(vx) > ViewConfiguration.getMinimumFlingVelocity()) {
			if (vx < 0) {
				if (rot < 45)
					endRot = 0;
				else
					endRot = 0;
			}
			else {
				endRot = 90;
			}
		}
		else {
			if (rot >= 45)
				endRot = 90;
			else
				endRot = 0;
		}
		AnimationTask task = new AnimationTask(AnimationTask.TAGS.CUBE_ROLLBACK,
				rot,
				endRot,
				350,
				new IAnimRunnable() {
					boolean checkpoint = false;
					@Override
					public void run(IAnimationTask task) {
						// The animated value is truncated to whole degrees; if it leaves 0..90 it
						// is wrapped back and the face index is shifted, with checkpoint ensuring
						// that shift happens only once per animation.
						rot = (int)task.currentX();
						if (rot < 0) {
							rot = 90 + rot;
							if (!checkpoint) {
								checkpoint = true;
								nFace++;
								if (nFace > 4)
									nFace -= 4;
							}
						}
						else if (rot > 90) {
							rot -= 90;
							if (!checkpoint) {
								checkpoint = true;
								nFace--;
								if (nFace < 0)
									nFace += 4;
							}
						}
					}
				},
					
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						// Runs when the snap ends: drag direction and rollback state are cleared
						// so the next drag starts fresh.
						mDirection = Direction.None;
						mRotationTimestap = System.currentTimeMillis();
						mRollback = false;
					}
				});
		Animator.mAnimator.addGlobalAnimation(task);
		parent.scheduleInvalidate();
		tileBitmap = null;
	}
	
	/**
	 * Builds a grey multiply filter from the cosine of the angle. At 60 degrees cos is 0.5, giving
	 * 55 + 100 = 155 per channel; at -30 degrees cos is about 0.866, giving 55 + 173 = 228.
	 * Results above 255 are clamped.
	 */
	private LightingColorFilter calculateLight(float rotation) {
		final double cosRotation = Math.cos(Math.PI * rotation / 180.0);
		final double gamma = DIFFUSE_LIGHT * cosRotation;

		int intensityA = AMBIENT_LIGHT + ((int) (gamma));
		int intensityB = ((int) (SPECULAR_LIGHT * Math.pow(cosRotation, SHININESS)));
		if (intensityA > MAX_INTENSITY)
			intensityA = MAX_INTENSITY;
		if (intensityB > MAX_INTENSITY)
			intensityB = MAX_INTENSITY;
		
		int light = Color.rgb(intensityA, intensityA, intensityA);
		int highlight = Color.rgb(intensityB, intensityB, intensityB);
		
		return new LightingColorFilter(light, highlight);
	}
	
	@Override
	public void createShadowBitmap() {
		// Any previous shadow bitmap is recycled first so only one is held at a time.
		if (tileBitmap != null && !tileBitmap.isRecycled()) {
			tileBitmap.recycle();
			tileBitmap = null;
		}

		int oldAlpha = baseAlphaProtected;
		// Full alpha is forced while drawing so the snapshot is opaque regardless of the tile's
		// current fade, then the old value is put back.
		baseAlphaProtected = 255;
		Bitmap b;
		if (Color.alpha(tileColor) == 0xFF)
			b = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH,
					Bitmap.Config.RGB_565, this);
		else
			b = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH,
					Bitmap.Config.ARGB_8888, this);
		Canvas c = new Canvas(b);
		// Snapshots the face nearest the front, drawn flat at the origin, using the same nFace or
		// nFace+1 choice as drawDirect's front face.
		if (rot < 45.0f) {
			drawFace(c, nFace + 1, 0, 0, 0);
		}
		else {
			drawFace(c, nFace, 0, 0, 0);
		}
		baseAlphaProtected = oldAlpha;
		mRotationTimestap = System.currentTimeMillis();
		// Any running snap is stopped so the cube stays on the face just captured.
		Animator.mAnimator.abortAnimation(AnimationTask.TAGS.CUBE_ROLLBACK);
		tileBitmap = b;
	}
	
	@Override
	public void releaseShadowBitmap() {
		if (tileBitmap != null && !tileBitmap.isRecycled()) {
			tileBitmap.recycle();
		}
		tileBitmap = null;
	}
		
	/**
	 * Turns the cube back to face 1 from whichever face is nearest the front: face 2 goes through
	 * rollBackToMainFromRight, face 0 through rollBackToMainFromLeft, face 3 through
	 * rollBackToMainFromBehind.
	 */
	protected void rotateBackToFront() {
		mRollback = true;
		
		int realFace;
		if (rot > 45f)
			realFace = nFace;
		else
			realFace = nFace + 1;
		if (realFace > 3)
			realFace -= 4;
		
		Log.i("gllauncher", "LOLLING BACK!!!! " + realFace + " " + rot + " " + nFace);
		
		int diff = Math.abs(realFace - 1);
		// face 1 is the main face; nothing to do when it is already shown
		if (diff != 0) {
			// neighbouring face: a single quarter turn
			if (diff == 1) {
				if (realFace > 1) {
					rollBackToMainFromRight(realFace);
				}
				else {
					rollBackToMainFromLeft(realFace);
				}
			}
			// opposite face: a half turn
			else {
				rollBackToMainFromBehind(realFace);
			}
			Log.i("gllauncher", "rotate to front:" + rot + " " + realFace);
		}
	}
	
	/**
	 * With nFace set to realFace-1 and rot animated 0 to 90, the tile starts showing nFace+1 (the
	 * current face) and ends showing nFace; for realFace 2 that ends on face 1.
	 */
	protected void rollBackToMainFromRight(int realFace) {
		nFace = realFace - 1;
		if (nFace < 0)
			nFace += 4;

		IAnimationTask task = new AnimationTask(AnimationTask.TAGS.CUBE_ROLLBACK, 0, 90, 350,
			new IAnimRunnable() {
					boolean checkpoint = false;
					@Override
					public void run(IAnimationTask task) {
						rot = task.currentX();
						if (rot < 0) {
							rot = 90 + rot;
							if (!checkpoint) {
								checkpoint = true;
								nFace++;
								if (nFace > 4)
									nFace -= 4;
							}
						}
					}
				},
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						mRotationTimestap = System.currentTimeMillis();
						mRollback = false;
					}
				});
		Animator.mAnimator.addGlobalAnimation(task);
		parent.scheduleInvalidate();
	}
	
	/**
	 * With nFace set to realFace and rot animated 90 to 0, the tile starts showing nFace and ends
	 * showing nFace+1; for realFace 0 that ends on face 1.
	 */
	protected void rollBackToMainFromLeft(int realFace) {
		nFace = realFace;

		IAnimationTask task = new AnimationTask(AnimationTask.TAGS.CUBE_ROLLBACK, 90, 0, 350,
			new IAnimRunnable() {
					boolean checkpoint = false;
					@Override
					public void run(IAnimationTask task) {
						rot = task.currentX();
						if (rot < 0) {
							rot = 90 + rot;
							if (!checkpoint) {
								checkpoint = true;
								nFace++;
								if (nFace > 4)
									nFace -= 4;
							}
						}
					}
				},
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						mRotationTimestap = System.currentTimeMillis();
						mRollback = false;
					}
				});
		Animator.mAnimator.addGlobalAnimation(task);
		parent.scheduleInvalidate();
	}
	
	/**
	 * Animates rot 0 to 180 over twice the duration; from realFace 3, nFace starts at 2, and once
	 * rot passes 90 it is reduced by 90 and nFace drops once to 1, so the turn ends on face 1 at
	 * rot 90.
	 */
	protected void rollBackToMainFromBehind(int realFace) {
		nFace = realFace - 1;
		if (nFace < 0)
			nFace += 4;

		IAnimationTask task = new AnimationTask(AnimationTask.TAGS.CUBE_ROLLBACK, 0, 90 + 90, 700,
				new IAnimRunnable() {
					boolean checkpoint = false;
					@Override
					public void run(IAnimationTask task) {
						rot = task.currentX();
						if (rot > 90) {
							rot -= 90;
							if (!checkpoint) {
								checkpoint = true;
								nFace--;
								if (nFace < 0)
									nFace += 4;
							}
						}
					}
				},
				
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						mRotationTimestap = System.currentTimeMillis();
						mRollback = false;
					}
				});
		Animator.mAnimator.addGlobalAnimation(task);
		parent.scheduleInvalidate();
	}
	
	static enum Direction {
		None,
		Left,
		Right
	}
	
	protected int getFaceCount() {
		return 4;
	}
	
	public boolean isInitiator() {
		return true;
	}
	
	/**
	 * Every slot is reset to defaults before reading, so a missing or unreadable file leaves
	 * defaults, and a read that fails partway keeps the faces already read and defaults for the
	 * rest. Faces are read in index order and must match the order saveCubeLaunchInfo writes them.
	 */
	public void loadCubeLaunchInfo(Context c) {
		ObjectInputStream ois = null;
		for (int i = 0; i < mLaunchInfos.length; i++) {
			mLaunchInfos[i] = new CubeTileLaunchInfo();
		}
		
		try {
			ois = new ObjectInputStream(c.openFileInput(getCubeLaunchInfoName()));
			for (int i = 0; i < mLaunchInfos.length; i++) {
				mLaunchInfos[i].load(ois);
				Log.i("gllauncher", "Loaded cube info " + i + " " + mLaunchInfos[i].mShortcutIntent);
			}
		}
		catch (Exception e) {
			Log.w("gllauncher", "No cube launch info loaded", e);
		}
		finally {
			if (ois != null) {
				try {
					ois.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Writes all four faces in index order to the tile's private file, replacing its previous
	 * contents; failures are logged and ignored.
	 */
	public void saveCubeLaunchInfo(Context c)  {
		ObjectOutputStream oos = null;
				
		try {
			oos = new ObjectOutputStream(c.openFileOutput(getCubeLaunchInfoName(), Context.MODE_PRIVATE));
			for (int i = 0; i < mLaunchInfos.length; i++) {
				mLaunchInfos[i].save(oos);
				Log.i("gllauncher", "Saved " + i + ": " + mLaunchInfos[i].mFaceTitle);
			}
		}
		catch (Exception e) {
			Log.w("gllauncher", "Failed to write cube launch info", e);
		}
		finally {
			if (oos != null) {
				try {
					oos.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * face must be 0..3. A null intent marks the face inactive and not a shortcut, so
	 * launchActivity falls back to the tile's own target; app and package names are always
	 * cleared.
	 */
	public void setShortcutLaunchInfo(int face, Intent.ShortcutIconResource icon, Intent intent, String title,
			String facetitle) {
		CubeTileLaunchInfo info = mLaunchInfos[face];
		if (intent == null) {
			info.mActive = false;
			info.mIsShortcut = false;
		}
		else {
			info.mActive = true;
			info.mIsShortcut = true;
		}
		info.mAppName = "";
		info.mPkgName = "";
		info.mShortcut = icon;
		info.mShortcutIntent = intent;
		info.mTitle = title;
		info.mFaceTitle = facetitle;
	}
	
	public void setFaceColor(int face, boolean value, int color) {
		CubeTileLaunchInfo info = mLaunchInfos[face];
		info.mHasColor = value;
		info.mColor = color;
	}
	
	public void setFaceIcon(int face, boolean value, String uri) {
		CubeTileLaunchInfo info = mLaunchInfos[face];
		// An empty string is what loadFaceIcon treats as no icon.
		if (value)
			info.mIconUri = uri;
		else
			info.mIconUri = "";
	}
	
	public void setFaceBackground(int face, boolean value, String uri) {
		CubeTileLaunchInfo info = mLaunchInfos[face];
		// An empty string is what loadFaceBitmap treats as no background.
		if (value)
			info.mBackgroundUri = uri;
		else
			info.mBackgroundUri = "";
	}
	
	public CubeTileLaunchInfo getShortcutLaunchInfo(int face) {
		return mLaunchInfos[face];
	}
	
	protected String getCubeLaunchInfoName() {
		// One file per tile id, so tile 12 uses tile_12_cube.launchinfo.
		return "tile_" + id + "_cube.launchinfo";
	}
	
	@Override
	public void launchActivity() {
		// The front face is chosen as in drawDirect: above 45 degrees nFace is in front, otherwise
		// nFace+1, wrapped into 0..3.
		int realFace;
		if (rot > 45f)
			realFace = nFace;
		else
			realFace = nFace + 1;
		if (realFace > 3)
			realFace -= 4;
		CubeTileLaunchInfo info = mLaunchInfos[realFace];
		if (!info.mActive) {
			super.launchActivity();
		}		
		else {
			Log.i("gllauncher", "*** realFace " + realFace + " " + info.mIsShortcut + " " + info.mShortcutIntent);
			// Only an active shortcut face with an intent starts its own activity; every other
			// case uses the tile's own launch target.
			if (!info.mIsShortcut || info.mShortcutIntent == null) {
				super.launchActivity();
			}
			else  {
				try {
					parent.getContext().startActivity(info.mShortcutIntent);
				}
				catch (Exception e) {
					Log.e("gllauncher", "Failed to start activity " + info.mShortcutIntent, e);
					String fmt = parent.getResources().getString(R.string.errorStartFailed);
					String msg = String.format(fmt, e.getMessage());
					WPToast.makeText_3(parent.getContext(), msg, Toast.LENGTH_LONG).show();
					parent.restoreAll(true);
				}
			}
		}
	}
	
	public void startManipulation() {
	}

	/**
	 * Returns the face icon, trying the cache file first and returning whatever that decode
	 * yields. Only when the cache cannot be read is the icon loaded from its URI, from assets when
	 * it has the android_asset prefix; the result is then written to the cache as PNG and returned
	 * even if caching fails. A face with no icon URI gives null.
	 */
	protected Bitmap loadFaceIcon(Context c, int face, String cacheFileName) {
		Bitmap result = null;
		CubeTileLaunchInfo info = mLaunchInfos[face];
		if (info.mIconUri != null && !"".equals(info.mIconUri)) {
			BufferedInputStream input = null;
			try {
				try {
					input = new BufferedInputStream(c.openFileInput(cacheFileName));
					result = BitmapFactory.decodeStream(input);
					return result;
				}
				catch (Exception e) {
					Log.i("gllauncher", "No cache " + cacheFileName, e);
				}
			}
			finally {
				if (input != null) {
					try {
						input.close();
					}
					catch (Exception e) {
					}
				}
			}
			
			if (info.mIconUri.startsWith("file:///android_asset/")) {
				result = loadFromAsset(c, Uri.parse(info.mIconUri));
			}
			else {
				result = loadFaceFromUri(c, Uri.parse(info.mIconUri), id, face);
			}
			if (result != null && !result.isRecycled()) {
				BufferedOutputStream output = null;
				try {
					try {
						output = new BufferedOutputStream(c.openFileOutput(cacheFileName, Context.MODE_PRIVATE));
						result.compress(Bitmap.CompressFormat.PNG, 100, output);
						return result;
					}
					catch (Exception e) {
						Log.w("gllauncher", "Can't create cache " + cacheFileName, e);
					}
				}
				finally {
					if (output != null) {
						try {
							output.close();
						}
						catch (Exception e) {
						}
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Same cache-first flow as loadFaceIcon, but for the face background, and assets are loaded
	 * through loadAndResizeFromAsset.
	 */
	protected Bitmap loadFaceBitmap(Context c, int face, String cacheFileName) {
		Bitmap result = null;
		CubeTileLaunchInfo info = mLaunchInfos[face];
		if (info.mBackgroundUri != null && !"".equals(info.mBackgroundUri)) {
			BufferedInputStream input = null;
			try {
				try {
					input = new BufferedInputStream(c.openFileInput(cacheFileName));
					result = BitmapFactory.decodeStream(input);
					return result;
				}
				catch (Exception e) {
					Log.i("gllauncher", "No cache " + cacheFileName, e);
				}
			}
			finally {
				if (input != null) {
					try {
						input.close();
					}
					catch (Exception e) {
					}
				}
			}
			
			if (info.mBackgroundUri.startsWith("file:///android_asset/")) {
				result = loadAndResizeFromAsset(c, Uri.parse(info.mBackgroundUri));
			}
			else {
				result = loadFaceFromUri(c, Uri.parse(info.mBackgroundUri), id, face);
			}
			if (result != null && !result.isRecycled()) {
				BufferedOutputStream output = null;
				try {
					try {
						output = new BufferedOutputStream(c.openFileOutput(cacheFileName, Context.MODE_PRIVATE));
						result.compress(Bitmap.CompressFormat.PNG, 100, output);
						return result;
					}
					catch (Exception e) {
						Log.w("gllauncher", "Can't create cache " + cacheFileName, e);
					}
				}
				finally {
					if (output != null) {
						try {
							output.close();
						}
						catch (Exception e) {
						}
					}
				}
			}
		}

		return result;
	}
	
	@Override
	protected void onColorChanged() {
		super.onColorChanged();
		final int faceCount = getFaceCount();
		for (int i = 0; i < faceCount; i++) {
			if (mFaceCanvas[i] != null)
				generateFace(i);
		}
		if (mBaseBmp != null && !mBaseBmp.isRecycled()) {
			mBaseCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			mBaseCanvas.drawColor(tileColor);
		}
	}

}
