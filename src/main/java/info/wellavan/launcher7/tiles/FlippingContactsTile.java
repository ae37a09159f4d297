/*
 * Renders a live tile as a 3×3 grid of cells that flip about their own centres to show contact
 * photos or tinted colour blocks. draw drives updateAnimation, which every few seconds starts a
 * program: either one image split across a 2×2 block of four cells, or one to three single-cell
 * images. Background threads read contact IDs and photos and hand each finished bitmap back
 * through a Handler to the thread that asked for it. That thread paints the bitmap onto a cell's
 * hidden face and queues timed Command entries. Each frame, due commands start MiniTile flips, the
 * nine state machines advance, and createTileBitmap composes the cells and the title into one
 * reused buffer.
 */
package info.wellavan.launcher7.tiles;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.anim.EasingMode;
import info.wellavan.launcher7.anim.LogarithmicEase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import melnoren.graphics.Camera;

public class FlippingContactsTile extends SimpleTile {

	/**
	 * Full-tile ARGB buffer returned by createTileBitmap; it is created lazily and recreated only
	 * when missing or recycled.
	 */
	Bitmap mFrontBuffer;
	Canvas mFrontCanvas;
	/**
	 * One cell-sized bitmap per grid position, indexed 0..8 row by row; each MiniTile keeps
	 * references to these, so they must exist before the mini tiles are built.
	 */
	Bitmap[] mFrontImages = new Bitmap[ 9 ];
	Bitmap[] mBackImages = new Bitmap[ 9 ];
	/**
	 * Null until the first updateAnimation; while null, createTileBitmap paints a plain tileColor
	 * fill instead of cells.
	 */
	MiniTile[] mMiniTiles;
	Canvas[] mFrontCanvases = new Canvas[ 9 ];
	Canvas[] mBackCanvases = new Canvas[ 9 ];
	boolean mInitialized;
	/**
	 * Pending flips, each started once the current time reaches its mDelay; entries are added by
	 * the Handler callbacks and consumed in updateAnimation.
	 */
	ArrayList<Command> mCommands = new ArrayList<Command>();
	long mClock;
	/**
	 * Shared by every MiniTile to shape the second half of each flip, the turn from 90 degrees
	 * back to flat.
	 */
	LogarithmicEase mEasing = new LogarithmicEase( EasingMode.EaseIn );
	Paint mPaint;
	ProgramStates mProgramState;
	/**
	 * Cycles 0, 1, 2 across every photo-less image this tile generates, so neighbouring empty
	 * cells get different shades; worker threads read and advance it.
	 */
	int nColorIndex = 0;
	/**
	 * Counts flip-image threads that are inside run(); generateNewImage refuses to start another
	 * while it exceeds 5.
	 */
	AtomicInteger mThreadCounter = new AtomicInteger( 0 );

	/**
	 * Duration in ms of each half of a flip, so one face change takes about 450 ms.
	 */
	static final float FLIP_DELAY = 225;

	/**
	 * Sets mPaint directly rather than through init(); the result is the same as the other
	 * constructor.
	 */
	public FlippingContactsTile( int id, int x, int y, String title,
			String appName, String pkgName, int tileType ) {
		super( id, x, y, 0, title, appName, pkgName, null, tileType );
		mPaint = createSharedPaint();
	}

	public FlippingContactsTile( TestView parent, int id, int x, int y,
			String title, String appName, String pkgName, int tileType ) {
		super( parent, id, x, y, 0, title, appName, pkgName, null,
				tileType );
		init();
	}

	void init() {
		mPaint = createSharedPaint();
	}

	/**
	 * The animation advances only when the base draw reports success and the parent is ready and
	 * not mid-scroll, unless animateScroll is set; otherwise cell state stays frozen until the
	 * next qualifying draw.
	 */
	@Override
	public boolean draw( Canvas c ) {
		boolean result = false;
		result = super.draw( c );
		if( result ) {
			if( parent.systemReady && (parent.isScrollFinished() || parent.animateScroll) ) {
				updateAnimation();
			}
		}

		return result;
	}

	/**
	 * Reuses one buffer across calls. It is cleared to transparent, then each cell paints itself
	 * in its current flip state, and the title goes on top.
	 */
	@Override
	protected Bitmap createTileBitmap() {
		if( mFrontBuffer == null || mFrontBuffer.isRecycled() ) {
			mFrontBuffer = BitmapFactory.createBitmap( TILE_WIDTH, TILE_WIDTH,
					Bitmap.Config.ARGB_8888, this );
			mFrontCanvas = new Canvas( mFrontBuffer );
		}

		// CLEAR mode wipes alpha as well, so corners left uncovered by a cell mid-rotation show
		// through instead of keeping the previous frame.
		mFrontCanvas.drawColor( 0x00000000, PorterDuff.Mode.CLEAR );

		if( mMiniTiles != null ) {
			for( int nTile = 0; nTile < 9; nTile++ ) {
				mMiniTiles[ nTile ].paint( mFrontCanvas, mPaint );
			}
		}
		else {
			mFrontCanvas.drawColor( tileColor );
		}

		// Mini tiles share mPaint, so its alpha is forced back to opaque before the title text is
		// drawn.
		mPaint.setAlpha( 255 );

		if( parent.mSmallerTiles ) {
			mPaint.setTextSize( mkUnit( 20 ) );
		}
		else {
			mPaint.setTextSize( mkUnit( 22 ) );
		}

		// Baseline sits 8 units in from the left and bottom edges.
		mFrontCanvas.drawText( titleText, mkUnit( 8 ), TILE_WIDTH - mkUnit( 8 ), mPaint );

		return mFrontBuffer;
	}

