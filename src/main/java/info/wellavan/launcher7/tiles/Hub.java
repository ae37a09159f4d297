/*
 * Draws a tile two columns wide and one row tall from a cached face bitmap. createTileBitmap
 * paints the tile colour, the background, the picture from loadPicture and, unless barless, the
 * title into that face. draw blits the face each frame, and goes through the camera matrices only
 * when the tile is rotated, scaled or resized. The face is rebuilt when it is missing or recycled,
 * or when recreateBitmap is set, so a subclass can change the picture by setting that flag. In
 * landscape, dragging and the row helpers move neighbours away from the hub's half nearest the
 * finger.
 */
package info.wellavan.launcher7.tiles;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.anim.Animator;
import info.wellavan.launcher7.anim.TileAnimState;

import java.util.ArrayList;
import java.util.List;

/**
 * The 2x1 tile: a picture stretched over the tile, with the title on a bar at the bottom unless barless.
 */
public class Hub extends BaseTile {

	private static final String TAG = "gllauncher";
	protected Rect mTileRc = new Rect();
	/**
	 * Reused on every frame, so draw allocates no rectangles.
	 */
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	/**
	 * Alpha and colour filter are set again on each draw, depending on selection.
	 */
	private Paint sharedPaint = createSharedPaint();
	private boolean hideBar;

	public Hub(int id, int x, int y, int iconResourceId, String title, String appName, String pkgName,
			String iconUri, boolean hideBar, int tileType) {
		super(id, x, y, iconResourceId, title, appName, pkgName, iconUri, tileType);
		this.hideBar = hideBar;
	}

	public Hub(TestView parent, int id, int x, int y, int iconResourceId, String title, String appName,
			String pkgName, String iconUri, int tileType) {
		this(parent, id, x, y, iconResourceId, title, appName, pkgName, iconUri, false, tileType);
	}

	public Hub(TestView parent, int id, int x, int y, int iconResourceId, String title, String appName,
			String pkgName, String iconUri, boolean hideBar, int tileType) {
		super(parent, id, x, y, iconResourceId, title, appName, pkgName, iconUri, tileType);
		this.hideBar = hideBar;
	}

	public boolean isBarless() {
		return hideBar;
	}

	/**
	 * parent is set before the face is built, because createTileBitmap and loadPicture read it.
	 */
	@Override
	public void bind(TestView v) {
		loadColor(v.getContext());
		loadExtraVisuals(v.getContext());
		parent = v;
		tileBitmap = createTileBitmap();
		v.scheduleInvalidate();
	}

	@Override
	public boolean draw(Canvas c) {
		mTileRc.set(testCalcMyRect());
		dstRect.set(mTileRc);

		// Skip hubs that lie entirely off-screen.
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait, rows are drawn offset by screenMidY, so the hub is culled against the
			// screen height after adding that offset.
			if (dstRect.bottom + parent.screenMidY < 0 || dstRect.top + parent.screenMidY > parent.screenSize.y) {
				return false;
			}
		} else if (dstRect.right < 0 || dstRect.left > parent.screenSize.y) {
			return false;
		}

		// Rebuild the face when asked to; subclasses may hand back the same bitmap, which must stay alive.
		if (tileBitmap == null || tileBitmap.isRecycled() || recreateBitmap) {
			recreateBitmap = false;
			// The old face is recycled only after its replacement exists, and only when the
			// replacement is a different bitmap.
			Bitmap old = tileBitmap;
			try {
				tileBitmap = createTileBitmap();
			} catch (OutOfMemoryError oomerr) {
				try {
					Log.w(TAG, "OOM - Trying to retry.");
					// One retry after a GC. A second out-of-memory error skips this frame, and
					// recreateBitmap is already cleared.
					System.gc();
					tileBitmap = createTileBitmap();
				} catch (OutOfMemoryError oomerr2) {
					return false;
				}
			}
			if (old != null && old != tileBitmap) {
				BitmapFactory.recycle(old);
			}
		}

