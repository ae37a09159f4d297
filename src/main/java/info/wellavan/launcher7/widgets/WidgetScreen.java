/*
 * Shows a vertical column of app widgets whose ids persist in a private file. onCreate reads the
 * ids and builds one view per id. The menu item allocates an id and opens the system picker.
 * onActivityResult then either starts the widget's configure activity or stores and shows the
 * widget. mPendingId carries the allocated id across those activity results, and the host listens
 * for widget updates only between onStart and onStop.
 */
package info.wellavan.launcher7.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import info.wellavan.launcher7.LauncherActivity;
import info.wellavan.launcher7.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The widgets screen: the app widgets the user put on it, one under the other. Their ids are kept in a private file.
 * It keeps its title bar, where its menu (add a widget) is.
 */
public class WidgetScreen extends LauncherActivity {
	/**
	 * The ids saved in FILE were allocated by a host with this id.
	 */
	private static final int HOST_ID = 1027;
	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_CONFIGURE = 2;
	/**
	 * Format: an int count followed by that many int ids, as DataOutputStream writes them;
	 * onCreate reads it and save rewrites it.
	 */
	private static final String FILE = "widgetscreen.ids";

	private L7AppWidgetHost mHost;
	private AppWidgetManager mManager;
	private LinearLayout mWorkspace;
	private final ArrayList<Integer> mWidgetIds = new ArrayList<Integer>();
	/**
	 * -1 until the first add; after that it holds the last allocated id.
	 */
	private int mPendingId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetscreen);
		initialize();
		mWorkspace = (LinearLayout) findViewById(R.id.workspace);
		mManager = AppWidgetManager.getInstance(this);
		mHost = new L7AppWidgetHost(this, HOST_ID);
		// A missing file on first run ends the read with an IOException; ids read before a failure
		// stay in the list.
		try {
			DataInputStream in = new DataInputStream(openFileInput(FILE));
			for (int n = in.readInt(); n > 0; n--)
				mWidgetIds.add(in.readInt());
			in.close();
		} catch (IOException e) {
			Log.i("gllauncher", "No widgets on the widget screen yet");
		}
		// An id whose provider is gone is skipped by showWidget, but it stays in the list and the
		// file.
		for (int id : mWidgetIds)
			showWidget(id);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHost.startListening();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHost.stopListening();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.widgetmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.addnewwidget)
			return super.onOptionsItemSelected(item);
		mPendingId = mHost.allocateAppWidgetId();
		Intent pick = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mPendingId);
		startActivityForResult(pick, REQUEST_PICK);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or configure releases the id allocated in onOptionsItemSelected.
		if (resultCode != Activity.RESULT_OK) {
			mHost.deleteAppWidgetId(mPendingId);
			return;
		}
		// Takes the id the picker returns, falling back to the allocated one.
		mPendingId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mPendingId);
		AppWidgetProviderInfo info = mManager.getAppWidgetInfo(mPendingId);
		// Only a pick whose provider declares a configure activity needs a second round trip; the
		// REQUEST_CONFIGURE result then falls through to the add. A widget without one is added
		// right after the pick.
		if (requestCode == REQUEST_PICK && info != null && info.configure != null) {
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			configure.setComponent(info.configure);
			configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mPendingId);
			startActivityForResult(configure, REQUEST_CONFIGURE);
			return;
		}
		mWidgetIds.add(mPendingId);
		// Saving the whole list keeps the file in step with the screen.
		save();
		showWidget(mPendingId);
	}

	private void showWidget(int id) {
		AppWidgetProviderInfo info = mManager.getAppWidgetInfo(id);
		if (info == null) {
			Log.w("gllauncher", "Widget " + id + " has no provider");
			return;
		}
		AppWidgetHostView view = mHost.createView(this, id, info);
		// Full width, with the provider's minHeight in pixels as the height.
		mWorkspace.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, info.minHeight));
	}

	private void save() {
		try {
			// MODE_PRIVATE overwrites the previous file.
			DataOutputStream out = new DataOutputStream(openFileOutput(FILE, MODE_PRIVATE));
			out.writeInt(mWidgetIds.size());
			for (int id : mWidgetIds)
				out.writeInt(id);
			out.close();
		} catch (IOException e) {
			Log.e("gllauncher", "Failed to save the widget screen", e);
		}
	}
}
