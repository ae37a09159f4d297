/*
 * Base class for launcher tiles. It keeps each tile's grid cell (xLoc, yLoc), its depth Z, its
 * rotations and its alpha, and the calcMyRect family turns these into screen rectangles, scaled
 * around the screen centre by PLANE_Z / Z. Touch feedback, drag and drop, nodding, fading and
 * flipping are all animation tasks registered with the shared Animator. Their per-frame callbacks
 * write these fields, and their end callbacks commit the final state. On a drop, endDrag reads the
 * nod state that chooseNod or chooseJump set on the tile dragged over, then inserts rows, moves
 * neighbours and animates this tile into its cell. Per-tile private files named from the id hold
 * launch data, the background image, text colour and tile colour; subclasses supply drawing,
 * sizes, reserved cells and neighbour lists.
 */
package info.wellavan.launcher7.tiles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.TileEditWp7Activity;
import info.wellavan.launcher7.anim.AnimationTask;
import info.wellavan.launcher7.anim.AnimationTask2D;
import info.wellavan.launcher7.anim.Animator;
import info.wellavan.launcher7.anim.EasingBase;
import info.wellavan.launcher7.anim.EasingMode;
import info.wellavan.launcher7.anim.ExponentEase;
import info.wellavan.launcher7.anim.IAnimRunnable;
import info.wellavan.launcher7.anim.IAnimationTask;
import info.wellavan.launcher7.anim.L7Camera;
import info.wellavan.launcher7.anim.TileAnimState;
import info.wellavan.launcher7.db.IEmptyBitmapProvider;
import info.wellavan.launcher7.db.IRandomBuffer;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Secrets;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import jcifs.util.Base64;

/**
 * Base class for all tiles.
 */
public abstract class BaseTile extends BitmapBase {
	/**
	 * Depth at which a tile is drawn at natural size; every rectangle calculation scales by
	 * PLANE_Z / Z, so a larger Z shrinks the tile toward the screen centre.
	 */
	public static final float PLANE_Z = 10.0f;

	public static final int STATUSBAR_HEIGHT = 21;

	private static final String TAG = "gllauncher";

	/*
	 * Scaling constants.
	 */
	public static int TILE_WIDTH = 184;

	/**
	 * Gap between cells. One cell pitch is MARGIN + TILE_WIDTH, 13 + 184 = 197 pixels by default,
	 * so column 1 starts at LEFT_MARGIN + 197 = 210. These scaling values are not final and can be
	 * reassigned at runtime.
	 */
	public static int MARGIN = 13;

	public static int LEFT_MARGIN = 13;

	public static int TOP_MARGIN = 13;

	public static int ICON_WIDTH = 100;

	// easing functions
	static EasingBase easingOut;
	static EasingBase easingIN;
	static EasingBase easingtest;

	static {
		// easingOut shapes newFlyIn and easingIN shapes newFlyOut; move() builds its own
		// ExponentEase with the same settings as easingOut.
		easingOut = new ExponentEase(6, EasingMode.EaseOut);
		easingIN = new ExponentEase(6, EasingMode.EaseIn);
		easingtest = new ExponentEase(2, EasingMode.EaseIn);
	}

	// ----------------------------
	public float Z;

	/**
	 * Opacity from 0 to 255. The animation callbacks below write this field directly every frame,
	 * while outside callers go through getBaseAlpha and setBaseAlpha.
	 */
	protected int baseAlphaProtected; // don't use directly, use
	// setBaseAlpha/getBaseAlpha

	protected L7Camera camera;

	/**
	 * Pixel position of the tile's top-left while dragging, before scroll is applied. drag() seeds
	 * it from the cell origin, finger deltas shift it, and finalizeDrag, abortDrag and move()
	 * animate or adjust it.
	 */
	private float dragX;

	private float dragY;

	public boolean dragging;

	/**
	 * Scroll offset captured when the drag began. While dragging, the rectangle methods subtract
	 * this instead of the live scroll, and finalizeDrag, abortDrag and move() add holdingOffset
	 * minus the live scroll to their targets to make up the difference.
	 */
	private float holdingOffset;

	protected int id; // database id

	/**
	 * Cell the current drag started from, recorded on the first drag() call.
	 */
	protected int initialXloc;

	protected int initialYloc;

	protected int iconResourceId;

	public boolean landscape;

	protected L7Camera masterCamera;

	protected Matrix masterMatrix;

	/**
	 * Extra Y rotation driven by fly-in, fly-out and the ANIM_FLY fades. It is 0 when the tile is
	 * fully shown and -90 after a fly-out or fade-out.
	 */
	public float masterRotY;

	/**
	 * Scale driven by tap feedback: it goes from 1 to 0.95 and back over two 125 ms steps.
	 */
	public float masterScale;

	protected Matrix matrix;

	protected TestView parent;

	protected boolean recreateBitmap;

	/**
	 * rotX is used for up and down nods and for flipping (0 on the front, 180 on the back). rotY
	 * is used for left and right nods and the tap tilt. rotZ holds the screen orientation in
	 * degrees.
	 */
	protected float rotX;

	protected float rotY;

	protected float rotZ;

	/**
	 * While another tile is selected, each unselected tile has backgroundOffset added in
	 * calcMyRect and testCalcMyRect.
	 */
	protected boolean selected;

	/**
	 * Cached rendering of the tile. rebuildIcon creates it; recycle, permaRecycle,
	 * storeExtraVisuals and flipStage2 drop it.
	 */
	protected Bitmap tileBitmap;

	/**
	 * Loaded from the tilecolor_<id> file, falling back to the settings theme when that file
	 * cannot be read.
	 */
	protected int tileColor; // theme color

	public String titleText;

	protected String appName;

	protected String pkgName;

	protected String iconUri;

	/**
	 * Numeric type written by export and read by importTile; in that text format, types 13 to 16
	 * carry two extra widget lines.
	 */
	protected int tileType;

	/**
	 * True while move() slides the tile to a new cell; the rectangle methods then take
	 * traversePoint ahead of the drag or grid position.
	 */
	private boolean traversing;

	/**
	 * Set only by the constructor that takes a Bitmap; the other constructors leave it null and
	 * set iconResourceId instead.
	 */
	protected Bitmap iconDrawable;

	/**
	 * Cell coordinates. In portrait, xLoc is column 0 or 1 and yLoc grows downward. In landscape
	 * the roles swap: yLoc is 0 or 1 and xLoc grows along the scroll axis.
	 */
	public int xLoc;

	public int yLoc;

	/**
	 * A single reusable rectangle returned by every calcMyRect variant, so a caller holding the
	 * result will see it overwritten by the next call.
	 */
	private Rect calcRect = new Rect();

	/**
	 * Last finger position accepted by drag(), exposed through dragPoint().
	 */
	private PointF dragPoint = new PointF();

	/**
	 * Animated top-left used while traversing; move() drives it.
	 */
	private PointF traversePoint = new PointF();

	/**
	 * Pixel nudge shown by unselected tiles while a tile is dragged over them. The jump methods
	 * set it; resetJump and the end of move() bring it back to zero.
	 */
	private PointF backgroundOffset = new PointF(0, 0);

	/**
	 * -1 means not measured yet; the rectangle methods and setOrientation fill it lazily from
	 * getTileWidth and getTileHeight.
	 */
	protected int tileWidth = -1;

	protected int tileHeight = -1;

	/**
	 * The nod or jump this tile currently shows. Each nod or jump method does nothing when already
	 * in that state, and endDrag reads this value on the tile dragged over to choose how to
	 * rearrange the grid.
	 */
	protected NodTypes currentNod = NodTypes.NONE;

	/**
	 * TILE_WIDTH square background, built in storeExtraVisuals or decoded from tile_<id>_bkg.png
	 * in loadExtraVisuals.
	 */
	protected Bitmap backgroundBitmap = null;

	/**
	 * Background source URI as persisted in tile_<id>_bmapurl; loadExtraVisuals turns an empty
	 * stored value into null.
	 */
	public String bitmapUrl = null;

	/**
	 * ARGB text colour, opaque white by default, persisted next to bitmapUrl.
	 */
	public int textColor = 0xFFFFFFFF;

	public int counter = 0;

	/**
	 * Face currently shown; only flipStage2 toggles it, and the tap tilt and flip code add 180
	 * degrees when it is BACK.
	 */
	protected TileSide mCurrentSide = TileSide.FRONT;

	/**
	 * When false, rebuildIcon drops the old tileBitmap reference without recycling it.
	 */
	protected boolean allowRecycle = true;

	/**
	 * True if currently a touch animation is running.
	 */
	public boolean mTouchAnimationRunning = false;

	protected float runX = 0.0f;

	/**
	 * Top-left of the on-screen part of the tile, recorded by isVisible when it returns true.
	 */
	public PointF lastCalculatedPosition = new PointF();

	/**
	 * Builds a tile with no parent view. Methods that read parent, such as the rectangle methods
	 * or addAnimation with invalidation, cannot run until a parent is supplied.
	 */
	public BaseTile(int id, int x, int y, int iconResourceId, String title, String appName, String pkgName,
			String iconUri, int type) {
		// init() sets depth, cameras, rotations and flags to their defaults first; the identity
		// fields assigned after it are not touched by init.
		init();

		this.id = id;
		this.xLoc = x;
		this.yLoc = y;
		this.iconResourceId = iconResourceId;
		this.parent = null;

		this.titleText = title;
		this.appName = appName;
		this.pkgName = pkgName;
		this.iconUri = iconUri;
		this.tileType = type;
	}

	/**
	 * Same as the constructor above, but attaches the parent view right away; the icon comes from
	 * a resource id.
	 */
	public BaseTile(TestView parent, int id, int x, int y, int iconResourceId, String title, String appName,
			String pkgName, String iconUri, int type) {
		super();
		init();

		this.id = id;
		this.xLoc = x;
		this.yLoc = y;
		this.iconResourceId = iconResourceId;
		this.parent = parent;

		this.titleText = title;
		this.appName = appName;
		this.pkgName = pkgName;
		this.iconUri = iconUri;
		this.tileType = type;
	}

	/**
	 * Variant whose icon is a ready-made Bitmap; iconResourceId keeps its default of 0.
	 */
	public BaseTile(TestView p, int id, int x, int y, Bitmap drawable, String title, String appName, String pkgName,
			String iconUri, int type) {
		super();
		init();

		this.id = id;
		this.xLoc = x;
		this.yLoc = y;
		this.iconDrawable = drawable;
		this.parent = p;

		this.titleText = title;
		this.appName = appName;
		this.pkgName = pkgName;
		this.iconUri = iconUri;
		this.tileType = type;
	}

	/**
	 * Puts the tile at rest: Z at PLANE_Z gives scale 1, no rotation, not selected, not dragging
	 * or traversing. Both cameras get the same location, and each matrix is filled from its
	 * camera.
	 */
	private void init() {
		Z = PLANE_Z;
		selected = false;
		dragging = false;

		camera = new L7Camera();
		camera.setLocation(0.0f, 0.0f, -53.0f);
		matrix = new Matrix();
		camera.getMatrix(matrix);

		masterCamera = new L7Camera();
		masterCamera.setLocation(0.0f, 0.0f, -53.0f);
		masterMatrix = new Matrix();
		masterCamera.getMatrix(masterMatrix);

		rotX = 0.0f;
		rotY = 0.0f;
		rotZ = 0.0f;
		masterScale = 1.0f;
		masterRotY = 0.0f;
		traversing = false;
		recreateBitmap = false;
		mSparkled = false;
	}

	/**
	 * Override this method to give bind() initial x and y locations
	 * 
	 * @param parent
	 *            parent instance of TestView
	 */
	public abstract void bind(TestView parent);

	public abstract boolean dragOver(BaseTile sender, PointF p);

