/*
 * Shows a full-screen grid of index characters passed in through the "indexdata" extra and returns
 * the one the user taps. Characters with a zero count are drawn disabled and cannot be chosen. A
 * tap returns RESULT_OK with a "selectedChar" extra; back returns RESULT_CANCELED with no data.
 */
package info.wellavan.launcher7;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;

import info.wellavan.launcher7.db.IndexListItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.ParcelableIndexList;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.views.IndexButtonView;

public class IndexActivity extends LauncherActivity {
	private Settings1 settings;
	private ParcelableIndexList indexData;
	private GridView indexGrid;
	private float mDensity;
	private float height;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features are requested before setContentView, which they must precede to take
		// effect.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		LaunchDb db;
		db = LaunchDb.getInstance(this);
		this.settings = db.getSettings1();

		setContentView(R.layout.index);
		indexGrid = (GridView) findViewById(R.id.indexgrid);
		
		// The grid fades in unless the animation setting is exactly "off"; a null setting still
		// animates.
		if (!"off".equals(settings.animation)) {
			indexGrid.setLayoutAnimation( AnimationUtils.loadLayoutAnimation(this, R.anim.layout_grid_fade) );
		}
		
		mDensity = getResources().getDisplayMetrics().density;

		int paddingLR, paddingUD;
		
		// Size the buttons so the grid fits 4 columns by 7 rows and center it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Each cell is square, sized so seven rows fit the screen height after a 64dp margin.
			// For example, at density 1.5 on an 800×480 screen, height = (800−96)/7 ≈ 100.6 px.
			// The side padding is then (480 − (402.3 + 36))/2 ≈ 20 px, which centers four columns.
			height = (getResources().getDisplayMetrics().heightPixels - (64.0f * mDensity)) / 7.0f;
			paddingLR = (int) ((getResources().getDisplayMetrics().widthPixels - (height * 4.0f + 24.0f * mDensity))/2.0f);
			indexGrid.setPadding(paddingLR, (int) (8 * mDensity), paddingLR, (int) (8 * mDensity));
		} else {
			// In landscape, width takes height's role: seven cells span the width, and the padding
			// centers four rows vertically.
			height = (getResources().getDisplayMetrics().widthPixels - (64.0f * mDensity)) / 7.0f;
			paddingUD = (int) ((getResources().getDisplayMetrics().heightPixels - (height * 4.0f + 24.0f * mDensity))/2.0f);
			indexGrid.setPadding((int) (8 * mDensity), paddingUD, (int) (8 * mDensity), paddingUD);
		}
		
		indexData = (ParcelableIndexList) getIntent().getExtras().getParcelable("indexdata");

		indexGrid.setAdapter(new IndexAdapter(this));

		indexGrid.setOnItemClickListener( new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> grid, View view, int item, long arg3) {
				IndexListItem iitem = (IndexListItem) grid.getItemAtPosition( item );
				if (iitem != null) {
					Intent intent = new Intent();
					intent.putExtra("selectedChar", iitem.getIndexChar());
					setResult( RESULT_OK, intent );
					finishActivity( 892 );
					finish();
				} 
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		setResult( RESULT_CANCELED );
		finishActivity( 892 );
		finish();
	}

	public Settings1 getSettings() {
		return this.settings;
	}

	
	/**
	 * Reads the outer activity's indexData and height directly, so it must be created after both
	 * are set in onCreate.
	 */
	private final class IndexAdapter extends BaseAdapter {
		private Context mContext;
		
		public IndexAdapter(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			IndexListItem item = (IndexListItem) getItem( position );
			return item.getIndexCount() > 0;
		}

		@Override
		public int getCount() {
			return indexData.size();
		}

		@Override
		public Object getItem(int position) {
			return indexData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; the click handler works by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IndexButtonView view;
			
			if (convertView == null) {
				view = new IndexButtonView(mContext);
				// Only new views get the square size; recycled views keep the layout params they
				// already have.
				view.setLayoutParams(new AbsListView.LayoutParams((int) height, (int) height));			
			} else {
				view = (IndexButtonView) convertView;
			}
			
			IndexListItem item = (IndexListItem) getItem( position );
			
			view.setText( item.getIndexChar() );
			if (item.getIndexCount() > 0) {
				view.setIndexEnabled( true );
			} else {
				view.setIndexEnabled( false );
			}
			
			return view;
		}
		
	}


}