	/**
	 * Two resting states, one per visible face, each followed by two flip halves: the outgoing
	 * face turns 0→90 degrees, then the incoming face turns 90→0.
	 */
	enum AnimStates {
		FRONTSIDE_INIT_BACK_BUFFER, FRONTSIDE_FLIP_PICTURE_FRONT, FRONTSIDE_FLIP_PICTURE_BACK,
		BACKSIDE_INIT_BACK_BUFFER, BACKSIDE_FLIP_PICTURE_FRONT, BACKSIDE_FLIP_PICTURE_BACK, WUT;
	}

	enum ProgramStates {
		IDLE, SMALL_TILES, BIG_TILES, WAIT_FOR_TILES, WAITING_FOR_PICS, WAIT_FOR_SMALL_TILES;
	}

	/**
	 * count() tells the worker how many bitmaps to produce; run() receives each one on the
	 * Handler's thread.
	 */
	interface TileRunnable {

		int count();

		void run( Bitmap bitmap );
	}

	/**
	 * One camera and matrix serve all nine cells, so every flip draw sets location and rotation
	 * afresh between save and restore.
	 */
	Camera camera = new Camera();
	Matrix matrix = new Matrix();
	/**
	 * Starts at 0, so the first updateAnimation call launches a program at once; mNextProgramDelay
	 * is the gap before the next one.
	 */
	long lastProgramRun = 0;
	int mNextProgramDelay = 4000;
	boolean mPreviousWasBig = false;

	class Command {

		/**
		 * Absolute time in ms from System.currentTimeMillis at which the flip fires, not a
		 * relative delay.
		 */
		long mDelay;
		int mIndex;
	}

	class MiniTile {

		int mIndex;
		float mX;
		float mY;
		float mRotation;
		boolean mFrontSide;
		Bitmap mFrontBmp;
		Bitmap mBackBmp;
		AnimStates mAnimState;
		long mClock;
		boolean mBusy;
		int mRandom;

		public MiniTile( int index, Bitmap frontImage, Bitmap backImage ) {

			mFrontBmp = frontImage;
			mBackBmp = backImage;

			mIndex = index;
			mAnimState = AnimStates.FRONTSIDE_INIT_BACK_BUFFER;
			// Column and row from the index, times the ceiling of a third of TILE_WIDTH so three
			// cells cover the width; e.g. width 173 gives 58-px cells, and index 5 lands at (116,
			// 58).
			mX = ( mIndex % 3 ) * (int)Math.ceil( (double)TILE_WIDTH / 3 );
			mY = ( mIndex / 3 ) * (int)Math.ceil( (double)TILE_WIDTH / 3 );
			mFrontSide = true;

			mRandom = index * 750;
		}

		/**
		 * Picks the face and transform from mAnimState. Resting states blit the face unrotated;
		 * flipping states draw it through the camera matrix.
		 */
		public void paint( Canvas canvas, Paint paint ) {
			switch( mAnimState ){
			case FRONTSIDE_INIT_BACK_BUFFER:
				drawCurrentBuffer( canvas, paint );
				break;

			case FRONTSIDE_FLIP_PICTURE_FRONT:
				drawFlipFront( canvas, paint );
				break;

			case FRONTSIDE_FLIP_PICTURE_BACK:
				drawFlipBack( canvas, paint );
				break;

			case BACKSIDE_INIT_BACK_BUFFER:
				drawCurrentBufferB( canvas, paint );
				break;

			case BACKSIDE_FLIP_PICTURE_FRONT:
				drawFlipFrontB( canvas, paint );
				break;

			case BACKSIDE_FLIP_PICTURE_BACK:
				drawFlipBackB( canvas, paint );
				break;

			default:
				// WTF
				break;
			}
		}

		void drawCurrentBuffer( Canvas canvas, Paint paint ) {
			canvas.drawBitmap( mFrontBmp, mX, mY, paint );
		}

