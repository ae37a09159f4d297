package info.wellavan.launcher7.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.taltelio.android.wp7ui.WPFonts;

import java.util.ArrayList;

/**
 * Settings pivot: a PivotTitleControl over a PivotContainer of pages. The pages not shown are kept in a
 * hidden holder, so that views on every page can be found from the activity.
 */
public class PivotControl extends LinearLayout {
	private PivotTitleControl mTitle;
	private PivotContainer mPages;
	private FrameLayout mHidden;
	private ArrayList<View> mViews = new ArrayList<View>();

	public PivotControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTitle = new PivotTitleControl(context);
		mPages = new Pages(context);
		mHidden = new FrameLayout(context);
		mHidden.setVisibility(GONE);
		mPages.setViews(mViews);
		mPages.setTitleControl(mTitle);
		mTitle.setContainer(mPages);
		mTitle.setFont(WPFonts.getFontSet().getLight());
		float density = context.getResources().getDisplayMetrics().density;
		addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (54 * density)));
		addView(mPages, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mHidden);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the page container takes exact sizes only
		super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
	}

	public void addPage(View page) {
		mViews.add(page);
		mHidden.addView(page);
		if (mViews.size() == 1) {
			setActivePage(0);
		}
	}

	public void setTitles(String[] titles) {
		mTitle.setTitles(titles);
		mTitle.invalidate();
	}

	public void setActivePage(int page) {
		while (mPages.getChildCount() > 0) {
			mPages.removeView(mPages.getChildAt(0));
		}
		mPages.setCurrentView(page);
		mTitle.setActivePage(page);
	}

	/** Moves pages between the hidden holder and the container as the container swaps them. */
	private class Pages extends PivotContainer {
		Pages(Context context) {
			super(context);
		}

		@Override
		public void addView(View child) {
			if (child.getParent() == mHidden) {
				mHidden.removeView(child);
			}
			super.addView(child);
		}

		@Override
		public void removeView(View view) {
			super.removeView(view);
			mHidden.addView(view);
		}
	}
}
