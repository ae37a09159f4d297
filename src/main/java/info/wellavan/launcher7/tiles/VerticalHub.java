/*
 * Draws and positions a launcher tile that is one column wide and two rows tall. Its face is
 * cached in a bitmap filled with the tile colour and the icon stretched over it. draw() rebuilds
 * that cache when it is missing, skips tiles that are off screen, and either blits the cache
 * directly or sends it through the camera rotation matrices. During drag-and-drop, dragOver()
 * compares the drag point with this tile's edges and halves to decide whether this tile and its
 * neighbours nod up, down, left or right. The left- and right-side lookups tell the layout which
 * tiles share this tile's rows.
 */
package info.wellavan.launcher7.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.anim.Animator;
import info.wellavan.launcher7.anim.IProvidesUpdate;
import info.wellavan.launcher7.anim.TileAnimState;

import java.util.ArrayList;
import java.util.List;

public class VerticalHub extends BaseTile {
    /**
     * Starts at a nominal size but is reset to the cached bitmap's real size on every draw, so the
     * scale in the matrix path always maps the whole bitmap.
     */
    private Rect srcRect = new Rect(0,0, TILE_WIDTH + MARGIN, TILE_WIDTH *2);
    private Rect dstRect = new Rect(0,0,0,0);
    /**
     * Makes System.gc() run only on the first of a run of failed cache rebuilds; a successful
     * rebuild clears it again.
     */
    private boolean recoveredOnce = false;
    /**
     * Reused by every draw, so alpha and colour filter are set fresh each frame rather than kept
     * from the last one.
     */
    private Paint sharedPaint;

    public VerticalHub(int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
        super(id, x, y, 0, title, appName, pkgName, iconUri, tileType);
        sharedPaint = createSharedPaint();
    }

    public VerticalHub(TestView parent, int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
        super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
        sharedPaint = createSharedPaint();
    }

    @Override
    public void bind(TestView v) {
        // The colour has to be loaded before the bitmap is built because createTileBitmap fills
        // with tileColor, and parent has to be set first because the icon is loaded through
        // parent's context.
        this.loadColor(v.getContext());
        parent = v;
        tileBitmap = createTileBitmap();
        v.scheduleInvalidate();
    }

