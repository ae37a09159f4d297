/*
 * Animation phase stored in Animator.mAnimState; Animator resets it to IDLE.
 */
package info.wellavan.launcher7.anim;

public enum TileAnimState {
	IDLE,
	NOD,
	FLY

}
