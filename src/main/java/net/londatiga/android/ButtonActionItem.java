package net.londatiga.android;

/** A button row of a QuickActionT popup. */
public class ButtonActionItem extends ActionItem {

	public interface OnClickListener {
		void onClick();
	}

	OnClickListener mListener;

	public ButtonActionItem(String title) {
		setTitle(title);
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}
}