		/**
		 * Outgoing front face in the first half of a front→back flip, rotated by mRotation.
		 */
		void drawFlipFront( Canvas canvas, Paint paint ) {
			camera.save();

			camera.setLocation( 0, 0, -53 );
			camera.rotate( mRotation, 0, 0 );

			camera.getMatrix( matrix );
			// Translating by minus half a cell before the camera matrix and back after it makes
			// the rotation pivot on the cell's centre rather than its corner.
			matrix.preTranslate( -TILE_WIDTH / 6, -TILE_WIDTH / 6 );
			matrix.postTranslate( TILE_WIDTH / 6, TILE_WIDTH / 6 );

			canvas.save();
			canvas.translate( mX, mY );
			canvas.drawBitmap( mFrontBmp, matrix, mPaint );
			canvas.restore();

			camera.restore();


		}

		void drawFlipBack( Canvas canvas, Paint paint ) {
			camera.save();

			camera.setLocation( 0, 0, -53 );
			camera.rotate( mRotation, 0, 0 );

			camera.getMatrix( matrix );
			matrix.preTranslate( -TILE_WIDTH / 6, -TILE_WIDTH / 6 );
			matrix.postTranslate( TILE_WIDTH / 6, TILE_WIDTH / 6 );

			canvas.save();
			canvas.translate( mX, mY );
			canvas.drawBitmap( mBackBmp, matrix, mPaint );
			canvas.restore();

			camera.restore();
		}

		void drawCurrentBufferB( Canvas canvas, Paint paint ) {
			canvas.drawBitmap( mBackBmp, mX, mY, paint );
		}

		/**
		 * First half of a back→front flip: the back face, currently showing, turns away.
		 */
		void drawFlipFrontB( Canvas canvas, Paint paint ) {
			camera.save();

			camera.setLocation( 0, 0, -53 );
			camera.rotate( mRotation, 0, 0 );

			camera.getMatrix( matrix );
			matrix.preTranslate( -TILE_WIDTH / 6, -TILE_WIDTH / 6 );
			matrix.postTranslate( TILE_WIDTH / 6, TILE_WIDTH / 6 );

			canvas.save();
			canvas.translate( mX, mY );
			canvas.drawBitmap( mBackBmp, matrix, mPaint );
			canvas.restore();

			camera.restore();


		}

		/**
		 * Second half of a back→front flip: the front face turns back into view.
		 */
		void drawFlipBackB( Canvas canvas, Paint paint ) {
			camera.save();

			camera.setLocation( 0, 0, -53 );
			camera.rotate( mRotation, 0, 0 );

			camera.getMatrix( matrix );

			matrix.preTranslate( -TILE_WIDTH / 6, -TILE_WIDTH / 6 );
			matrix.postTranslate( TILE_WIDTH / 6, TILE_WIDTH / 6 );

			canvas.save();
			canvas.translate( mX, mY );
			canvas.drawBitmap( mFrontBmp, matrix, mPaint );
			canvas.restore();

			camera.restore();

		}

		/**
		 * Returns true while the cell is mid-flip, which tells updateAnimation to redraw at once;
		 * resting states return false.
		 */
		boolean updateAnimState( long now ) {
			boolean result = false;

			// A zero clock means the cell has never been timed, so it is seeded with the current
			// time.
			if( mClock == 0 ) {
				mClock = System.currentTimeMillis();
			}

			switch( mAnimState ){
			case FRONTSIDE_INIT_BACK_BUFFER:
				result = initBackBuffer( now );
				break;

			case FRONTSIDE_FLIP_PICTURE_FRONT:
				result = flipFront( now );
				break;

			case FRONTSIDE_FLIP_PICTURE_BACK:
				result = flipBack( now );
				break;

			case BACKSIDE_INIT_BACK_BUFFER:
				result = initBackBufferB( now );
				break;

			case BACKSIDE_FLIP_PICTURE_FRONT:
				result = flipFrontB( now );
				break;

			case BACKSIDE_FLIP_PICTURE_BACK:
				result = flipBackB( now );
				break;

			default:
				// WTF
				break;
			}

			return result;
		}

		boolean initBackBuffer( long now ) {
			// do nothing
			return false;
		}

		/**
		 * Linear turn from 0 to 90 degrees over FLIP_DELAY. The last angle stays in place when the
		 * state switches to the second half.
		 */
		boolean flipFront( long now ) {
			boolean result = false;

			if( now - mClock > FLIP_DELAY ) {
				// animation done, switch
				mAnimState = AnimStates.FRONTSIDE_FLIP_PICTURE_BACK;
				mClock = now;
			}
			else {
				// e.g. 112 ms into the half gives frac ≈ 0.5, so 45 degrees.
				float frac = (float)( now - mClock ) / FLIP_DELAY;

				// convert frac into angles (0-90)
				mRotation = frac * 90.0f;
			}
			result = true;
			return result;
		}

