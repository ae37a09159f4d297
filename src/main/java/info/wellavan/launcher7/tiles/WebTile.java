/*
 * Renders a web page into a square launcher tile and opens that page in another app when the tile
 * is launched. initWebLoad loads the address held in appName in a WebView that is never attached
 * to a window. While it loads, progress callbacks record the percentage and drop the tile bitmap,
 * so the tile shows a "Loading" placeholder. Once the page has finished, its first picture is
 * drawn into webBitmap. createTileBitmap scales that render to the tile size, uses it once and
 * saves the result as the private PNG tile_<id>.png, which it reads back while no fresh render
 * exists; dispose deletes that file.
 */
package info.wellavan.launcher7.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.prefs.WebtileSettings;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Website tile rendered using a WebView. Launching the tile sends the user to the browser.
 */
public class WebTile extends SimpleTile implements IWebLoad {

    /**
     * Page address; the constructor copies it from appName, and initWebLoadInternal loads it.
     */
    private String url;
    /**
     * Last load percentage reported by the WebView, shown in the loading placeholder.
     */
    private int progress;
    
    /**
     * Full-size page render waiting to become the tile; createTileFromWebView sets it and
     * createTileBitmap recycles and clears it after one use.
     */
    private Bitmap webBitmap = null;
    private Paint myPaint;
    
    public WebTile(TestView parent, int id, int x, int y, String appName, String pkgName,
            String iconUri, int tileType) {
        super(parent, id, x, y, 0, "", appName, pkgName, iconUri, tileType);
        // appName doubles as the URL, which launchActivity also opens.
        url = appName;
        myPaint = createSharedPaint();
        myPaint.setTextSize(mkUnit(24));
    }
    
    public WebTile initWithColor(Context ctx, int color) {
        // The tile color comes from the stored theme in Settings1, and alpha is set to fully
        // opaque 0xff.
        Settings1 s1 = LaunchDb.getInstance(ctx).getSettings1();
        tileColor = s1.theme;
        setBaseAlpha(0xff);
        return this;
    }

    @Override
    public void bind(TestView tv) {
        // Re-reads the theme color from the new view's context, then attaches the tile to that
        // view; every later file, WebView and intent call reaches the context through parent.
        initWithColor(tv.getContext(), 0x00000);    
        parent = tv;
    }
    
    public WebTile initWebLoad(int wishSize) {
        // Needs parent already set, because the WebView is built from its context; a wishSize of
        // -1 keeps the page's own size.
        initWebLoadInternal(wishSize);
        return this;
    }
    
