/*
 * Singleton frame scheduler over two fixed slot arrays: 100 tile tasks and 10 global tasks. Adding
 * a task fills the first empty slot. Each run pass calls calculate() on every occupied slot and
 * empties the slots of tasks that report they are done. runAnimations also watches the tile array
 * go from busy to empty, ignoring FLIP tasks, to reset mAnimState to IDLE and fire the end
 * listener once. wallClock is the shared time that AnimationTask reads.
 */
package info.wellavan.launcher7.anim;

import android.util.Log;

import info.wellavan.launcher7.tiles.BaseTile;

public class Animator {
	private static int MAX_ANIMS=100;
	private static int MAX_GLOBAL_ANIMS = 10;
	public static Animator mAnimator = new Animator();
	private Animator() {};
	private IAnimationTask [] tasks = new IAnimationTask[MAX_ANIMS];
	private IAnimationTask [] globalTasks = new IAnimationTask[MAX_GLOBAL_ANIMS];
	public static TileAnimState mAnimState = TileAnimState.IDLE; 
	public interface IEndAnimationListener {
		public void animationsExecuted();
	}
	private IEndAnimationListener mEndAnimListener = null;
	
	public static long wallClock = System.currentTimeMillis();
	
	public void addAnimation(BaseTile tile, IAnimationTask animationTask) {
		
		// Takes the first null slot; when all 100 slots are taken the task is dropped without any
		// signal.
		for (int i=0;i<tasks.length;i++) {
			if (tasks[i] != null) continue;
			tasks[i] = animationTask;
			break;
		}

	}
	
	public void addGlobalAnimation(IAnimationTask animationTask) {
		
		for (int i=0;i<globalTasks.length;i++) {
			if (globalTasks[i] != null) continue;
			globalTasks[i] = animationTask;
			break;
		}

	}
	
	public void setEndAnimationsListener(IEndAnimationListener list) {
		mEndAnimListener = list;
	}
	
	/**
	 * @return true if it should force rendering
	 */
	public boolean runAnimations() {
		// Sampling the state before and after the pass means the listener fires only on the frame
		// where the last non-FLIP task ends; a listener set while nothing runs waits for the next
		// busy-to-idle change.
		boolean oldState = isAnimationRunningInternal(tasks);
		boolean ret = runAnimsInternal(tasks);
		boolean newState = isAnimationRunningInternal(tasks);
		if (newState != oldState) {
			if (newState == false) {
				mAnimState = TileAnimState.IDLE;
				Log.i("animator", "All animations ended, going to idle.");
				if (mEndAnimListener != null) {
					mEndAnimListener.animationsExecuted();
					// Clearing here makes the listener one-shot.
					mEndAnimListener = null;
				}
			}
		}
		return ret;
	}
	
	public boolean runGlobalAnimations() {
		return runAnimsInternal(globalTasks);
	}
	
	boolean runAnimsInternal(IAnimationTask [] t) { 
		boolean ret = false;
		for (int i=0;i<t.length;i++) {
			if (t[i] == null) continue;
			// True for any occupied slot, including a task finishing on this pass, so its final
			// frame still gets rendered.
			ret = true;
			if (t[i].calculate()) {
				t[i] = null; // animation ended
				continue;
			}
		}
		
		
		return ret;
	}
	
	public boolean isTransitionRunning() {
		int len = tasks.length;
		for (int i = 0; i < len; i++)	
			if (tasks[i] != null) {
				AnimationTask.TAGS tagi = tasks[i].tag();
				if (tagi == AnimationTask.TAGS.FADEIN || tagi == AnimationTask.TAGS.FADEOUT || tagi == AnimationTask.TAGS.FLYIN || tagi == AnimationTask.TAGS.FLYOUT)
					return true;
			}
		return false;
	}
	
	
	public boolean isAnimationRunning() {
		return isAnimationRunningInternal(tasks);
	}
	
	boolean isAnimationRunningInternal(IAnimationTask [] t) {
		int len = t.length;
		// FLIP tasks are skipped, so a flip alone never keeps the state away from IDLE.
		for (int i=0;i<len;i++)
			if (t[i] != null && t[i].tag() != AnimationTask.TAGS.FLIP)
				return true;
		return false;

	}
	
	public static synchronized void removeAnimations(AnimationTask.TAGS tag) {
		Log.w("gllauncher", "requested to remove all animations");
		for (int i = 0; i < mAnimator.tasks.length; i++)
			if (mAnimator.tasks[i] != null && mAnimator.tasks[i].tag() == tag) {
				mAnimator.tasks[i] = null;	
			}
		for (int i = 0; i < mAnimator.globalTasks.length; i++)
			if (mAnimator.globalTasks[i] != null && mAnimator.globalTasks[i].tag() == tag) {
				mAnimator.globalTasks[i] = null;	
			}
	}

	public void clearEndListener() {
		mEndAnimListener = null;
	}
	
	private static void dumpState() {
		mAnimator.dump();
	}
	
	private void dump() {
		for (int i =0;i<tasks.length;i++)
			if (tasks[i] != null)
				Log.i("gllauncher", ""+i+") "+tasks[i]);
	}

	/**
	 * Empties only the tile slots; global tasks and the end listener stay.
	 */
	public void clearAnimations() {
		for (int i = 0; i< tasks.length; i++)
			tasks[i] = null;
	}

	public void abortAnimation(AnimationTask.TAGS cubeRollback) {
		for(int i=0;i<globalTasks.length;i++) {
			if (globalTasks[i] == null) continue;
			if (globalTasks[i].tag() == cubeRollback) {
				Log.i("gllauncher", "anim "+i+" removed.");
				globalTasks[i] = null;
			}
		}
	}
}
