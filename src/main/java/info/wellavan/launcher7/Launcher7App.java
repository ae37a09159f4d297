package info.wellavan.launcher7;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.taltelio.android.wp7ui.app.WPApplication;

import info.wellavan.launcher7.apppicker.Model;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IApplicationListProvider;
import info.wellavan.launcher7.db.IEmptyBitmapProvider;
import info.wellavan.launcher7.db.IIconCacheProvider;
import info.wellavan.launcher7.db.IMailServiceProvider;
import info.wellavan.launcher7.db.IRandomBuffer;
import info.wellavan.launcher7.db.IResetModel;
import info.wellavan.launcher7.db.IconCache;
import info.wellavan.launcher7.mail.MailServiceClient;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Launcher7App extends WPApplication implements IApplicationListProvider, IResetModel,
		IIconCacheProvider, IEmptyBitmapProvider, IRandomBuffer, IMailServiceProvider {

	private static final String KEY_FILE = "random.key";

	public Model mModel;
	/** The installed apps, sorted by Model.APP_NAME_COMPARATOR; kept by MainScreen's bind callbacks. */
	public ArrayList<AppItem> applications = new ArrayList<AppItem>();

	private IconCache mIconCache;
	private MailServiceClient mMailClient;
	private MainScreen mLauncher;
	private byte[] mRandomBuffer;

	@Override
	public void onCreate() {
		super.onCreate();
		ViewGlobals.mEmptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ViewGlobals.mOomDroid = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.sparkle);

		mIconCache = new IconCache(this);
		mModel = new Model(this, mIconCache);
		mMailClient = new MailServiceClient(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(mModel, filter);

		filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ViewGlobals.screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
				if (mLauncher != null) {
					if (ViewGlobals.screenOn)
						mLauncher.screenOn();
					else
						mLauncher.screenOff();
				}
			}
		}, filter);
	}

	/** MainScreen receives the loader callbacks, the mail counts and the screen events. */
	public void setLauncher(MainScreen launcher) {
		mLauncher = launcher;
		mModel.initialize(launcher);
		mMailClient.setMailCountListener(launcher);
	}

	public Model getModel() {
		return mModel;
	}

	public void resetModel() {
		mModel.reset();
	}

	public List<AppItem> getAppItems() {
		return applications;
	}

	public IconCache getIconCache() {
		return mIconCache;
	}

	public Bitmap getEmptyBitmap() {
		return ViewGlobals.mEmptyBitmap;
	}

	public MailServiceClient getMailServiceClient() {
		return mMailClient;
	}

	/** The AES key of db.Secrets: made once, then kept in a private file. */
	public synchronized byte[] getRandomBuffer() {
		if (mRandomBuffer == null) {
			mRandomBuffer = new byte[16];
			try {
				DataInputStream in = new DataInputStream(openFileInput(KEY_FILE));
				in.readFully(mRandomBuffer);
				in.close();
			} catch (IOException e) {
				new SecureRandom().nextBytes(mRandomBuffer);
				try {
					FileOutputStream out = openFileOutput(KEY_FILE, MODE_PRIVATE);
					out.write(mRandomBuffer);
					out.close();
				} catch (IOException e2) {
					Log.e("gllauncher", "Failed to store the key", e2);
				}
			}
		}
		return mRandomBuffer;
	}

	/** Unread SMS to the launcher. */
	public void readSMSCount(ContentResolver cr) {
		mLauncher.setMissedSMSCount(count(cr, Uri.parse("content://sms/inbox"), "read=0"));
	}

	/** New missed calls to the launcher. */
	public void readCallCount(ContentResolver cr) {
		mLauncher.setMissedCallCount(count(cr, CallLog.Calls.CONTENT_URI,
				CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + "=1"));
	}

	private int count(ContentResolver cr, Uri uri, String selection) {
		int n = 0;
		Cursor c = cr.query(uri, new String[] { "_id" }, selection, null, null);
		if (c != null) {
			n = c.getCount();
			c.close();
		}
		return n;
	}
}