		/**
		 * Second half, 90 degrees back to 0. It ends in the back-side resting state with mBusy
		 * cleared.
		 */
		boolean flipBack( long now ) {
			boolean result = false;

			if( now - mClock > FLIP_DELAY ) {
				// animation done, switch
				mAnimState = AnimStates.BACKSIDE_INIT_BACK_BUFFER;
				mClock = now;
				mBusy = false;
			}
			else {
				float frac = (float)( now - mClock ) / FLIP_DELAY;

				// Inverting makes the angle count down from 90; the eased value sets how fast it
				// settles at flat.
				frac = 1.0f - frac;
				frac = mEasing.Ease( frac );

				// convert frac into angles (90-0)
				mRotation = frac * 90.0f;
			}
			result = true;
			return result;
		}

		boolean initBackBufferB( long now ) {
			return false;
		}

		boolean flipFrontB( long now ) {
			boolean result = false;

			if( now - mClock > FLIP_DELAY ) {
				// animation done, switch
				mAnimState = AnimStates.BACKSIDE_FLIP_PICTURE_BACK;
				mClock = now;
			}
			else {
				float frac = (float)( now - mClock ) / FLIP_DELAY;

				// convert frac into angles (0-90)
				mRotation = frac * 90.0f;
			}
			result = true;
			return result;
		}

		boolean flipBackB( long now ) {
			boolean result = false;

			// Completes the cycle: after a back→front flip the cell returns to the front-side
			// resting state, ready for the next flip.
			if( now - mClock > FLIP_DELAY ) {
				// animation done, switch
				mAnimState = AnimStates.FRONTSIDE_INIT_BACK_BUFFER;
				mClock = now;
				mBusy = false;
			}
			else {
				float frac = (float)( now - mClock ) / FLIP_DELAY;

				frac = 1.0f - frac;
				frac = mEasing.Ease( frac );

				// convert frac into angles (90-0)
				mRotation = frac * 90.0f;
			}
			result = true;
			return result;
		}

		/**
		 * Starts a flip only from a resting state by setting the matching first-half state and
		 * restarting mClock.
		 */
		public void flip() {
			long now = System.currentTimeMillis();
			switch( mAnimState ){
			case FRONTSIDE_INIT_BACK_BUFFER:
				mAnimState = AnimStates.FRONTSIDE_FLIP_PICTURE_FRONT;
				mClock = now;
				break;

			case BACKSIDE_INIT_BACK_BUFFER:
				mAnimState = AnimStates.BACKSIDE_FLIP_PICTURE_FRONT;
				mClock = now;
				break;

			// A cell already mid-flip ignores the request; updateAnimation has already removed the
			// command, so that flip is dropped.
			default:
				Log.d( "gllauncher", "*** fux:" + mAnimState );
				break;
			}
		}

		public boolean isBusy() {
			return mBusy;
		}

		/**
		 * True only at rest on the front face; any flip state or the back rest returns false.
		 */
		public boolean isFront() {
			return mAnimState == AnimStates.FRONTSIDE_INIT_BACK_BUFFER;
		}



	}

