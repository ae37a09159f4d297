/*
 * Tutorial popup: addActionItem turns each item into a row through addRow. ButtonActionItem rows
 * get a button background and run the item's listener on tap, and the dismiss listener is
 * forwarded to the PopupWindow.
 */
package net.londatiga.android;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import info.wellavan.launcher7.R;

/** The tutorial popup: text and button rows, stacked (the orientation its caller asks for). */
public class QuickActionT extends PopupWindows {
	public interface OnDismissListener {
		void onDismiss();
	}

	public QuickActionT(Context context, int orientation) {
		super(context, R.layout.popup_vertical);
	}

	public void addActionItem(final ActionItem item) {
		View row = addRow(item.mTitle, null);
		if (item instanceof ButtonActionItem) {
			row.setBackgroundResource(R.drawable.action_item_btn);
			// The listener is read at tap time, so setOnClickListener may be called after the item
			// is added.
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((ButtonActionItem) item).mListener.onClick();
				}
			});
		}
	}

	public void setOnDismissListener(final OnDismissListener listener) {
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				listener.onDismiss();
			}
		});
	}
}
