/*
 * Exponential ease (e^(k·t) − 1) / (e^k − 1), which runs from 0 at t=0 to 1 at t=1 and bends more
 * as the exponent k grows.
 */
package info.wellavan.launcher7.anim;

public class ExponentEase extends EasingBase {
	public float exponent = 1.0f;

	public ExponentEase() {
		// Caches e^k for the denominator.
		precalcExp = Math.exp(exponent);
		calcTable();
	}
	
	public ExponentEase(float exp, EasingMode mode) {
		exponent = exp;
		easingMode = mode;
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
	public float EaseFunc(float time) {
		return (float) ((Math.exp(exponent * time) - 1) / (precalcExp - 1));
	}

}
