/*
 * Shows all apps in an AppGrid, filled from the application's IApplicationListProvider. A
 * rightward horizontal fling closes the picker and returns RESULT_CANCELED. A long press offers
 * pinning, uninstalling and hiding. Pinning opens TileOptionsNew for a result, which
 * onActivityResult repackages under the AppPicker keys and returns. ViewGlobals.currentAppView
 * points to the grid only while this activity is resumed and is cleared again in onPause.
 */
package info.wellavan.launcher7;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import info.wellavan.launcher7.apppicker.AppGrid;
import info.wellavan.launcher7.db.AppFilter;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IApplicationListProvider;
import info.wellavan.launcher7.db.IResetModel;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.prefs.TileOptionsNew;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.ArrayList;
import java.util.List;

public class ClassicAppPicker extends Activity {

	//app picker
	private Settings1 settings;
	private IApplicationListProvider app;
	private AppGrid grid;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.app_2d);
		
		
		settings = LaunchDb.getInstance(this).getSettings1();
		app = (IApplicationListProvider)getApplication();
		grid = (AppGrid)findViewById(R.id.all_apps_view);
		GridView innerGrid = (GridView)findViewById(R.id.all_apps_2d_grid);
		grid.addApps((ArrayList<AppItem>)app.getAppItems());
		// Published here as well as in onResume; onPause sets it back to null.
		ViewGlobals.currentAppView = grid;
		grid.zoom(1.0f, false);
						
		
		final GestureDetector mGest = new GestureDetector(this,  new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				boolean handled = false;
				// Only a horizontal-dominant fling moving right faster than 200 px/s counts.
				if (Math.abs(velocityX) > Math.abs(velocityY) && velocityX > 200) {							
					// The minimum travel scales with density: with DENSITY 1.5 it is 150 pixels,
					// and with DENSITY 1.0 about 100 pixels.
					if		(Math.abs(e2.getX()-e1.getX()) > 150*ViewGlobals.DENSITY / 1.5f) {
						endAppPicker();
						handled = true;
					}						
				}
				return handled;
			}
		}, grid.getHandler());

		innerGrid.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {					
				// Returns the detector's result, so ordinary touches are not consumed and the grid
				// still scrolls.
				return mGest.onTouchEvent(motionEvent);						
			}
		});
		
		
		// The status bar stays visible when it is neither hidden nor replaced by the WP7-style
		// bar, or when the app drawer setting forces it on; otherwise the window goes fullscreen.
		if ((!settings.statusBarHidden && !settings.wp7Statusbar) || settings.appdrawerStatusbar) {
			this.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
	}
	
	private void endAppPicker() {		
		setResult(Activity.RESULT_CANCELED);
		finish();
		// Must run after finish() to replace the default closing animation with the slide-right
		// one.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater minf = getMenuInflater();

		minf.inflate(R.menu.optmenu2, menu);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.syssettings) {
			launchSystemSettings();
		} else if (item.getItemId() == R.id.resetlist) {
			resetApps();
		} else {
			// Unknown menu items return false so default handling can continue.
			return false;
		}
		return true;
	}
	
	private void resetApps() {
		((IResetModel)app).resetModel();
	}
	
	private void launchSystemSettings() {
		Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
		startActivity(i);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AppPicker.TILE_OPTS_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				ListView view = (ListView)findViewById(R.id.theList);
				Intent response = new Intent();
				// Copies TileOptionsNew's result extras onto the AppPicker key names the caller
				// reads; the resolveInfo parcelable is forwarded under "test".
				response.putExtra(AppPicker.PICKER_ICONURI, 		(Uri)data.getExtras().get("uri"));
				response.putExtra(AppPicker.PICKER_TITLE, 			data.getExtras().getString("title"));
				response.putExtra(AppPicker.PICKER_MODE, 			data.getExtras().getString("actionType"));
				response.putExtra(AppPicker.PICKER_SIZE, 			data.getExtras().getString("size"));
				response.putExtra(AppPicker.PICKER_OPTS, 			data.getExtras().getString("tiletype"));
				response.putExtra(AppPicker.PICKER_CALENDAR_IDS, 	data.getExtras().getLongArray("calendarIds"));
				response.putExtra("test", 							(Parcelable)data.getExtras().getParcelable("resolveInfo"));
				setResult(Activity.RESULT_OK, response);					
				this.finish(); 
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
	}	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		ViewGlobals.currentAppView = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ViewGlobals.currentAppView = grid;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.appmenu, menu);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any other item goes to the superclass, and its answer becomes the return value.
		boolean handled=  true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		if (item.getItemId() == R.id.pinToStart) {
			pinToStart(info);
		} else if (item.getItemId() == R.id.uninstall) {
			launchUninstall(info);
		} else if (item.getItemId() == R.id.removeFromThis) {
			filterApp(info);
		} else {
			handled= super.onContextItemSelected(item);
		}
		return handled;
	}
	
	private void pinToStart(AdapterView.AdapterContextMenuInfo info) {
		// The context menu's id is used as the grid index; each handler ignores a null lookup.
		AppItem data = grid.getAppAtIndex((int)info.id);
		if (data != null) {
			Intent optsi = new Intent(this, TileOptionsNew.class);
			optsi.putExtra("compName", data.componentName);								
			startActivityForResult(optsi, AppPicker.TILE_OPTS_REQUEST);
		}
	}
	
	private void launchUninstall(AdapterView.AdapterContextMenuInfo info) {
		
		AppItem data = grid.getAppAtIndex((int)info.id);
		if (data != null) {						
			
			// Three ways to open settings are tried in turn: the standard app details screen, then
			// the older InstalledAppDetails activity with both package extras, then the general
			// app management list. A failure is only logged and moves on to the next.
			Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:"+data.componentName.getPackageName()));
			
			
			try { 
				startActivity(i);
			} catch (Exception exu) {									
				Log.e("gllauncher", "application details not available.. trying next trick", exu);
				i = new Intent(Intent.ACTION_VIEW);
				i.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
				i.putExtra("com.android.settings.ApplicationPkgName", data.componentName.getPackageName());
				i.putExtra("pkg", data.componentName.getPackageName());
				
				try {
					startActivity(i);
	        	} catch (Exception ex) {
	        		Log.e("gllauncher", "Installed details not found.. using generic", ex);
	        		i = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
	        		try { 
	        			startActivity(i);
	        		} catch (Exception ee) {
	        			Log.e("gllauncher", "Failed to launch app settings", ee);        			
	        		}
	        	}
			}
		}
	}
	
	private void filterApp(AdapterView.AdapterContextMenuInfo info) {
		AppItem data = grid.getAppAtIndex((int)info.id);
		if (data != null) {
			List<ComponentName> filters = AppFilter.loadFilters(this);
			// Adds the app to the saved filter list, then rebuilds the grid so the app disappears
			// at once.
			filters.add(data.componentName);
			AppFilter.saveFilters(this, filters);
			grid.rebuildFilter(true);
		}
	}	

}