		if (selected) {
			// A selected tile draws at a fixed alpha of 198 with no tint.
			sharedPaint.setAlpha(198);
			sharedPaint.setColorFilter(null);
		} else {
			// A negative base alpha is clamped to 0.
			sharedPaint.setAlpha(baseAlphaProtected >= 0 ? baseAlphaProtected : 0);
			if (parent.selectedTile != null) {
				// Darken unselected tiles while another tile is selected.
				int darkener = (int) ((Z - 10.0f) / 2.5f * 91.0f);
				// With Z = 12.5 the darkener is (2.5 / 2.5) * 91 = 91, giving rgb(164,164,164),
				// which multiplies each channel by about 64%. With Z = 10 it is 0, and the tile is
				// left untinted.
				sharedPaint.setColorFilter(new PorterDuffColorFilter(
						Color.rgb(255 - darkener, 255 - darkener, 255 - darkener), PorterDuff.Mode.MULTIPLY));
			} else {
				sharedPaint.setColorFilter(null);
			}
		}
		if (tileBitmap != null && !tileBitmap.isRecycled()) {
			// srcRect keeps left and top at 0, so it spans the whole face.
			srcRect.right = tileBitmap.getWidth();
			srcRect.bottom = tileBitmap.getHeight();
			if (masterRotY != 0 || rotX != 0 || rotY != 0 || dstRect.width() != getTileWidth() || rotZ != 0
					|| masterScale != 1.0f) {
				camera.save();
				masterCamera.save();
				masterCamera.rotateY(masterRotY);
				masterCamera.getMatrix(masterMatrix);
				camera.rotateX(rotX);
				camera.rotateY(rotY);
				camera.rotateZ(rotZ);
				camera.getMatrix(matrix);
				// The pivot is the tile's centre. The height is TILE_WIDTH because the face is one
				// tile tall.
				float halfWidth = getTileWidth() / 2f;
				float halfHeight = TILE_WIDTH / 2f;
				// Moves the centre to the origin before the camera rotation, then back to the
				// tile's screen position after it.
				matrix.preTranslate(-halfWidth, -halfHeight);
				if (masterScale != 1.0f)
					matrix.postScale(masterScale, masterScale);
				matrix.postTranslate(dstRect.left + halfWidth, dstRect.top + halfHeight);
				if (parent.selectedTile == null && Animator.mAnimState == TileAnimState.FLY) {
					// During the FLY animation with nothing selected, the master rotation turns
					// about a vertical axis mkUnit(552) left of the tile's left edge instead of
					// about the tile.
					masterMatrix.preTranslate(-dstRect.left + mkUnit(552.0f), 0);
					masterMatrix.postTranslate(dstRect.left - mkUnit(552.0f), 0);
				}
				// preScale is applied first, so face pixels are stretched to dstRect's size before
				// rotation.
				matrix.preScale((float) dstRect.width() / srcRect.width(), (float) dstRect.height() / srcRect.height());
				masterMatrix.preConcat(matrix);
				// screenMidY is added last, as on the untransformed path below.
				masterMatrix.postTranslate(0, parent.screenMidY);
				c.drawBitmap(tileBitmap, masterMatrix, sharedPaint);
				// Restored in the reverse order of saving, so the next draw starts from unrotated
				// cameras.
				masterCamera.restore();
				camera.restore();
			} else {
				c.drawBitmap(tileBitmap, dstRect.left, dstRect.top + parent.screenMidY, sharedPaint);
			}
		}
		if (selected) {
			// The unpin badge overlaps the top-right corner by a third of its size, and the edit
			// badge overlaps the top-left. Widget hubs get no edit badge.
			c.drawBitmap(parent.unpinBitmap, dstRect.right - parent.unpinBitmap.getWidth() * 2 / 3, parent.screenMidY + dstRect.top - parent.unpinBitmap.getHeight() / 3, sharedPaint);
			if (!(this instanceof WidgetHub))
				c.drawBitmap(parent.editTileBitmap, dstRect.left - parent.editTileBitmap.getWidth() / 3, parent.screenMidY + dstRect.top - parent.editTileBitmap.getHeight() / 3, sharedPaint);
		}
		return true;
	}

	@Override
	protected Bitmap createTileBitmap() {
		// The face is getTileWidth() wide (two tiles plus the margin between them) and one tile
		// tall.
		Bitmap bmap = BitmapFactory.createBitmap(getTileWidth(), TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
		Canvas canvas = new Canvas(bmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawColor(tileColor);
		Rect all = new Rect(0, 0, bmap.getWidth(), bmap.getHeight());
		Paint paint = createSharedPaint();
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			// A null source rect stretches the whole background, and then the picture, over the
			// full face.
			canvas.drawBitmap(backgroundBitmap, null, all, paint);
		}
		Bitmap picture = loadPicture();
		if (picture != null && !picture.isRecycled()) {
			canvas.drawBitmap(picture, null, all, paint);
			// The picture is recycled once drawn, so loadPicture must hand out a fresh bitmap on
			// each call.
			BitmapFactory.recycle(picture);
		}
		if (!hideBar) {
			paint.setColor(textColor);
			paint.setTextSize(mkUnit(parent.mSmallerTiles ? 20.0f : 22.0f));
			// The title baseline sits mkUnit(8) above the bottom edge and mkUnit(8) in from the
			// left.
			canvas.drawText(titleText, mkUnit(8.0f), TILE_WIDTH - mkUnit(8.0f), paint);
		}
		return bmap;
	}

	/**
	 * @return the picture stretched over the hub (a new bitmap, recycled after use), or null
	 */
	protected Bitmap loadPicture() {
		// A non-empty URI takes precedence. A null or empty one falls back to the resource id.
		if (iconUri != null && iconUri.length() > 0) {
			return loadFromUri(parent.getContext(), Uri.parse(iconUri), id);
		}
		return TestView.loadBitmap(parent, iconResourceId);
	}

	@Override
	public boolean onLongPress(float x, float y) {
		if (calcMyRect().contains((int) x, (int) y)) {
			// Only a long press inside the hub's rectangle starts selection.
			parent.beginSelection(this);
			selected = true;
			return true;
		}
		return false;
	}

	@Override
	public int getTileWidth() {
		return TILE_WIDTH * 2 + MARGIN;
	}

	@Override
	public int getReservedSpace() {
		// The hub takes two grid columns and one row.
		return 2;
	}

	@Override
	public int getReservedSpaceVert() {
		return 1;
	}

	@Override
	public boolean dragOver(BaseTile tileDragged, PointF xy) {
		// Compared without scroll offsets, so the finger position is in grid coordinates.
		Rect myRc = calcMyRectWithoutOffsets();
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
			// the hub fills its row: make room above or below
			if (xy.y - myRc.top > myRc.bottom - xy.y) {
				nodUp();
			} else {
				nodDown();
			}
		} else if (xy.x - myRc.left > myRc.right - xy.x) {
			nodRight();
		} else {
			nodLeft();
		}
		return true;
	}

	@Override
	protected List<BaseTile> getTilesOnRightSide() {
		return getTilesInRow(0);
	}

	@Override
	protected List<BaseTile> getTilesOnLeftSide() {
		return getTilesInRow(1);
	}

	/**
	 * In landscape, the tiles of the other row beside the hub's two columns; in portrait the hub fills its row.
	 */
	private List<BaseTile> getTilesInRow(int row) {
		List<BaseTile> nodees = new ArrayList<BaseTile>();
		// The list is empty in portrait, and also when the hub itself lies in the asked row.
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE && yLoc != row) {
			BaseTile t = parent.findTileAtEx(xLoc, row, parent.selectedTile);
			if (t == null) {
				// With nothing in the hub's first column, the tile one column left counts only if
				// it is a Hub, since only a two-column tile starting there reaches the hub's
				// column.
				t = parent.findTileAtEx(xLoc - 1, row, parent.selectedTile);
				if (t != null && !(t instanceof Hub)) {
					t = null;
				}
			}
			if (t != null) {
				nodees.add(t);
			}
			// Checks the hub's second column.
			t = parent.findTileAtEx(xLoc + 1, row, parent.selectedTile);
			if (t != null) {
				nodees.add(t);
			}
		}
		return nodees;
	}
}
