package com.taltelio.android.wp7ui.widget.animation.interpolator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.util.Arrays;

/**
 * Interpolator that precomputes a cubic Bezier curve from (0,0) to (1,1) into 1000 x/y samples,
 * then answers lookups by searching x and interpolating y.
 */
public class BezierInterpolator implements Interpolator {
  private float[] xArray = new float[MAX_ARRAY];
  private float[] yArray = new float[MAX_ARRAY];
  private static final int MAX_ARRAY = 1000;
  
  public BezierInterpolator() {
    this(0.2f, 0.4f, 0.35f, 1.0f);
  }
  
  public BezierInterpolator(float p1x, float p1y, float p2x, float p2y) {
    configure(p1x, p1y, p2x, p2y);
  }
    
  public BezierInterpolator(Context context, AttributeSet attrs) {
    
  }
  
  public void configure(float p1x, float p1y, float p2x, float p2y) {
    // Each negative control value falls back to its own default on its own, so passing -1 for one
    // point keeps the others as given.
    if (p1x < 0) p1x = 0.2F;
    if (p1y < 0) p1y = 0.4F;
    if (p2x < 0) p2x = 0.35F;
    if (p2y < 0) p2y = 1.0F;
    
    // Samples t from 0 up to 0.999; t = 1 is never stored, so the last entry is just short of the
    // curve's end.
    for (int i = 0; i < MAX_ARRAY; ++i) {
      float t = i / (float) MAX_ARRAY;
      xArray[i] = getValue(t, p1x, p2x);
      yArray[i] = getValue(t, p1y, p2y); 
    }
  }
  
  public int getIndex(float x) {
    // binarySearch needs xArray in ascending order, which holds while both x control values stay
    // within [0, 1].
    int index = Arrays.binarySearch(xArray, x);
    
    // When not found, use the entry just below the insertion point.
    if (index < 0) { index = Math.max(0, -index - 2); }
    
    if (index >= MAX_ARRAY) { index = MAX_ARRAY - 1; } 
    else if (index < 0) { index = 0; }
    
    return index;
  }

  @Override
  public float getInterpolation(float x) {
    float returnValue = 0;
    int low = getIndex(x);
    
    // Input beyond the last sample returns that sample's y without extrapolating.
    if (low == MAX_ARRAY - 1) {
      returnValue = yArray[getIndex(x)];
    } else {
      // Straight-line blend of the two neighbouring samples, weighted by how close x is to each.
      returnValue = ((x - xArray[low]) * yArray[low + 1] + (xArray[low + 1] - x) * yArray[low]) / (xArray[low + 1] - xArray[low]);
    }
    
    return returnValue;
  }
  
  /**
   * General equation for calculating a bezier value is:
   * (3*t*(1-t)*((1-t)*x+y*t)) + (t*t*t)
   *
   * @param timePoint time point
   * @param cp1 control point 1
   * @param cp2 control point 2
   * @return the bezier value at the given time point
   */
  public float getValue(float timePoint, float cp1, float cp2) {
    // Expands to 3t(1-t)^2*cp1 + 3t^2(1-t)*cp2 + t^3. Example: t=0.5, cp1=0.2, cp2=0.35 gives
    // 0.75*0.275 + 0.125 = 0.33125.
    return (3*timePoint*(-timePoint+1)*((-timePoint+1)*cp1+cp2*timePoint)) + (timePoint*timePoint*timePoint);
  }
}
