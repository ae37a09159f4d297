/*
 * Loads tile images from asset, file or media-store URIs, scales them to the tile's pixel size and
 * can keep the result as a private PNG cache file named "tile_<id>.png". The public-facing
 * loadFromUri variants read that cache first and, only on a miss, route to a file-stream or
 * media-store loader that decodes, resizes through an IResizer and writes the cache. The uncached
 * variants take the same routes but skip both the cache read and the cache write. Load failures
 * are logged, and out-of-memory errors and some other failures set the shared mSparkled flag.
 */
package info.wellavan.launcher7.tiles;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.db.IEmptyBitmapProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Every place that passes this to a resizer casts it to BaseTile, so concrete subclasses must
 * extend BaseTile or those loads throw ClassCastException.
 */
public abstract class BitmapBase {

    /**
     * Set to true on out-of-memory errors and on some media-store and cache-write failures;
     * nothing in this class ever resets it to false.
     */
    public boolean mSparkled;

    /**
     * Strategy for turning a decoded source bitmap into the tile-sized bitmap; the loaders hand it
     * the tile itself so it can read the target size.
     */
    public interface IResizer {
        /**
         * Resize bitmap
         *
         * @param src Source bitmap
         * @return Resized bitmap
         */
        Bitmap resizeBitmap(BaseTile tile, Bitmap src);
    }

