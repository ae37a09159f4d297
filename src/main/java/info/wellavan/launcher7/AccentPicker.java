/*
 * Shows the accent colour picker (a status bar above a WPThemeView) and returns the chosen colour
 * to the caller. onCreate reads two extras: whether the choice is global, which defaults to true,
 * and an item position. onAccentSelected then builds the result from these. When the choice is
 * global, the current WPTheme colour is also saved into the launcher settings before the activity
 * finishes.
 */
package info.wellavan.launcher7;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPThemeView;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;

public class AccentPicker extends LauncherActivity implements WPThemeView.OnAccentSelectedListener {
    public static final String EXTRA_CHANGE_GLOBAL = "globalColor";
    
    public static final String EXTRA_SELECTED_COLOR = "selectedColor";
            
    private WPThemeView mThemeView;
    
    boolean mChangeGlobal;
    
    private int                mItemPosition;
    
    static final String TAG = "gllauncher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        mChangeGlobal = true;
        // With no extras at all, mChangeGlobal keeps its default of true.
        if (getIntent().getExtras() != null) {
        	mChangeGlobal = getIntent().getExtras().getBoolean(EXTRA_CHANGE_GLOBAL, true);
        }
        
        LinearLayout base = new LinearLayout(this);
        base.setOrientation(LinearLayout.VERTICAL);
        base.setLayoutParams(llp);
        
        LayoutInflater inflater = getLayoutInflater();
        View statusbar = inflater.inflate(R.layout.statusbar, null);
        
        // The flag is passed into the theme view, so it must be read from the intent before this
        // point.
        mThemeView = new WPThemeView(this, mChangeGlobal);
        Log.i(TAG, "Initiated with " + mChangeGlobal + " from " + getIntent().getExtras());
        base.addView(statusbar, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        base.addView(mThemeView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        
        this.setContentView(base);
        this.initialize();
        mThemeView.setOnAccentSelectedListener(this);
        
        if (getIntent() != null && getIntent().getExtras() != null)  {
        	// The position is not used here; it is sent back unchanged under the same "itemPos"
        	// key in onAccentSelected.
        	mItemPosition = getIntent().getExtras().getInt("itemPos");
        } else {
        	mItemPosition = 0;
        }
    }

	@Override
	public void onAccentSelected(int color) {
		Intent data = new Intent();
		data.putExtra("itemPos", mItemPosition);
        data.putExtra(EXTRA_SELECTED_COLOR, color);
        if (mChangeGlobal) {
	        Settings1 settings = LaunchDb.getInstance(this).getSettings1();
	        // Stores the theme colour WPTheme reports now, not the color argument; the argument
	        // goes back only through the result intent.
	        settings.theme = WPTheme.getThemeColor();
	        LaunchDb.getInstance(this).saveSettings(settings);
        }
        setResult(Activity.RESULT_OK, data);
        // Finishes any activity this one started with request code 333, then closes itself.
        this.finishActivity(333);
        this.finish();
	}
}
