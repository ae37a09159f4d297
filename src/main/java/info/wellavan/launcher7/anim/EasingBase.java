/*
 * Maps a 0-to-1 time through the subclass curve EaseFunc, used as is, mirrored, or split into two
 * halves according to easingMode.
 */
package info.wellavan.launcher7.anim;

public abstract class EasingBase {
	public EasingMode easingMode = EasingMode.EaseIn;
	
	public float Ease(float time) {
		switch (easingMode) {
		case EaseIn:
			time = EaseFunc(time);
			break;
		case EaseOut:
			// E.g. with t squared, 0.25 gives 0.4375.
			time = 1 - (EaseFunc(1 - time));
			break;
		case EaseInOut:
			if (time < 0.5)
				time = EaseFunc(time * 2) / 2;
			else
				time = (1 - EaseFunc(2 - time * 2)) / 2 + (1 - 0.5f);
			break;
		default:
			break;
		}
		return time;
	}
	
	public abstract float EaseFunc(float time);
}
