/*
 * Static helpers used by activities. One appends a banner ad to a root view and requests an ad,
 * one reports whether an ad item is shown, and one fills a PivotControl with the four settings
 * pages and their titles.
 */
package info.wellavan.launcher7;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import info.wellavan.launcher7.views.PivotControl;

import java.util.ArrayList;

public class SharedMethods {

	
	public static void createAdView(Activity activity, View rootView) { 
        // Create the adView.
        AdView mAdView = new AdView(activity, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        

        // rootView must be a ViewGroup or the cast throws; the banner is added last, full width
        // and wrap-content high.
        ViewGroup vg = (ViewGroup)rootView;
        vg.addView(mAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        AdRequest req = new AdRequest();
        // Marks the emulator as a test device for this request.
        req.addTestDevice(AdRequest.TEST_EMULATOR);
        mAdView.loadAd(req);
	}
	
	/**
	 * Always true.
	 */
	public static boolean displayAdItem() { return true; }

	public static void initializeSettings(Context ctx, PivotControl pivot, ArrayList<View> pages)
	{
		String[] titles = ctx.getResources().getStringArray(R.array.settingTitles);
		pivot.setTitles(titles);
		
        LayoutInflater inf = LayoutInflater.from(ctx);
        // Inserting at indexes 0 to 3 puts these pages ahead of anything already in the list, in
        // the order page1, page2, page4, page3, which is the order the pivot receives them.
        pages.add(0, inf.inflate(R.layout.settingspage1, null));
        pages.add(1, inf.inflate(R.layout.settingspage2, null));
        pages.add(2, inf.inflate(R.layout.settingspage4, null));
        pages.add(3, inf.inflate(R.layout.settingspage3, null));

        pivot.addPage(pages.get(0));
        pivot.addPage(pages.get(1));
        pivot.addPage(pages.get(2));
        pivot.addPage(pages.get(3));
	}

}
