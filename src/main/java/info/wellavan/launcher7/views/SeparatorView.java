/*
 * Draws a fixed 250 × 1 dp line, white under a dark theme and black otherwise.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.taltelio.android.wp7ui.WPTheme;

public class SeparatorView extends View {

  public SeparatorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public SeparatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SeparatorView(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the parent's specs; at density 2 this measures 500 × 2 px.
    int w=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
    int h=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    setMeasuredDimension(w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Fills the whole canvas, so the line's thickness comes from the measured height.
    canvas.drawColor(WPTheme.isDark() ? Color.WHITE : Color.BLACK);
  }
}