    @Override
    public boolean draw(Canvas c) {
        // just draw the cache
        if (tileBitmap == null || tileBitmap.isRecycled()) {
            // When building the cache runs out of memory, this frame is skipped by returning false
            // and the rebuild is tried again on the next draw.
            try {
                tileBitmap = createTileBitmap();
            }
            catch(OutOfMemoryError ex) {
                if (!recoveredOnce) {
                    System.gc();
                    recoveredOnce = true;
                }
                return false;
            }
            recoveredOnce = false;
        }

        // Copied into the reused dstRect field so the rest of draw works on one rectangle.
        Rect tileRc = testCalcMyRect();

        dstRect.left = tileRc.left;
        dstRect.top = tileRc.top;
        dstRect.right = tileRc.right;
        dstRect.bottom = tileRc.bottom;

        // In orientation 1 the rectangle's y values are relative to screenMidY, so the tile is
        // culled when its shifted bottom is above 0 or its shifted top is below the screen height.
        // Animated tiles are told to stop updating before the draw is skipped.
        if (TestView.CURRENT_ORIENTATION ==1 ) {
            if (dstRect.bottom+ parent.screenMidY <0 || dstRect.top+ parent.screenMidY> parent.screenSize.y) {
                if (this instanceof IProvidesUpdate) {
                    IProvidesUpdate p = (IProvidesUpdate)this;
                    p.updateAnimation(false);
                }
                return false; // don't draw offscreen tiles
            }
        } else {
            if (dstRect.right <0 || dstRect.left> parent.screenSize.y) {
                if (this instanceof IProvidesUpdate) {
                    IProvidesUpdate p = (IProvidesUpdate)this;
                    p.updateAnimation(false);
                }
                return false; // don't draw offscreen tiles
            }
        }

        // Matches srcRect to the cache as it actually is, so the preScale below maps the full
        // bitmap onto dstRect.
        srcRect.right = tileBitmap.getWidth();
        srcRect.bottom = tileBitmap.getHeight();

        // A selected tile draws at alpha 198 with no filter, and a negative base alpha is clamped
        // to 0. When some other tile is selected, the unselected ones are darkened.
        if (selected) {
            sharedPaint.setAlpha(198);
            sharedPaint.setColorFilter(null);
        } else {
            sharedPaint.setAlpha(getBaseAlpha()>=0?getBaseAlpha():0);
            if (parent.selectedTile !=null && !selected) {
                // The darkening grows with Z. For example, a Z of 12.5 gives (2.5 / 2.5) * 91 =
                // 91, so the pixels are multiplied by rgb(164,164,164).
                int darkener = (int)(((Z - 10f) / 2.5f) * 91f);
                sharedPaint.setColorFilter(new PorterDuffColorFilter(Color.rgb(255-darkener,255-darkener,255-darkener), PorterDuff.Mode.MULTIPLY));
            } else {
                sharedPaint.setColorFilter(null);
            }
        }

        // This fast path needs no rotation and a width equal to TILE_WIDTH, which means no
        // scaling, so the cache is blitted at its natural size with the same screenMidY shift used
        // in the cull test.
        if (masterRotY ==0 && rotX==0 && rotY==0 && dstRect.width()==TILE_WIDTH) {
            c.drawBitmap(tileBitmap, dstRect.left, dstRect.top+ parent.screenMidY, sharedPaint);
        } else {
            // Both cameras are saved here and restored after drawing, so the rotations applied
            // this frame don't build up across frames.
            camera.save();
            masterCamera.save();
            masterCamera.rotateY(masterRotY);
            masterCamera.getMatrix(masterMatrix);
            camera.rotateX(rotX);
            camera.rotateY(rotY);
            camera.getMatrix(matrix);// get the stored value and immediately use it.
            // The two halves are half the cache's width and height, so the pre-translate moves the
            // pivot to the tile centre. With a TILE_WIDTH of 100 and a MARGIN of 10, the pivot is
            // (50, 105).
            float halfWidth = TILE_WIDTH /2f;
            float halfWidth2 = (TILE_WIDTH *2 +MARGIN)/2f;
            matrix.preTranslate(-halfWidth, -halfWidth2);
            if (masterScale!=1f) {
                matrix.postScale(masterScale,masterScale);
            }
            // Moves the rotated and scaled tile back so its centre lands on the centre of dstRect.
            matrix.postTranslate(dstRect.left + halfWidth, dstRect.top + halfWidth2);

            // During the FLY animation with nothing selected, the master rotation pivots about a
            // point offset horizontally by mkUnit(552) from the tile's left edge instead of about
            // the tile itself.
            if(parent.selectedTile ==null && Animator.mAnimState == TileAnimState.FLY) {
                masterMatrix.preTranslate(-dstRect.left+mkUnit(552f),0);
                masterMatrix.postTranslate(dstRect.left-mkUnit(552f),0);
            }

            // Because this is a preScale, it is applied first: it maps srcRect onto dstRect's size
            // before the centring, rotation and translation.
            matrix.preScale((float)dstRect.width()/srcRect.width(), (float)dstRect.height()/srcRect.height());
            // The master rotation is applied after the tile's own transform, and the final
            // half-screen vertical shift is added after that.
            masterMatrix.preConcat(matrix);
            masterMatrix.postTranslate(0, parent.screenSize.y/2f);
            if (tileBitmap.isRecycled()==false) {
                c.drawBitmap(tileBitmap, masterMatrix, sharedPaint);
            }
            masterCamera.restore();
            camera.restore();
        }

        // On a selected tile, the unpin badge sits at the top-right corner and the edit badge at
        // the top-left, each overhanging the tile's edges by a third of the badge size.
        if (selected) {
            c.drawBitmap(parent.unpinBitmap, dstRect.right- parent.unpinBitmap.getWidth()*2/3, dstRect.top+ parent.screenMidY - parent.unpinBitmap.getHeight()/3, sharedPaint);
            c.drawBitmap(parent.editTileBitmap, dstRect.left- parent.editTileBitmap.getWidth()/3, dstRect.top+ parent.screenMidY - parent.editTileBitmap.getHeight()/3, sharedPaint);
        }
        // False is returned only for an out-of-memory skip or an off-screen tile.
        return true;
    }

