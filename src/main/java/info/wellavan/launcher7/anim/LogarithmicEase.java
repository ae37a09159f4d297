/*
 * Curve log2(1 + t), computed as ln(1 + t) / ln 2: 0 at t=0, 1 at t=1.
 */
package info.wellavan.launcher7.anim;

public class LogarithmicEase extends EasingBase {

	public LogarithmicEase(EasingMode easemode) {
		super();
		easingMode = easemode;
	}

	private final static double LOG2 = 0.6931471824645996;  
	
	@Override
	public float EaseFunc(float time) {
		
		return (float) (Math.log(1+time)/LOG2);
	}

}