    public void dispose() {
        super.dispose();
        try {
            // Removes the cached render as well; any exception from the delete is ignored.
            parent.getContext().deleteFile("tile_"+id+".png");
        } catch (Exception e) { /* ignore if file doesnt exist */ }
    }

    
    @Override
    public void launchActivity() {
        // Uses ACTION_VIEW so the system picks the app for the URL; a bad URI or no matching app
        // shows a short toast instead of propagating.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appName));
            parent.getContext().startActivity(i);
        } catch (Exception e) {
            Toast.makeText(parent.getContext(), "Failed to open url "+appName, Toast.LENGTH_SHORT).show();
        }
    }


    private void initWebLoadInternal(final int wishSize) {
        // The view is laid out by hand further down, because nothing attaches it to a window.
        WebView web = new WebView(parent.getContext());
        // Holder object because anonymous callbacks can only capture final locals; onPageFinished
        // sets it and the picture listener reads it.
        final AtomicBoolean ready = new AtomicBoolean(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("gllauncher","Web tile load completed.");
                ready.set(true);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i("gllauncher","new progress "+newProgress);
                // Dropping tileBitmap and scheduling a redraw lets the loading text follow the
                // percentage: with no webBitmap yet, createTileBitmap falls back to the cache or
                // the "Loading (n%)..." placeholder.
                progress = newProgress;
                if (tileBitmap != null) {
                    BitmapFactory.recycle(tileBitmap);
                }
                tileBitmap = null;
                parent.scheduleInvalidate();
            }
        });
        // Each load fetches fresh content; JavaScript, plugins and automatic pop-up windows are
        // all switched off for the off-screen render.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setPluginsEnabled(false);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        web.getSettings().setJavaScriptEnabled(false);
        web.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView webView, Picture picture) {
                // Pictures produced before the page finished are ignored, so partial layouts never
                // become the tile.
                if (ready.get()) {
                    Log.i("gllauncher","WebTile - picture ready.");
                    createTileFromWebView(webView, picture, wishSize);
                    // Unregistering after the first accepted picture renders the tile once per
                    // load, even if the page repaints later.
                    webView.setPictureListener(null);
                }
            }
        });
        // Gives the unattached view a 640x480 viewport; without a layout it would have no size to
        // render into.
        web.layout(0,0,640,480);
        web.loadUrl(url);
        Log.i("gllauncher","Web tile load started.");
    }
    
    /**
     * The Picture is drawn unscaled from the top-left corner. With wishSize 200, only the top-left
     * 200x200 pixels of the page are kept. With -1 and a 640x1800 page, the bitmap is 640x1800.
     * Any earlier render that was never consumed is recycled first.
     */
    private void createTileFromWebView(WebView view, Picture pic, int wishSize) {
        if (webBitmap != null) {
            if (!webBitmap.isRecycled()) {
                BitmapFactory.recycle(webBitmap);
            }
            webBitmap = null;
        }
        int wishWidth, wishHeight;
        // -1 means: use the size of the rendered page
        if (wishSize == -1) {
            wishWidth = pic.getWidth();
            wishHeight = pic.getHeight();
        } else {
            wishWidth = wishHeight = wishSize;
        }
        webBitmap = BitmapFactory.createBitmap(wishWidth, wishHeight, Bitmap.Config.ARGB_8888, this);
        Canvas c = new Canvas(webBitmap);
        pic.draw(c);
        // Clearing tileBitmap makes the next draw rebuild the tile from the new webBitmap.
        tileBitmap = null; 
        parent.scheduleInvalidate();
    }

    /**
     * With a fresh render, fills a TILE_WIDTH square with the theme color and stretches the whole
     * render over it, so a 640x1800 page is squeezed to a square. It then recycles the render and
     * writes the tile to the PNG cache. Otherwise the tile comes from loadCachedBitmap.
     */
    @Override
    protected Bitmap createTileBitmap() {
        Bitmap tileBitmap;
        if (null != webBitmap && !webBitmap.isRecycled()) {
            tileBitmap = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
            Canvas c = new Canvas(tileBitmap);
            c.drawColor(0, PorterDuff.Mode.CLEAR); // clears canvas
            c.drawColor(tileColor);     // fill desired with background color            
            c.drawBitmap(webBitmap, 
                    new Rect(0,0,webBitmap.getWidth(), webBitmap.getHeight()), 
                    new Rect(0,0,tileBitmap.getWidth(),tileBitmap.getHeight()),
                    myPaint);
            BitmapFactory.recycle(webBitmap);
            webBitmap = null;
            createCachedBitmap(tileBitmap);
        } else {
            tileBitmap = loadCachedBitmap();            
        }
        return tileBitmap;
    }
    
    /**
     * Replaces tile_<id>.png in app-private storage (mode 0) with a lossless PNG; the quality
     * value has no effect for PNG. If opening fails, no cache is written, and close errors are
     * ignored.
     */
    protected void createCachedBitmap(Bitmap b) {
        FileOutputStream fos = null;
        try {
            parent.getContext().deleteFile("tile_"+id+".png"); 
            fos = parent.getContext().openFileOutput("tile_"+id+".png", 0);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            /* should never happen. we just delete file.. */
        } finally {
            if (fos != null) {
                try { 
                    fos.close();
                } catch (Exception e) {/* we dont care */ }
            }            
        }        
    }
    
    /**
     * Returns a new TILE_WIDTH square on each call. A decoded cache image is stretched to fit, and
     * the decoded copy is recycled afterwards.
     */
    protected Bitmap loadCachedBitmap() {
        Bitmap ret = null;
        FileInputStream fis = null;
        try {
            fis = parent.getContext().openFileInput("tile_"+id+".png");
            Bitmap cached = BitmapFactory.decodeStream(fis);
            // Treats an undecodable file like a missing one, so both fall through to the
            // placeholder branch.
            if (cached == null) throw new FileNotFoundException();
            ret = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
            Canvas c = new Canvas(ret);
            // stretch cached bitmap to desired size
            c.drawBitmap(cached,             
                    new Rect(0, 0, cached.getWidth(), cached.getHeight()),
                    new Rect(0, 0, TILE_WIDTH, TILE_WIDTH),
                    myPaint);
            BitmapFactory.recycle(cached);            
        } catch (FileNotFoundException ffe) {
            ret = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
            Canvas c = new Canvas(ret);
            c.drawColor(0, PorterDuff.Mode.CLEAR); // clears tileBitmap canvas
            c.drawColor(tileColor);     // fill desired with background color
            // The text baseline sits 8 pixels above the bottom edge and starts 8 pixels from the
            // left.
            c.drawText("Loading ("+progress+"%)...", 8, TILE_WIDTH - 8, myPaint);
        } finally {
            if (fis != null) {
                try { 
                    fis.close();
                } catch (Exception e) {/* we dont care */ }
            }
        }
        return ret;
    }

    
	@Override
	public void onBeginTileEdit() {
	    // Casts the context to an Activity, so the parent view must live in one. The tile id goes
	    // out as "id", and the result returns to that activity under REQUEST_WEBTILE_EDIT.
	    Activity a = (Activity)parent.getContext();
	    Intent i = new Intent(a, WebtileSettings.class);
	    i.putExtra("id", this.getId());
	    a.startActivityForResult(i, ViewGlobals.REQUEST_WEBTILE_EDIT);
	}
}
