/*
 * Android Interpolator using the same exponential curve; setting test switches to the mirrored
 * form 1 − f(1 − input).
 */
package info.wellavan.launcher7.anim;

import android.view.animation.Interpolator;

public class ExponentInterpolator implements Interpolator {
	public float exponent = 1.0f;
	public boolean test=false;
	EasingMode easingMode = EasingMode.EaseOut;
	
	public ExponentInterpolator(float exp) {
		exponent = exp;
		precalcExp = Math.exp(exponent);
		calcTable();
	}

	private void calcTable() {
		precalcTbl = new double[101];
		
		for(int i=0;i<=100;i++) {
			precalcTbl[i] = Math.exp(exponent * (double)((double)i/100.0));
		}
	}

	double precalcTbl[];
	double precalcExp;
	
	@Override
	public float getInterpolation(float input) {
		if (test)
			return (float) ( 1.0 - ((Math.exp(exponent * (1.0f-input)) - 1) / (precalcExp - 1)));
		else
			return (float) ((Math.exp(exponent * input) - 1) / (precalcExp - 1));
	}

}
