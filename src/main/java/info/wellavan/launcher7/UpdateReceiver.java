/*
 * Handles broadcasts that push a counter value or a bitmap to launcher tiles named by tokens in
 * the "L7_MAGIC_TOKEN" extra. onReceive turns each token into a tile id, first through
 * Secrets.decrypt and, if that throws, by matching the token to an MD5 string built from each
 * portrait tile id. processData then applies the payload. While the main screen holds live tiles,
 * matching tiles are updated in memory and redrawn; otherwise counters go to files, and bitmaps
 * are written to files in both cases.
 */
package info.wellavan.launcher7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import info.wellavan.launcher7.db.IRandomBuffer;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Secrets;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.BufferedOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import jcifs.util.Base64;

public class UpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String[] tokens = intent.getStringArrayExtra("L7_MAGIC_TOKEN");
		if (tokens == null) {
			// A broadcast without the token array changes nothing.
			return;
		}
		// The array is sized for every token but filled only with resolved ids, and copyOf trims
		// the rest: with three tokens of which one resolves to -1, count ends at 2 and processData
		// gets a two-element array.
		int[] ids = new int[tokens.length];
		int count = 0;
		for (String t : tokens) {
			int id;
			try {
				// Any failure in Base64 decoding, decrypting or parsing sends the token to the MD5
				// lookup below.
				id = Integer.parseInt(Secrets.decrypt((IRandomBuffer) ctx.getApplicationContext(), Base64.decode(t)));
			} catch (Exception e) {
				// md5 token of an older version
				Cursor c = LaunchDb.getInstance(ctx).getPortraitTileCursor();
				// Gives -1 when no portrait tile matches, and the check below drops that token.
				id = locateTile(c, t);
				c.close();
			}
			if (id >= 0) {
				ids[count++] = id;
			}
		}
		processData(ctx, intent.getExtras(), Arrays.copyOf(ids, count));
	}
	
	void processData(Context ctx, Bundle data, int[] ids) {
		
		
		// The counter is checked first, so a bundle carrying both a counter and a bitmap only
		// updates the counter.
		if (data.containsKey("L7_COUNTER")) {
			
			// update counter!
			final int i = data.getInt("L7_COUNTER");
			
			for (int id : ids) {
				
				// With no live tiles the value is written to a file; with live tiles it is only
				// set on the in-memory tile and is not written here.
				if (this.isInactive()) {
					this.persistCounter(ctx, id, i);
					continue;
				}
				
				for (BaseTile tile : ViewGlobals.myMainScreen.getTiles()) {
					if (tile.getId() == id) {
						tile.counter = i;
						tile.recycle();
						ViewGlobals.myMainScreen.invalidate();
						break;
					}
				}
			}
			
		} else if (data.containsKey("L7_BITMAP1")) {
			
			// update bitmap!
			final Bitmap bitmap = (Bitmap) data.get("L7_BITMAP1");
			final String size = data.getString("L7_TILESIZE");
			
			Log.i("gllauncher", "**** sizeSpec:" + size);
			
			for (int id : ids) {
				
				// persist!
				if ("1x1".equals(size)) {
					this.persistBitmap(ctx, id, bitmap);
				} else {
					this.persistHub(ctx, id, bitmap);
				}
				
				// The bitmap is already on disk at this point, so an inactive screen only skips
				// the in-memory refresh.
				if (this.isInactive()) {
					continue;
				}
				
				// update active tile
				for (BaseTile tile : ViewGlobals.myMainScreen.getTiles()) {
					if (tile.getId() == id) {
						tile.recycleBackground();
						tile.loadExtraVisuals(ctx);
						tile.recycle();
						Log.i("gllauncher", "**** bitmap updated on tile " + id);
						break;
					}
				}				
			}
			
			// Invalidates once after all ids instead of once per tile.
			if (!isInactive()) {
				ViewGlobals.myMainScreen.invalidate();
			}
			
		}
	}
	
	/**
	 * Treats the screen as inactive when there is no main screen, its tile list is null, or the
	 * list is empty.
	 */
	boolean isInactive() {
		return (ViewGlobals.myMainScreen == null ||
				ViewGlobals.myMainScreen.getTiles() == null ||
				ViewGlobals.myMainScreen.getTiles().size() == 0);
	}
	
	void persistBitmap(Context ctx, int id, Bitmap bmp) {
		
        OutputStream out = null;
        
		try {
			// MODE_PRIVATE replaces any earlier file of the same name. Failures are only logged,
			// so the broadcast still finishes.
			out = new BufferedOutputStream(ctx.openFileOutput("tile_"+ id +"_bkg.png", Context.MODE_PRIVATE));
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Log.w("gllauncher", "Failed to persist bitmap", e);
			// don't bother
		}
		finally {
			if (out != null) {
				try { out.close(); } catch (Exception e) { }
			}
		}
	}
	
	void persistHub(Context ctx, int id, Bitmap bmp) {
		
        OutputStream out = null;
        
		try {
			out = new BufferedOutputStream(ctx.openFileOutput("tile_"+ id +".png", Context.MODE_PRIVATE));
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
	        Log.d("gllauncher", "persisted hub " + id);
		} catch (Exception e) {
			Log.w("gllauncher", "Failed to persist bitmap", e);
			// don't bother
		}
		finally {
			if (out != null) {
				try { out.close(); } catch (Exception e) { }
			}
		}
	}
	
	void persistCounter(Context ctx, int id, int value) {
		
        ObjectOutputStream out = null;
        
		try {
			// The int is written in ObjectOutputStream format, so the file starts with a stream
			// header before the value.
			out = new ObjectOutputStream(ctx.openFileOutput(BaseTile.getPersistCounterFileName(id), Context.MODE_PRIVATE));
			out.writeInt(value);
			Log.i("gllauncher", "*** PERSISTED VALUE " + value);
		} catch (Exception e) {
			Log.w("gllauncher", "Failed to persist value "+ value +" to tile " + id, e);
			// don't bother
		}
		finally {
			if (out != null) {
				try { out.close(); } catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Goes through the portrait tile rows and returns the first id whose hash of "BaseTile" plus
	 * the id equals the token; for id 12 it hashes "BaseTile12". An empty cursor or no match
	 * returns -1.
	 */
	int locateTile(Cursor c, String appInfo) {
		
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(c.getColumnIndex("id"));
				
				String tmp = "BaseTile" + id;
				tmp = this.md5(tmp);
				
				if (tmp.equals(appInfo)) {
					return id;
				}
				
			} while(c.moveToNext());
		}
		
		// not found!?
		return -1;
	}
	
	String md5(final String s) {
		
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        // Each byte is written with Integer.toHexString and no zero padding, so 0x0A adds "a".
	        // The tokens compared in locateTile depend on this exact form.
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        
	        return hexString.toString();
	    }
	    catch (NoSuchAlgorithmException e) {
			Log.w("gllauncher", "No Algorithm", e);
	    }
	    
	    // Returned only when MD5 is unavailable.
	    return "";
	}
}