	/**
	 * One animation tick, run from draw. It sets up buffers, maybe starts a program, fires due
	 * commands, advances every cell, then schedules the next redraw, either immediately while
	 * anything is flipping or after 250 ms.
	 */
	void updateAnimation() {
		// initBackBuffer must run before the MiniTile array is built, because each MiniTile
		// captures the bitmap references from mFrontImages and mBackImages.
		if( !mInitialized ) {
			mInitialized = true;
			initBackBuffer();
			mProgramState = ProgramStates.IDLE;
		}

		if( mMiniTiles == null ) {
			mMiniTiles = new MiniTile[ 9 ];
			for( int n = 0; n < mMiniTiles.length; n++ ) {
				mMiniTiles[ n ] = new MiniTile( n, mFrontImages[ n ], mBackImages[ n ] );
			}
		}

		long now = System.currentTimeMillis();

		// Programs are spaced by mNextProgramDelay. A big program is chosen only on a roll above
		// 0.75 and never twice in a row.
		if( now - lastProgramRun > mNextProgramDelay ) {
			lastProgramRun = now;

			// something new can be set.
			// make odds: 75% small tiles 25% big tiles
			if( Math.random() > 0.75 && !mPreviousWasBig ) {
				// BIG tiles
				int speed = (int)( 500 + ( Math.random() * 1350 ) );
				mPreviousWasBig = true;

				// Leaves room for the four staggered flips plus margin; e.g. speed 1000 gives 4500
				// ms before the next program.
				mNextProgramDelay = speed * 4 + 500; // total time
				// lets pick one
				generateNewBigImage( new TileRunnable() {

					@Override
					public void run( Bitmap bitmap ) {
						// pick quadrant
						int nQuad = (int)( Math.random() * 4 );
						// Cell indices of the 2×2 block: top-left, top-right, bottom-left,
						// bottom-right. Case 0 keeps the top-left block (0, 1, 3, 4); cases 1–3
						// move it right, down, or both.
						int a = 0, b = 1, c = 3, d = 4;

						switch( nQuad ){

						case 1:
							a = 1;
							b = 2;
							c = 4;
							d = 5;
							break;

						case 2:
							a = 3;
							b = 4;
							c = 6;
							d = 7;
							break;

						case 3:
							a = 4;
							b = 5;
							c = 7;
							d = 8;
							break;
						}

						// split image
						splitImage( bitmap, 0, 0, a );
						splitImage( bitmap, 1, 0, b );
						splitImage( bitmap, 0, 1, c );
						splitImage( bitmap, 1, 1, d );

						// lets pretend this is an index into an image array (used as temp
						// var)
						nQuad = (int)( Math.random() * 4 );
						// Three rolls in four rotate the order so a, b, c, d fire as bottom-left,
						// top-right, bottom-right, top-left; a roll of 0 keeps row order.
						switch( nQuad ){
						case 1:
						case 2:
						case 3:
							// flip order: bottom left, top right, bottom right, top left
							nQuad = a;
							a = c;
							c = d;
							d = nQuad;
							break;

						default:
							// dont do nothing
							break;
						}

						// The first cell flips immediately; the others follow at about 1×, 2× and
						// 3× speed, each shifted by up to ±375 ms.
						long myNow = System.currentTimeMillis();
						Command cmd = new Command();
						cmd.mDelay = myNow;
						cmd.mIndex = a;
						mCommands.add( cmd );

						cmd = new Command();
						cmd.mDelay = (long)( speed + myNow + ( ( Math.random() * 750 ) - 375 ) );
						cmd.mIndex = b;
						mCommands.add( cmd );

						cmd = new Command();
						cmd.mDelay = (long)( speed * 2 + myNow
								+ ( ( Math.random() * 750 ) - 375 ) );
						cmd.mIndex = c;
						mCommands.add( cmd );

						cmd = new Command();
						cmd.mDelay = (long)( speed * 3 + myNow
								+ ( ( Math.random() * 750 ) - 375 ) );
						cmd.mIndex = d;
						mCommands.add( cmd );

						// The callback recycles its own bitmap after splitting; the Handler then
						// sees it as recycled and skips its own recycle.
						BitmapFactory.recycle( bitmap );
					}

					@Override
					public int count() {
						return 1;
					}
				} );
			}
			else {
				// very important to reset this!
				mNextProgramDelay = (int)( 3000 + ( 2000 * Math.random() ) );
				mPreviousWasBig = false;
				// SMALL TILES
				final int nCount = 1 + (int)( Math.random() * 3 );
				// Each of the one to three images in this batch goes to a distinct cell; the
				// reservation list is shared by that batch's run calls.
				final ArrayList<Integer> reservations = new ArrayList<Integer>();
				generateNewSmallImage( new TileRunnable() {

					int mCounter = 0;

					@Override
					public void run( Bitmap bmp ) {
						// choose free quadrant
						int rnd = -1;
						// Rerolls until it hits a cell not yet used in this batch; with at most
						// three images, at least six cells are always free.
						do {
							rnd = (int)( Math.random() * 9 );
						}
						while( reservations.contains( rnd ) );
						reservations.add( rnd );

						if( rnd >= 0 ) {
							setImage( bmp, rnd );
							Command cmd = new Command();
							// Successive images from the batch flip one second apart, counted from
							// each image's arrival.
							cmd.mDelay = System.currentTimeMillis() + mCounter * 1000;
							cmd.mIndex = rnd;
							mCommands.add( cmd );
							mCounter++;
						}
						BitmapFactory.recycle( bmp );
					}

					@Override
					public int count() {
						return nCount;
					}
				} );
			}
		}

		// handle commands
		int nCmds = mCommands.size();
		// Walking backwards lets remove(n) run without shifting entries not yet visited.
		for( int n = nCmds - 1; n >= 0; n-- ) {
			Command cmd = mCommands.get( n );
			if( now >= cmd.mDelay ) {
				mCommands.remove( n );
				mMiniTiles[ cmd.mIndex ].flip();
				// invalidate
				tileBitmap = null;
				parent.scheduleInvalidate();
			}
		}

		// With nothing queued, the program state drops back to IDLE unless it is one of the two
		// waiting-for-tiles states.
		if( mCommands.size() == 0
				&& mProgramState != ProgramStates.WAIT_FOR_TILES
				&& mProgramState != ProgramStates.WAIT_FOR_SMALL_TILES ) {
			mProgramState = ProgramStates.IDLE;
		}

		// In this state the cells are not advanced, and the tile only polls again after a second.
		if( mProgramState == ProgramStates.WAITING_FOR_PICS ) {
			parent.postInvalidateDelayed( 1000 );
			return;
		}

		boolean updImmediately = false;
		for( int n = 0; n < 9; n++ ) {
			if( mMiniTiles[ n ].updateAnimState( now ) ) {
				updImmediately = true;
			}
		}

		if( updImmediately ) {
			tileBitmap = null;
			parent.scheduleInvalidate();
		}
		else {
			parent.postInvalidateDelayed( 250 );
		}
	}

