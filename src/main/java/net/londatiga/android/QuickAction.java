/*
 * Builds the folder popup from the launch database. updateContents clears the track, then adds a
 * row for each app in the folder whose id matches mFolderId, with its cached icon, and finally
 * adds a row that opens FolderEditor. The constructor runs it once, and later calls reload it.
 * show records this popup in ViewGlobals.mActiveFolderPopup before positioning it. setAnimStyle
 * reads mArrowX and mOnTop, which show sets, so it belongs after show.
 */
package net.londatiga.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import info.wellavan.launcher7.FolderEditor;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.FolderContent;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.IIconCacheProvider;
import info.wellavan.launcher7.db.IconCache;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.views.ViewGlobals;

/** The folder popup: the apps of a folder (a tap starts one) and an entry that opens the folder editor. */
public class QuickAction extends PopupWindows {
	/** Animation style: the popup grows out of its anchor. */
	public static final int ANIM_REFLECT = 4;

	private final long mFolderId;

	public QuickAction(Context context, long folderId) {
		super(context, R.layout.popup_vertical);
		mFolderId = folderId;
		updateContents();
	}

	/** (Re)loads the folder's apps into the popup. */
	public void updateContents() {
		mTrack.removeAllViews();
		IconCache cache = ((IIconCacheProvider) mContext.getApplicationContext()).getIconCache();
		// Every folder is loaded and all but the matching id are skipped; if none match, only the
		// edit row is shown.
		for (FolderItem folder : LaunchDb.getInstance(mContext).loadFolders(mContext)) {
			if (folder.id != mFolderId) continue;
			for (FolderContent content : folder.contents) {
				// The final intent is captured by this row's listener, so each row launches its
				// own app.
				final Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setComponent(new ComponentName(content.pkgName, content.appName));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				addRow(content.displayName, cache.getIcon(i)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						mContext.startActivity(i);
					}
				});
			}
		}
		// The edit row has no icon. mContext must be an Activity, because the result comes back
		// under REQUEST_EDIT_FOLDER.
		addRow(mContext.getString(R.string.modifyFolder), null).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(mContext, FolderEditor.class);
				i.putExtra("id", mFolderId);
				((Activity) mContext).startActivityForResult(i, ViewGlobals.REQUEST_EDIT_FOLDER);
			}
		});
	}

	public void show(View parent, Rect anchor, BaseTile tile) {
		ViewGlobals.mActiveFolderPopup = this;
		show(parent, anchor);
	}

	public void setAnimStyle(int style) {
		if (style == ANIM_REFLECT) {
			// Scales from zero to full size about the arrow: the pivot x is mArrowX, and the pivot
			// y is the bottom edge when the popup sits above the anchor and the top edge when
			// below. For example, with the arrow at 40 px above the anchor, it grows out of the
			// point 40 px along the bottom edge over 250 ms.
			Animation grow = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.ABSOLUTE, mArrowX,
					Animation.RELATIVE_TO_SELF, mOnTop ? 1f : 0f);
			grow.setDuration(250);
			mRootView.startAnimation(grow);
		}
	}
}
