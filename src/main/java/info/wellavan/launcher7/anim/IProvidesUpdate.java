/*
 * Single hook updateAnimation, called with a boolean teleport flag.
 */
package info.wellavan.launcher7.anim;

public interface IProvidesUpdate {
	public void updateAnimation(boolean teleport);
}
