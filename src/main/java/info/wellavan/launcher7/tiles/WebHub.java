/*
 * Shows a snapshot of a web page as the face of a wide hub tile. initWebLoad renders the page at
 * appName in an off-screen WebView with JavaScript and plugins off. Once the page has finished,
 * the first picture it produces is copied into webBitmap and the tile cache is cleared.
 * createTileBitmap then scales that snapshot into the tile once and saves it as tile_<id>.png in
 * private storage. When there is no new snapshot, the saved PNG is used, or else a placeholder
 * showing the name and the load progress. dispose deletes the saved file, a tap opens the URL in a
 * viewer, and editing opens the web tile settings screen.
 */
package info.wellavan.launcher7.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.IEmptyBitmapProvider;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.prefs.WebtileSettings;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebHub extends Hub implements IWebLoad {
    /**
     * Holds the raw page snapshot only between capture and the next createTileBitmap, which
     * recycles it and sets it to null.
     */
    private Bitmap webBitmap = null;
    private Paint myPaint;
    /**
     * Written by the WebChromeClient and shown in the placeholder text while no cached image
     * exists.
     */
    private int progress;

    public WebHub(int id, int x, int y, String appName, String pkgName, String iconUri, boolean hideBar, int tileType) {
        super(id, x, y, 0, "", appName, pkgName, iconUri, hideBar, tileType);
        // The page address is taken from appName, which is also what launchActivity opens.
        this.url = appName;
        init();
    }

    public WebHub(TestView parent, int id, int x, int y, String appName, String pkgName, String iconUri, int tileType) {
        super(parent, id, x, y, 0, "", appName, pkgName, iconUri, tileType);
        this.url = appName;
        init();
    }

    private void init(){
        myPaint = createSharedPaint();
        myPaint.setTextSize(mkUnit(24));
    }

    @Override
    public WebHub initWithColor(Context context, int c) {
        // The colour comes from the theme in Settings1 rather than from the argument, and the tile
        // is made fully opaque.
        Settings1 s = LaunchDb.getInstance(context).getSettings1();
        this.tileColor = s.theme;
        setBaseAlpha(255);
        return this;
    }

    private String url;

    @Override
    public void bind(TestView v) {
        initWithColor(v.getContext(),0);
        parent = v;
    }

    @Override
    public WebHub initWebLoad(int size) {
        initWebLoadInternal(size);
        return this;
    }

    @Override
    public void dispose() {
        super.dispose();
        try {
            Context ctx = parent.getContext();
            // The saved snapshot is named by tile id, so it is deleted together with the tile. Any
            // failure here is ignored.
            ctx.deleteFile("tile_" + id + ".png");
        } catch (Exception ex) {

        }
    }

    @Override
    public void launchActivity() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appName));
            parent.getContext().startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(parent.getContext(), "Failed to open url " + appName, Toast.LENGTH_SHORT).show();
        }
    }

    private void initWebLoadInternal(final int size) {
        WebView web = new WebView(parent.getContext());
        // Pictures can arrive before the page has finished, so the picture listener ignores them
        // until onPageFinished sets this flag.
        final AtomicBoolean ready = new AtomicBoolean(false);
        progress = 0;
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("gllauncher", "Web tile load completed.");
                ready.set(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(parent.getContext(), "Error:" + description, Toast.LENGTH_SHORT).show();
            }
        };

        web.setWebViewClient(client);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i("gllauncher", "new progress " + newProgress);
                // Each progress step throws away the cached face so the next draw rebuilds it and
                // the placeholder shows the new percentage.
                progress = newProgress;
                if (tileBitmap!=null) {
                    BitmapFactory.recycle(tileBitmap);
                }
                // since we reloaded the image, have to recreate the bitmap to continue drawing
                tileBitmap = null;
                parent.scheduleInvalidate();
            }
        });
        web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        web.getSettings().setPluginsEnabled(false);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAppCacheEnabled(false);
        web.getSettings().setSupportMultipleWindows(false);
        web.getSettings().setSupportZoom(false);

        web.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView webView, Picture picture) {
                if (ready.get()) {
                    Log.i("gllauncher", "WebTile - picture ready.");
                    createTileFromWebView(webView, picture, size);
                    // Removing the listener means only one snapshot is taken per load.
                    webView.setPictureListener(null);
                }
            }
        });

        // The WebView is never attached to a window, so it is measured and laid out explicitly at
        // 800 by 360 to give it a size to render into.
        web.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        web.layout(0, 0, 800, 360);
        System.gc();
        web.loadUrl(url);
        Log.i("gllauncher", "Web tile load started.");
    }

    private void createTileFromWebView(WebView view, Picture picture, int size) {
        if (webBitmap != null) {
            if (!webBitmap.isRecycled()) {
                BitmapFactory.recycle(webBitmap);
            }
            webBitmap = null;
        }

        int w, h;
        // A size of -1 keeps the page picture's own size, but widens it to at least the wide tile
        // width. Any other size gives a bitmap twice as wide plus the margin. For example, with a
        // size of 100 and a MARGIN of 10, the bitmap is 210 by 100.
        if (size == -1) {
            w = picture.getWidth();
            h = picture.getHeight();

            if (w < TILE_WIDTH * 2 + MARGIN) {
                w = TILE_WIDTH * 2 + MARGIN;
            }
        } else {
            w = size * 2 + MARGIN;
            h = size;
        }

        try {
            webBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // When memory is short, a smaller MARGIN+512 by 256 bitmap is tried next, and after
            // that the application's empty bitmap. This last step needs the application context to
            // implement IEmptyBitmapProvider.
            try {
                webBitmap = Bitmap.createBitmap(MARGIN + 512, 256, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e1) {
                webBitmap = ((IEmptyBitmapProvider) parent.getContext().getApplicationContext()).getEmptyBitmap();
            }
        }

        if (webBitmap != null && webBitmap.isRecycled() == false) {
            Canvas c = new Canvas(webBitmap);
            picture.draw(c);
        }


        // Clearing the cache makes the next draw call createTileBitmap, which consumes the new
        // snapshot.
        tileBitmap = null;
        parent.scheduleInvalidate();
    }

    @Override
    protected Bitmap createTileBitmap() {
        Bitmap tile = null;
        // Without a new snapshot, the face comes from the saved PNG or from the placeholder. With
        // one, the snapshot is scaled over the tile colour, recycled so it is used only once, and
        // saved to disk.
        if (webBitmap == null || webBitmap.isRecycled()) {
            tile = loadCachedBitmap();
        } else {
            tile = BitmapFactory.createBitmap(TILE_WIDTH * 2 + MARGIN, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
            Canvas c = new Canvas(tile);
            // clear to transparent
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c.drawColor(tileColor);
            c.drawBitmap(webBitmap, new Rect(0, 0, webBitmap.getWidth(), webBitmap.getHeight()), new Rect(0, 0, tile.getWidth(), tile.getHeight()), myPaint);

            BitmapFactory.recycle(webBitmap);
            webBitmap = null;
            createCachedBitmap(tile);
        }
        return tile;
    }

    protected void createCachedBitmap(Bitmap bmp) {
        FileOutputStream fos = null;
        try {
            Context ctx = parent.getContext();
            // The old file is deleted before writing. PNG ignores the quality value of 100. When
            // the file can't be opened, nothing is saved, but the tile is still shown.
            ctx.deleteFile("tile_" + id + ".png");
            fos = ctx.openFileOutput("tile_" + id + ".png", Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {

                }
            }
        }
    }

    protected Bitmap loadCachedBitmap() {
        Bitmap tile = null;
        FileInputStream fis = null;
        try {
            Context ctx = parent.getContext();
            fis = ctx.openFileInput("tile_" + id + ".png");

            Bitmap cache = BitmapFactory.decodeStream(fis);
            // An undecodable file is treated like a missing one, so both fall back to the
            // placeholder.
            if (cache == null) throw new FileNotFoundException();

            tile = BitmapFactory.createBitmap(TILE_WIDTH * 2 + MARGIN, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
            Canvas c = new Canvas(tile);
            c.drawBitmap(cache, new Rect(0, 0, cache.getWidth(), cache.getHeight()), new Rect(0, 0, TILE_WIDTH * 2 + MARGIN, TILE_WIDTH), myPaint);
            BitmapFactory.recycle(cache); // we don't need it anymore
        } catch (FileNotFoundException e) {
            tile = BitmapFactory.createBitmap(TILE_WIDTH * 2 + MARGIN, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
            Canvas c = new Canvas(tile);
            // clear to transparent
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c.drawColor(tileColor);
            // The placeholder draws two lines near the bottom: the page address, with its baseline
            // mkUnit(32) above the bottom, and the progress, with its baseline mkUnit(8) above the
            // bottom.
            c.drawText(appName, mkUnit(8), TILE_WIDTH - mkUnit(32), myPaint);
            c.drawText("Loading (" + progress + "%)...", mkUnit(8), TILE_WIDTH - mkUnit(8), myPaint);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {

                }
            }
        }

        return tile;
    }

    @Override
    public void onBeginTileEdit() {
        // The parent's context must be an Activity. The tile id is passed so the settings screen
        // can edit this tile, and the result comes back under REQUEST_WEBTILE_EDIT.
        Activity a = (Activity)parent.getContext();
        Intent i = new Intent(a, WebtileSettings.class);
        i.putExtra("id", getId());
        a.startActivityForResult(i,ViewGlobals.REQUEST_WEBTILE_EDIT);
    }
}