    @Override
    protected Bitmap createTileBitmap() {
        // The size here matches getTileWidth and getTileHeight: the margin is included in the
        // height so that the two stacked rows span the gap between them.
        Bitmap bmap = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH * 2 + MARGIN, Bitmap.Config.ARGB_8888, this);
        Canvas c = new Canvas(bmap);

        // clear to transparent

        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        c.drawColor(tileColor);

        Paint p = new Paint();
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setAntiAlias(true);

        Bitmap tmpMap = null;
        // The icon comes from iconUri when one is set and otherwise from the resource id. If
        // neither produces a bitmap, the tile stays a plain colour block.
        if(iconUri!=null) {
            tmpMap = loadFromUri(parent.getContext() ,Uri.parse(iconUri), id);
        } else {
            tmpMap = TestView.loadBitmap(parent, iconResourceId);
        }

        if (tmpMap != null && tmpMap.isRecycled()==false) {
            // The icon is stretched across the whole tile, not centred, and is recycled right
            // after drawing because only the composed cache is kept.
            c.drawBitmap(tmpMap, new Rect(0,0,tmpMap.getWidth(),tmpMap.getHeight()), new Rect(0,0,bmap.getWidth(),bmap.getHeight()), p);
            BitmapFactory.recycle(tmpMap);
        }

