/*
 * Selects whether EaseFunc is applied directly, mirrored, or per half.
 */
package info.wellavan.launcher7.anim;

public enum EasingMode {
	EaseOut,
	EaseIn,
	EaseInOut,
}
