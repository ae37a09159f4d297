package info.wellavan.launcher7.anim;

/**
 * Polled by Animator each frame; a task returning true is removed from its slot.
 */
public interface IAnimationTask {
	/* return true if it is the last step */
	boolean calculate();
	float currentX();
	float currentY();
	public AnimationTask.TAGS tag();
}
