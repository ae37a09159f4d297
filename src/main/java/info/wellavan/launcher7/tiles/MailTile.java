package info.wellavan.launcher7.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.taltelio.android.wp7ui.WPFonts;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.IMailServiceProvider;
import info.wellavan.launcher7.db.IRandomBuffer;
import info.wellavan.launcher7.db.Secrets;
import info.wellavan.launcher7.mail.MailServiceClient;
import info.wellavan.launcher7.mail.Mailbox;
import info.wellavan.launcher7.prefs.MailTileSettings;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MailTile extends CubeTile{
	enum AnimStates { SHOW_FRONT, FLIP_FRONT, SHOW_BACK, FLIP_BACK };
	public static class FlipState {
		public boolean mEnableFlip;
		public boolean mEnableCube;
		
	}
	
	boolean mShouldFlip = false;	
	Paint myPaint;
	AnimStates mAnimState = AnimStates.SHOW_FRONT;
	long mClock = 0;
	boolean mAllowFlip = false;
	boolean mAllowCube = false;
	
	public MailTile(int id, int x, int y, String title, String appName,
			String pkgName, String iconUri, int tileType) {
		super(id, x, y, 0, title, appName, pkgName, iconUri, tileType);
		init();
	}
	public MailTile(TestView parent, int id, int x, int y, String title, String appName,
			String pkgName, String iconUri, int tileType) {
		super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
		init();
	}
	
	private void init() {
		myPaint = new Paint();
		myPaint.setAntiAlias(true);
		myPaint.setDither(true);
		myPaint.setFilterBitmap(true);
		myPaint.setSubpixelText(true);		
		myPaint.setColor(Color.WHITE);
	}

	@Override
	public MailTile initWithColor(Context ctx, int colour) {		
		MailTile t = (MailTile)super.initWithColor(ctx, colour);
		// The mail tile always draws at full base alpha, whatever colour it is given.
		baseAlphaProtected = 255;
		return t;
	}

	@Override
	public void dispose() {
		super.dispose();
		Activity mainScreen = (Activity)parent.getContext();
			IMailServiceProvider app = (IMailServiceProvider) mainScreen.getApplication();		
		MailServiceClient client = app.getMailServiceClient();
		// The mail service is stopped before the tile's mailbox and store files are removed.
		client.doStopMailbox(id);				
		
		parent.getContext().deleteFile("tile_" + id + ".mailbox");
		parent.getContext().deleteFile(getMailboxStoreFileName(id));
	}

	public void mailArrived(int counter) {
		// With no mail left, a tile showing its back is flipped to the front.
		if(counter == 0 && mCurrentSide == TileSide.BACK) {
			flip();
		}
		// avoid unneccessary updates
		if(counter == this.counter)
			Log.i("mailservice", "Suppressing tile update.. count didn't change.");
		else {
			this.counter = counter;
			Log.i("mailservice", "at mail tile: received count = " + this.counter);
			if(tileBitmap !=null && !tileBitmap.isRecycled())
				BitmapFactory.recycle(tileBitmap);		
			tileBitmap = null;
			if (parent != null) {
				parent.scheduleInvalidate();
			}
			generateFace(mAllowCube ? 1 : 0);
			// The face holding sender and subject is cleared, because those details belong to the
			// previous count.
			clearFace(mAllowCube ? 2 : 1);
			Log.i("mailservice", "at mail tile: bitmap should be created now. t="+this);
		}
	}
	void clearFace(int face) {
		mFaceCanvas[face].drawColor(0, PorterDuff.Mode.CLEAR);
		mFaceCanvas[face].drawColor(tileColor);
	}
	@Override
	public void bind(TestView parent) {
		// Flags are restored before super.bind so anything it calls that reads mAllowFlip or
		// mAllowCube sees the stored values.
		final FlipState fst = readFlipState(parent.getContext());
		bindFlipState(fst);
		super.bind(parent);
	}
	private void bindFlipState(final FlipState fst) {
		mAllowFlip = fst.mEnableFlip;
		mAllowCube = fst.mEnableCube;
	}
	
	public void prebindCube(Context ctx) {
		loadCubeLaunchInfo(ctx);
		bindCube();
	}
	
	public MailTile createMailbox(Context context, Intent data) {			
		final IRandomBuffer app = 
			(IRandomBuffer) ((Activity)context).getApplication();
		final Bundle metadata = data.getExtras();
		if (metadata == null) {
			Log.e("gllauncher", "FATAL: NO MAILBOX DATA RECEIVED.");
			// Only missing extras return null; every later failure still returns this tile.
			return null;
		} 
			
		final String sUserName = metadata.getString("userName");
		final String sPassword = metadata.getString("password");
		final MailTileSettings.BoxTypes myType = MailTileSettings.BoxTypes.valueOf(metadata.getString("mailboxType"));
		
		final Mailbox.IMAPServer server = new Mailbox.IMAPServer();
		
		if (myType != MailTileSettings.BoxTypes.EXCHANGE) {
			server.imapPath = metadata.getString("imapPath");
			server.password = sPassword;
			server.serverName = metadata.getString("serverName");
			server.serverPort = metadata.getInt("serverPort");
			server.userName = sUserName;
			server.useSSL = metadata.getBoolean("useSSL");
			server.pollInterval = metadata.getInt("pollingInterval");
		} else if (myType == MailTileSettings.BoxTypes.EXCHANGE) {
			server.password = sPassword;
			server.userName = sUserName;
			server.serverName = metadata.getString("serverName");
			server.domain = metadata.getString("domainName");
			server.serviceUrl = metadata.getString("serviceUrl");
			server.pollInterval = metadata.getInt("pollingInterval");
		}
		
		{ //create mailbox file.
			ObjectOutputStream oos = null;
			try {
				 // Write order is the mailbox file format, so any reader must consume fields in
				 // exactly this sequence. Exchange writes pollInterval before serviceUrl, unlike
				 // the IMAP order.
				 oos = new ObjectOutputStream(context.openFileOutput("tile_" + id + ".mailbox", Context.MODE_PRIVATE));
				 oos.writeUTF(myType.toString());
				 oos.writeUTF(sUserName);
				 // The password is written as a length-prefixed encrypted block so a reader knows
				 // how many bytes to take.
				 final byte [] encrypted = Secrets.encrypt(app, sPassword);
				 oos.writeInt(encrypted.length);
				 oos.write(encrypted);
				 if (myType != MailTileSettings.BoxTypes.EXCHANGE) {
					 oos.writeUTF(server.imapPath);
					 oos.writeUTF(server.serverName);
					 oos.writeInt(server.serverPort);
					 oos.writeBoolean(server.useSSL);	
					 oos.writeInt(server.pollInterval);
				 } else if (myType == MailTileSettings.BoxTypes.EXCHANGE) {
					 oos.writeUTF(server.serverName);
					 oos.writeUTF(server.domain);
					 oos.writeInt(server.pollInterval);
					 oos.writeUTF(server.serviceUrl);
				 }
			} catch (Exception e) {
				Log.e("gllauncher", "Mailbox creation failed", e);
				// If writing fails, the tile itself is returned, but the mailbox is not started
				// and no store file is written.
				return this;
			} finally {
				if (oos != null) {
					try { oos.close(); } catch (Exception ignored) {}
				}
				oos = null;
			}
		};
		
		{
			ObjectOutputStream oos = null;
			try {
				 oos = new ObjectOutputStream(context.openFileOutput(getMailboxStoreFileName(id), Context.MODE_PRIVATE));			 
				 mAllowFlip = metadata.getBoolean("enableFlip", false);
				 mAllowCube = metadata.getBoolean("enableCube", false);
				 // Store layout is a leading int, then flip and cube flags as 1 or 0;
				 // readFlipState skips the first int and reads the two flags in this order.
				 oos.writeInt(0);
				 oos.writeInt(mAllowFlip ? 1 : 0);
				 oos.writeInt(mAllowCube ? 1 : 0);
			} catch (Exception e) {
				Log.e("gllauncher", "Mailbox store creation failed", e);
				return this;
			} finally {
				if (oos != null) {
					try { oos.close(); } catch (Exception ignored) {}
				}
				oos = null;
			}				
			
		};
		
		final IMailServiceProvider mailApp = (IMailServiceProvider)app;
		final MailServiceClient client = mailApp.getMailServiceClient();
		client.doStartMailbox(id);
		storeExtraVisuals(context, metadata);
		return this;
	}

	public void wake() {
		// Nothing is started while the tile has no parent view.
		if (parent != null) {
			Log.i("gllauncher", "Waking mailbox "+id);
			Log.i("mailservice", "Waking mailbox "+id);
			Activity mainScreen = (Activity)parent.getContext();	
			IMailServiceProvider app = (IMailServiceProvider) mainScreen.getApplication();
			MailServiceClient client = app.getMailServiceClient();
			client.doStartMailbox(id);
		} 
			
	}
	@Override
	protected boolean allowAppIcon() {
		return false;
	}

	@Override
	public boolean draw(Canvas c) {
		if (!mAllowFlip) {
			return super.draw(c);
		} else {
			if (super.draw(c)) {				
				if (mFlipping) {
					parent.invalidate();
				} else if (counter > 0 && mShouldFlip && !mAllowCube && parent.selectedTile==null) {
					updateAnimation2D();
				}
				return true;
			} else return false;
		}
	}
	
	
	@Override
	public void drawDirect(Canvas c) {
		super.drawDirect(c);
		updateAnimation3D();
	}
	
	//here we create the content of the left, front and right faces.
	@Override
	protected void generateFace(int side) {	
		switch (side) {
		case 0:
			createLeftSide();
			break;
		case 1:
			createFront();
			break;
		case 2:
			createRightSide();
			break;		
		default:
			super.generateFace(side);
			break;
		}
	}
	
	void createFront() {
		Bitmap b = drawSimpleTileBitmap();
		mFaceCanvas[1].drawColor(0, PorterDuff.Mode.CLEAR);
		mFaceCanvas[1].drawBitmap(b, 0, 0, mPaint);
		// The temporary bitmap is released once copied onto the face canvas.
		b.recycle();
	}
	void createRightSide() {
		createBackSide(2);
	}
	void createLeftSide() {
		final int wsiz = (int)mkUnit(100);
		// The icon square is centred horizontally and lifted 8 units above the vertical centre.
		int woffDst = TILE_WIDTH / 2 - wsiz / 2;
		final Rect dst = new Rect(0,0,wsiz, wsiz);
		dst.offset(woffDst, (int)(woffDst-mkUnit(8)));
		
		mFaceCanvas[0].drawColor(0, PorterDuff.Mode.CLEAR);
		// The face uses its own colour when one is set, else the tile colour.
		mFaceCanvas[0].drawColor((mLaunchInfos[0].mHasColor ? mLaunchInfos[0].mColor : tileColor));
		Bitmap b = loadFaceBitmap(parent.getContext(), 0, "tile_"+id+"_face0.png");
		if (b != null && !b.isRecycled()) {
			mFaceCanvas[0].drawBitmap(b, 
					new Rect(0,0,b.getWidth(),b.getHeight()),
					new Rect(0,0,TILE_WIDTH,TILE_WIDTH),
					mPaint);
			b.recycle();
		}
		b = loadFaceIcon(parent.getContext(), 0, "tile_"+id+"_face0_icon.png");
		if (b != null && !b.isRecycled()) {
			mFaceCanvas[0].drawBitmap(b, 
					new Rect(0,0,b.getWidth(),b.getHeight()),
					dst,
					mPaint);
			b.recycle();
		}
		
		mPaint.setColor(textColor);
		if (parent.mSmallerTiles) mPaint.setTextSize(mkUnit(20));
		else mPaint.setTextSize(mkUnit(22));
		final String caption = mLaunchInfos[0].mFaceTitle == null ? "" : mLaunchInfos[0].mFaceTitle;
		mFaceCanvas[0].drawText(caption, mkUnit(8), TILE_WIDTH - mkUnit(8), mPaint);
	}
	void updateAnimation2D() {
		if (mClock == 0) mClock = System.currentTimeMillis();
		final long now = System.currentTimeMillis();
		switch (mAnimState) {
		case SHOW_FRONT:
			updateFront(now);
			break;
		case FLIP_FRONT:
			ensureFlip(now);
			break;
		case SHOW_BACK:
			updateBack(now);
			break;
		case FLIP_BACK:
			ensureFlip(now);
			break;
		}		
	}			
	void ensureFlip(final long now) {
		// The tile has stayed in a flip state for more than 2500 ms, so flip is called again and
		// the clock restarted. A redraw is requested every second until onFlipCompleted moves the
		// state on.
		if (now - mClock > 2500) {
			flip();
			mClock = now;
			parent.scheduleInvalidate();
		}
		parent.postInvalidateDelayed(1000);
	}
	void updateFront(final long now) {
		// The front is shown for 5 s before flipping. The flip is held while the user manipulates
		// the tile, and keeps polling every 250 ms.
		if (now - mClock > 5000 && !mManipulate) {
			flip();
			mAnimState = AnimStates.FLIP_BACK;
			mClock = now;
			parent.scheduleInvalidate();			
		} else {			
			parent.postInvalidateDelayed(250);
		}
	}
	void updateBack(final long now) {
		if (now - mClock > 5000 && !mManipulate) {
			flip();
			mAnimState = AnimStates.FLIP_FRONT;
			mClock = now;
			parent.scheduleInvalidate();			
		} else {			
			parent.postInvalidateDelayed(250);
		}		
	}
	@Override
	protected void onFlipCompleted() {
		super.onFlipCompleted();
		// Completing a flip is what moves FLIP_* into SHOW_* and restarts the 5 s display timer.
		switch (mAnimState) {		
		case FLIP_FRONT:			
			mAnimState = AnimStates.SHOW_FRONT;
			mClock = System.currentTimeMillis();
			break;
		case FLIP_BACK:
			mAnimState = AnimStates.SHOW_BACK;
			mClock = System.currentTimeMillis();
			break;
		}
		parent.scheduleInvalidate();
	}
	@Override
	protected Bitmap createTileBitmap() {
		Bitmap result = null;
		// In cube mode the faces are built through generateFace, so no tile bitmap is made here.
		if (mAllowCube) {
			// will be created externally
		} else if (!mAllowFlip) {
			result = drawSimpleTileBitmap();
		} else {
			switch (mCurrentSide) {
			case FRONT:
				result = drawSimpleTileBitmap();
				break;
			case BACK:
				createBackSide(1);
				// The back face bitmap itself is returned as the tile bitmap.
				result = mFaces[1];
				break;
			default:
				// mCurrentSide must be FRONT or BACK whenever flipping is on.
				throw new Error("Current side was not defined.");			
			}		
		}
		return result;
	}
	
	StaticLayout mSubjectLayout = null;
	
	Rect mClipRect = null;
	String mSubject, mSender;
	Paint mBackPaint = null;	
	Typeface mRegular, mLight;
	void createBackSide(int side) {
		// Opaque tile colours use the 16-bit config; any transparency needs ARGB_8888.
		final Bitmap.Config config = Color.alpha(tileColor) == 255 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		if (mFaces[side] == null || mFaces[side].isRecycled()) {
			mFaces[side] = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, config, this);
			mFaceCanvas[side] = new Canvas(mFaces[side]);
		}
		
		if (mBackPaint == null) mBackPaint = createSharedPaint();
		if (mRegular == null) {
			mRegular = WPFonts.getFontSet().getRegular();
			mLight = WPFonts.getFontSet().getLight();
		}
		if (mClipRect == null) mClipRect = new Rect(
			(int)mkUnit(8), (int)mkUnit(8), (int)(TILE_WIDTH-mkUnit(8)), (int)(TILE_WIDTH-mkUnit(30))
		);
		
		mFaceCanvas[side].drawColor(0, PorterDuff.Mode.CLEAR);
		mFaceCanvas[side].drawColor(tileColor);
		
		if (parent.mSmallerTiles) {
			mBackPaint.setTextSize(mkUnit(20));
		} else {
			mBackPaint.setTextSize(mkUnit(22));
		}
		mFaceCanvas[side].save();
		// The sender line sits at the bottom of the tile, so the clip reaches the full height
		// here. It is raised by 30 units for the subject so the subject cannot overlap the sender.
		mClipRect.bottom = TILE_WIDTH;
		mFaceCanvas[side].clipRect(mClipRect);
		mBackPaint.setTypeface(mRegular);
		if (mSender != null) {
			mFaceCanvas[side].drawText(mSender, mkUnit(8), TILE_WIDTH - mkUnit(8), mBackPaint);
		}
		mFaceCanvas[side].restore();
		
		
		
		if (mSubject != null ) {
			// draw subject
			if (parent.mSmallerTiles) {
				mBackPaint.setTextSize(mkUnit(22));
			} else {
				mBackPaint.setTextSize(mkUnit(24));
			}
			mBackPaint.setTypeface(mLight);
			// The layout is cached across redraws; mailDetailsArrived clears it whenever a new
			// subject arrives.
			if (mSubjectLayout == null) {
				TextPaint tp = new TextPaint(mBackPaint);
				mSubjectLayout = new StaticLayout(mSubject, tp, TILE_WIDTH, 
						Layout.Alignment.ALIGN_NORMAL, 1.2f, 1.0f, true);
			}
			
			mFaceCanvas[side].save();
			mClipRect.bottom = (int)(TILE_WIDTH-mkUnit(30));
			mFaceCanvas[side].clipRect(mClipRect);
			mFaceCanvas[side].translate(mkUnit(8), mkUnit(8));
			mSubjectLayout.draw(mFaceCanvas[side]);
			mFaceCanvas[side].restore();
		}		
	}
	
	@Override
	public void onBeginTileEdit() {
		
		// show mail tile settings.
		final Activity activity = (Activity)parent.getContext();
		final Intent i = new Intent(activity, MailTileSettings.class);
		i.putExtra("id", getId());
		activity.startActivityForResult(i, ViewGlobals.REQUEST_MAILTILE_EDIT);
		
	}
	/**
	 * when the mail service sends us details about the mail sender id and subject
	 * we need to somehow prvide some animation to show that to the user.
	 * @param sender identifier for the sender
	 * @param subject almost complete subject of the mail
	 */
	public void mailDetailsArrived(String sender, String subject) {
		mSubject = subject;
		mSender = sender;
		if (mAllowCube || mAllowFlip) {
			// The tile flips only if the sender or the subject is non-empty.
			if ((mSubject != null && mSubject.length() > 0) ||
					(mSender != null &&  mSender.length() > 0)) {
				mShouldFlip = true;				
			} else mShouldFlip = false;								
			
			Log.d("gllauncher", "mail tile has decided that flip state is "+mShouldFlip);
			
			if (tileBitmap != null && !tileBitmap.isRecycled()) BitmapFactory.recycle(tileBitmap);
			tileBitmap = null;
			mSubjectLayout = null;
			generateFace(mAllowCube ? 2 : 1);
			
			if (mAllowCube) {
				mRotater = new Runnable() {
					@Override
					public void run() {
						rotateToMailFace();						
					}			
				};
				// The cube turns to the mail face 750 ms later. startManipulation cancels this if
				// the user grabs the tile first.
				parent.postDelayed(mRotater, 750);
			}
			parent.scheduleInvalidate();
		}
	}
	Runnable mRotater = null;
	private void rotateToMailFace() {
		mRotationTimestap = System.currentTimeMillis();
		// The face mostly in view is nFace, or nFace+1 once rot passes 45, wrapped into 0..3; face
		// 2 holds the mail details. For example nFace 3 and rot 30 give face 0, distance 2, so the
		// tile rolls back from behind.
		final int frotation = rot > 45 ? nFace : nFace+1;
		int realface = frotation > 3 ? frotation - 4 : frotation;
		final int distance = Math.abs(realface - 2);
		if (distance != 0) {
			if (distance == 1) {
				if (realface > 2) {
					rollBackToMainFromRight(realface);
				} else {
					rollBackToMainFromLeft(realface);
				}				
			} else {
				rollBackToMainFromBehind(realface);
			}
		}
	}
	
	public static String getMailboxStoreFileName(final int id) {
		return "tile_"+id+".mailbox.store";
	}
	FlipState readFlipState(Context c) {
		final FlipState result = new FlipState();
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(c.openFileInput(getMailboxStoreFileName(getId())));
			ois.readInt();
			result.mEnableFlip = ois.readInt() == 1;
			result.mEnableCube = ois.readInt() == 1;
		} catch (Exception e) {
			Log.w("gllauncher", "Failed to read whole mailbox store "+getMailboxStoreFileName(getId()), e);
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (Exception ignored) {
					
				}
		}			
		return result;
	}
	public void updateAnimation3D() {
		// Whenever a face other than the front (1) has been in view for over 5000 ms, and no
		// rollback is running, the cube turns back. Otherwise it checks again in 5 s.
		final int frotation = rot > 45 ? nFace : nFace+1;		
		if (frotation != 1) { 
			long now = System.currentTimeMillis();
			if (now - mRotationTimestap > 5000 && !mRollback) {
				rotateBackToFront();
			} else {
				parent.postInvalidateDelayed(5000);
			}
		}
	}
	protected int getFaceCount() {
		// Cube mode uses four faces; flip mode uses front and back.
		if (mAllowCube) {
			return 4;
		} else {
			return 2;
		}
	}
	@Override
	public boolean isInitiator() {		
		return mAllowCube;
	}
	@Override
	public void startManipulation() {	
		super.startManipulation();
		if (mRotater != null) {
			// A pending rotation is cancelled so it cannot fight the user's drag.
			parent.removeCallbacks(mRotater);
			mRotater = null;
		}
		mManipulate = true;
	}
	boolean mManipulate = false;
	@Override
	public void deleteFaceCaches(Context ctx) {
		//delete all cached face data.
		super.deleteFaceCaches(ctx);
		// These names match the files createLeftSide loads for face 0.
		ctx.deleteFile(getFaceCacheFileName(getId(),0));
		ctx.deleteFile(getFaceIconCacheFileName(getId(),0));
	}
	
	public static final String getFaceCacheFileName(final int id, final int faceId) {
		return "tile_"+id+"_face"+faceId+".png";
	}
	
	public static String getFaceIconCacheFileName(int id, int faceId) {
		return "tile_"+id+"_face"+faceId+"_icon.png";
	}
	@Override
	public void releaseShadowBitmap() {
		super.releaseShadowBitmap();
		// Manipulation ends here, which lets the 2D flip timers resume.
		mManipulate = false;
	}
	@Override
	public void createShadowBitmap() {
		if (mAllowCube) {
			super.createShadowBitmap();			
		} else if (mAllowFlip) {
			tileBitmap = createTileBitmap();
		} else {
			tileBitmap = createTileBitmap();					
		}
	}
}
