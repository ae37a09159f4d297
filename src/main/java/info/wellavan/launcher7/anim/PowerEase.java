/*
 * Curve t to the given power; the default 1 is linear, and power 2 maps 0.5 to 0.25.
 */
package info.wellavan.launcher7.anim;

public class PowerEase extends EasingBase {
	public float power = 1.0f;
	public PowerEase() {
	}
	
	public PowerEase(float power) {
		super();
		this.power = power;
	}

	@Override
	public float EaseFunc(float time) {
		return (float) Math.pow(time, power);
	}

}