	/**
	 * Draws ViewGlobals.mOomDroid at the tile's top-left. testCalcMyRect leaves y relative to
	 * screenMidY, so screenMidY is added back both for the on-screen test and for the drawing
	 * position.
	 */
	public void drawSparkle(Canvas c) {
		Rect tileRc = testCalcMyRect();
		Rect dstRect = new Rect();
		dstRect.left = tileRc.left;
		dstRect.top = tileRc.top;
		dstRect.right = tileRc.right;
		dstRect.bottom = tileRc.bottom;

		// draw only when the tile is vertically on screen
		if (dstRect.bottom + parent.screenMidY >= 0 && dstRect.top + parent.screenMidY <= parent.screenSize.y) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);
			c.drawBitmap(ViewGlobals.mOomDroid, dstRect.left, dstRect.top + parent.screenMidY, p);
		}
	}

	/**
	 * Convenience overload that also schedules a redraw.
	 */
	public void addAnimation(IAnimationTask task) {
		addAnimation(task, true);
	}

	/**
	 * Registers the task with the global Animator under this tile. newFlyIn and newFlyOut pass
	 * false here, so they start without requesting an invalidate.
	 */
	public void addAnimation(IAnimationTask task, boolean doInvalidate) {
		Animator.mAnimator.addAnimation(this, task);

		if (doInvalidate) {
			this.parent.scheduleInvalidate();
		}
	}

	/**
	 * Moves the tile a bit further away from the viewer.
	 */
	public void dive(final boolean switching) {
		// Animates Z from 10 to 12 over 150 ms, then settles it at 12.5. At Z 12 the scale is
		// 10/12, so a 184-pixel tile shows at about 153 pixels, shrunk toward the screen centre.
		AnimationTask task = new AnimationTask(AnimationTask.TAGS.DIVE, 10, 12, 150, new IAnimRunnable() {
			@Override
			public void run(IAnimationTask task) {
				Z = task.currentX();
			}
		}, new IAnimRunnable() {
			@Override
			public void run(IAnimationTask task) {
				Z = 12.5f;
			}
		});

		addAnimation(task);
	}

	/**
	 * Back animation after dive().
	 */
	public void surface(final boolean switching) {
		// Reverse of dive(): Z goes from 12 back to 10 and ends at PLANE_Z. When not switching,
		// widget tiles then get their widget view restored.
		AnimationTask task = new AnimationTask(AnimationTask.TAGS.SURFACE, 12, 10, 150, new IAnimRunnable() {
			@Override
			public void run(IAnimationTask task) {
				Z = task.currentX();
			}
		}, new IAnimRunnable() {
			@Override
			public void run(IAnimationTask task) {
				Z = BaseTile.PLANE_Z;

				if (!switching) {
					if (BaseTile.this instanceof WidgetHub) {
						// restore widget view
						((WidgetHub) BaseTile.this).restoreWidgetView();
					} else if (BaseTile.this instanceof WidgetTile) {
						// restore widget view
						((WidgetTile) BaseTile.this).restoreWidgetView();
					}
				}
			}
		});

		addAnimation(task);
	}

	public abstract boolean draw(Canvas c);

	/**
	 * Direct drawing in separate unscaled canvas, without using scaled bitmaps
	 * 
	 * @param c
	 */
	public void drawDirect(Canvas c) {
	}

	/**
	 * Override this function to create your own sharedPaint. This must by no
	 * means hold any state information. The drawing methods may reset properties
	 * of sharedPaint, as both shadow and bitmap drawing with alpha
	 * 
	 * @return new sharedPaint
	 **/
	protected Paint createSharedPaint() {
		// Text size is mkUnit(18), that is 18 * DENSITY / 1.5, so it is 18 pixels at density 1.5
		// and 12 at density 1.0.
		Paint sharedPaint = new Paint();
		sharedPaint.setFilterBitmap(true);
		sharedPaint.setDither(true);

		sharedPaint.setColor(0xffffffff);
		sharedPaint.setTextSize(mkUnit(18));
		sharedPaint.setSubpixelText(true);
		sharedPaint.setAntiAlias(true);

		if (ViewGlobals.mUseRoboto) {
			sharedPaint.setTypeface(WPFonts.getFontSet().getRegular());
		}

		return sharedPaint;
	}

	/**
	 * Screen rectangle of the tile. It first picks a base position: traversePoint while
	 * traversing, else dragX and dragY while dragging, else the grid cell origin. It then applies
	 * the selection nudge and the scroll, and finally scales each edge around the screen centre by
	 * PLANE_Z / Z.
	 */
	protected Rect calcMyRect() {
		if (this.tileWidth == -1) {
			this.tileWidth = getTileWidth();
		}

		if (this.tileHeight == -1) {
			this.tileHeight = getTileHeight();
		}

		calcRect.left = 0;
		calcRect.top = 0;
		calcRect.right = this.tileWidth;
		calcRect.bottom = this.tileHeight;

		int xDraw = 0, yDraw = 0;

		if (traversing) {
			xDraw += traversePoint.x;
			yDraw += traversePoint.y;
		} else {
			if (dragging) {
				xDraw += dragX;
				yDraw += dragY;
			} else {
				// Cell origin: xLoc 1, yLoc 2 gives x = 13 + 197 = 210 and y = 13 + 2 * 197 = 407.
				xDraw += LEFT_MARGIN + this.xLoc * (MARGIN + TILE_WIDTH);
				yDraw += TOP_MARGIN + this.yLoc * (MARGIN + TILE_WIDTH);
			}
		}

		if (this.parent.selectedTile != null && !selected) {
			xDraw += backgroundOffset.x;
			yDraw += backgroundOffset.y;
		}

		// Portrait scrolls vertically and landscape horizontally, and both use yScrollOffset.
		// While dragging, the offset frozen at drag start is used instead.
		if (dragging) {
			if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
				yDraw += -holdingOffset;
			} else {
				xDraw += -holdingOffset;
			}
		} else {
			if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
				yDraw += -this.parent.yScrollOffset;
			} else {
				xDraw += -this.parent.yScrollOffset;
			}
		}

		// Perspective factor. For example, Z 12.5 gives 0.8, and with centre x 240 a left edge at
		// 210 maps to (210 - 240) * 0.8 + 240 = 216.
		float div = BaseTile.PLANE_Z / this.Z;

		int xc, yc;
		// 240 by 400 is the fallback centre while the screen size is still unknown.
		if (this.parent.screenSize == null) {
			xc = 240;
			yc = 400;
		} else {
			xc = this.parent.screenMidX;
			yc = this.parent.screenMidY;
		}

		int right = (xDraw + this.tileWidth);
		int bottom = (yDraw + this.tileHeight);

		int left = xDraw;
		int top = yDraw;

		// The int casts truncate toward zero, so scaled edges can move by up to one pixel relative
		// to float math.
		calcRect.left = (int) ((left - xc) * div) + xc;
		calcRect.top = (int) ((top - yc) * div) + yc;
		calcRect.right = (int) ((right - xc) * div) + xc;
		calcRect.bottom = (int) ((bottom - yc) * div) + yc;

		return calcRect;
	}

	/**
	 * Same positioning as calcMyRect, except that top and bottom are shifted by -screenMidY and
	 * scaled about 0 without adding the centre back. The y values are therefore relative to the
	 * screen middle, which is how drawSparkle uses them.
	 */
	protected Rect testCalcMyRect() {
		if (this.tileWidth == -1) {
			this.tileWidth = getTileWidth();
		}

		if (this.tileHeight == -1) {
			this.tileHeight = getTileHeight();
		}

		calcRect.left = 0;
		calcRect.top = 0;
		calcRect.right = this.tileWidth;
		calcRect.bottom = this.tileHeight;

		int xDraw = 0, yDraw = 0;

		if (traversing) {
			xDraw += traversePoint.x;
			yDraw += traversePoint.y;
		} else {
			if (dragging) {
				xDraw += dragX;
				yDraw += dragY;
			} else {
				xDraw += LEFT_MARGIN + this.xLoc * (MARGIN + TILE_WIDTH);
				yDraw += TOP_MARGIN + this.yLoc * (MARGIN + TILE_WIDTH);
			}
		}

		if (this.parent.selectedTile != null && !selected) {
			xDraw += backgroundOffset.x;
			yDraw += backgroundOffset.y;
		}

		if (dragging) {
			if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
				yDraw += -holdingOffset;
			} else {
				xDraw += -holdingOffset;
			}
		} else {
			if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
				yDraw += -this.parent.yScrollOffset;
			} else {
				xDraw += -this.parent.yScrollOffset;
			}
		}

		float div = BaseTile.PLANE_Z / this.Z;

		int xc;
		if (this.parent.screenSize == null) {
			xc = 240;
		} else {
			xc = this.parent.screenMidX;
		}

		int right = (xDraw + this.tileWidth);
		int bottom = (yDraw + this.tileHeight);

		int left = xDraw;
		int top = yDraw;

		top -= parent.screenMidY;
		bottom -= parent.screenMidY;

		calcRect.left = (int) ((left - xc) * div) + xc;
		calcRect.top = (int) ((top) * div);
		calcRect.right = (int) ((right - xc) * div) + xc;
		calcRect.bottom = (int) ((bottom) * div);

		return calcRect;
	}

	/**
	 * Rectangle of the home cell. It ignores traverse, drag position and backgroundOffset, but
	 * still applies the scroll (or holdingOffset while dragging) and the Z scaling around the real
	 * screen centre.
	 */
	protected Rect calcMyRectWithoutOffsets() {
		if (this.tileWidth == -1) {
			this.tileWidth = getTileWidth();
		}

		if (this.tileHeight == -1) {
			this.tileHeight = getTileHeight();
		}

		calcRect.left = 0;
		calcRect.top = 0;
		calcRect.right = this.tileWidth;
		calcRect.bottom = this.tileHeight;

		// Offsets are applied with Rect.offset in integer pixels, so the fractional holdingOffset
		// and scroll values are truncated by the casts below.
		calcRect.offset(LEFT_MARGIN + this.xLoc * (MARGIN + TILE_WIDTH), TOP_MARGIN + this.yLoc * (MARGIN + TILE_WIDTH));

		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
			if (dragging) {
				calcRect.offset(0, (int) -holdingOffset);
			} else {
				calcRect.offset(0, (int) -this.parent.yScrollOffset);
			}
		} else {
			if (dragging) {
				calcRect.offset((int) -holdingOffset, 0);
			} else {
				calcRect.offset((int) -this.parent.yScrollOffset, 0);
			}
		}

		float div = BaseTile.PLANE_Z / this.Z;

		int xc = this.parent.screenMidX, yc = this.parent.screenMidY;

		calcRect.left = (int) ((calcRect.left - xc) * div) + xc;
		calcRect.top = (int) ((calcRect.top - yc) * div) + yc;
		calcRect.right = (int) ((calcRect.right - xc) * div) + xc;
		calcRect.bottom = (int) ((calcRect.bottom - yc) * div) + yc;

		return calcRect;
	}

	/**
	 * Blank TILE_WIDTH square ARGB bitmap from the launcher's own BitmapFactory, which is also
	 * given this tile.
	 */
	protected Bitmap createTileBitmap() {
		return BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Config.ARGB_8888, this);
	}

	/**
	 * Default: long press is not handled, so false is returned.
	 */
	public boolean onLongPress(float x, float y) {
		return false;
	}

	/**
	 * Tap handling. While any tile is selected, a tap inside this tile is consumed with no effect.
	 * Otherwise the tile tilts toward the touched point, springs back, and then launches. It
	 * returns true only when the tap fell inside the tile.
	 */
	public boolean onSingleTapConfirmed(float x, float y, long clickDuration) {
		if (this.parent.selectedTile != null) {
			Rect myRc = calcMyRect();
			if (myRc.contains((int) x, (int) y)) {
				return true;
			}
		} else {
			Rect myRc = calcMyRect();
			if (myRc.contains((int) x, (int) y)) {
				// tilt the tile towards the touched point
				float innerX = x - myRc.left;
				// Ratios run from -1 to 1 around the tile centre. With a 184-pixel tile, a tap at
				// innerX 46 gives yRatio = -(92 - 46) / 92 = -0.5, so rotY heads to -7.5 degrees;
				// a tap on the bottom edge gives xRatio = -1, so rotX heads to -15.
				float innerY = y - myRc.top;
				float halfY = getTileHeight() / 2.0f;
				float halfX = getTileWidth() / 2.0f;
				final float yRatio = -(halfX - innerX) / halfX;
				final float xRatio = -(innerY - halfY) / halfY;

				// Before the system is ready, the launch happens at once with no tilt animation.
				if (!this.parent.systemReady) {
					this.parent.launch(this);
					return true;
				}

				// On the back face the tilt is measured from 180 degrees, so the flipped side
				// stays facing the viewer.
				final int adjust = mCurrentSide == TileSide.BACK ? 180 : 0;
				createShadowBitmap();
				mTouchAnimationRunning = true;

				// Two chained 125 ms steps: tilt out, then the end callback queues a rollback.
				// Only the rollback's end resets rotation, clears mTouchAnimationRunning and calls
				// launch, so the launch comes about 250 ms after the tap.
				IAnimationTask task = new AnimationTask2D(AnimationTask.TAGS.TOUCHED, "xx", 0.0f, 15.0f * xRatio, 0.0f,
					15.0f * yRatio, 125, new IAnimRunnable() {
						@Override
						public void run(IAnimationTask task) {
							rotX = task.currentX() + adjust;
							rotY = task.currentY();
						}
					}, new IAnimRunnable() {
						@Override
						public void run(IAnimationTask task) {
							IAnimationTask rollbackTask = new AnimationTask2D(AnimationTask.TAGS.TOUCHED, "xx",
								xRatio * 15.0f, 0.0f, yRatio * 15.0f, 0.0f, 125, new IAnimRunnable() {
									@Override
									public void run(IAnimationTask task) {
										rotX = task.currentX() + adjust;
										rotY = task.currentY();
									}
								}, new IAnimRunnable() {
									@Override
									public void run(IAnimationTask task) {
										rotX = adjust;
										rotY = 0.0f;
										mTouchAnimationRunning = false;
										parent.launch(BaseTile.this);
									}
								}, 0L);
							addAnimation(rollbackTask);
						}
					}, 0L);

				// Only the Y channel is used here: masterScale goes 1 to 0.95, then a rollback
				// returns it to 1. The X values are not read by the callbacks.
				IAnimationTask diveTask = new AnimationTask2D(AnimationTask.TAGS.TOUCHED, "yy", 10.0f, 10.11f, 1.0f,
					0.95f, 125, new IAnimRunnable() {
						@Override
						public void run(IAnimationTask task) {
							masterScale = task.currentY();
						}
					}, new IAnimRunnable() {
						@Override
						public void run(IAnimationTask task) {
							IAnimationTask rollbackTask = new AnimationTask2D(AnimationTask.TAGS.TOUCHED, "yyy", 10.11f,
								10.0f, 0.95f, 1.0f, 125, new IAnimRunnable() {
									@Override
									public void run(IAnimationTask task) {
										masterScale = task.currentY();
									}
								}, new IAnimRunnable() {
									@Override
									public void run(IAnimationTask task) {
										masterScale = 1.0f;
									}
								}, 0L);
							addAnimation(rollbackTask);
						}
					}, 0L);

				// Both first steps go through addGlobalAnimation, while their rollbacks are queued
				// per tile through addAnimation.
				Animator.mAnimator.addGlobalAnimation(task);
				Animator.mAnimator.addGlobalAnimation(diveTask);
				this.parent.scheduleInvalidate();
				return true;
			}
		}
		return false;
	}

	public boolean isInside(float x, float y) {
		// Hit test against the full current rectangle, including drag, traverse, nudge and depth.
		Rect myRc = calcMyRect();
		return myRc.contains((int) x, (int) y);
	}

	public boolean isInsideWithBorder(float x, float y) {
		// Hit test on the home cell, grown by half a margin on each side. MARGIN / 2 is 6.5, so a
		// left edge of 210 becomes (int) 203.5 = 203 and a right edge of 394 becomes 400.
		Rect myRc = calcMyRectWithoutOffsets();
		myRc.left = (int) (myRc.left - MARGIN / 2.0f);
		myRc.right = (int) (myRc.right + MARGIN / 2.0f);
		myRc.top = (int) (myRc.top - MARGIN / 2.0f);
		myRc.bottom = (int) (myRc.bottom + MARGIN / 2.0f);
		return myRc.contains((int) x, (int) y);
	}

	public boolean isUnpinClicked(float x, float y) {
		// Only a selected tile has the unpin badge. The badge straddles the top-right corner: two
		// thirds of its width inside the right edge and one third of its height above the top.
		// inset(-14) then grows the hit area by 14 pixels per side; a 48-pixel badge gives a
		// 76-pixel square target.
		if (selected) {
			Rect myRc = calcMyRect();
			RectF myUnpinRect = new RectF();
			myUnpinRect.left = myRc.right - parent.unpinBitmap.getWidth() * 2 / 3;
			myUnpinRect.top = myRc.top - parent.unpinBitmap.getHeight() / 3;
			myUnpinRect.right = myUnpinRect.left + parent.unpinBitmap.getWidth();
			myUnpinRect.bottom = myUnpinRect.top + parent.unpinBitmap.getHeight();
			myUnpinRect.inset(-14.0f, -14.0f);
			if (myUnpinRect.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	public boolean isEditTileClicked(float x, float y) {
		// Same badge geometry as isUnpinClicked, but anchored at the top-left corner and using the
		// edit bitmap.
		if (selected) {
			Rect myRc = calcMyRect();
			RectF myUnpinRect = new RectF();
			myUnpinRect.left = myRc.left - parent.editTileBitmap.getWidth() / 3;
			myUnpinRect.top = myRc.top - parent.editTileBitmap.getHeight() / 3;
			myUnpinRect.right = myUnpinRect.left + parent.editTileBitmap.getWidth();
			myUnpinRect.bottom = myUnpinRect.top + parent.editTileBitmap.getHeight();
			myUnpinRect.inset(-14.0f, -14.0f);
			if (myUnpinRect.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called when a dragging operation ends, either by just moving over a tile
	 * 
	 * @param mx
	 * @param my
	 * @param lastTileDraggedOver
	 */
	public void endDrag(float mx, float my, BaseTile lastTileDraggedOver) {
		// Portrait drop logic. It maps the finger to a cell, clamps and validates it, and then
		// either drops into an empty cell or applies the nod shown by the tile dragged over. Every
		// path ends with finalizeDrag or abortDrag, and the nod animations are reset on the
		// success paths.
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			endLandscapeDrag(mx, my, lastTileDraggedOver);
		} else {
			this.getCurrentXYLoc(dragLoc, mx, my);

			// The grid is indexed grid[column][row], as getGrid reads it.
			BaseTile grid[][] = this.parent.calcGrid();

			int newX = dragLoc.x;
			int newY = dragLoc.y;

			int oldMaxY = this.parent.calcMaxYlocOfTiles();

			Log.i(TAG, newX + "," + newY);

			// check upper bound
			if (newY > oldMaxY + 1) {
				newY = oldMaxY + 1;
			}

			// Only columns 0 and 1 and non-negative rows are valid; anything else animates the
			// tile back to its old cell.
			if (newX < 0 || newX > 1 || newY < 0) {
				// its off screen, so we are going to return the tile to its
				// rightful place
				abortDrag();

				this.parent.resetAllNodAnimations();
				return;
			}

			// swapping stuff
			if (lastTileDraggedOver == null) {
				// no swapping/nodding
				// check if we land on another tile
				BaseTile target = getGrid(grid, newX, newY);
				if (target != null) {
					abortDrag();
					this.parent.resetAllNodAnimations();
					return;
				}

				// are we a double-width tile?
				if (getReservedSpace() > 1 && lastTileDraggedOver == null) {
					// if so, is there a tile where our right-hand part will
					// land?
					BaseTile t;
					// A double-width tile also needs the other column of that row free, because it
					// is forced to column 0 further down.
					if (newX == 0) {
						t = getGrid(grid, 1, newY);
					} else {
						t = getGrid(grid, 0, newY);
					}

					if (t != null) {
						// oops.
						abortDrag();
						this.parent.resetAllNodAnimations();
						return;
					}
				}

				// are we a larger tile?
				// if so, test to see if we'll overlap
				if (getReservedSpaceVert() > 1 && lastTileDraggedOver == null) {
					BaseTile t;
					// A tile two rows tall also needs the cell below the drop point free.
					t = getGrid(grid, newX, newY + 1);
					if (t != null) {
						// oops.
						abortDrag();
						this.parent.resetAllNodAnimations();
						return;
					}
				}
			} // end of stuff you need to check if swapping is OFF

			// normal drag end?
			if (lastTileDraggedOver == null) {
				// Double-width tiles always snap to column 0.
				if (getReservedSpace() > 1) {
					// double width
					// must jump to Left side
					newX = 0;
				}
				finalizeDrag(newX, newY);
				this.parent.resetAllNodAnimations();
				this.parent.cleanEmptyRows();
				return;
			}

			/*
			 * If we are here, then there was a tile that we have dragged over
			 * Let's nod!
			 */

			List<BaseTile> tilesAroundMe = this.parent.findTilesAroundMe(lastTileDraggedOver);

			// From here on a tile was dragged over, and its currentNod decides the layout change.
			// The dragged tile then moves to newX, newY, which some cases rewrite.
			switch (lastTileDraggedOver.currentNod) {
			case NOD_LEFT: {
				// NOD_LEFT: the hovered tile shifts one column right. Its right-side neighbours
				// drop into rows opened below it, starting at dx -1 so the first one lands in
				// column 0. Example: hovered at (0,3) with height 1 gives targetRow 4, and a
				// neighbour at (1,3) moves by (-1,1) to (0,4).
				List<BaseTile> tilesOnMyRight = lastTileDraggedOver.getTilesOnRightSide();

				int roomRequired = calcRoom(tilesOnMyRight);

				// Find tiles on right side, and move over.

				// first, compute target Yloc
				int targetRow = lastTileDraggedOver.yLoc + lastTileDraggedOver.getReservedSpaceVert();

				// now move stuff out.
				this.parent.insertEmptyRow(targetRow - 1, roomRequired);
				int dx = -1;
				for (BaseTile t : tilesOnMyRight) {
					t.move(dx++, targetRow - t.yLoc);
				}

				// set our own target
				lastTileDraggedOver.move(1, 0);

				this.parent.resetAllNodAnimations();

				break;
			}
			case NOD_RIGHT: {
				// NOD_RIGHT mirrors NOD_LEFT: the hovered tile shifts one column left, and its
				// left-side neighbours move into rows opened below, starting at dx 0.
				List<BaseTile> tilesOnMyLeft = lastTileDraggedOver.getTilesOnLeftSide();

				int roomRequired = calcRoom(tilesOnMyLeft);

				// Find tiles on left side, and move over. This inserts empty
				// row there if no space
				// first, compute target Yloc
				int targetRow = lastTileDraggedOver.yLoc + lastTileDraggedOver.getReservedSpaceVert();

				// now move stuff out.
				this.parent.insertEmptyRow(targetRow - 1, roomRequired);

				int dx = 0;
				for (BaseTile t : tilesOnMyLeft) {
					t.move(dx++, targetRow - t.yLoc);
				}

				// set our own target
				lastTileDraggedOver.move(-1, 0);

				this.parent.resetAllNodAnimations();

				break;
			}
			case NOD_UP: {
				// we are dropping at the top, lets nod'em up
				List<BaseTile> tilesNextToMe;
				if (lastTileDraggedOver.xLoc == 0) {
					tilesNextToMe = lastTileDraggedOver.getTilesOnRightSide();
				} else {
					tilesNextToMe = lastTileDraggedOver.getTilesOnLeftSide();
				}

				// first, compute target row
				int rowHeight = calcRoom(tilesNextToMe);
				int targetRow = lastTileDraggedOver.yLoc + Math.max(rowHeight, lastTileDraggedOver.getReservedSpaceVert());

				int roomRequired = getReservedSpaceVert();

				// now move stuff out.
				this.parent.insertEmptyRow(targetRow - 1, roomRequired);

				newY = targetRow;

				// Are we a double-wide tile? if so, always jump to beginning of
				// row
				if (getReservedSpace() > 1) {
					newX = 0;
				}

				this.parent.resetAllNodAnimations();

				break;
			}
			case NOD_DOWN: {
				// we are dropping tile to a lower position of another tile
				// Need to shift around
				int roomRequired = getReservedSpaceVert();

				// first, compute target Yloc
				int targetRow = lastTileDraggedOver.yLoc;

				// now move stuff out.
				this.parent.insertEmptyRow(targetRow - 1, roomRequired);

				// set our own target
				newY = targetRow;

				// Are we a double-wide tile? if so, always jump to beginning of
				// row
				if (getReservedSpace() > 1) {
					newX = 0;
				}

				this.parent.resetAllNodAnimations();

				break;
			}
			case JUMP_LEFT: {
				// Jump cases: the hovered tile slides one column aside and the dragged tile takes
				// the drop cell. A tall dragged tile also needs rows inserted through the overload
				// that takes the surrounding tiles.
				lastTileDraggedOver.move(-1, 0);

				if (getReservedSpaceVert() > 1) {
					this.parent.insertEmptyRow(lastTileDraggedOver.yLoc, tilesAroundMe);
				}
				break;
			}
			case JUMP_RIGHT: {
				lastTileDraggedOver.move(1, 0);

				if (getReservedSpaceVert() > 1) {
					this.parent.insertEmptyRow(lastTileDraggedOver.yLoc, tilesAroundMe);
				}
				break;
			}
			default:
				break;
			}

			// The surviving cases share this commit; cleanEmptyRows then removes rows left empty
			// by the move.
			finalizeDrag(newX, newY);
			this.parent.cleanEmptyRows();
		}
	}

	/**
	 * Landscape version of endDrag with the axes swapped: yLoc is the 0 or 1 lane, and xLoc grows
	 * along the scroll axis, clamped to one past the maximum reported by calcMaxYlocOfTiles.
	 */
	private void endLandscapeDrag(float mx, float my, BaseTile lastTileDraggedOver) {
		this.getCurrentXYLoc(dragLoc, mx, my);

		BaseTile grid[][] = this.parent.calcGrid();

		int newX = dragLoc.x;
		int newY = dragLoc.y;

		int oldMaxX = this.parent.calcMaxYlocOfTiles();

		Log.i(TAG, "landscape drag:" + newX + "," + newY);

		// check upper bound
		if (newX > oldMaxX + 1) {
			newX = oldMaxX + 1;
		}

		if (newY < 0 || newY > 1 || newX < 0) {
			abortDrag();
			this.parent.resetAllNodAnimations();
			return;
		}

		// With no tile dragged over, the target cell must be empty.
		if (lastTileDraggedOver == null && getGrid(grid, newX, newY) != null) {
			abortDrag();
			this.parent.resetAllNodAnimations();
			return;
		}

		Log.i(TAG, "Specs:" + getReservedSpace() + " " + getReservedSpaceVert() + " " + lastTileDraggedOver);

		// are we a double-height tile?
		if (getReservedSpaceVert() > 1 && lastTileDraggedOver == null) {
			BaseTile t;
			if (newY == 0) {
				t = getGrid(grid, newX, 1);
			} else {
				t = getGrid(grid, newX, 0);
			}

			if (t != null) {
				abortDrag();
				this.parent.resetAllNodAnimations();
				return;
			}
		}

		// A double-width tile in landscape also covers the next column along the scroll axis.
		if (getReservedSpace() > 1 && lastTileDraggedOver == null && getGrid(grid, newX + 1, newY) != null) {
			abortDrag();
			this.parent.resetAllNodAnimations();
			return;
		}

		// normal drag end?
		if (lastTileDraggedOver == null) {
			if (getReservedSpaceVert() > 1) {
				newY = 0;
			}
			finalizeDrag(newX, newY);
			this.parent.resetAllNodAnimations();
			this.parent.cleanEmptyRows();
			return;
		}

		List<BaseTile> tilesAroundMe = this.parent.findTilesAroundMe(lastTileDraggedOver);

		Log.i(TAG, "landscape: " + tilesAroundMe + " " + lastTileDraggedOver.currentNod);

		switch (lastTileDraggedOver.currentNod) {
		// NOD_LEFT in landscape: the dragged tile takes the hovered tile's column after columns
		// for its own width are inserted there.
		case NOD_LEFT: {
			int roomRequired = getReservedSpace();

			int targetCol = lastTileDraggedOver.xLoc;

			this.parent.insertEmptyRow(targetCol - 1, roomRequired);

			newX = targetCol;

			if (getReservedSpaceVert() > 1) {
				newY = 0;
			}

			this.parent.resetAllNodAnimations();

			break;
		}
		case NOD_RIGHT: {
			// NOD_RIGHT in landscape works like portrait NOD_UP: the dragged tile goes just past
			// the band made by the hovered tile and its lane neighbours.
			List<BaseTile> tilesNextToMe;
			if (lastTileDraggedOver.yLoc == 0) {
				tilesNextToMe = lastTileDraggedOver.getTilesOnLeftSide();
			} else {
				tilesNextToMe = lastTileDraggedOver.getTilesOnRightSide();
			}
			Log.i(TAG, "tilesNextToMe=" + tilesNextToMe);

			int rowHeight = calcRoom(tilesNextToMe);
			int targetRow = lastTileDraggedOver.xLoc + Math.max(rowHeight, lastTileDraggedOver.getReservedSpace());

			int roomRequired = getReservedSpace();
			Log.i(TAG, "rowHeight=" + rowHeight);

			this.parent.insertEmptyRow(targetRow - 1, roomRequired);

			newX = targetRow;

			if (getReservedSpaceVert() > 1) {
				newY = 0;
			}

			this.parent.resetAllNodAnimations();

			break;
		}
		case NOD_UP: {
			Log.i(TAG, "*************** NNNNNNNNNNNNNNNNOD UP");
			// NOD_UP in landscape: the hovered tile's right-side neighbours move into columns
			// opened after it. The first keeps its lane and each later one shifts one lane further
			// up through dx--; the hovered tile itself moves up one lane.
			List<BaseTile> tilesOnMyRight = lastTileDraggedOver.getTilesOnRightSide();

			int roomRequired = calcRoom(tilesOnMyRight);
			Log.i(TAG, "tiles on top:" + tilesOnMyRight);

			int targetRow = lastTileDraggedOver.xLoc + lastTileDraggedOver.getReservedSpace();

			this.parent.insertEmptyRow(targetRow - 1, roomRequired);

			int dx = 0;
			for (BaseTile t : tilesOnMyRight) {
				Log.i(TAG, "Moving " + t + " from " + t.xLoc + "," + t.yLoc + " -> " + (targetRow - t.xLoc) + ","
					+ dx);
				t.move(targetRow - t.xLoc, dx--);
			}

			lastTileDraggedOver.move(0, -1);

			this.parent.resetAllNodAnimations();

			break;
		}
		case NOD_DOWN: {
			// NOD_DOWN in landscape mirrors NOD_UP with the left-side neighbours, and the hovered
			// tile moves down one lane.
			List<BaseTile> tilesOnMyLeft = lastTileDraggedOver.getTilesOnLeftSide();

			int roomRequired = calcRoom(tilesOnMyLeft);

			int targetRow = lastTileDraggedOver.xLoc + lastTileDraggedOver.getReservedSpace();

			this.parent.insertEmptyRow(targetRow - 1, roomRequired);

			int dx = 0;
			for (BaseTile t : tilesOnMyLeft) {
				t.move(targetRow - t.xLoc, dx--);
			}

			lastTileDraggedOver.move(0, 1);

			this.parent.resetAllNodAnimations();

			break;
		}
		case JUMP_UP: {
			// Jump cases in landscape: the hovered tile changes lane, and a tall dragged tile also
			// gets columns inserted.
			lastTileDraggedOver.move(0, -1);

			if (getReservedSpaceVert() > 1) {
				this.parent.insertEmptyRow(lastTileDraggedOver.xLoc, tilesAroundMe);
			}
			break;
		}
		case JUMP_DOWN: {
			lastTileDraggedOver.move(0, 1);

			if (getReservedSpaceVert() > 1) {
				this.parent.insertEmptyRow(lastTileDraggedOver.xLoc, tilesAroundMe);
			}
			break;
		}
		default:
			break;
		}

		finalizeDrag(newX, newY);
		this.parent.cleanEmptyRows();
	}

	/**
	 * Returns the tile at the (x,y) grid position, unless it is the selected
	 * tile
	 * 
	 * @param grid
	 *            the grid to operate on
	 * @param x
	 *            element x
	 * @param y
	 *            element y
	 * @return the base tile element associated with the grid at the (x,y)
	 *         position or null if it could not be found
	 */
	private BaseTile getGrid(BaseTile grid[][], int x, int y) {
		// Returns null outside the grid and for the selected tile, so the dragged tile's own cell
		// reads as free. Portrait accepts column 0 or 1 and a row below grid[x].length.
		BaseTile toReturn = null;
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			toReturn = getGridLandscape(grid, x, y);
		} else {
			if (x >= 0 && x < 2 && y >= 0 && y < grid[x].length && grid[x][y] != this.parent.selectedTile) {
				toReturn = grid[x][y];
			}
		}
		return toReturn;
	}

	/**
	 * Gets grid location in landscape mode
	 * 
	 * @param grid
	 * @param x
	 * @param y
	 * @return the base tile reference to the grid
	 */
	private BaseTile getGridLandscape(BaseTile grid[][], int x, int y) {
		BaseTile toReturn = null;
		// Landscape bounds: lane y must be 0 or 1, and x must be below grid.length.
		if (y >= 0 && y < 2 && x >= 0 && x < grid.length && grid[x][y] != this.parent.selectedTile) {
			toReturn = grid[x][y];
		}
		return toReturn;
	}

	/**
	 * called when a finger on screen is dragging the tile, starting at dx,dy
	 * 
	 * @param dx
	 * @param dy
	 * @param mx
	 * @param my
	 */
	public boolean drag(float dx, float dy, float mx, float my) {
		// Moves the tile by one drag step. The first call enters drag mode and seeds dragX and
		// dragY from the cell origin, with holdingOffset taken from the current scroll, so the
		// tile stays where it was drawn. The step is accepted only if the finger is still inside
		// the moved rectangle; otherwise it returns false and leaves the tile where it is.
		Rect myRc = calcMyRect();

		if (!dragging) {
			dragging = true;

			// calculate dragging offset
			float left = LEFT_MARGIN + this.xLoc * (MARGIN + TILE_WIDTH);
			float top = TOP_MARGIN + this.yLoc * (MARGIN + TILE_WIDTH);

			holdingOffset = this.parent.yScrollOffset;

			this.dragX = left;
			this.dragY = top;

			this.initialXloc = this.xLoc;
			this.initialYloc = this.yLoc;
		}

		// return true, if and only if we were dragging onto ourselves?
		myRc.offset((int) -dx, (int) -dy);

		if (myRc.contains((int) mx, (int) my)) {
			dragX -= dx;
			dragY -= dy;

			dragPoint.x = mx;
			dragPoint.y = my;

			this.parent.scheduleInvalidate();

			return true;
		}

		Log.i(TAG, myRc + " not in " + mx + "," + my);

		return false;
	}

	/**
	 * Frees the bitmap and deletes this tile's image, background, background-URL and launch-data
	 * files. The parent must be attached, because its Context is used.
	 */
	public void dispose() {
		permaRecycle();

		// remove ourselves
		this.parent.getContext().deleteFile("tile_" + id + ".png");
		this.parent.getContext().deleteFile("tile_" + id + "_bkg.png");
		this.parent.getContext().deleteFile("tile_" + id + "_bmapurl");
		this.parent.getContext().deleteFile(getLaunchDataFileName());
	}

	/*
	 * ----------------------------------
	 */

	public int getId() {
		return id;
	}

	public abstract int getReservedSpace();

	/** Compute if we need an additional row to the bottom */
	public abstract int getReservedSpaceVert();

	/**
	 * Launches the tile. A stored shortcut intent takes priority. Otherwise an explicit launcher
	 * intent for pkgName and appName is built, with extras listing every tile in LaunchDb that
	 * matches the same app. With neither, a toast is shown and the view restored.
	 */
	public void launchActivity() {
		if (hasLaunchData()) {
			launchShortcut();
		} else if (pkgName != null && appName != null) {
			LaunchDb.MatchingTile nMatches[] = LaunchDb
				.getInstance(this.parent.getContext()).findAllMatchingTiles(appName, pkgName);
			String tokens[] = new String[nMatches.length];
			String sizes[] = new String[tokens.length];
			// For each matching tile: its database id is encrypted through Secrets, using the
			// application context cast to IRandomBuffer, then Base64-encoded. Its size hint is
			// written as "<x>x<y>" from its reserved cells, for example "2x1".
			for (int n = 0; n < nMatches.length; n++) {
				String ncStr = Integer.toString(nMatches[n].mId);
				byte[] sekret = Secrets.encrypt(
					(IRandomBuffer) this.parent.getContext().getApplicationContext(), ncStr);
				tokens[n] = Base64.encode(sekret);
				sizes[n] = nMatches[n].mReservedX + "x" + nMatches[n].mReservedY;
			}

			Log.i(TAG, "pkg=" + pkgName + "  app=" + appName);
			ComponentName comp = new ComponentName(pkgName, appName);
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.setComponent(comp);
			
			launchIntent.putExtra("L7_MAGIC_TOKEN", tokens);
			launchIntent.putExtra("L7_TILE_COLOR_HINT", this.tileColor);
			launchIntent.putExtra("L7_TILE_SIZE_HINT", sizes);

			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				// The context must be an Activity for this cast. Passing 0, 0 to
				// overridePendingTransition turns off the window transition.
				this.parent.getContext().startActivity(launchIntent);
				((Activity) this.parent.getContext()).overridePendingTransition(0, 0);
			} catch (Exception e) {
				// On a failed start: the constant animator is stopped, a toast is shown if
				// enabled, and restoreAll(true) brings the tiles back.
				this.parent.startConstantAnimator(false);
				// we'll get here if the application is not installed!
				Log.e("gllauncher", "Failed to start", e);

				if (TestView.showToast) {
					Toast.makeText(this.parent.getContext(), R.string.failedToStart, Toast.LENGTH_SHORT).show();
				}

				// finish it up
				this.parent.restoreAll(true);
			}

		} else {
			Log.e("gllauncher", "No launch details exist: " + appName + " " + pkgName);

			WPToast.makeText_3(this.parent.getContext(), "No application defined.", Toast.LENGTH_LONG).show();
			this.parent.restoreAll(true);

		}
	}
	
	/**
	 * Hashes the string's default-charset bytes with MD5 and appends each byte's hex digits;
	 * returns an empty string when MD5 is unavailable.
	 */
	String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			Log.w("gllauncher", "No Algorithm", e);
		}
		return "";
	}

	private boolean hasLaunchData() {
		return hasLaunchData(parent.getContext());
	}

	/**
	 * Launch data counts as present when the tile_<id>.launchdata file exists in the app's private
	 * files directory.
	 */
	public boolean hasLaunchData(Context my) {
		Log.i("gllauncher", "Checking for " + my.getFileStreamPath(getLaunchDataFileName()));
		return my.getFileStreamPath(getLaunchDataFileName()).exists();
	}

	/**
	 * Reads only the first block of the launch-data file (see setLaunchData for the layout) and
	 * starts the Intent stored there. A length of 0 means no intent was stored; then nothing
	 * starts and the failure path is not taken.
	 */
	private void launchShortcut() {
		ObjectInputStream ois = null;
		try {
			// ObjectInputStream expects the stream header written by ObjectOutputStream, so this
			// file must come from setLaunchData.
			ois = new ObjectInputStream(this.parent.getContext().openFileInput(getLaunchDataFileName()));

			byte data[];
			int nullLen = ois.readInt();

			if (nullLen > 0) {
				data = new byte[nullLen];
				ois.readFully(data, 0, nullLen);
				Log.i("gllauncher", "Parcel data read.. " + nullLen + " " + data.length + " bytes");

				// marshall it
				Parcel p = Parcel.obtain();
				p.unmarshall(data, 0, nullLen);
				// unmarshall leaves the read position at the end of the data, so it must be
				// rewound before createFromParcel.
				p.setDataPosition(0);
				Intent i = Intent.CREATOR.createFromParcel(p);
				Log.i("gllauncher", "unmarshalled parcel is " + i);
				this.parent.getContext().startActivity(i);
			}
		} catch (Exception e) {
			Log.e("gllauncher", "Failed to read launch data.", e);
			this.parent.startConstantAnimator(false);

			if (TestView.showToast) {
				Toast.makeText(this.parent.getContext(), R.string.failedToStart, Toast.LENGTH_SHORT).show();
			}

			// finish it up
			this.parent.restoreAll(true);
		} finally {
			if (ois != null) {
				try {
					ois.close();
					ois = null;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Replaces tileBitmap with a fresh blank bitmap. The old one is recycled unless allowRecycle
	 * is false. On OutOfMemoryError it runs one gc and retries; if that also fails, tileBitmap
	 * stays null.
	 */
	public void rebuildIcon() {
		if (tileBitmap != null && !tileBitmap.isRecycled() && this.allowRecycle) {
			BitmapFactory.recycle(tileBitmap);
		}
		tileBitmap = null;

		try {
			tileBitmap = createTileBitmap();
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				tileBitmap = createTileBitmap();
			} catch (OutOfMemoryError ex) {
				Log.e(TAG, "OOM at rebuildIcon()");
			}
		}
	}

	public Bitmap getTileBitmap() {
		return tileBitmap;
	}

	/**
	 * Brings the tile back to full view. In ANIM_FLY mode, alpha goes 0 to 255 while masterRotY
	 * turns 90 to 0 over 225 ms. In ANIM_FADE mode only alpha changes, over 175 ms. In any other
	 * mode the end state is applied at once. Each path ends with the tile on PLANE_Z, unselected,
	 * and widget views restored.
	 */
	public void fadeIn(int delay, boolean setOrientation) {
		if (setOrientation) {
			// Tiles wider than one cell are not turned sideways: at 90 or 270 degrees they keep
			// rotZ 0, matching setOrientation, which refuses those angles for them.
			if (getTileWidth() <= TILE_WIDTH) {
				rotZ = this.parent.getCurrentOrientation();
			} else {
				int ori = this.parent.getCurrentOrientation();

				if (ori == 90 || ori == 270) {
					rotZ = 0.0f;
				} else {
					rotZ = this.parent.getCurrentOrientation();
				}
			}
		} else {
			rotZ = 0;
		}

		if (TestView.currentAnimationMode == TestView.AnimationState.ANIM_FLY) {
			// fade in
			AnimationTask2D task = new AnimationTask2D(AnimationTask.TAGS.FADEIN, "b1", 90.0f, 0.0f, 0.0f, 255.0f, 225,
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						baseAlphaProtected = (int) task.currentY();
						masterRotY = task.currentX();
					}
				}, new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						baseAlphaProtected = 255;
						masterRotY = 0;
						Z = PLANE_Z;
						selected = false;
						dragging = false;

						if (BaseTile.this instanceof WidgetHub) {
							// restore widget view

							((WidgetHub) BaseTile.this).restoreWidgetView();
						} else if (BaseTile.this instanceof WidgetTile) {
							// restore widget view
							((WidgetTile) BaseTile.this).restoreWidgetView();
						}
					}
				}, delay);

			addAnimation(task);
		} else if (TestView.currentAnimationMode == TestView.AnimationState.ANIM_FADE) {
			AnimationTask task = new AnimationTask(AnimationTask.TAGS.FADEIN, 0, 255, 175, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					baseAlphaProtected = (int) task.currentX();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					baseAlphaProtected = 255;
					Z = PLANE_Z;
					selected = false;
					dragging = false;

					if (BaseTile.this instanceof WidgetHub) {
						// restore widget view
						((WidgetHub) BaseTile.this).restoreWidgetView();
					} else if (BaseTile.this instanceof WidgetTile) {
						// restore widget view
						((WidgetTile) BaseTile.this).restoreWidgetView();
					}
				}
			}, delay);

			addAnimation(task);
		} else {
			baseAlphaProtected = 255;
			Z = PLANE_Z;
			selected = false;
			dragging = false;

			if (BaseTile.this instanceof WidgetHub) {
				// restore widget view
				((WidgetHub) BaseTile.this).restoreWidgetView();
			} else if (BaseTile.this instanceof WidgetTile) {
				// restore widget view
				((WidgetTile) BaseTile.this).restoreWidgetView();
			}
		}
	}

	/**
	 * Fly-in: masterRotY goes from -60 to 0 with easingOut over currentFlyAnimDelay + 100 ms, and
	 * the global animation state is set to FLY. Alpha ramps up during the first 19 percent of the
	 * time: at nT 0.1 it is (int) (0.1 * 5 * 255) = 127, and from nT 0.19 on it is 255.
	 */
	public void newFlyIn(int delay, float from) {
		Animator.mAnimState = TileAnimState.FLY;

		IAnimationTask task = new AnimationTask(AnimationTask.TAGS.FLYIN, -60, 0.0f,
			TestView.currentFlyAnimDelay + 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					masterRotY = task.currentX();

					float nT = ((AnimationTask) task).normalizedTime;
					if (nT < 0.19f) {
						baseAlphaProtected = (int) (nT * 5.0f * 255.0f);
					} else {
						baseAlphaProtected = 255;
					}

					if (nT < 0.75f) {
						float f = (0.75f - nT);
					}

				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					masterRotY = 0.0f;
					runX = 0.0f;
					selected = false;
					dragging = false;
				}
			}, delay);

		((AnimationTask) task).interp = easingOut;

		addAnimation(task, false);
	}

	/**
	 * Fly-out: masterRotY goes from 0 to -60 with easingIN. Alpha stays 255 until nT 0.81, then
	 * falls as (1 - nT) * 5 * 255, which is 127 at nT 0.9, clamped at 0. The end callback releases
	 * the shadow and leaves masterRotY at -90.
	 */
	public void newFlyOut(int delay) {
		runX = 0.0f;
		Animator.mAnimState = TileAnimState.FLY;

		IAnimationTask task = new AnimationTask(AnimationTask.TAGS.FLYOUT, 0, -60, TestView.currentFlyAnimDelay,
			new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					masterRotY = task.currentX();

					float nT = ((AnimationTask) task).normalizedTime;
					if (nT > 0.81f) {
						baseAlphaProtected = (int) ((1.0f - nT) * 5.0f * 255.0f);

						if (baseAlphaProtected < 0) {
							baseAlphaProtected = 0;
						}
					} else {
						baseAlphaProtected = 0xff;
					}
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					releaseShadowBitmap();
					masterRotY = -90.0f;
					runX = 0.0f;
				}
			}, delay);

		((AnimationTask) task).interp = easingIN;

		addAnimation(task, false);
	}

	/**
	 * Alpha goes from 255 to 0 over currentFlyAnimDelay; the shadow bitmap is released once fully
	 * faded.
	 */
	public void newFadeOut(int delay) {
		IAnimationTask task2 = new AnimationTask(AnimationTask.TAGS.FADEOUT, 255, 0, TestView.currentFlyAnimDelay,
			new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					baseAlphaProtected = (int) task.currentX();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					releaseShadowBitmap();

					baseAlphaProtected = 0x0;
				}

			}, delay);

		addAnimation(task2, true);
	}

	/**
	 * Alpha goes from 0 to 255 over currentFlyAnimDelay; unlike fadeIn, rotation, depth and
	 * selection are left as they are.
	 */
	public void newFadeIn(int delay) {
		IAnimationTask task2 = new AnimationTask(AnimationTask.TAGS.FADEIN, 0, 255, TestView.currentFlyAnimDelay,
			new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					baseAlphaProtected = (int) task.currentX();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					baseAlphaProtected = 0xff;
				}
			}, delay);

		addAnimation(task2, true);
	}

	/**
	 * Hides the tile according to the animation mode. ANIM_FLY turns masterRotY from 0 to -90
	 * while fading over 250 ms, ANIM_FADE only fades over 175 ms, and other modes set alpha to 0
	 * at once.
	 */
	public void fadeOut(int delay) {
		if (TestView.currentAnimationMode == TestView.AnimationState.ANIM_FLY) {
			int from = 255;
			int to = 0;

			IAnimationTask task = new AnimationTask2D(AnimationTask.TAGS.FADEOUT, "b2", 0, -90, from, to, 250,
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						baseAlphaProtected = (int) task.currentY();

						masterRotY = task.currentX();
					}
				}, new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						baseAlphaProtected = 0x0;
						masterRotY = -90;
					}
				}, delay);

			addAnimation(task);
		} else if (TestView.currentAnimationMode == TestView.AnimationState.ANIM_FADE) {
			IAnimationTask task = new AnimationTask(AnimationTask.TAGS.FADEOUT, 255, 0, 175, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					baseAlphaProtected = (int) task.currentX();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					baseAlphaProtected = 0x0;
				}
			}, delay);

			addAnimation(task);
		} else {
			baseAlphaProtected = 0x0;
		}
	}

	/**
	 * Recycle function to recycle and clean up the bitmap
	 */
	public void recycle() {
		// rebuildIcon can create the bitmap again after this.
		if (tileBitmap != null) {
			Log.d(TAG, "tile " + this + " recycle()");
			BitmapFactory.recycle(tileBitmap);
		}
		tileBitmap = null;
	}

	/**
	 * Hard recycling of bitmap that cannot be recreated when view is being destroyed.
	 */
	public void permaRecycle() {
		if (tileBitmap != null) {
			BitmapFactory.recycle(tileBitmap);
			tileBitmap = null;
		}
	}

	/**
	 * Scales a size given for density 1.5 to the current density. mkUnit(30) is 20 pixels at
	 * density 1.0, 30 at 1.5 and 60 at 3.0.
	 */
	protected float mkUnit(float oldUnit) {
		return ViewGlobals.DENSITY * oldUnit / 1.5f;
	}

	/**
	 * Puts the tile immediately into its visible resting state using the current orientation,
	 * applying the same wide-tile rule as fadeIn. Unlike restore, it neither releases the shadow
	 * nor schedules a redraw.
	 */
	public void makeVisible() {
		setBaseAlpha(255);
		masterRotY = 0;
		rotX = 0;
		rotY = 0;

		int ori = this.parent.getCurrentOrientation();

		if (getTileWidth() <= TILE_WIDTH) {
			rotZ = ori;
		} else {
			if (ori == 0 || ori == 180) {
				rotZ = ori;
			} else {
				rotZ = 0;
			}
		}
		rotationInProgress = false;

		Z = PLANE_Z;
		selected = false;
		dragging = false;

		if (BaseTile.this instanceof WidgetHub) {
			// restore widget view
			((WidgetHub) this).restoreWidgetView();
		} else if (BaseTile.this instanceof WidgetTile) {
			// restore widget view
			((WidgetTile) this).restoreWidgetView();
		}
	}

	/**
	 * With applyFade, this delegates to fadeIn. Otherwise it applies the resting state at once,
	 * releases the shadow bitmap and schedules a redraw.
	 */
	public void restore(boolean applyFade, int delay, boolean setOrientation) {
		if (applyFade == true) {
			fadeIn(delay, setOrientation);
		} else {
			setBaseAlpha(255);
			masterRotY = 0;
			rotX = 0;
			rotY = 0;

			if (setOrientation) {
				int ori = this.parent.getCurrentOrientation();

				if (getTileWidth() <= TILE_WIDTH) {
					rotZ = ori;
				} else {
					if (ori == 0 || ori == 180) {
						rotZ = ori;
					} else {
						rotZ = 0;
					}
				}
			} else {
				rotZ = 0;
			}
			rotationInProgress = false;

			Z = PLANE_Z;
			selected = false;
			dragging = false;

			if (BaseTile.this instanceof WidgetHub) {
				// restore widget view
				((WidgetHub) this).restoreWidgetView();
			} else if (BaseTile.this instanceof WidgetTile) {
				// restore widget view
				((WidgetTile) this).restoreWidgetView();
			}
			releaseShadowBitmap();

			this.parent.scheduleInvalidate();
		}
	}

	/**
	 * Visible means the current rectangle overlaps the screen. Rect.intersect clips calcRect in
	 * place, so lastCalculatedPosition receives the top-left of the visible part only. It returns
	 * false while the screen size is unknown.
	 */
	public boolean isVisible() {
		if (this.parent.screenSize != null) {
			Rect myRc = calcMyRect();
			if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
				if (myRc.intersect(0, 0, this.parent.screenSize.x, this.parent.screenSize.y)) {
					lastCalculatedPosition.x = myRc.left;
					lastCalculatedPosition.y = myRc.top;
					return true;
				}
			} else {
				// if in landscape mode, then switch x and y coordinates
				if (myRc.intersect(0, 0, this.parent.screenSize.y, this.parent.screenSize.x)) {
					lastCalculatedPosition.x = myRc.left;
					lastCalculatedPosition.y = myRc.top;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Hides the tile
	 */
	public void hide() {
		// Makes the tile transparent and puts it back on PLANE_Z without animation; rotation is
		// left untouched.
		this.setBaseAlpha(0);
		selected = false;
		this.Z = BaseTile.PLANE_Z;
	}

	public int getBaseAlpha() {
		return baseAlphaProtected;
	}

	public void setBaseAlpha(int value) {
		this.baseAlphaProtected = value;
	}

	/**
	 * Reads one tile in the text format written by export and stores it in LaunchDb. It returns
	 * false when the stream ends before a required field. Each prefix is cut off by its length
	 * without being checked, and a malformed number throws NumberFormatException to the caller.
	 */
	public static boolean importTile(Context context, BufferedReader br) throws Exception {
		String nextLine;

		if ((nextLine = br.readLine()) == null) {
			return false;
		}

		int type = Integer.parseInt(nextLine.substring("TILE_TYPE:".length()));

		// Read X location
		if ((nextLine = br.readLine()) == null) {
			return false;
		}

		int xloc = Integer.parseInt(nextLine.substring("TILE_X:".length()));

		// Read Y location
		if ((nextLine = br.readLine()) == null) {
			return false;
		}

		int yloc = Integer.parseInt(nextLine.substring("TILE_Y:".length()));

		// Title
		if ((nextLine = br.readLine()) == null) {
			return false;
		}

		String title = nextLine.substring("TILE_TITLE:".length());

		// App
		if ((nextLine = br.readLine()) == null) {
			return false;
		}

		String app = nextLine.substring("TILE_APP:".length());

		// Pkg
		if ((nextLine = br.readLine()) == null) {
			return false;
		}

		String pkg = nextLine.substring("TILE_PKG:".length());

		// Icon
		if ((nextLine = br.readLine()) == null) {
			return false;
		}

		String icon = nextLine.substring("TILE_ICON:".length());

		// Widget id
		int widgetId = 0;
		boolean widgetIsTransparent = false;

		// widget tile types carry widget id and transparency
		if (type == 14 || type == 13 || type == 16 || type == 15) {
			if ((nextLine = br.readLine()) == null) {
				return false;
			}

			widgetId = Integer.parseInt(nextLine.substring("TILE_WIDGETID:".length()));

			// Widget (Frame) transparency
			if ((nextLine = br.readLine()) == null) {
				return false;
			}

			String widgetBool = nextLine.substring("TILE_WIDGETTRANS:".length());
			if ("true".equalsIgnoreCase(widgetBool)) {
				widgetIsTransparent = true;
			}
		}

		// Read one for the tile end
		nextLine = br.readLine();
		Log.i(TAG, "Tile END:" + nextLine);

		// export writes a null icon as the text "null", which is mapped back to null here. Types 1
		// and 2 with no icon get bundled asset icons.
		String finalIcon = "null".equals(icon) ? null : icon;
		int finalIconId = 0;

		if (finalIcon == null && type == 1) {
			finalIcon = "file:///android_asset/myicons/Phone.png";
		} else if (finalIcon == null && type == 2) {
			finalIcon = "file:///android_asset/myicons/Text.png";
		}

		// Save to DB
		long tileId = LaunchDb.getInstance(context).insertIcon(xloc, yloc, title, finalIconId, type, app, pkg,
			finalIcon);

		// set widget id
		if (widgetId > 0) {
			LaunchDb.getInstance(context).setWidgetTileInfo((int) tileId, widgetId,
				widgetIsTransparent ? "transparent" : "theme");
		}
		return true;
	}

	/**
	 * Room a row of neighbours needs: 0 for an empty list, otherwise the largest reserved height,
	 * but at least 1; landscape uses widths. Heights 1 and 2 give 2.
	 */
	private int calcRoom(List<BaseTile> tilesNextToMe) {
		int room = 0;

		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			room = calcRoomLandscape(tilesNextToMe);
		} else {
			if (tilesNextToMe.size() == 0) {
				room = 0;
			} else {
				room = 1;
				for (BaseTile t : tilesNextToMe) {
					room = Math.max(t.getReservedSpaceVert(), room);
				}
			}
		}
		return room;
	}

	private int calcRoomLandscape(List<BaseTile> tilesNextToMe) {
		int room = 0;

		if (tilesNextToMe.size() == 0) {
			room = 0;
		} else {
			room = 1;
			for (BaseTile t : tilesNextToMe) {
				room = Math.max(t.getReservedSpace(), room);
			}
		}
		return room;
	}

	/**
	 * Animates dragX and dragY over 100 ms to the target cell, adding holdingOffset minus the live
	 * scroll. calcMyRect subtracts holdingOffset while dragging, so the tile ends exactly at the
	 * cell minus the live scroll. Example: holdingOffset 100 and scroll 300 give a target shifted
	 * by -200, which is drawn at cell - 300. xLoc and yLoc change only when the animation ends.
	 */
	private void finalizeDrag(final int xLoc, final int yLoc) {
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
			AnimationTask2D task = new AnimationTask2D(AnimationTask.TAGS.UNSPECIFIED, "a2", dragX, LEFT_MARGIN
				+ (MARGIN + TILE_WIDTH) * xLoc, dragY, TOP_MARGIN + (MARGIN + TILE_WIDTH) * yLoc
				+ (holdingOffset - this.parent.yScrollOffset), 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					dragX = task.currentX();
					dragY = task.currentY();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					BaseTile.this.xLoc = xLoc;
					BaseTile.this.yLoc = yLoc;

					tileReachedFinalLocation();
				}
			});

			addAnimation(task);
		} else {
			AnimationTask2D task = new AnimationTask2D(AnimationTask.TAGS.UNSPECIFIED, "a2", dragX, LEFT_MARGIN
				+ (MARGIN + TILE_WIDTH) * xLoc + (holdingOffset - this.parent.yScrollOffset), dragY, TOP_MARGIN
				+ (MARGIN + TILE_WIDTH) * yLoc, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					dragX = task.currentX();
					dragY = task.currentY();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					BaseTile.this.xLoc = xLoc;
					BaseTile.this.yLoc = yLoc;

					Log.i(TAG, "**** tile has finished into loc " + xLoc + "," + yLoc);
					tileReachedFinalLocation();
				}
			});

			addAnimation(task);
		}
	}

	/**
	 * Hook run after a drop has committed the new cell; the default does nothing.
	 */
	protected void tileReachedFinalLocation() {
	}

	/**
	 * Animates the dragged tile back to its unchanged cell using the same scroll compensation as
	 * finalizeDrag; xLoc and yLoc are not touched.
	 */
	private void abortDrag() {
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
			AnimationTask2D task = new AnimationTask2D(AnimationTask.TAGS.UNSPECIFIED, "a1", dragX, LEFT_MARGIN
				+ xLoc * (MARGIN + TILE_WIDTH), dragY, TOP_MARGIN + yLoc * (MARGIN + TILE_WIDTH)
				+ (holdingOffset - this.parent.yScrollOffset), 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					dragX = task.currentX();
					dragY = task.currentY();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
				}
			});

			addAnimation(task);
		} else {
			AnimationTask2D task = new AnimationTask2D(AnimationTask.TAGS.UNSPECIFIED, "a1", dragX, LEFT_MARGIN
				+ xLoc * (MARGIN + TILE_WIDTH) + (holdingOffset - this.parent.yScrollOffset), dragY, TOP_MARGIN
				+ yLoc * (MARGIN + TILE_WIDTH), 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					dragX = task.currentX();
					dragY = task.currentY();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
				}
			});

			addAnimation(task);
		}
	}

	/**
	 * Slides this tile sideways by nudging backgroundOffset.x from 0 to 93 over 100 ms, after
	 * easing out any up or down nod. jumpLeft uses -83, and jumpDown and jumpUp move
	 * backgroundOffset.y by 45 and -45.
	 */
	public void jumpRight() {
		if (currentNod != NodTypes.JUMP_RIGHT) {
			resetXrot();

			currentNod = NodTypes.JUMP_RIGHT;

			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, 0, 93, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					backgroundOffset.x = task.currentX();
				}
			}, null);

			addAnimation(tmp);

		}
	}

	public void jumpLeft() {
		if (currentNod != NodTypes.JUMP_LEFT) {
			resetXrot();

			currentNod = NodTypes.JUMP_LEFT;

			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, 0, -83, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					backgroundOffset.x = task.currentX();
				}
			}, null);

			addAnimation(tmp);

		}
	}

	public void jumpDown() {
		if (currentNod != NodTypes.JUMP_DOWN) {
			resetXrot();

			currentNod = NodTypes.JUMP_DOWN;

			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, 0, 45, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					backgroundOffset.y = task.currentX();
				}
			}, null);

			addAnimation(tmp);
		}
	}

	public void jumpUp() {
		if (currentNod != NodTypes.JUMP_UP) {
			resetXrot();

			currentNod = NodTypes.JUMP_UP;

			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, 0, -45, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					backgroundOffset.y = task.currentX();
				}
			}, null);

			addAnimation(tmp);
		}
	}

	/**
	 * Turns rotY from 0 to -20 over 100 ms, after easing out any rotX nod, and marks the global
	 * animation state as NOD. nodRight uses +20.
	 */
	public void nodLeft() {
		if (currentNod != NodTypes.NOD_LEFT) {
			resetXrot();

			currentNod = NodTypes.NOD_LEFT;
			Animator.mAnimState = TileAnimState.NOD;

			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, 0, -20, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotY = task.currentX();
				}
			}, null);

			addAnimation(tmp);
		}
	}

	public void nodRight() {
		if (currentNod != NodTypes.NOD_RIGHT) {
			resetXrot();

			currentNod = NodTypes.NOD_RIGHT;
			Animator.mAnimState = TileAnimState.NOD;

			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, 0, 20, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotY = task.currentX();
				}
			}, null);

			addAnimation(tmp);
		}

	}

	/**
	 * Turns rotX from 0 to -20, after easing out rotY and any sideways jump; nodDown uses +20.
	 */
	public void nodUp() {
		if (currentNod != NodTypes.NOD_UP) {
			resetYrot();
			resetJump();

			currentNod = NodTypes.NOD_UP;
			Animator.mAnimState = TileAnimState.NOD;

			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, 0, -20, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotX = task.currentX();
				}
			}, null);

			addAnimation(tmp);
		}
	}

	public void nodDown() {
		if (currentNod != NodTypes.NOD_DOWN) {
			resetYrot();
			resetJump();
			Animator.mAnimState = TileAnimState.NOD;

			currentNod = NodTypes.NOD_DOWN;

			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, 0, 20, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotX = task.currentX();
				}
			}, null);

			addAnimation(tmp);
		}

	}

	/**
	 * Animates each non-zero offset back to 0 over 100 ms, and the end callback snaps it to
	 * exactly 0.
	 */
	protected void resetJump() {
		if (this.backgroundOffset.x != 0) {
			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, this.backgroundOffset.x, 0, 100,
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						backgroundOffset.x = task.currentX();
					}
				}, new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						backgroundOffset.x = 0;
					}
				});

			addAnimation(tmp);
		}

		if (this.backgroundOffset.y != 0) {
			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, this.backgroundOffset.y, 0, 100,
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						backgroundOffset.y = task.currentX();
					}
				}, new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						backgroundOffset.y = 0;
					}
				});

			addAnimation(tmp);
		}
	}

	/**
	 * Animates rotX back to 0 over 100 ms; it does nothing when rotX is already 0. resetYrot does
	 * the same for rotY.
	 */
	protected void resetXrot() {
		if (this.rotX != 0) {
			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, this.rotX, 0, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotX = task.currentX();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotX = 0;
				}
			});

			addAnimation(tmp);
		}
	}

	protected void resetYrot() {
		if (this.rotY != 0) {
			IAnimationTask tmp = new AnimationTask(AnimationTask.TAGS.NODDING, this.rotY, 0, 100, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotY = task.currentX();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotY = 0;
				}
			});

			addAnimation(tmp);
		}
	}

	/**
	 * Clears whatever nod or jump is showing, and only when one is set.
	 */
	public void resetNodAnimation() {
		if (currentNod != NodTypes.NONE) {
			resetYrot();
			resetXrot();
			resetJump();

			currentNod = NodTypes.NONE;
		}
	}

	/**
	 * Slides the tile by dx, dy cells over 150 ms, then commits xLoc and yLoc. The target
	 * subtracts backgroundOffset because calcMyRect adds it back while a selection exists. For
	 * example, moving from column 0 with a 93-pixel nudge animates x from 13 to 210 - 93 = 117,
	 * which is drawn at 210.
	 */
	public void move(final int dx, final int dy) {
		traversePoint.x = LEFT_MARGIN + this.xLoc * (TILE_WIDTH + MARGIN);
		traversePoint.y = TOP_MARGIN + this.yLoc * (TILE_WIDTH + MARGIN);

		traversing = true;

		final float origDragX = dragX;
		final float origDragY = dragY;

		IAnimationTask task = new AnimationTask2D(AnimationTask.TAGS.UNSPECIFIED, "a3", traversePoint.x, LEFT_MARGIN
			+ (this.xLoc + dx) * (TILE_WIDTH + MARGIN) - backgroundOffset.x, traversePoint.y, TOP_MARGIN
			+ (this.yLoc + dy) * (TILE_WIDTH + MARGIN) - backgroundOffset.y, 150, new IAnimRunnable() {
			@Override
			public void run(IAnimationTask task) {
				traversePoint.x = task.currentX();
				traversePoint.y = task.currentY();

				// While this tile is itself being dragged, the rectangle methods subtract
				// holdingOffset, so the scroll difference is added back to keep it under the
				// finger.
				if (dragging) {
					if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
						traversePoint.y += holdingOffset - BaseTile.this.parent.yScrollOffset;
					} else {
						traversePoint.x += holdingOffset - BaseTile.this.parent.yScrollOffset;
					}
				}
			}
		}, new IAnimRunnable() {
			@Override
			public void run(IAnimationTask task) {
				backgroundOffset.x = 0;
				backgroundOffset.y = 0;

				currentNod = NodTypes.NONE;

				// The drag origin is shifted by the same amount the traverse moved, so a drag in
				// progress continues from the new cell.
				xLoc += dx;
				yLoc += dy;

				// re-create drag offset
				if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
					dragX += task.currentX() - origDragX;
					dragY += task.currentY() - origDragY + (holdingOffset - BaseTile.this.parent.yScrollOffset);
				} else {
					dragX += task.currentX() - origDragX + (holdingOffset - BaseTile.this.parent.yScrollOffset);
					dragY += task.currentY() - origDragY;
				}
				// ------------

				// now we can stop this trickery
				traversing = false;
			}
		});

		((AnimationTask2D) task).interp = new ExponentEase(6, EasingMode.EaseOut);

		addAnimation(task);
	}

	public void select() {
		selected = true;
	}

	public void unselect(boolean fadeout_applied) {
		// Leaves drag mode along with the selection; the argument does not change anything here.
		selected = false;
		dragging = false;
	}

	protected abstract List<BaseTile> getTilesOnRightSide();

	protected abstract List<BaseTile> getTilesOnLeftSide();

	/**
	 * Reused scratch point that endDrag and endLandscapeDrag fill through getCurrentXYLoc.
	 */
	private Point dragLoc = new Point();

	/**
	 * Return the location, on the grid, where x,y lands
	 * 
	 * @param p
	 *            point that receives the x and y location
	 * @param x
	 *            original x location (in pixels)
	 * @param y
	 *            original y location (in pixels)
	 */
	public void getCurrentXYLoc(Point p, float x, float y) {
		// Calculate the logical position on the grid
		// 0,0/0,1
		// 1,0/1,1
		// 2,0/2,1

		// Find out where the dragging point is now
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			// Turns a touch point into grid cell coordinates. The scroll is added, the point is
			// scaled around the centre by 1 / 1.2, then it is divided by the cell pitch scaled the
			// same way, rounded, and reduced by 1. Example in portrait with centre x 240: x 300
			// becomes 290, the pitch is 197 / 1.2 = 164.2, and round(1.77) - 1 gives column 1.
			x += this.parent.yScrollOffset;
		} else {
			y += this.parent.yScrollOffset;
		}

		// skew
		float div = 1.0f / 1.2f;

		int xc, yc;
		if (this.parent.screenSize == null) {
			xc = 240;
			yc = 400;
		} else {
			xc = this.parent.screenMidX;
			yc = this.parent.screenMidY;
		}

		// In landscape the centre coordinates are swapped to match the swapped axes.
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			int tmp = xc;
			xc = yc;
			yc = tmp;
		}

		x = (int) ((x - xc) * div + xc);
		y = (int) ((y - yc) * div + yc);

		// first, find our "screen cell width"
		float tw0 = ((0) - xc) * div + xc;
		float th0 = ((0) - yc) * div + yc;
		float tw1 = (((TILE_WIDTH + MARGIN)) - xc) * div + xc;
		float th1 = (((TILE_WIDTH + MARGIN)) - yc) * div + yc;
		float tw = (tw1 - tw0);
		float th = (th1 - th0);

		p.x = (int) Math.round((x) / tw) - 1;
		p.y = (int) Math.round((y) / th) - 1;

		Log.i(TAG, "Calc: " + p.x + "," + p.y);
	}

	/**
	 * Return the location, on the grid, where x,y lands
	 * 
	 * @param p
	 *            point that receives the x and y location
	 * @param x
	 *            original x location (in pixels)
	 * @param y
	 *            original y location (in pixels)
	 */
	public void getCurrentXYLocOld(Point p, float x, float y) {
		// Calculate the logical position on the grid
		// 0,0/0,1
		// 1,0/1,1
		// 2,0/2,1

		float div = 1.0f;

		// Older mapping that needs screenSize set. It subtracts the margin and divides by the
		// unscaled cell pitch, using factor 1.25 in landscape, and truncates. In portrait, x 300
		// gives (300 - 13) / 197 = 1.45, which is column 1.
		float xc = this.parent.screenSize.x / 2.0f;
		float yc = this.parent.screenSize.y / 2.0f;

		Log.d(TAG, "Reversing:" + xc + "," + yc);

		float dx, dy;
		float a, b, c, d1;

		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
			dx = (x - MARGIN - xc) / div + xc;
			dy = (y - MARGIN - yc) / div + yc + this.parent.yScrollOffset;
		} else {
			float tmp = xc;
			xc = yc;
			yc = tmp;

			div = 1.25f;

			dx = (x - LEFT_MARGIN + this.parent.yScrollOffset - xc) / div + xc;
			dy = (y - MARGIN - yc) / div + yc;
		}

		a = (-MARGIN / 2.0f - xc) / div + xc;
		b = (-MARGIN / 2.0f - yc) / div + yc;
		c = (TILE_WIDTH + MARGIN / 2.0f - xc) / div + xc;
		d1 = (TILE_WIDTH + MARGIN / 2.0f - yc) / div + yc;
		
		int newX = (int) (dx / (c - a));
		int newY = (int) (dy / (d1 - b));
		Log.i(TAG, "Result is " + newX + " " + newY);

		p.x = newX;
		p.y = newY;
	}

	public PointF dragPoint() {
		return dragPoint;
	}

	/*
	 * ------------------------------------------------------------ Shadow
	 * maintenance
	 * ------------------------------------------------------------
	 */
	/** Prepare shadow bitmap for drawing operations */
	public void createShadowBitmap() {
	}

	/**
	 * Release the shadow bitmap allocations so that these do not occupy
	 * resources when the tile is not in use
	 */
	public void releaseShadowBitmap() {
	}

	public void deleteFaceCaches(Context c) {
	}

	/**
	 * Stores the background URL and text colour from the Bundle into tile_<id>_bmapurl. For a
	 * non-empty URL, it also scales the image into a TILE_WIDTH square, saves it as
	 * tile_<id>_bkg.png, keeps it as backgroundBitmap, drops the cached tile bitmap and schedules
	 * a redraw.
	 */
	public void storeExtraVisuals(Context c, Bundle b) {
		textColor = b.getInt("textColor", 0xffffffff);

		Paint myPaint = new Paint();
		myPaint.setAntiAlias(true);
		myPaint.setDither(true);
		myPaint.setFilterBitmap(true);
		myPaint.setSubpixelText(true);
		myPaint.setColor(0xffffffff);

		String bmapUri = b.getString("bitmapUrl");
		String urlName = "tile_" + id + "_bmapurl";

		// save URL
		ObjectOutputStream oos = null;
		// writeUTF does not accept null, so a missing URL is stored as an empty string.
		if (bmapUri == null) {
			bmapUri = "";
		}

		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(c.openFileOutput(urlName, Context.MODE_PRIVATE)));
			oos.writeUTF(bmapUri);
			oos.writeInt(textColor);
			Log.i(TAG, "Wrote color " + Integer.toHexString(textColor) + " to " + urlName);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create visual store", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
				}
			}
		}

		if (bmapUri == null || "".equals(bmapUri)) {
			return;
		}

		// If the image cannot be loaded, the empty bitmap from the application context, which must
		// implement IEmptyBitmapProvider, is used instead.
		Bitmap bkgBmap = TestView.loadFromUriWithoutCaching(c, Uri.parse(bmapUri));
		if (bkgBmap == null) {
			bkgBmap = ((IEmptyBitmapProvider) parent.getContext().getApplicationContext()).getEmptyBitmap();
		}

		Bitmap targetBmap = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Config.ARGB_8888, this);
		Canvas cv = new Canvas(targetBmap);
		cv.drawBitmap(bkgBmap, new Rect(0, 0, bkgBmap.getWidth(), bkgBmap.getHeight()),
			new Rect(0, 0, TILE_WIDTH, TILE_WIDTH), myPaint);

		BitmapFactory.recycle(bkgBmap);

		String cacheName = "tile_" + id + "_bkg.png";
		// The old cache file is deleted first, so a failed write leaves no stale background
		// behind.
		c.deleteFile(cacheName);
		BufferedOutputStream fos = null;
		try {
			fos = new BufferedOutputStream(c.openFileOutput(cacheName, Context.MODE_PRIVATE));
			// PNG is lossless, so the quality argument of 100 has no effect.
			targetBmap.compress(CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			Log.e(TAG, "FAILED TO CACHE " + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
				fos = null;
			}
		}

		backgroundBitmap = targetBmap;

		if (tileBitmap != null) {
			if (!tileBitmap.isRecycled()) {
				BitmapFactory.recycle(tileBitmap);
			}
			tileBitmap = null;
			parent.scheduleInvalidate();
		}

	}

	public void recycleBackground() {
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			BitmapFactory.recycle(backgroundBitmap);
		}
		backgroundBitmap = null;
	}

	/**
	 * Reloads the saved background and visual settings. A missing background file leaves
	 * backgroundBitmap null. Running out of memory while decoding also sets mSparkled. A missing
	 * settings file leaves textColor white and bitmapUrl unchanged.
	 */
	public void loadExtraVisuals(Context c) {
		BufferedInputStream fis = null;
		try {
			fis = new BufferedInputStream(c.openFileInput("tile_" + id + "_bkg.png"));
			backgroundBitmap = BitmapFactory.decodeStream(fis);
			Log.i(TAG, "tile " + id + " received background.");
		} catch (Exception e) {
			// no background for this tile.
			backgroundBitmap = null;
		} catch (OutOfMemoryError oom) {
			mSparkled = true;
			backgroundBitmap = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
				fis = null;
			}
		}

		ObjectInputStream ois = null;
		textColor = 0xffffffff;
		try {
			ois = new ObjectInputStream(new BufferedInputStream(c.openFileInput("tile_" + id + "_bmapurl")));
			bitmapUrl = ois.readUTF();
			textColor = ois.readInt();
		} catch (Exception e) {
			// no stored visuals for this tile
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
				ois = null;
			}
		}

		// if URL is empty, null it.

		if ("".equals(bitmapUrl)) {
			bitmapUrl = null;
		}
	}

	/**
	 * Start dragging session (over many tiles).
	 * 
	 */
	public void startDraggingSession() {
	}

	private boolean rotationInProgress = false;

	/**
	 * Rotates the tile to an orientation in degrees. Tiles larger than one cell ignore 90 and 270.
	 * When animating, the start or end is shifted by 360 so the turn takes the short way. From 0
	 * to 270, 0 - 270 = -270 is below -180, so it animates 0 to -90 over 200 ms after a 350 ms
	 * delay, and the end callback sets 270.
	 */
	public void setOrientation(final int degree, boolean mayAnimate) {
		if (tileWidth < 0) {
			this.tileWidth = getTileWidth();
			this.tileHeight = getTileHeight();
		}

		if ((tileWidth > TILE_WIDTH || tileHeight > TILE_WIDTH) && (degree == 90 || degree == 270)) {
			// don't set, return
			return;
		}

		if (!mayAnimate) {
			rotZ = degree;
		} else {
			rotationInProgress = true;
			float fromRot = rotZ, toRot = degree;
			if (fromRot - toRot < -180) {
				toRot -= 360;
			} else if (fromRot - toRot > 180) {
				fromRot -= 360;
			}

			IAnimationTask task = new AnimationTask(AnimationTask.TAGS.UNSPECIFIED, fromRot, toRot, 200,
				new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						rotZ = task.currentX();
					}
				}, new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						rotZ = degree;
						rotationInProgress = false;
					}
				}, 350);

			Animator.mAnimator.addAnimation(this, task);
		}
	}

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String uriString) {
		this.iconUri = uriString;
	}

	public String getAppName() {
		return appName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setAppName(String name) {
		appName = name;
	}

	public void setPkgName(String name) {
		pkgName = name;
	}

	/**
	 * Keeps a tile colour that differs from the theme by writing it to tilecolor_<id>; a colour
	 * equal to the theme is only assigned and nothing is written. Returns this for chaining.
	 */
	public BaseTile initWithColor(Context c, int color) {
		/*
		 * 1. load current theme 2. open color file 3. store value in this tile
		 * if different than current
		 */

		Settings1 settings = LaunchDb.getInstance(c).getSettings1();
		if (settings.theme != color) {
			/* save color */
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(c.openFileOutput("tilecolor_" + getId(), Context.MODE_PRIVATE));
				dos.writeInt(color);
				tileColor = color;
				Log.d(TAG, "Tile color saved to tile " + getId() + " :" + color);
			} catch (Exception d) {
				Log.e(TAG, "Failed to open tilecolor_" + getId(), d);
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception e) {
					}
					dos = null;
				}
			}
		} else {
			tileColor = settings.theme;
		}
		return this;
	}

	/**
	 * Reads the colour saved by initWithColor. If the file is missing or unreadable, the current
	 * settings theme is used instead.
	 */
	public void loadColor(Context c) {
		Settings1 settings = LaunchDb.getInstance(c).getSettings1();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(c.openFileInput("tilecolor_" + getId()));
			tileColor = dis.readInt();
			Log.d(TAG, "Tile color receive for tile " + getId() + " :" + tileColor);
		} catch (Exception e) {
			// then this tile is not there, or color is not defined for it.
			// so update
			tileColor = settings.theme;
			Log.e(TAG, "No tile color specified for tile " + getId());
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
				dis = null;
			}
		}

	}

	public int getColor() {
		return tileColor;
	}

	/**
	 * Changes the colour in memory and calls the onColorChanged hook; nothing is written to
	 * storage.
	 */
	public void setColor(int tc) {
		Log.d(TAG, "Someone called setColor() to " + tc + " on tile " + getId());
		this.tileColor = tc;

		onColorChanged();
	}

	protected void onColorChanged() {
		// called when tile color has changed
	}

	protected enum TileSide {
		FRONT, BACK
	}

	/**
	 * Writes one tile block in the line format importTile reads. Null fields appear as the text
	 * "null", and subclasses can add lines before TILE_END through writeCustomExport.
	 */
	public void export(Writer w) throws Exception {
		w.write("TILE_TYPE:" + tileType + "\n");
		w.write("TILE_X:" + this.xLoc + "\n");
		w.write("TILE_Y:" + this.yLoc + "\n");
		w.write("TILE_TITLE:" + this.titleText + "\n");
		w.write("TILE_APP:" + this.appName + "\n");
		w.write("TILE_PKG:" + this.pkgName + "\n");
		w.write("TILE_ICON:" + this.iconUri + "\n");
		writeCustomExport(w);
		w.write("TILE_END:\n");
	}

	protected void writeCustomExport(Writer w) throws Exception {
	}

	public void saveExtraSettings(Context c) {
	}

	protected boolean allowAppIcon() {
		return true;
	}

	/**
	 * Chooses between a sideways jump and an up or down nod from where the drag point sits on this
	 * tile. In portrait, a point within mkUnit(30) of the left edge for column 0, or the right
	 * edge for column 1, triggers a jump. Otherwise the tile nods up when the point is nearer the
	 * bottom: with top 100, bottom 284 and y 250, dtop 150 is greater than dbot 34, so it nods up.
	 */
	protected void chooseJump(PointF dragPoint, Rect myRc) {
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			chooseJumpLandscape(dragPoint, myRc);
		} else {
			if (this.xLoc == 0) {
				// we are going to nod either up, down or left
				// least amt of points
				float diffX = dragPoint.x - myRc.left;
				if (diffX < mkUnit(30)) {
					jumpRight();
				} else {
					float dtop = (dragPoint.y - myRc.top);
					float dbot = (myRc.bottom - dragPoint.y);

					if (dtop > dbot) {
						nodUp();
					} else {
						nodDown();
					}
				}
			} else if (this.xLoc == 1) {
				float diffX = myRc.right - dragPoint.x;
				if (diffX < mkUnit(30)) {
					jumpLeft();
				} else {
					float dtop = (dragPoint.y - myRc.top);
					float dbot = (myRc.bottom - dragPoint.y);

					if (dtop > dbot) {
						nodUp();
					} else {
						nodDown();
					}
				}
			}
		}
	}

	/**
	 * Landscape version: within mkUnit(30) of the top for lane 0, or the bottom for lane 1, the
	 * tile jumps down or up. Otherwise it nods right when the point is nearer its right edge and
	 * left when nearer its left edge.
	 */
	private void chooseJumpLandscape(PointF dragPoint, Rect myRc) {
		// we're in landscape mode, back to front
		if (this.yLoc == 0) {
			float diffY = (dragPoint.y - myRc.top);
			if (diffY < mkUnit(30)) {
				resetXrot();
				resetYrot();
				jumpDown();
			} else {
				// we are going to nod either up, down or left
				float dtop = (dragPoint.x - myRc.left);
				float dbot = (myRc.right - dragPoint.x);

				resetJump();
				Log.i(TAG, "JUMP-MODE choosing nod: " + dtop + " -- " + dbot);
				if (dtop > dbot) {
					nodRight();
				} else {
					nodLeft();
				}
			}
		} else if (this.yLoc == 1) {
			float diffY = (myRc.bottom - dragPoint.y);
			if (diffY < mkUnit(30)) {
				resetXrot();
				resetYrot();
				jumpUp();
			} else {
				// we are going to nod either up, down or left
				float dtop = (dragPoint.x - myRc.left);
				float dbot = (myRc.right - dragPoint.x);

				resetJump();

				if (dtop > dbot) {
					nodRight();
				} else {
					nodLeft();
				}
			}
		}
	}

	/**
	 * Choose nod direction depending on direction of nod.
	 * 
	 * @param dragPoint
	 * @param myRc
	 * @param tilesAroundMe
	 */
	protected void chooseNod(PointF dragPoint, Rect myRc, List<BaseTile> tilesAroundMe) {
		// Like chooseJump, but it nods this tile together with the tiles around it. In the
		// near-edge branch, tilesAroundMe must hold at least one tile, because get(0) is called
		// there.
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			chooseNodLandscape(dragPoint, myRc, tilesAroundMe);
		} else {
			if (this.xLoc == 0) {
				// we are going to nod either up, down or left
				// least amt of points
				float diffX = dragPoint.x - myRc.left;
				if (diffX < mkUnit(30)) {
					nodLeft();
					tilesAroundMe.get(0).nodUp();
				} else {
					float dtop = (dragPoint.y - myRc.top);
					float dbot = (myRc.bottom - dragPoint.y);

					if (dtop > dbot) {
						nodUp();
						for (int i = 0; i < tilesAroundMe.size(); i++) {
							tilesAroundMe.get(i).nodUp();
						}
					} else {
						nodDown();
						for (int i = 0; i < tilesAroundMe.size(); i++) {
							tilesAroundMe.get(i).nodDown();
						}

					}
				}
			} else if (this.xLoc == 1) {
				float diffX = myRc.right - dragPoint.x;
				if (diffX < mkUnit(30)) {
					nodRight();
					tilesAroundMe.get(0).nodUp();
				} else {
					float dtop = (dragPoint.y - myRc.top);
					float dbot = (myRc.bottom - dragPoint.y);

					if (dtop > dbot) {
						nodUp();
						for (int i = 0; i < tilesAroundMe.size(); i++) {
							tilesAroundMe.get(i).nodUp();
						}
					} else {
						nodDown();
						for (int i = 0; i < tilesAroundMe.size(); i++) {
							tilesAroundMe.get(i).nodDown();
						}
					}
				}
			}
		}
	}

	/**
	 * Landscape version: near the lane edge this tile nods down or up and the first surrounding
	 * tile nods right. Otherwise this tile and all surrounding tiles nod right or left together.
	 */
	private void chooseNodLandscape(PointF dragPoint, Rect myRc, List<BaseTile> tilesAroundMe) {
		// we're in landscape mode, back to front
		Log.i(TAG, "landscape nodding:" + this.yLoc);
		if (this.yLoc == 0) {
			// we are going to nod either up, down or left
			// least amt of points
			float diffY = dragPoint.y - myRc.top;
			if (diffY < mkUnit(30)) {
				nodDown();
				tilesAroundMe.get(0).nodRight();
			} else {
				float dtop = (dragPoint.x - myRc.left);
				float dbot = (myRc.right - dragPoint.x);

				Log.i(TAG, "CHOOSING NOD:" + dtop + " -- " + dbot);
				if (dtop > dbot) {
					nodRight();
					for (int i = 0; i < tilesAroundMe.size(); i++) {
						tilesAroundMe.get(i).nodRight();
					}
				} else {
					nodLeft();
					for (int i = 0; i < tilesAroundMe.size(); i++) {
						tilesAroundMe.get(i).nodLeft();
					}
				}
			}
		} else if (this.yLoc == 1) {
			float diffY = myRc.bottom - dragPoint.y;
			Log.i(TAG, "diffy=" + diffY);
			if (diffY < mkUnit(30)) {
				nodUp();
				tilesAroundMe.get(0).nodRight();
			} else {
				float dtop = (dragPoint.x - myRc.left);
				float dbot = (myRc.right - dragPoint.x);

				if (dtop > dbot) {
					nodRight();
					for (int i = 0; i < tilesAroundMe.size(); i++) {
						tilesAroundMe.get(i).nodRight();
					}
				} else {
					nodLeft();
					for (int i = 0; i < tilesAroundMe.size(); i++) {
						tilesAroundMe.get(i).nodLeft();
					}
				}
			}
		}
	}

	public void resetZ() {
		Z = PLANE_Z;
	}

	/**
	 * True if currently a flipping animation is running.
	 */
	boolean mFlipping = false;

	/**
	 * Flips this tile from front to back or vice versa.
	 */
	protected void flip() {
		// Starts the first half of a flip; the mFlipping guard ignores calls while one is running.
		// From the front, rotX goes 0 to 90; from the back, 180 to 270, each over 275 ms. The end
		// callback starts flipStage2.
		if (!mFlipping) {
			Animator.wallClock = System.currentTimeMillis();

			mFlipping = true;

			int from = 0;
			int to = 0;
			switch (mCurrentSide) {
			case FRONT:
				from = 0;
				to = 90;
				break;
			case BACK:
				from = 180;
				to = 270;
				break;
			}

			IAnimationTask task = new AnimationTask(AnimationTask.TAGS.FLIP, from,
				to, 275, new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						rotX = task.currentX();
					}
				}, new IAnimRunnable() {
					@Override
					public void run(IAnimationTask task) {
						flipStage2();
					}
				});

			Animator.mAnimator.addAnimation(this, task);
			parent.scheduleInvalidate();
		}
	}

	/**
	 * Stage 2 of flipping animation.
	 */
	private void flipStage2() {
		// destroy local bitmap
		this.tileBitmap = null;

		// tileBitmap was dropped just above at the half-way point, before the side changes. The
		// second half then runs 270 to 180 when turning to the back, or 270 to 360 when turning to
		// the front, and the end callback snaps rotX to 0 or 180 and calls onFlipCompleted.
		Animator.wallClock = System.currentTimeMillis();

		int from = 0;
		int to = 0;
		switch (mCurrentSide) {
		case FRONT:
			mCurrentSide = TileSide.BACK;
			from = 270;
			to = 180;
			break;
		case BACK:
			mCurrentSide = TileSide.FRONT;
			from = 270;
			to = 360;
			break;
		}

		IAnimationTask task = new AnimationTask(AnimationTask.TAGS.FLIP, from,
			to, 275, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					rotX = task.currentX();
				}
			}, new IAnimRunnable() {
				@Override
				public void run(IAnimationTask task) {
					mFlipping = false;

					switch (mCurrentSide) {
					case FRONT:
						rotX = 0.0f;
						break;
					case BACK:
						rotX = 180;
						break;
					}

					onFlipCompleted();
				}
			});

		Animator.mAnimator.addAnimation(this, task);
		parent.scheduleInvalidate();
	}

	protected void onFlipCompleted() {

	}

	/**
	 * Clears the guard only; any flip task already queued keeps running.
	 */
	public void resetFlip() {
		mFlipping = false;
	}

	/**
	 * After this, hasLaunchData is false and launchActivity falls back to the package and app
	 * names.
	 */
	public void clearLaunchData(Context c) {
		Log.i(TAG, "Someone's deleting the launch data...");
		c.deleteFile(getLaunchDataFileName());
	}

	/**
	 * Skips the intent and icon blocks of the launch-data file and returns the stored title, or an
	 * empty string when the file is missing or unreadable.
	 */
	public String getShortcutName(Context c) {
		ObjectInputStream ois = null;
		String title = "";
		try {
			ois = new ObjectInputStream(c.openFileInput(getLaunchDataFileName()));

			byte data[];
			int nullLen = ois.readInt();

			if (nullLen > 0) {
				data = new byte[nullLen];
				ois.readFully(data, 0, nullLen);
			}

			// icon res
			nullLen = ois.readInt();
			if (nullLen > 0) {
				data = new byte[nullLen];
				ois.readFully(data, 0, nullLen);
			}
			title = ois.readUTF();
		} catch (Exception e) {
			Log.e(TAG, "Failed to read launch data.", e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}

			ois = null;
		}

		return title;
	}

	/**
	 * Skips the intent block and rebuilds the ShortcutIconResource from the second block. Returns
	 * null when that block is empty or the file cannot be read.
	 */
	public ShortcutIconResource loadShortcutIcon(Context c) {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(c.openFileInput(getLaunchDataFileName()));

			byte data[];
			int nullLen = ois.readInt();
			Log.w(TAG, "First block " + nullLen + " bytes");

			if (nullLen > 0) {
				data = new byte[nullLen];
				ois.readFully(data, 0, nullLen);
			}

			// icon res
			nullLen = ois.readInt();
			Log.w(TAG, "Second block " + nullLen + " bytes");
			if (nullLen > 0) {
				data = new byte[nullLen];
				ois.readFully(data, 0, nullLen);
				Log.w(TAG, "Loaded " + nullLen + " bytes");

				// marshall it
				Parcel p = Parcel.obtain();
				p.unmarshall(data, 0, nullLen);
				p.setDataPosition(0);
				ShortcutIconResource res = ShortcutIconResource.CREATOR.createFromParcel(p);
				return (res);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to read launch data.", e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}

			ois = null;
		}


		return null;
	}

	/**
	 * Rebuilds the Intent from the first block; returns null when it is empty or the file cannot
	 * be read.
	 */
	public Intent loadShortcutIntent(Context c) {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(c.openFileInput(getLaunchDataFileName()));

			byte data[];
			int nullLen = ois.readInt();
			Log.w(TAG, "First block " + nullLen + " bytes");

			if (nullLen > 0) {
				data = new byte[nullLen];
				ois.readFully(data, 0, nullLen);

				// marshall it
				Parcel p = Parcel.obtain();
				p.unmarshall(data, 0, nullLen);
				p.setDataPosition(0);
				Intent i = Intent.CREATOR.createFromParcel(p);
				return i;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to read launch data.", e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}
			ois = null;
		}


		return null;
	}

	/**
	 * Writes the launch-data file in this order: intent length and parcel bytes, icon length and
	 * parcel bytes, then the title as UTF. A null intent or icon is written as length 0 and a null
	 * title as an empty string, which is the layout the readers above expect. Errors are logged,
	 * not thrown.
	 */
	public void setLaunchData(Context c, Intent i, ShortcutIconResource res, String title) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(c.openFileOutput(getLaunchDataFileName(), Context.MODE_PRIVATE));
			// Write intent
			if (i != null) {
				Parcel p = Parcel.obtain();
				i.writeToParcel(p, 0);
				byte data[] = p.marshall();
				oos.writeInt(data.length);
				oos.write(data);
				p.recycle();
				Log.i(TAG, "Marshalled " + data.length + " from parcel.");
			} else {
				oos.writeInt(0);
			}

			Log.w(TAG, "Writing icon res " + res);

			// write icon
			if (res != null) {
				Parcel p = Parcel.obtain();
				res.writeToParcel(p, 0);
				byte data[] = p.marshall();
				oos.writeInt(data.length);
				oos.write(data);
				p.recycle();

				Log.i(TAG, "Marshalled " + data.length + " from parcel2. File is " + getLaunchDataFileName());
			} else {
				oos.writeInt(0);
			}

			// write title
			oos.writeUTF(title == null ? "" : title);
		} catch (Exception e) {
			Log.e(TAG, "Failed to write launch data", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
				}
				oos = null;
			}
		}
	}

	/**
	 * Per-tile file name; every launch-data reader and writer goes through it, so the id must not
	 * change while data is stored.
	 */
	private String getLaunchDataFileName() {
		return "tile_" + id + ".launchdata";
	}

	public void onBeginTileEdit() {
		// Opens the edit screen for this tile id with startActivityForResult; the parent's context
		// must be an Activity.
		Intent toEdit = new Intent(this.parent.getContext(), TileEditWp7Activity.class);
		toEdit.putExtra("id", getId());
		((Activity) this.parent.getContext()).startActivityForResult(toEdit, ViewGlobals.REQUEST_EDIT_TILE);
	}

	public int getTileType() {
		return this.tileType;
	}

	/**
	 * Static so a counter file name can be built from an id without a tile instance.
	 */
	public static String getPersistCounterFileName(int id) {
		return "tile_" + id + ".persist_counter";
	}
}
