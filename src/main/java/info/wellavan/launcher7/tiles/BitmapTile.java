/*
 * Renders a square tile image: the tile color fills the background, an optional icon loaded from
 * iconUri is stretched over the whole square, and the title is drawn in the bottom-left corner.
 * Both constructors create one paint, and createTileBitmap reuses it for the icon and the text;
 * getTileWidth and getReservedSpace describe a single square slot.
 */
package info.wellavan.launcher7.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;

/**
 * Simple android.graphics.Bitmap-based tile
 *
 */
public class BitmapTile extends SimpleTile {
    /**
     * Paint reused by every createTileBitmap call; that method resets its size, flags and color
     * before drawing the title.
     */
    private Paint sharedPaint;
    
    public BitmapTile(int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
        super(id, x, y, 0, title, appName, pkgName, iconUri, tileType);
        sharedPaint = createSharedPaint();
    }
    
    public BitmapTile(TestView parent, int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
        super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
        sharedPaint = createSharedPaint();
    }
    
    @Override
    protected Bitmap createTileBitmap() {
        final Bitmap ret = BitmapFactory.createBitmap(
                TILE_WIDTH,
                TILE_WIDTH,
                Bitmap.Config.ARGB_8888, this);        
        final Canvas c = new Canvas(ret);
        
        if (iconUri != null) {
            // The decoded icon is scaled to the full TILE_WIDTH square whatever its aspect ratio,
            // and it is recycled right after drawing because only the copy on the canvas is
            // needed.
            Bitmap image = loadFromUri(parent.getContext(), Uri.parse(iconUri), id);
            if (image != null) {
                c.drawColor(tileColor);
                c.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
                        new Rect(0, 0, TILE_WIDTH, TILE_WIDTH), sharedPaint);
                BitmapFactory.recycle(image);
            } else {
                c.drawColor(tileColor);
            }
        } else {
        	c.drawColor(tileColor);
        }
        
        // The size set here is replaced below, so the title ends at 20 units on smaller tiles and
        // 22 units otherwise.
        sharedPaint.setTextSize(mkUnit(24));
        sharedPaint.setFlags(Paint.ANTI_ALIAS_FLAG); 
        sharedPaint.setColor(textColor);
        
        if (parent.mSmallerTiles) {
            sharedPaint.setTextSize(mkUnit(20));
        } else {
        	sharedPaint.setTextSize(mkUnit(22));
        }
        // The baseline sits 8 px above the bottom edge and the text starts 8 px from the left;
        // these are raw pixels, not mkUnit values.
        c.drawText(titleText,
                8.0F,
                TILE_WIDTH - 8.0F, sharedPaint);
        
        return ret;
    }
    
    @Override
    public int getTileWidth() {
        return TILE_WIDTH;
    }

    @Override
    public int getReservedSpace() {
        return 1;
    }
}