        return bmap;
    }

    @Override
    public int getTileWidth() {
        return TILE_WIDTH;
    }

    @Override
    protected int getTileHeight() {
        return TILE_WIDTH * 2 + MARGIN;
    }

    @Override
    public int getReservedSpace() {
        return 1; // tile takes one place horizontally
    }

    @Override
    public int getReservedSpaceVert() {
        return 2; // tile takes two places vertically
    }

    /**
     * Hit-tests with calcMyRect, unlike dragOver, which uses the rectangle without offsets. On a
     * hit, the tile starts selection on the view and marks itself selected.
     */
    @Override
    public boolean onLongPress(float x, float y){
        boolean res = false;
        Rect myRc = calcMyRect();

        if (myRc.contains((int)x,(int)y)) {
            res = true;
            parent.beginSelection(this);
            selected =true;
        }

        return res;
    }

    @Override
    public boolean dragOver(BaseTile t,PointF xy) {
        if (TestView.CURRENT_ORIENTATION ==2) {
            return dragOverLandscape(t, xy);
        }
        Rect myRc = calcMyRectWithoutOffsets();

        List<BaseTile> bts= parent.findTilesAroundMe(this);

        boolean res = true;
        // A Hub dragged over this tile moves this tile and all its neighbours the same way: up
        // when the point is in the lower half, down otherwise. For example, with a top of 0, a
        // bottom of 200 and a y of 150, dtop is 150 and dbot is 50, so everything nods up.
        if (t instanceof Hub) {
            // replacing.
            float dtop = xy.y - myRc.top;
            float dbot = myRc.bottom - xy.y;

            if (dtop > dbot) {
                this.nodUp();
                for (BaseTile b : bts) {
                    b.nodUp();
                }
            } else {
                this.nodDown();
                for (BaseTile b : bts) {
                    b.nodDown();
                }
            }
        } else {
            // When there are no neighbours, a point within mkUnit(30) of the outer edge moves this
            // tile to the other column. Anywhere else, it nods vertically by the same half rule.
            if (bts.size() == 0) {
                // we are alone
                if (xLoc == 0) {
                    float diffX = xy.x - myRc.left;
                    if (diffX < mkUnit(30)) {
                        // jump right
                        jumpRight();
                    } else {
                        float dtop = xy.y - myRc.top;
                        float dbot = myRc.bottom - xy.y;

                        if (dtop > dbot) {
                            this.nodUp();
                        } else {
                            this.nodDown();
                        }
                    }

                } else if (xLoc == 1) {
                    float diffX = myRc.right - xy.x;
                    if (diffX < mkUnit(30)) {
                        // jump left
                        jumpLeft();
                    } else {
                        float dtop = xy.y - myRc.top;
                        float dbot = myRc.bottom - xy.y;

                        if (dtop > dbot) {
                            this.nodUp();
                        } else {
                            this.nodDown();
                        }
                    }
                }
            } else if (bts.size() > 0) {
                // we have someone
                if (xLoc == 0) {
                    // With neighbours in column 0, a point near the left edge nods this tile left
                    // and all neighbours up. Otherwise everyone nods the same vertical way.
                    float diffX = xy.x - myRc.left;
                    if (diffX < mkUnit(30)) {
                        // nod left
                        this.nodLeft();
                        for (int i = 0; i < bts.size(); i++) {
                            BaseTile b = bts.get(i);
                            b.nodUp(); // we are the biggest, we determine what to do
                        }
                    } else {
                        float dtop = xy.y - myRc.top;
                        float dbot = myRc.bottom - xy.y;

                        if (dtop > dbot) {
                            this.nodUp();
                            for (int i = 0; i < bts.size(); i++) {
                                BaseTile b = bts.get(i);
                                b.nodUp(); // we are the biggest, we determine what to do
                            }
                        } else {
                            this.nodDown();
                            for (int i = 0; i < bts.size(); i++) {
                                BaseTile b = bts.get(i);
                                b.nodDown(); // we are the biggest, we determine what to do
                            }
                        }
                    }
                } else if (xLoc == 1) {
                    // This mirrors the column 0 case for column 1, using the right edge and
                    // nodRight.
                    float diffX = myRc.right - xy.x;
                    if (diffX < mkUnit(30)) {
                        // nod right
                        this.nodRight();
                        for (int i = 0; i < bts.size(); i++) {
                            BaseTile b = bts.get(i);
                            b.nodUp(); // we are the biggest, we determine what to do
                        }
                    } else {
                        float dtop = xy.y - myRc.top;
                        float dbot = myRc.bottom - xy.y;

                        if (dtop > dbot) {
                            this.nodUp();
                            for (int i = 0; i < bts.size(); i++) {
                                BaseTile b = bts.get(i);
                                b.nodUp(); // we are the biggest, we determine what to do
                            }
                        } else {
                            this.nodDown();
                            for (int i = 0; i < bts.size(); i++) {
                                BaseTile b = bts.get(i);
                                b.nodDown(); // we are the biggest, we determine what to do
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Only the horizontal half matters here. For example, with a left of 0, a right of 100 and an
     * x of 70, dtop is 70 and dbot is 30, so the tile nods right.
     */
    private boolean dragOverLandscape(BaseTile t,PointF xy) {
        Rect myRc = calcMyRectWithoutOffsets();
        // depending on the position, just two options for landscape
        float dtop = xy.x - myRc.left;
        float dbot = myRc.right - xy.x;

        if (dtop > dbot) {
            nodRight();
        } else {

            nodLeft();
        }
        return true;
    }

    @Override
    protected List<BaseTile> getTilesOnRightSide() {
        List<BaseTile> list = new ArrayList<BaseTile>();
        // A tile already in column 1 has nothing to its right. Otherwise the lookup checks column
        // 1 in this tile's top row. If that cell is empty, it checks the row above, but only a
        // VerticalHub found there counts, since it reaches down into this row. The tile in the row
        // below is then added in either case.
        if (xLoc != 1) {
            BaseTile t = parent.findTileAtEx(1, yLoc, parent.selectedTile);
            if (t != null) {
                list.add(t);
            } else {
                t = parent.findTileAtEx(1, yLoc - 1, parent.selectedTile);
                if (t != null) {
                    if (t instanceof VerticalHub) {
                        list.add(t);
                    }
                }
            }

            t = parent.findTileAtEx(1, yLoc + 1, parent.selectedTile);
            if (t != null) {
                list.add(t);
            }
        }

        return list;
    }

    @Override
    protected List<BaseTile> getTilesOnLeftSide() {
        List<BaseTile> list = new ArrayList<BaseTile>();
        // This mirrors getTilesOnRightSide for column 0.
        if (xLoc != 0) {
            BaseTile t = parent.findTileAtEx(0, yLoc, parent.selectedTile);
            if (t != null) {
                list.add(t);
            } else {
                t = parent.findTileAtEx(0, yLoc - 1, parent.selectedTile);
                if (t != null) {
                    if (t instanceof VerticalHub) {
                        list.add(t);
                    }
                }
            }

            t = parent.findTileAtEx(0, yLoc + 1, parent.selectedTile);
            if (t != null) {
                list.add(t);
            }
        }
        return list;
    }

}
