/*
 * Turns a web page into a tall hub image, TILE_WIDTH wide and TILE_WIDTH*2+MARGIN high, and opens
 * the page when launched. The page loads in an unattached 800x480 WebView. After it finishes, its
 * picture is drawn landscape and turned 90 degrees, in opposite directions for columns 0 and 1, so
 * the page runs along the hub. createTileBitmap scales that render into the hub size and caches it
 * as tile_<id>.png. When the hub ends a move in the other column, tileReachedFinalLocation turns
 * the cached image 180 degrees to match the new side.
 */
package info.wellavan.launcher7.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

/**
 * Vertical browser hub model tile.
 */
public class WebVHub extends VerticalHub implements IWebLoad  {

    /**
     * Page address, copied from appName by both constructors.
     */
    private String url;
    private Paint myPaint;

    /**
     * Rotated page render waiting to become the hub image; createTileBitmap uses it once, then
     * recycles and clears it.
     */
    private Bitmap webBitmap = null;
    /**
     * Last load percentage, shown in the loading placeholder.
     */
    private int progress;


    /**
     * Constructs a new web hub tile.
     */
    public WebVHub(int id, int xLoc, int yLoc, String title, String appName,
            String pkgName, String iconUri, int tileType) {
        // This form leaves parent unset, so initWebLoad and the file operations must wait until
        // bind supplies a view.
        super(id, xLoc, yLoc, title, appName, pkgName, iconUri, tileType);
        url = appName;
        init();
    }


    /**
     * Constructs a new web hub tile.
     */
    public WebVHub(TestView parent, int id, int xLoc, int yLoc, String title, String appName,
            String pkgName, String iconUri, int tileType) {
        super(parent, id, xLoc, yLoc, title, appName, pkgName, iconUri, tileType);
        url = appName;
        init();
    }

    
    private void init() {
        // Shared by both constructors; the text size passes through mkUnit.
        myPaint = createSharedPaint();
        myPaint.setTextSize(mkUnit(24));
    }

    public WebVHub initWithColor(Context ctx, int color) {
        // Uses the stored theme color and full opacity.
        Settings1 s1 = LaunchDb.getInstance(ctx).getSettings1();
        tileColor = s1.theme;
        setBaseAlpha(0xff);
        return this;
    }
    
    @Override
    public void bind(TestView tv) {
        // Refreshes the theme color and attaches the hub to the view whose context later calls
        // use.
        initWithColor(tv.getContext(), 0x00000);    
        parent = tv;
    }


    public WebVHub initWebLoad(int wishSize) {
        // Requires parent; a wishSize of -1 keeps the page's own size.
        initWebLoadInternal(wishSize);
        return this;
    }
    
    
    @Override
    public void dispose() {
        super.dispose();
        try {
            // Also deletes the cached hub image, ignoring any exception.
            parent.getContext().deleteFile("tile_"+id+".png");
        } catch (Exception e) { /* ignore if file doesnt exist */ }
    }

    
    @Override
    public void launchActivity() {
        try {
            // Opens the URL through ACTION_VIEW, or shows a toast if that fails.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appName));
            parent.getContext().startActivity(i);
        } catch (Exception e) {
            Toast.makeText(parent.getContext(), "Failed to open url "+appName, Toast.LENGTH_SHORT).show();
        }
    }


