/*
 * Callback a task invokes with itself, at each step or at the end.
 */
package info.wellavan.launcher7.anim;

public interface IAnimRunnable {
	public void run(IAnimationTask task);
}