	/**
	 * Paints a single-cell image onto the face that will show after the next flip: the back if the
	 * cell rests on its front, otherwise the front image (this also applies mid-flip).
	 */
	void setImage( Bitmap bitmap, int newNext ) {
		Canvas c;
		if( mMiniTiles[ newNext ].isFront() ) {
			c = mBackCanvases[ newNext ];
		}
		else {
			c = mFrontCanvases[ newNext ];
		}
		c.drawBitmap( bitmap, 0, 0, mPaint );
	}

	/**
	 * Copies one quarter (x, y each 0 or 1) of a two-cell-square image into a cell's hidden face,
	 * picked the same way as in setImage.
	 */
	void splitImage( Bitmap bitmap, int x, int y, int index ) {
		Canvas c;
		if( mMiniTiles[ index ].isFront() ) {
			c = mBackCanvases[ index ];
		}
		else {
			c = mFrontCanvases[ index ];
		}

		// calculate sub picture size
		int nQuadWidth = (int)Math.ceil( (double)TILE_WIDTH / 3 );
		int xx = x * nQuadWidth;
		int yy = y * nQuadWidth;
		// With 58-px cells, x=1, y=0 takes source (58, 0)–(115, 57) and stretches it to the 58×58
		// destination.
		int xxx = ( ( x + 1 ) * nQuadWidth ) - 1;
		int yyy = ( ( y + 1 ) * nQuadWidth ) - 1;
		c.drawBitmap( bitmap, new Rect( xx, yy, xxx, yyy ), new Rect( 0, 0, nQuadWidth,
				nQuadWidth ), mPaint );
	}

	void generateNewSmallImage( final TileRunnable run ) {
		generateNewImage( false, run );
	}

	void generateNewBigImage( final TileRunnable run ) {
		generateNewImage( true, run );
	}

	/**
	 * Runs the contact lookup on a new thread and delivers each result through a Handler created
	 * here. That Handler is bound to the calling thread's Looper, so run() and the command list
	 * are touched only on the drawing thread.
	 */
	void generateNewImage( final boolean big, final TileRunnable run ) {
		// Skips this program when more than five workers are active; no image arrives and no flips
		// are queued.
		if( mThreadCounter.get() > 5 ) {
			Log.w( "gllauncher", "*** THROTTLING FLIP THREADS. TOO MANY RUNNING RIGHT NOW." );
			return;
		}
		Handler handler = new Handler() {

			@Override
			public void handleMessage( Message msg ) {
				Bitmap b = (Bitmap)msg.obj;
				if( run != null ) {
					run.run( b );
				}
				// Frees the delivered bitmap unless the callback already did.
				if( b != null && !b.isRecycled() ) {
					BitmapFactory.recycle( b );
				}
			}
		};

		Thread thread = new Thread() {

			@Override
			public void run() {
				// Priority 3 is below Thread.NORM_PRIORITY (5), which keeps photo decoding behind
				// UI work.
				Thread.currentThread().setPriority( 3 );
				mThreadCounter.addAndGet( 1 );
				try {
					runInternal();
				}
				catch( Exception ex ) {
					Log.e( "gllauncher", "Exception in flipping thread", ex );
				}
				catch( Error err ) {
					Log.e( "gllauncher", "Error in flipping thresd", err );
				}
				// Both Exception and Error are caught above, so the counter is decremented even
				// when the worker fails.
				mThreadCounter.addAndGet( -1 );
			}

			// Lists every contact ID once, then for each requested image shuffles the list and
			// picks a photo or a colour fill, sized one cell or two cells square.
			void runInternal() {
				ContentResolver cr = parent.getContext().getContentResolver();
				Cursor query = cr.query( ContactsContract.Contacts.CONTENT_URI, CONTACT_FIELDS,
						CONTACT_QUERY, CONTACT_QUERY_PARAMS, null );

				ArrayList<Long> idList = new ArrayList<Long>();

				if( query != null ) {
					if( query.moveToFirst() ) {
						do {
							long id = query.getLong( query.getColumnIndex( ContactsContract.Contacts._ID ) );
							idList.add( id );
						}
						while( query.moveToNext() );
					}
					query.close();
				}

				int nQuadWidth = (int)Math.ceil( (double)TILE_WIDTH / 3 );
				int n = idList.size();

				for( int loop = 0; loop < run.count(); loop++ ) {
					Bitmap dest = BitmapFactory.createBitmap( nQuadWidth * ( ( big ) ? 2 : 1 ),
							nQuadWidth * ( ( big ) ? 2 : 1 ), Bitmap.Config.RGB_565, FlippingContactsTile.this );
					Canvas canvas = new Canvas( dest );

					Bitmap bitmap = null;
					// Reshuffling on every pass gives each image a fresh random contact order.
					Collections.shuffle( idList );

					try {
						// Big images scan the shuffled list until some contact yields a photo;
						// small ones try only the first contact, so they fall back to colour more
						// often.
						if( big ) {
							// first contact that has a photo
							for( int nc = 0; nc < n; nc++ ) {
								bitmap = loadContactPhoto( parent.getContext(), idList.get( nc ) );
								if( bitmap != null ) {
									break;
								}
							}
						}
						else {
							if( idList.size() > 0 ) {
								bitmap = loadContactPhoto( parent.getContext(), idList.get( 0 ) );
							}
						}
					}
					catch( OutOfMemoryError oom_e ) {
						bitmap = null;
					}

					// Reached when there are no contacts, no photo, or decoding ran out of memory.
					if( bitmap == null ) {
						// draw a color
						if( nColorIndex > 0 ) {
							canvas.drawColor( createEmptyColor( tileColor, nColorIndex * 2 ) );
						}
						else {
							canvas.drawColor( tileColor );
						}
						// Wraps after 2, so fills go tileColor, lighter by 0.6, lighter by 1.2,
						// and repeat.
						nColorIndex++;
						if( nColorIndex > 2 ) {
							nColorIndex = 0;
						}
					}
					else {
						// draw the picture
						Paint paint = createSharedPaint();
						// The whole photo is scaled to fill the destination square, ignoring its
						// aspect ratio.
						canvas.drawBitmap( bitmap,
								new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() ), new Rect(
										0, 0, dest.getWidth(), dest.getHeight() ), paint );
						bitmap.recycle();
					}

					// what = 1 with the bitmap as obj; handleMessage reads only obj.
					Message msg = handler.obtainMessage( 1, dest );
					handler.sendMessage( msg );
				}
			}
		};

