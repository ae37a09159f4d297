package net.londatiga.android;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import info.wellavan.launcher7.R;

/** The tutorial popup: text and button rows, stacked (VERTICAL) or side by side. */
public class QuickActionT extends PopupWindows {
	public static final int VERTICAL = 1;

	public interface OnDismissListener {
		void onDismiss();
	}

	public QuickActionT(Context context, int orientation) {
		super(context, orientation == VERTICAL ? R.layout.popup_vertical : R.layout.popup_horizontal);
	}

	public void addActionItem(final ActionItem item) {
		View row = addRow(item.mTitle, null);
		if (item instanceof ButtonActionItem) {
			row.setBackgroundResource(R.drawable.action_item_btn);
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
