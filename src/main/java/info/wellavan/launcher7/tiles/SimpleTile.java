/*
 * Renders one square launcher tile and handles its selection and drag feedback. bind loads colour,
 * extra visuals and a persisted counter, sets parent, then builds a cached tile bitmap through
 * createTileBitmap and drawSimpleTileBitmap. That bitmap holds the background, an icon, an
 * optional counter and the title. draw places the cached bitmap on the home-screen canvas, culling
 * off-screen tiles, rebuilding a missing or recycled bitmap and applying camera rotations, scaling
 * and dimming. dragOver and the neighbour lookups pick which nearby tiles nod or jump while
 * another tile is dragged. bind has to run before draw, because draw and the bitmap builder both
 * read parent.
 */
package info.wellavan.launcher7.tiles;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.anim.Animator;
import info.wellavan.launcher7.anim.IProvidesUpdate;
import info.wellavan.launcher7.anim.TileAnimState;
import info.wellavan.launcher7.db.IEmptyBitmapProvider;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class SimpleTile extends BaseTile {

	public static final String TAG = "gllauncher";
	/**
	 * Source rectangle of the cached bitmap; draw resizes it after rebuilding the bitmap so the
	 * scale step uses the real bitmap size.
	 */
	private Rect srcRect = new Rect(0, 0, BaseTile.TILE_WIDTH, BaseTile.TILE_WIDTH);
	/**
	 * Overwritten from testCalcMyRect on every draw; tile-relative coordinates that are shifted by
	 * parent.screenMidY when drawn.
	 */
	private Rect dstRect = new Rect(0, 0, 0, 0);
	/**
	 * Lazily cached with theResolver so the PackageManager lookup in drawSimpleTileBitmap runs
	 * once per tile, not on every bitmap rebuild.
	 */
	private ComponentName theComponent = null;
	private ResolveInfo theResolver = null;
	/**
	 * Reused for every draw call; draw sets alpha and the colour filter each time, so state from
	 * the previous frame never leaks into the next.
	 */
	private Paint sharedPaint = createSharedPaint();

	public SimpleTile(int inId, int inArrayPos, int backgroundColor, int myIconResourceId,
					  String text, String inLaunchComponent, String inLaunchPackage, String inIconUri, int tileType) {
		super(inId, inArrayPos, backgroundColor, myIconResourceId, text, inLaunchComponent, inLaunchPackage, inIconUri, tileType);
	}

	public SimpleTile(TestView inParent, int inId, int inArrayPos, int backgroundColor, int myIconResourceId, String text, String inLaunchComponent, String inLaunchPackage, String inIconUri, int tileType) {
		super(inParent, inId, inArrayPos, backgroundColor, myIconResourceId, text, inLaunchComponent, inLaunchPackage, inIconUri, tileType);
	}

	public SimpleTile(TestView inParent, int inId, int inArrayPos, int tileColor, Bitmap icon, String titleText, String launchComponent, String launchPackage, String iconUri, int tileType) {
		super(inParent, inId, inArrayPos, tileColor, icon, titleText, launchComponent, launchPackage, iconUri, tileType);
	}

	protected Rect mTileRc;

	@Override
	public void bind(TestView inParent) {
		// These loads run before createTileBitmap because the bitmap reads tileColor, the extra
		// visuals and counter; they use inParent directly since parent is not assigned yet.
		this.loadColor(inParent.getContext());
		this.loadExtraVisuals(inParent.getContext());
		readPersistCounter(inParent.getContext());

		// parent must be set before createTileBitmap, which calls parent.getContext() while
		// choosing the icon.
		parent = inParent;
		tileBitmap = createTileBitmap();
		inParent.scheduleInvalidate();
	}

	@Override
	public boolean draw(Canvas c) {
		mTileRc = testCalcMyRect();
		dstRect.left = mTileRc.left;
		dstRect.top = mTileRc.top;
		dstRect.right = mTileRc.right;
		dstRect.bottom = mTileRc.bottom;

		// Skip tiles that lie entirely off-screen.
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait culls on the vertical extent after the same screenMidY shift that the
			// drawing calls add; landscape tests only left and right edges, with no shift.
			if (dstRect.bottom + parent.screenMidY < 0 || dstRect.top + parent.screenMidY > parent.screenSize.y) {
				// Culled tiles that implement IProvidesUpdate still get updateAnimation(false)
				// before returning.
				if (this instanceof IProvidesUpdate ) {
					((IProvidesUpdate) this).updateAnimation(false);
				}
				return false;
			}
		} else {
			if (dstRect.right < 0 || dstRect.left > parent.screenSize.y) {
				if (this instanceof IProvidesUpdate ) {
					((IProvidesUpdate) this).updateAnimation(false);
				}
				return false;
			}
		}

		// Bitmap is rebuilt lazily; on OutOfMemoryError the code runs System.gc() and tries
		// exactly once more.
		if (tileBitmap == null || tileBitmap.isRecycled()) {
			try {
				tileBitmap = createTileBitmap();
			} catch (OutOfMemoryError oomerr) {
				try {
					Log.w(TAG, "OOM - Trying to retry.");
					System.gc();
					tileBitmap = createTileBitmap();
				} catch (OutOfMemoryError oomerr2) {
					// If the retry also fails, a selected tile still shows its unpin and edit
					// handles, so it can be acted on without its face.
					if (selected) {
						c.drawBitmap(parent.unpinBitmap, dstRect.right - parent.unpinBitmap.getWidth() * 2 / 3, parent.screenMidY + dstRect.top - parent.unpinBitmap.getHeight() / 3, sharedPaint);
						c.drawBitmap(parent.editTileBitmap, dstRect.left - parent.editTileBitmap.getWidth() / 3, parent.screenMidY + dstRect.top - parent.editTileBitmap.getHeight() / 3, sharedPaint);
					}
					return false;
				}
			}

			if (tileBitmap != null) {
				srcRect.right = tileBitmap.getWidth();
				srcRect.bottom = tileBitmap.getHeight();
			}
		}

		if (selected) {
			// The selected tile is drawn at fixed alpha 198 with no dimming filter.
			sharedPaint.setAlpha(198);
			if (sharedPaint.getColorFilter() != null)
				sharedPaint.setColorFilter(null);
		} else {
			// A negative baseAlphaProtected is clamped to 0 (fully transparent).
			sharedPaint.setAlpha(baseAlphaProtected >= 0 ? baseAlphaProtected : 0);
			if (parent.selectedTile != null && !selected) {
				// Darken unselected tiles while another tile is selected.
				int darkener = (int) ((Z - 10.0f) / 2.5f * 91.0f);
				sharedPaint.setColorFilter(new PorterDuffColorFilter(
						Color.rgb(255 - darkener, 255 - darkener, 255 - darkener),
						android.graphics.PorterDuff.Mode.MULTIPLY));
			} else {
				if (sharedPaint.getColorFilter() != null)
					sharedPaint.setColorFilter(null);
			}
		}
		// The matrix path runs only when a rotation, scale or non-default size is present;
		// otherwise the cheaper plain blit below is used.
		if (masterRotY != 0 || rotX != 0 || rotY != 0 || dstRect.width() != BaseTile.TILE_WIDTH || rotZ != 0 || masterScale != 1.0f) {
			camera.save();
			masterCamera.save();
			masterCamera.rotateY(masterRotY);
			masterCamera.getMatrix(masterMatrix);
			camera.rotateX(rotX);
			camera.rotateY(rotY);
			camera.rotateZ(rotZ);
			camera.getMatrix(matrix);
			float halfWidth = BaseTile.TILE_WIDTH / 2f;
			// Moving the tile centre to the origin makes the camera rotations and scales pivot
			// about the tile centre; the postTranslate below moves it back into place.
			matrix.preTranslate(-halfWidth, -halfWidth);
			if (masterScale != 1.0f)
				matrix.postScale(masterScale, masterScale);
			
			// A tile showing its back side is mirrored vertically.
			if (mCurrentSide == TileSide.BACK)
				matrix.postScale(1, -1);
			
			matrix.postTranslate(dstRect.left + halfWidth, dstRect.top + halfWidth);
			// In the FLY animation with nothing selected, the master Y rotation pivots at x =
			// dstRect.left − mkUnit(552) instead of at the tile.
			if (parent.selectedTile == null && Animator.mAnimState == TileAnimState.FLY) {
				masterMatrix.preTranslate(-dstRect.left + mkUnit(552.0f), 0);
				masterMatrix.postTranslate(dstRect.left - mkUnit(552.0f), 0);
			}
			// preScale maps bitmap pixels to the destination size first, so a bitmap whose size
			// differs from dstRect is stretched to fit.
			matrix.preScale((float) dstRect.width() / srcRect.width(), (float) dstRect.height() / srcRect.height());
			// preConcat applies the tile's own transform before the master rotation, then the
			// whole result is shifted by screenMidY.
			masterMatrix.preConcat(matrix);
			masterMatrix.postTranslate(0, parent.screenMidY);
			if (tileBitmap != null && !tileBitmap.isRecycled())
			{
				c.drawBitmap(tileBitmap, masterMatrix, sharedPaint);
			}

			// Restores pair the saves above so camera state does not build up across tiles.
			masterCamera.restore();
			camera.restore();
		} else {
			if (tileBitmap != null && !tileBitmap.isRecycled())
				c.drawBitmap(tileBitmap, dstRect.left, dstRect.top + parent.screenMidY, sharedPaint);
		}
		if (selected) {
			// Handles are drawn after the tile so they sit on top: unpin overlaps the top-right
			// corner, edit the top-left, and widget tiles get no edit handle.
			c.drawBitmap(parent.unpinBitmap, dstRect.right - parent.unpinBitmap.getWidth() * 2 / 3, parent.screenMidY + dstRect.top - parent.unpinBitmap.getHeight() / 3, sharedPaint);
			if (!(this instanceof WidgetTile))
				c.drawBitmap(parent.editTileBitmap, dstRect.left - parent.editTileBitmap.getWidth() / 3, parent.screenMidY + dstRect.top - parent.editTileBitmap.getHeight() / 3, sharedPaint);
		}
		
		return true;
	}

	protected Bitmap drawSimpleTileBitmap() {
		Bitmap cbmp;
		// An opaque tileColor needs no alpha channel, so RGB_565 is used at half the memory of
		// ARGB_8888; a translucent colour keeps ARGB_8888.
		if (Color.alpha(tileColor) == 255)
			cbmp = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Bitmap.Config.RGB_565, this);
		else
			cbmp = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
		// The bitmap factory may return null; the overload below handles that, and this method
		// then returns null.
		drawSimpleTileBitmap(cbmp);
		return cbmp;
	}

	protected void drawSimpleTileBitmap(
			final Bitmap baseBmp) {
		// A null bitmap sets mSparkled and draws nothing.
		if (baseBmp == null) {
			mSparkled = true;
			return;
		}		
		final Canvas canvas = new Canvas(baseBmp);
		
		// drawColor blends with the pixels already there, so clearing first keeps a translucent
		// tileColor from mixing with earlier content.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawColor(tileColor);
		
		Paint paint = createSharedPaint();
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			// The background image is stretched over the whole tile, whatever its own size.
			canvas.drawBitmap(backgroundBitmap, new Rect(0,0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), new Rect(0,0,TILE_WIDTH, TILE_WIDTH), paint);
		}
		Bitmap iconBitmap = null;
		int ix = ICON_WIDTH;
		int iy = ICON_WIDTH;
		// The first matching branch wins: three built-in resource ids are swapped for bundled
		// asset images, one id loads from resources, an explicit iconUri is next, and the
		// installed app's icon comes last.
		if (iconResourceId == R.drawable.firefoxicon) {
			iconBitmap = TestView.loadFromUri(
					parent.getContext(),
					Uri.parse("file:///android_asset/myicons/Chrome.png"),
					id);
		} else if (iconResourceId == R.drawable.transphonegeneric) {
			iconBitmap = TestView.loadFromUri(
					parent.getContext(),
					Uri.parse("file:///android_asset/myicons/Phone.png"),
					id);
		} else if (iconResourceId == R.drawable.smsicon) {
			iconBitmap = TestView.loadFromUri(
					parent.getContext(),
					Uri.parse("file:///android_asset/myicons/Text.png"),
					id);
		} else if (iconResourceId == R.drawable.gmail) {
			iconBitmap = TestView.loadBitmap(
					parent, iconResourceId);
		} else if (iconUri != null && !"[appicon]".equals(iconUri)) { // "[appicon]": pinned in app-icon mode
			iconBitmap = loadFromUri(parent.getContext(), Uri.parse(iconUri), id);
		} else if (allowAppIcon()) {
			ix = iy = ICON_WIDTH;
			// Without launch data, the icon comes from the component built from pkgName and
			// appName; with launch data, it comes from the stored shortcut icon resource.
			if (!hasLaunchData(parent.getContext())) {
				if (theComponent == null) {
					theComponent = new ComponentName(
							pkgName,
							appName);
				}
				if (theResolver == null) {
					Intent testForActivity = new Intent(
							Intent.ACTION_MAIN);
					testForActivity
							.addCategory(Intent.CATEGORY_LAUNCHER);
					testForActivity
							.setComponent(theComponent);
					testForActivity.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
							);
					theResolver = parent.getContext()
							.getPackageManager()
							.resolveActivity(testForActivity, 0);
				}
				try {
					iconBitmap = TestView.loadIconFromDiskCache(
							theComponent, theResolver, parent.getContext(), id);
				} catch (OutOfMemoryError oomerr) {
					mSparkled = true;
					// Out of memory falls back to the application's empty bitmap; the application
					// context must implement IEmptyBitmapProvider.
					iconBitmap = ((IEmptyBitmapProvider) (parent.getContext().getApplicationContext())).getEmptyBitmap();
				}
			}
			else {
				Intent.ShortcutIconResource sir = loadShortcutIcon(parent.getContext());
				Log.w("gllauncher", "Attempting to load " + sir);
				if (sir != null) {
					
					try {
						// The shortcut icon is looked up by name in the other package's resources;
						// any failure, including a non-BitmapDrawable cast, is logged and leaves
						// iconBitmap null.
						Resources extresources = parent.getContext().getPackageManager().getResourcesForApplication(sir.packageName);
						int identifier = extresources.getIdentifier(sir.resourceName, null, null);
						Drawable idraw = extresources.getDrawable(identifier);
						if (idraw != null) {
							iconBitmap = ((BitmapDrawable)idraw).getBitmap();
							Log.w("gllauncher", "Loaded bitmap " + iconBitmap + " " + iconBitmap.getWidth() + " " + iconBitmap.getHeight());
						}
						else
							Log.e("gllauncher", "Failed to load drawable " + sir.resourceName + " " + sir.packageName + " " + identifier);
					} catch (Exception e) {
						Log.e("gllauncher", "Failed to load resources from " + sir.packageName + " " + sir.resourceName);
					}				
				}
				else {
					Log.e("gllauncher", "Failed to retrieve shortcut icon resource.");
				}
			}

		}

		final Rect rc = new Rect();
		final String countStr = Integer.toString(this.counter);
		paint.setColor(textColor);
		int tx = 0;
		int ty = 0;
		// Shrink the icon as the counter gets more digits and center icon plus counter together.
		if (this.counter <= 0) {
			tx = TILE_WIDTH / 2 - ix / 2;
		} else if (this.counter < 10) {
			ix = ix * 90 / 100;
			paint.setTextSize(mkUnit(80.0f));
			paint.getTextBounds(countStr, 0, countStr.length(),
					rc);
			int cw = (int) (ix + mkUnit(8.0f) + rc.width());
			tx = TILE_WIDTH / 2 - cw / 2;
		} else if (this.counter < 100) {
			ix = ix * 80 / 100;
			paint.setTextSize(mkUnit(70.0f));
			paint.getTextBounds(countStr, 0, countStr.length(),
					rc);
			int cw = (int) (ix + mkUnit(8.0f) + rc.width());
			tx = TILE_WIDTH / 2 - cw / 2;
		} else {
			ix = ix * 70 / 100;
			paint.setTextSize(mkUnit(60.0f));
			paint.getTextBounds(countStr, 0, countStr.length(),
					rc);
			int cw = (int) (ix + mkUnit(8.0f) + rc.width());
			tx = TILE_WIDTH / 2 - cw / 2;
		}
		// The icon stays square, and ty lifts it mkUnit(8) above the vertical centre, leaving room
		// for the title at the bottom.
		iy = ix;
		ty = (int) (TILE_WIDTH / 2 - iy / 2 - mkUnit(8.0f));
		// Without an icon, the counter is centred alone; otherwise it sits just right of the icon,
		// with rc.left correcting the glyph offset and its baseline set by the icon's vertical
		// middle.
		if (this.counter > 0)
			if (iconBitmap == null)
				canvas.drawText(countStr,
						TILE_WIDTH / 2 - rc.width() / 2, iy / 2
								+ ty + rc.height() / 2,
						paint);
			else
				canvas.drawText(countStr,
						tx + ix + rc.left, iy / 2 + ty + rc.height()
								/ 2, paint);
		Rect drc = new Rect(0, 0, ix, iy);
		drc.offset(tx, ty);
		if (hasLaunchData(parent.getContext()))
			Log.e("gllauncher", "Checkpoint: icon = " + iconBitmap);
		if (iconBitmap != null && !iconBitmap.isRecycled()) {
			paint.setAlpha(255);
			canvas.drawBitmap(iconBitmap, new Rect(0,0,iconBitmap.getWidth(),iconBitmap.getHeight()), drc, paint);
		}
		paint.setColor(textColor);
		// The title is drawn with its baseline mkUnit(8) above the bottom edge, inset mkUnit(8)
		// from the left.
		if (parent.mSmallerTiles)
			paint.setTextSize(mkUnit(20.0f));
		else
			paint.setTextSize(mkUnit(22.0f));
		canvas.drawText(titleText,
				mkUnit(8.0f),
				TILE_WIDTH - mkUnit(8.0f), paint);
	}

	@Override
	protected Bitmap createTileBitmap() {
		return drawSimpleTileBitmap();
	}

	@Override
	public boolean onLongPress(float x, float y) {
		// Hit-tests the press against the tile's rectangle; on a hit, the parent starts selection
		// and draw begins showing the handles.
		Rect myRc = calcMyRect();
		if (myRc.contains((int) x, (int) y)) {
			parent.beginSelection(this);
			selected = true;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getTileWidth() {
		return TILE_WIDTH;
	}

	/**
	 * Each simple tile takes one grid cell horizontally and one vertically.
	 */
	@Override
	public int getReservedSpace() {
		return 1;
	}
	
	@Override
	public int getReservedSpaceVert() {
		return 1;
	}

	@Override
	public boolean dragOver(BaseTile tileDragged, PointF xy) {
        Rect myRc = calcMyRectWithoutOffsets();
        List<BaseTile> tilesAroundMe = parent.findTilesAroundMe(SimpleTile.this);

        if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
            if(tileDragged instanceof Hub) {
                float dtop = xy.y - myRc.top;
                float dbot = myRc.bottom - xy.y;

                if (dtop > dbot) {
                    nodUp();
                    if (tilesAroundMe.size() > 0) {
                        tilesAroundMe.get(0).nodUp();
                    }
                }
                else {
                    nodDown();
                    if (tilesAroundMe.size() > 0) {
                        tilesAroundMe.get(0).nodDown();
                    }
                }
                return true;
            }
        } else {
            if(tileDragged instanceof VerticalHub) {
                float dtop = xy.x - myRc.left;
                float dbot = myRc.right - xy.x;

                if (dtop > dbot) {
                    nodRight();
                    if (tilesAroundMe.size() > 0) {
                        tilesAroundMe.get(0).nodRight();
                    }
                }
                else {
                    nodLeft();
                    if (tilesAroundMe.size() > 0) {
                        tilesAroundMe.get(0).nodLeft();
                    }
                }
                return true;
            }
        }
        Log.i(TAG, "Simpletile - nod choosing start:" + tilesAroundMe);
		// Other dragged tiles: with no neighbour this tile jumps, with exactly one they nod, and
		// with two or more nothing moves.
		if (tilesAroundMe.size() == 0) {
			chooseJump(xy, myRc);
		}
		else if (tilesAroundMe.size() == 1) {
			chooseNod(xy, myRc, tilesAroundMe);
		}
		return true;
	}
	
	@Override
	protected List<BaseTile> getTilesOnRightSide() {
		List<BaseTile> nodees;
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			nodees = getTilesOnAbove();
		}
		else {
			nodees = new ArrayList<BaseTile>();
			if (xLoc != 1) {
				// findTileAtEx skips parent.selectedTile so the dragged tile is never reported as
				// its own neighbour.
				BaseTile nodtest = parent.findTileAtEx(1, yLoc, parent.selectedTile);
				if (nodtest == null) {
					nodtest = parent.findTileAtEx(1, yLoc - 1, parent.selectedTile);
					if (nodtest != null) {
						if (nodtest instanceof VerticalHub) {
							nodees.add(nodtest);
						}
					}
				} else
					nodees.add(nodtest);
			}	
		}
		return nodees;
	}

	/**
	 * Mirrors getTilesOnAbove for row 1: same column first, else the column to the left, but only
	 * if that tile is a Hub; a tile in row 1 gets an empty list.
	 */
	private List<BaseTile> getTilesOnBelow() {
		List<BaseTile> nodees = new ArrayList<BaseTile>();
		if (yLoc != 1) {
			BaseTile nodtest = parent.findTileAtEx(xLoc, 1,
					parent.selectedTile);
			if (nodtest == null) {
				nodtest = parent.findTileAtEx(xLoc - 1, 1, parent.selectedTile);
				if (nodtest != null) {
					if (nodtest instanceof Hub) {
						nodees.add(nodtest);
					}
				}
			} else
				nodees.add(nodtest);
		}
		return nodees;
	}
	
	@Override
	protected List<BaseTile> getTilesOnLeftSide() {
		List<BaseTile> nodees;
		if (TestView.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			nodees = getTilesOnBelow();
		}
		else {
			nodees = new ArrayList<BaseTile>();
			if (xLoc != 0) {
				BaseTile nodtest = parent.findTileAtEx(0, yLoc, parent.selectedTile);
				if (nodtest == null) {
					nodtest = parent.findTileAtEx(0, yLoc - 1, parent.selectedTile);
					if (nodtest != null) {
						if (nodtest instanceof VerticalHub) {
							nodees.add(nodtest);
						}
					}
				} else
					nodees.add(nodtest);
			}	
		}
		return nodees;
	}


	/**
	 * Checks row 0 in this column, else the column to the left keeping only a Hub; a tile already
	 * in row 0 gets an empty list.
	 */
	private List<BaseTile> getTilesOnAbove() {
		List<BaseTile> nodees = new ArrayList<BaseTile>();
		if (yLoc != 0) {
			BaseTile nodtest = parent.findTileAtEx(xLoc, 0,
					parent.selectedTile);
			if (nodtest == null) {
				nodtest = parent.findTileAtEx(xLoc - 1, 0, parent.selectedTile);
				if (nodtest != null) {
					if (nodtest instanceof Hub) {
						nodees.add(nodtest);
					}
				}
			} else
				nodees.add(nodtest);
		}
		return nodees;
	}

	// Reads the persisted counter once, then deletes the file.
	private void readPersistCounter(Context context) {
		ObjectInputStream inStream = null;
		String persistFileName = getPersistCounterFileName(id);
		boolean failed = true;
		try {
			inStream = new ObjectInputStream(context.openFileInput(persistFileName));
			// Expects the file to start with an int written by an ObjectOutputStream; if anything
			// fails, counter keeps its previous value.
			counter = inStream.readInt();
			failed = false;
		} catch (Exception e) {
			// Missing or unreadable file; logged below.
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
			// Deletion is in finally, so an unreadable file is removed too and the read is not
			// retried on every bind.
			context.deleteFile(persistFileName);
		}
		if (failed) {
			Log.d(TAG, "Failed to read persisted counter.");
		}
	}
}