		thread.start();
	}

	/**
	 * Moves luminosity a fraction 0.3 × shift of the way toward the target from newLuma; e.g.
	 * luminosity 100 has target 170, so shift 2 gives 142.
	 */
	private static int createEmptyColor( int tileColor, int shift ) {
		HLSColor c = new HLSColor( tileColor );
		return c.lighter( 0.3f * shift );
	}

	/**
	 * Allocates nine front/back cell pairs in RGB_565 with a canvas each, and fills only the
	 * fronts with tileColor, since fronts show first.
	 */
	void initBackBuffer() {
		int nQuadWidth = (int)Math.ceil( (double)TILE_WIDTH / 3 );
		for( int n = 0; n < mFrontImages.length; n++ ) {
			mFrontImages[ n ] = BitmapFactory.createBitmap( nQuadWidth, nQuadWidth,
					Bitmap.Config.RGB_565, this );
			mFrontCanvases[ n ] = new Canvas( mFrontImages[ n ] );
			mBackImages[ n ] = BitmapFactory.createBitmap( nQuadWidth, nQuadWidth,
					Bitmap.Config.RGB_565, this );
			mBackCanvases[ n ] = new Canvas( mBackImages[ n ] );
		}

		for( int n = 0; n < mFrontImages.length; n++ ) {
			mFrontCanvases[ n ].drawColor( tileColor );
		}
	}

	/**
	 * Returns the decoded photo for a contact, or null when there is none, decoding hits
	 * OutOfMemoryError, or opening the stream throws.
	 */
	public static Bitmap loadContactPhoto( Context context, long contactId ) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contactId );
		InputStream input;
		Bitmap result = null;
		try {
			input = ContactsContract.Contacts.openContactPhotoInputStream( cr, uri );
			if( input != null ) {
				try {
					result = android.graphics.BitmapFactory.decodeStream( input );
				}
				catch( OutOfMemoryError oom_e ) {
					Log.e( "gllauncher", "openContactPhotoInputStream(): OOM", oom_e );
				}
				// Closed only after a successful open; an exception from decoding or close falls
				// to the outer catch, and result stays as set.
				input.close();
			}
		}
		catch( Exception e ) {
			Log.e( "gllauncher", "openContactPhotoInputStream() failed.", e );
		}

		return result;
	}

	/**
	 * Color in hue / luminosity / saturation space, each on a 0-240 scale.
	 */
	static class HLSColor {

		int alpha;
		int luminosity;
		int saturation;
		int hue;

		/**
		 * Converts ARGB to 0–240 hue, luminosity and saturation with rounding integer maths; alpha
		 * is kept for the trip back.
		 */
		public HLSColor( int color ) {
			int r = Color.red( color );
			int g = Color.green( color );
			int b = Color.blue( color );
			alpha = Color.alpha( color );
			int max = Math.max( Math.max( r, g ), b );
			int min = Math.min( Math.min( r, g ), b );
			int sum = max + min;
			// Rounded (max+min)/2 rescaled to 240; pure red (255,0,0) gives (255·240+255)/510 =
			// 120.
			luminosity = ( sum * 240 + 255 ) / 510;
			int delta = max - min;
			// With no chroma, hue is meaningless; 160 is a fixed placeholder.
			if( delta == 0 ) {
				// grey
				saturation = 0;
				hue = 160;
			}
			else {
				// The denominator depends on which half of the luminosity range the colour sits
				// in; pure red gives (255·240+127)/255 = 240.
				if( luminosity <= 120 ) {
					saturation = ( delta * 240 + sum / 2 ) / sum;
				}
				else {
					saturation = ( delta * 240 + ( 510 - sum ) / 2 ) / ( 510 - sum );
				}
				// Each channel's distance below max in 40-unit sixths. The hue starts at 0 for a
				// red max, 80 for green and 160 for blue; pure red gives 40−40 = 0.
				int rDist = ( ( max - r ) * 40 + delta / 2 ) / delta;
				int gDist = ( ( max - g ) * 40 + delta / 2 ) / delta;
				int bDist = ( ( max - b ) * 40 + delta / 2 ) / delta;
				if( r == max ) {
					hue = bDist - gDist;
				}
				else if( g == max ) {
					hue = rDist + 80 - bDist;
				}
				else {
					hue = gDist + 160 - rDist;
				}
				// Brings hue back into 0..240 after the offsets.
				if( hue < 0 ) {
					hue += 240;
				}
				if( hue > 240 ) {
					hue -= 240;
				}
			}
		}

		/**
		 * Reverse of the constructor, using this object's alpha; e.g. hue 0, luminosity 120,
		 * saturation 240 yields magic2 = 240, magic1 = 0 and back to (255, 0, 0).
		 */
		public int colorFromHLS( int hue, int luminosity, int saturation ) {
			int blue;
			int green;
			int red;
			if( saturation == 0 ) {
				blue = luminosity * 255 / 240;
				green = blue;
				red = blue;
			}
			else {
				int magic2;
				if( luminosity <= 120 ) {
					magic2 = ( ( saturation + 240 ) * luminosity + 120 ) / 240;
				}
				else {
					magic2 = luminosity + saturation - ( luminosity * saturation + 120 ) / 240;
				}
				int magic1 = luminosity * 2 - magic2;
				red = ( hueToRGB( magic1, magic2, hue + 80 ) * 255 + 120 ) / 240;
				green = ( hueToRGB( magic1, magic2, hue ) * 255 + 120 ) / 240;
				blue = ( hueToRGB( magic1, magic2, hue - 80 ) * 255 + 120 ) / 240;
			}
			return Color.argb( alpha, red, green, blue );
		}

		/**
		 * Interpolates luminosity from its current value toward (lum+241)/2; a factor above 1
		 * overshoots that target, e.g. 100 at 1.2 becomes 184.
		 */
		public int lighter( float percLighter ) {
			int luminosity = this.luminosity;
			int target = newLuma( 500, true );
			return colorFromHLS( hue, (int)( ( target - luminosity ) * percLighter ) + luminosity,
					saturation );
		}

		private int newLuma( int n, boolean scale ) {
			return newLuma( luminosity, n, scale );
		}

		/**
		 * With scale set, a positive n moves luminosity n/1000 of the way toward 241, and a
		 * negative n shrinks it proportionally. Without scale, n/1000 of 240 is added and the
		 * result clamped to 0..240.
		 */
		private int newLuma( int luminosity, int n, boolean scale ) {
			if( n != 0 ) {
				if( scale ) {
					if( n > 0 ) {
						luminosity = (int)( ( ( 1000 - n ) * luminosity + 241L * n ) / 1000L );
					}
					else {
						luminosity = ( n + 1000 ) * luminosity / 1000;
					}
				}
				else {
					int value = luminosity;
					value += (int)( n * 240L / 1000L );
					if( value < 0 ) {
						value = 0;
					}
					if( value > 240 ) {
						value = 240;
					}
					luminosity = value;
				}
			}
			return luminosity;
		}

		/**
		 * Piecewise ramp in 40-unit sectors: rising from n1 toward n2 below 40, n2 from 40 to 119,
		 * falling from 120 to 159, n1 from 160 up.
		 */
		private int hueToRGB( int n1, int n2, int hue ) {
			if( hue < 0 ) {
				hue += 240;
			}
			if( hue > 240 ) {
				hue -= 240;
			}
			if( hue < 40 ) {
				n2 = n1 + ( ( n2 - n1 ) * hue + 20 ) / 40;
			}
			else if( hue >= 120 ) {
				if( hue < 160 ) {
					n2 = n1 + ( ( n2 - n1 ) * ( 160 - hue ) + 20 ) / 40;
				}
				else {
					n2 = n1;
				}
			}
			return n2;
		}
	}

	/**
	 * Null selection and arguments with only the _ID column make the worker's query return every
	 * contact's ID.
	 */
	private static final String CONTACT_QUERY = null;
	private static final String[] CONTACT_QUERY_PARAMS = null;
	private static final String[] CONTACT_FIELDS = new String[] { ContactsContract.Contacts._ID };
}