    /**
     * Default resizer, used when no resizer is passed and by the face and asset-resize loaders.
     */
    IResizer sBasicResizer = new IResizer() {
        @Override
        public Bitmap resizeBitmap(final BaseTile tile, Bitmap src) {
            // The target size comes from the tile argument, not from this object, so subclasses
            // that override getTileWidth or getTileHeight control the output size.
            final Bitmap destBitmap = Bitmap.createBitmap(tile.getTileWidth(), tile.getTileHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas destCanvas = new Canvas(destBitmap);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // The whole source rectangle is stretched onto the whole destination, so the aspect
            // ratio is not kept: a 300x200 source drawn into a 173x173 tile is squeezed
            // horizontally more than vertically.
            destCanvas.drawBitmap(src,
                    new Rect(0, 0, src.getWidth(), src.getHeight()),
                    new Rect(0, 0, destBitmap.getWidth(), destBitmap.getHeight()), paint);

            // The source is recycled here, so it now belongs to the resizer and callers must use
            // only the returned bitmap.
            BitmapFactory.recycle(src);

            return destBitmap;
        }
    };
    /**
     * Shared filtered, dithered, anti-aliased paint, reused by adjustBitmap instead of allocating
     * a new Paint on every call.
     */
    private Paint mBasePaint;

    public BitmapBase() {
        mBasePaint = new Paint();
        mBasePaint.setAntiAlias(true);
        mBasePaint.setFilterBitmap(true);
        mBasePaint.setDither(true);
    }

    /**
     * Pixel width of the tile; used together with getTileHeight as the target size when scaling
     * images.
     */
    public abstract int getTileWidth();

    /**
     * Convenience overload with ignoreMargins false; still reads and writes the tile cache.
     */
    protected Bitmap loadFromUri(Context context, Uri uri, int tile_id) {
        return loadFromUri(context, uri, tile_id, false);
    }

    /**
     * Loads bitmap from media store or from file
     *
     * @param context
     * @param uri
     * @param tileId
     * @return
     */
    protected Bitmap loadFromUri(Context context, Uri uri, int tileId, boolean ignoreMargins) {
        // Uses the default stretching resizer.
        return loadFromUri(context, uri, tileId, ignoreMargins, sBasicResizer);
    }

    /**
     * Loads bitmap from media store or from file
     *
     * @param context
     * @param uri
     * @param tileId
     * @return
     */
    protected Bitmap loadFromUri(Context context, Uri uri, int tileId, boolean ignoreMargins,
                                 IResizer resizer) {
        Log.i("gllauncher", "BitmapBase.loadFromUri() " + uri + " tile_id=" + tileId);
        //do not cache asset bitmaps
        if (uri != null) {
            // Asset images are returned straight from the APK and never read from or written to
            // the tile cache.
            if (uri.toString().startsWith("file:///android_asset/")) {
                return loadFromAsset(context, uri);
            }

            BufferedInputStream instr = null;
            try {
                // first try to open cache file
                instr = new BufferedInputStream(context.openFileInput("tile_" + tileId + ".png"));
                Log.i("gllauncher", "( " + tileId + " was cached)");
                // A cache hit returns the stored PNG as is, without resizing, so a cached tile
                // keeps whatever size it had when it was written.
                return android.graphics.BitmapFactory.decodeStream(instr);
            } catch (FileNotFoundException e) {
                // A cache miss shows up as FileNotFoundException; the loader then decodes the real
                // image and passes asCached true so the next call hits the cache.
                if (uri.toString().startsWith("file:///")) {
                    return loadFromFileStream(context, uri, tileId, true, resizer);
                } else {
                    return loadFromMediaStore(context, uri, tileId, true, resizer);
                }
            } catch (OutOfMemoryError e) {
                Log.e("gllauncher", "Out of memory while loading hub!!!", e);
                // Out of memory here returns null after flagging mSparkled; the finally block
                // below still closes the cache stream, including after the early returns above.
                mSparkled = true;
            } finally {
                if (instr != null) {
                    try {
                        instr.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached for a null URI or after an out-of-memory error.
        return null;
    }

    /**
     * Loads bitmap from media store or from file but doesn't perform any caching
     *
     * @param context
     * @param uri
     * @param tileId
     * @return
     */
    protected Bitmap loadFromUriWithoutCache(Context context, Uri uri, int tileId,
                                             boolean ignoreMargins, IResizer resizer) {
        Log.i("gllauncher", "BitmapBase.loadFromUriWithoutCache() " + uri + " tile_id=" + tileId);
        if (uri == null) {
            return null;
        } else {
            if (uri.toString().startsWith("file:///")) {
                return loadFromFileStream(context, uri, tileId, false, resizer);
            } else {
                return loadFromMediaStore(context, uri, tileId, false, resizer);
            }
        }
    }

    /**
     * Same routing as loadFromUri but never touches the cache; faceId only appears in the log
     * line.
     */
    protected Bitmap loadFaceFromUri(Context context, Uri uri, int tileId, int faceId) {
        Log.i("gllauncher", "BitmapBase.loadFaceFromUri() " + uri + " tile_id=" + tileId +
                " face=" + faceId);
        Bitmap bitmap = null;
        if (uri != null) {
            final IResizer resizer = sBasicResizer;
            if (uri.toString().startsWith("file:///android_asset/")) {
                bitmap = loadFromAsset(context, uri);
            } else if (uri.toString().startsWith("file:///")) {
                bitmap = loadFromFileStream(context, uri, tileId, false, resizer);
            } else {
                bitmap = loadFromMediaStore(context, uri, tileId, false, resizer);
            }
        }

        return bitmap;
    }

    /**
     * Returns the file-system path from the DATA column of the first matching media row, or null
     * when the query returns no cursor or no rows.
     */
    private String getMediaPath(Context context, Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            return filePath;
        }
        return null;
    }

    /**
     * Decodes a content URI through MediaStore and resizes it. Failures during decoding or
     * resizing never return null; they return the application's empty bitmap instead.
     */
    private Bitmap loadFromMediaStore(Context context, Uri uri, int tileId, boolean asCached,
                                      IResizer resizer) {
        BufferedOutputStream outstr = null;
        Bitmap resultBitmap = null;
        try {
            Bitmap sourceBitmap =
                    MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            // The resizer recycles sourceBitmap, so only resultBitmap is valid after this line.
            resultBitmap = resizer.resizeBitmap((BaseTile) this, sourceBitmap);

            if (asCached) {
                // The old cache file is removed before writing so a failed write cannot leave a
                // stale image under this tile id.
                context.deleteFile("tile_" + tileId + ".png");
                try {
                    outstr = new BufferedOutputStream(
                            context.openFileOutput("tile_" + tileId + ".png", Context.MODE_PRIVATE));
                    if (outstr != null) {
                        // Quality 100 is ignored by PNG, which is lossless; the stored file
                        // matches the resized bitmap exactly.
                        resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                    }
                } catch (OutOfMemoryError e) {
                    Log.e("gllauncher", "Out of memory error while creating cached image from " +
                            "media store.", e);
                    mSparkled = true;
                } catch (Exception e) {
                    Log.e("gllauncher", "Error while creating cached image.", e);
                    // A failed cache write is logged and flagged but the resized bitmap is still
                    // returned.
                    mSparkled = true;
                } finally {
                    if (outstr != null) {
                        try {
                            outstr.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e("gllauncher", "Out of memory while getting image from media store.", e);
            mSparkled = true;
            // Requires the application object to implement IEmptyBitmapProvider; otherwise this
            // cast throws ClassCastException inside the catch block.
            resultBitmap = ((IEmptyBitmapProvider) context.getApplicationContext())
                    .getEmptyBitmap();
        } catch (Exception e) {
            Log.e("gllauncher", "Error while accessing media store.", e);
            mSparkled = true;
            resultBitmap = ((IEmptyBitmapProvider) context.getApplicationContext())
                    .getEmptyBitmap();
        }
        return resultBitmap;
    }

    /**
     * Resolves the media row to a file path, decodes a subsampled copy, scales it to this tile's
     * size and always writes it to the cache.
     */
    private Bitmap loadFromMediaStoreOld(Context context, Uri uri, int tileId) {
        FileOutputStream outstr = null;
        Bitmap sourceBitmap = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();

                final android.graphics.BitmapFactory.Options options =
                        new android.graphics.BitmapFactory.Options();
                // Bounds-only decode: fills outWidth and outHeight without allocating pixels so
                // the sample size can be chosen first.
                options.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(filePath, options);
                int sampleSize = 1;
                // Images larger than two tile widths plus a margin on either side are subsampled
                // by a power of two.
                float normalSize = BaseTile.TILE_WIDTH * 2 + BaseTile.MARGIN;
                if (options.outHeight > normalSize || options.outWidth > normalSize) {
                    // nearest power of two that brings the image down to about the normal size
                    int nearestTwoPow = (int) Math.round(Math.log((double) normalSize /
                            Math.max(options.outHeight, options.outWidth)) / Math.log(0.5));
                    // For example, with normalSize 400 and a 1600-pixel longest side,
                    // log(400/1600)/log(0.5) is 2, so the sample size is 4; with a 1000-pixel side
                    // the ratio 0.4 gives 1.32, which rounds to 1 and a sample size of 2.
                    sampleSize = (int) Math.pow(2, nearestTwoPow);
                }

                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                opts.inSampleSize = sampleSize;

                Log.i("gllauncher", "LOADBITMAP(2): using sample size " + opts.inSampleSize +
                        " and file name " + filePath);
                try {
                    // A null result means the file could not be decoded, and the method falls
                    // through to return null.
                    sourceBitmap = android.graphics.BitmapFactory.decodeFile(filePath, opts);
                    if (sourceBitmap != null) {
                        // scale to the tile size
                        Bitmap destBitmap = Bitmap.createBitmap(getTileWidth(), getTileHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas destCanvas = new Canvas(destBitmap);
                        final Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        paint.setDither(true);
                        destCanvas.drawBitmap(sourceBitmap,
                                new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                                new Rect(0, 0, destBitmap.getWidth(), destBitmap.getHeight()), paint);
                        // The full-size decode is released once drawn; sourceBitmap then refers to
                        // the tile-sized copy that is cached and returned.
                        BitmapFactory.recycle(sourceBitmap);
                        sourceBitmap = destBitmap;

                        context.deleteFile("tile_" + tileId + ".png");
                        outstr = context.openFileOutput("tile_" + tileId + ".png", Context
                                .MODE_PRIVATE);
                        if (outstr != null) {
                            sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                        }
                        return sourceBitmap;
                    }
                } catch (OutOfMemoryError e) {
                    Log.e("gllauncher", "Out of memory while loading the hub!!", e);
                    mSparkled = true;
                } catch (FileNotFoundException e) {
                } finally {
                    if (outstr != null) {
                        try {
                            outstr.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return null;
    }

    private Bitmap loadFromFileStream(Context context, Uri uri, int tileId, boolean asCached,
                                      IResizer resizer) {
        InputStream istr = null;
        BufferedOutputStream outstr = null;
        try {
            // This stream is for the real decode; the bounds probe below opens the file a second
            // time because the first decode would consume this stream.
            istr = new BufferedInputStream(new FileInputStream(uri.getPath()));
            final android.graphics.BitmapFactory.Options options =
                    new android.graphics.BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeStream(new FileInputStream(uri.getPath()), null, options);
            int sampleSize = 1;
            // Same power-of-two subsampling rule as in the media-store path, so full decodes of
            // large photos stay near tile scale.
            float normalSize = BaseTile.TILE_WIDTH * 2 + BaseTile.MARGIN;
            if (options.outHeight > normalSize || options.outWidth > normalSize) {
                // nearest power of two that brings the image down to about the normal size
                int nearestTwoPow = (int) Math.round(Math.log((double) normalSize /
                        Math.max(options.outHeight, options.outWidth)) / Math.log(0.5));
                sampleSize = (int) Math.pow(2, nearestTwoPow);
            }

            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = sampleSize;

            Log.i("gllauncher", "LOADBITMAP: using sample size " + opts.inSampleSize);

            Bitmap sourceBitmap = null;
            try {
                // Returns null if the data cannot be decoded as an image.
                sourceBitmap = android.graphics.BitmapFactory.decodeStream(istr, null, opts);
                try {
                    // The input is closed right after decoding so the file is not held open while
                    // resizing and writing the cache.
                    istr.close();
                } catch (Exception e) {
                }

                // The resizer recycles the subsampled decode and returns the tile-sized bitmap
                // that is cached and returned.
                sourceBitmap = resizer.resizeBitmap((BaseTile) this, sourceBitmap);

                // Cache files live in the app's private files directory under the same
                // "tile_<id>.png" name that loadFromUri reads.
                if (asCached) {
                    context.deleteFile("tile_" + tileId + ".png");
                    outstr = new BufferedOutputStream(
                            context.openFileOutput("tile_" + tileId + ".png", Context
                                    .MODE_PRIVATE));
                    if (outstr != null) {
                        sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.e("gllauncher", "Out of memory while loading hub!!!!!", e);
                mSparkled = true;
                // Returning from a catch still runs the finally block, so the cache output stream
                // is closed.
                return null;
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                if (outstr != null) {
                    try {
                        outstr.close();
                    } catch (Exception e) {

                    }
                }
            }
            return sourceBitmap;
        } catch (Exception e) {
            Log.i("gllauncher", "Can't open bitmap", e);
            // Any other exception, such as a missing file or an unreadable path, is logged and
            // returns null without setting mSparkled.
            return null;
        }
    }

    /**
     * Loads bitmap from assets (from uris starting with file:///android_asset/)
     *
     * @param context
     * @param uri
     * @return
     */
    protected Bitmap loadFromAsset(Context context, Uri uri) {
        //load from assets
        InputStream istr = null;
        try {
            String filePath = uri.toString().substring("file:///android_asset/".length());
            istr = context.getResources().getAssets().open(filePath);
            // Returned at the decoded size with no resizing; generic failures are logged without
            // setting mSparkled.
            return BitmapFactory.decodeStream(istr);
        } catch (OutOfMemoryError e) {
            mSparkled = true;
            Log.e("gllauncher", "Out of memory loading hub!!!", e);
        } catch (Exception e) {
            Log.e("gllauncher", "failed to open ", e);
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Loads bitmap from assets (from uris starting with file:///android_asset/)
     *
     * @param context
     * @param uri
     * @return resized bitmap
     */
    protected Bitmap loadAndResizeFromAsset(Context context, Uri uri) {
        //load from assets
        InputStream istr = null;
        try {
            String filePath = uri.toString().substring("file:///android_asset/".length());
            istr = context.getResources().getAssets().open(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            // Only a live bitmap is passed on, because the resizer draws from it and then recycles
            // it.
            if (bitmap != null && !bitmap.isRecycled()) {
                return sBasicResizer.resizeBitmap((BaseTile) this, bitmap);
            }
        } catch (OutOfMemoryError e) {
            mSparkled = true;
            Log.e("gllauncher", "Out of memory loading hub!!!", e);
        } catch (Exception e) {
            Log.e("gllauncher", "failed to open ", e);
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Tiles are square by default; subclasses can override this to change the height used by the
     * resizers.
     */
    protected int getTileHeight() {
        return BaseTile.TILE_WIDTH;
    }

    /**
     * Returns the same object when it is already TILE_WIDTH square; otherwise returns a new square
     * bitmap and recycles the input, so callers must always use the returned reference.
     */
    protected Bitmap adjustBitmap(Bitmap sourceBitmap) {
        // create target bitmap of the right size
        if (sourceBitmap.getWidth() != BaseTile.TILE_WIDTH
                || sourceBitmap.getHeight() != BaseTile.TILE_WIDTH) {
            // Always targets the fixed TILE_WIDTH square, not getTileWidth or getTileHeight, so
            // overriding those sizes does not change the output here.
            Bitmap destBitmap =
                    Bitmap.createBitmap(BaseTile.TILE_WIDTH, BaseTile.TILE_WIDTH,
                            Bitmap.Config.ARGB_8888);
            // and prepare a canvas
            Canvas destCanvas = new Canvas(destBitmap);

            // scale it
            destCanvas.drawBitmap(sourceBitmap,
                    new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                    new Rect(0, 0, BaseTile.TILE_WIDTH, BaseTile.TILE_WIDTH),
                    mBasePaint
            );
            // Recycled only when a new bitmap was made, since an already-square input is handed
            // back unchanged.
            BitmapFactory.recycle(sourceBitmap);
            sourceBitmap = destBitmap;

        }
        return sourceBitmap;
    }
}