    private void initWebLoadInternal(final int wishSize) {
        WebView web = new WebView(parent.getContext());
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
                // Drops the hub image and schedules a redraw, so the placeholder text tracks the
                // percentage.
                progress = newProgress;
                if (tileBitmap != null) {
                    BitmapFactory.recycle(tileBitmap);
                }
                tileBitmap = null;
                parent.scheduleInvalidate();
            }
        });
        // Besides the settings used for square tiles, this also disables multiple windows, zoom
        // and password saving.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setPluginsEnabled(false);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setSupportMultipleWindows(false);
        web.getSettings().setSupportZoom(false);
        web.getSettings().setSavePassword(false);        
        web.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView webView, Picture picture) {
                if (ready.get()) {
                    Log.i("gllauncher","WebTile - picture ready.");
                    createTileFromWebView(webView, picture, wishSize);
                    webView.setPictureListener(null);
                }
            }
        });
        // A wider 800x480 viewport than the square tile uses, since the page is later laid along
        // the hub's length.
        web.layout(0,0,800,480);
        web.loadUrl(url);
        Log.i("gllauncher","Web tile load started.");
    }
    

    /*
     * Renders the page picture into a landscape bitmap and rotates it by 90 degrees,
     * direction depending on the column (xLoc), to fit the vertical hub.
     * A wishSize of -1 means: use the size of the rendered page.
     */
    private void createTileFromWebView(WebView view, Picture pic, int wishSize) {
        if (webBitmap != null) {
            if (!webBitmap.isRecycled()) {
                BitmapFactory.recycle(webBitmap);
            }
            webBitmap = null;
        }
        int wishWidth, wishHeight;
        // Example with TILE_WIDTH 100 and MARGIN 10: the page must be at least 210 wide, so a
        // 180-wide page is widened to 210. A wishSize of 100 gives a 210x100 landscape bitmap.
        if (wishSize == -1) {
            wishWidth = pic.getWidth();
            wishHeight = pic.getHeight();
            if (wishWidth < TILE_WIDTH*2+MARGIN) {
                wishWidth = TILE_WIDTH*2+MARGIN;
            }
        } else {
            wishWidth = wishSize * 2 + MARGIN;
            wishHeight = wishSize;
        }
        
        float scaleX = TILE_WIDTH / pic.getWidth();
        float scaleY = (TILE_WIDTH*2+MARGIN) / pic.getHeight();
        
        Bitmap tempBitmap = BitmapFactory.createBitmap(wishWidth, wishHeight, Bitmap.Config.ARGB_8888, this);
        Canvas c = new Canvas(tempBitmap);        
        pic.draw(c);
                
        Log.i("gllauncher","Allocating "+wishHeight+"x"+wishWidth);
        // Width and height are swapped because the image is turned 90 degrees.
        webBitmap = BitmapFactory.createBitmap(tempBitmap.getHeight(), tempBitmap.getWidth(), Bitmap.Config.ARGB_8888, this);        
        Canvas c2 = new Canvas(webBitmap);
        Matrix m = new Matrix();
        // Column 0: rotating by -90 maps (x,y) to (y,-x), and the shift gives (y, wishWidth-x), so
        // the page reads bottom to top. Column 1: (wishHeight-y, x), so it reads top to bottom.
        // Any other column keeps the identity matrix.
        if (xLoc == 0) {
            m.postRotate(-90);
            m.postTranslate(0, wishWidth);
        } else if (xLoc == 1) {
            m.postRotate(90);
            m.postTranslate(wishHeight, 0);
        }
        c2.drawBitmap(tempBitmap, m, myPaint);
        BitmapFactory.recycle(tempBitmap);
        // Makes the next draw rebuild the hub image from the new render.
        tileBitmap = null; 
        parent.scheduleInvalidate();
    }

    @Override
    protected Bitmap createTileBitmap() {
        Bitmap tileBitmap;
        if (null != webBitmap && !webBitmap.isRecycled()) {
            // Stretches the rotated render over a TILE_WIDTH by TILE_WIDTH*2+MARGIN canvas filled
            // with the theme color, caches the result and consumes the render.
            tileBitmap = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH*2+MARGIN, Bitmap.Config.ARGB_8888, this);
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
    
    protected void createCachedBitmap(Bitmap b) {
        FileOutputStream fos = null;
        try {
            // Overwrites the private PNG for this id; open failures leave no cache, and close
            // errors are ignored.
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
    
    protected Bitmap loadCachedBitmap() {
        // Hub height; with TILE_WIDTH 100 and MARGIN 10 it is 210, so the placeholder text
        // baseline lands at y=202.
        int tH = TILE_WIDTH*2+MARGIN;
        Bitmap ret = null;
        FileInputStream fis = null;
        try {
            fis = parent.getContext().openFileInput("tile_"+id+".png");
            Bitmap cached = BitmapFactory.decodeStream(fis);
            // An undecodable file takes the same placeholder path as a missing one.
            if (cached == null) throw new FileNotFoundException();
            ret = BitmapFactory.createBitmap(TILE_WIDTH, tH, Bitmap.Config.ARGB_8888, this);
            Canvas c = new Canvas(ret);
            // stretch cached bitmap to desired size
            c.drawBitmap(cached,             
                    new Rect(0, 0, cached.getWidth(), cached.getHeight()),
                    new Rect(0, 0, TILE_WIDTH, tH),
                    myPaint);
            BitmapFactory.recycle(cached);            
        } catch (FileNotFoundException ffe) {
            ret = Bitmap.createBitmap(TILE_WIDTH, tH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(ret);
            c.drawColor(0, PorterDuff.Mode.CLEAR); // clears tileBitmap canvas
            c.drawColor(tileColor);     // fill desired with background color
            c.drawText("Loading ("+progress+"%)...", 8, tH - 8, myPaint);
        } finally {
            if (fis != null) {
                try { 
                    fis.close();
                } catch (Exception e) {/* we dont care */ }
            }
        }
        return ret;
    }

  /*
  * When the tile has moved to the other column, the cached tile bitmap
  * has to be rotated 180 degrees.
  */
  @Override
  protected void tileReachedFinalLocation() {
      // A move between columns 0 and 1 needs a 180-degree turn, because the two columns' renders
      // are rotated 90 degrees in opposite directions.
      Log.i("gllauncher", "reached end "+xLoc+" "+yLoc);
      if (xLoc == 0) {
          if (initialXloc == 1) rotateCache();
      } else if (xLoc == 1) {
          if (initialXloc == 0) rotateCache();
      }
      // Records the current position as the new starting point, so the next move is compared
      // against it.
      initialXloc = xLoc;
      initialYloc = yLoc;
  }

  private void rotateCache() {
      // Dereferences tileBitmap, so a hub image must already exist. Rotating by 180 maps (x,y) to
      // (-x,-y), and shifting by the bitmap size gives (w-x, h-y), which turns the image about its
      // center.
      Bitmap rotated = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH*2+MARGIN, Bitmap.Config.ARGB_8888, this);
      Canvas c = new Canvas(rotated);
      Matrix m = new Matrix();
      m.postRotate(180);
      m.postTranslate(tileBitmap.getWidth(), tileBitmap.getHeight());
      c.drawBitmap(tileBitmap, m, myPaint);        
      // The rotated image is saved first so the cache matches the new column; only then is the old
      // bitmap recycled and replaced.
      createCachedBitmap(rotated);
      BitmapFactory.recycle(tileBitmap);
      tileBitmap = rotated;
      parent.scheduleInvalidate();
  }
  
  
    @Override
    public void onBeginTileEdit() {
        // Requires an Activity context; starts WebtileSettings with this hub's id, and the result
        // returns under REQUEST_WEBTILE_EDIT.
        Activity a = (Activity)parent.getContext();
        Intent i = new Intent(a, WebtileSettings.class);
        i.putExtra("id", this.getId());
        a.startActivityForResult(i, ViewGlobals.REQUEST_WEBTILE_EDIT);
    }

}
