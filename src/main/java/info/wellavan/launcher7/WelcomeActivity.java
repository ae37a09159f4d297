package info.wellavan.launcher7;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

/**
 * Shows the bundled HTML document from the app assets in a full-window WebView, with the title bar
 * removed and JavaScript enabled for the page.
 */
public class WelcomeActivity extends LauncherActivity {

	Typeface robotoLight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
        
		setContentView(R.layout.welcome);
        
		this.initialize();
		
		robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
    	WebView w = (WebView) findViewById(R.id.webview);
    	w.getSettings().setAllowFileAccess(true);
    	w.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    	w.getSettings().setJavaScriptEnabled(true);
    	w.getSettings().setAppCacheEnabled(false);
    	w.getSettings().setCacheMode(2);
    	w.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	// Opaque black, so the view shows black instead of a light default while the page loads.
    	w.setBackgroundColor(0xFF000000);
    	w.loadUrl("file:///android_asset/doc/doc.html");

	}
}
