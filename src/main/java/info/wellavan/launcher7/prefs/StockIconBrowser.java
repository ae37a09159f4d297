/*
 * Lists the files of one asset folder, each with a 64x64 thumbnail, sorted by name, and returns
 * the tapped file to the caller. The caller passes "name", the asset folder to list, and "uri",
 * the prefix each file name is joined to, both for loading the thumbnail and for building the
 * returned "filename". A tap ends the activity with RESULT_OK and extras "filename" and "file";
 * the back key ends it with RESULT_CANCELED.
 */
package info.wellavan.launcher7.prefs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taltelio.android.wp7ui.WPTheme;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StockIconBrowser extends Activity {
	private ListView stockList;
	/**
	 * One Paint reused by every fix call.
	 */
	private Paint commonPaint = new Paint(); 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WPTheme.setThemeDark(true);
		setContentView(R.layout.stock);

		final String theUri = getIntent().getExtras().getString("uri");
		final String theName = getIntent().getExtras().getString("name");
		stockList = (ListView) findViewById(R.id.stockList);
		Log.i("gllauncher", "stockList = " + stockList);
		try {

			// An IOException here, or any failure while loading or scaling an icon below, lands in
			// the catch, leaving the list without an adapter.
			String[] assets = getResources().getAssets().list(theName);
			List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.listitem2, new String[] { "name", "icon" },
					new int[] { android.R.id.text1, R.id.imview });
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				// Returns true for every view, so SimpleAdapter's own binding never runs; s is the
				// text form of the bound value, here the file name, and a null bitmap leaves the
				// ImageView as the layout set it.
				public boolean setViewValue(View view, Object o, String s) {
					if (view.getId() == android.R.id.text1) {
						TextView tv = (TextView) view;
						tv.setText(s);
					} else if (view.getId() == R.id.imview) {
						ImageView iv = (ImageView) view;
						Bitmap bmp = (Bitmap) o;
						if (bmp != null) {
							iv.setImageBitmap(bmp);
						}
					}
					return true;
				}
			});
			for (String x : assets) {
				HashMap<String, Object> entry = new HashMap<String, Object>();
				entry.put("name", x);
				entry.put("icon", fix(TestView.loadFromUri(null, Uri.parse(theUri + "/" + x), 0)));
				data.add(entry);
			}
			// Sorts in place the list the adapter already holds, before the adapter is attached;
			// String.compareTo is case-sensitive, so "Z.png" comes before "a.png".
			Collections.sort(data, new Comparator<HashMap<String, Object>>() {

				@Override
				public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
					String name1 = (String) o1.get("name");
					String name2 = (String) o2.get("name");
					return name1.compareTo(name2);
				}
			});
			stockList.setAdapter(adapter);
		} catch (Exception e) {
			Log.e("gllauncher", "error in stock", e);
		}

		stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				HashMap<String, Object> entry = (HashMap<String, Object>) adapterView.getAdapter().getItem(i);
				final Intent idata = new Intent();
				// Same uri + "/" + name join as the thumbnail load, so the caller receives a URI
				// string it can parse.
				idata.putExtra("filename", theUri + "/" + entry.get("name"));
				idata.putExtra("file", (String) (entry.get("name")));
				StockIconBrowser.this.setResult(RESULT_OK, idata);
				StockIconBrowser.this.finishActivity(TileOptionsNew.ACTION_PICK_STOCK);
				StockIconBrowser.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
	
	private Bitmap fix(Bitmap src) {
		// Stretches any source size to 64x64 without keeping the aspect ratio, so a 128x64 image
		// is squeezed to half its width; the source then goes to BitmapFactory.recycle and only
		// the new bitmap is kept.
		final Bitmap dst = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		final Canvas tmp = new Canvas(dst);
		tmp.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, 64, 64), commonPaint);
		BitmapFactory.recycle(src);
		return dst;
	}

}
