/*
 * Animates one float from start to end over duration, timed by Animator.wallClock. Each
 * calculate() derives the value from elapsed time, either linearly or through interp. It then
 * clamps the value at end and runs the step callback. Once elapsed reaches duration it snaps to
 * end, runs the finalizer and returns true so the caller can drop the task.
 */
package info.wellavan.launcher7.anim;

import android.util.Log;

public class AnimationTask implements IAnimationTask {
	public enum TAGS { DIVE, SURFACE, NODDING, FADEIN, FADEOUT, FLYIN, FLYOUT, UNSPECIFIED, FLIP, CUBE_ROLLBACK, TOUCHED }
	
	public static boolean debug = false;
	
	private float start;
	private float end;
	private float currentValue;
	private float duration;
	private float step;
	private long startTime;
	private boolean ascending;
	private IAnimRunnable stepper;
	private IAnimRunnable finalizer;
	private long theDelay;
	public EasingBase interp;
	public float normalizedTime;
	TAGS mTag;
	
	public AnimationTask(TAGS tag, float start, float end, int duration, IAnimRunnable runAtEachStep, IAnimRunnable runAtEnd) {	
		// Change per clock tick, e.g. 0 to 1 over 200 gives 0.005; this is float division, so a
		// zero duration yields an infinite or NaN step rather than an exception.
		step = (end - start) / duration;
		this.start = start;
		this.end = end;
		currentValue = start;
		this.duration = duration;
		this.stepper = runAtEachStep;
		this.finalizer = runAtEnd;
		mTag = tag;
		// Equal start and end count as descending; the clamp in calculate() still lands on end
		// either way.
		if (this.end>this.start) ascending = true; else ascending = false;
        startTime = Animator.wallClock;
	}
	
	public AnimationTask(TAGS tag, float start, float end, int duration, IAnimRunnable runAtEachStep, IAnimRunnable runAtEnd, int delay) {	
		step = (end - start) / duration;
		this.start = start;
		this.end = end;
		currentValue = start;
		this.duration = duration;
		this.stepper = runAtEachStep;
		this.finalizer = runAtEnd;
		this.theDelay = delay;
		mTag = tag;
		if (this.end>this.start) ascending = true; else ascending = false;
        // The delay is folded into startTime, so calculate() does nothing until the clock passes
        // it.
        startTime = Animator.wallClock + delay;
	}



	@Override
	public boolean calculate() {
		long currentTime = Animator.wallClock;
		
		boolean ret = false;
		if (startTime > currentTime) return false;
        long elapsed = currentTime - startTime;
    
        if (interp == null)
        	currentValue = start + step * elapsed;
        else {
        	normalizedTime = (float)(currentTime-startTime) / (float)duration;
        	float interpTime = interp.Ease(normalizedTime);
        	// duration * step equals end - start, so this is start plus the eased fraction of the
        	// distance, e.g. an eased 0.25 moves a quarter of the way.
        	currentValue = start + duration * interpTime * step;
        	if (debug) Log.i("gllauncher", "Norm time = " + normalizedTime + " interpTime="+interpTime
        			+" time="+(duration*interpTime) );
        }

        if (ascending) {
        	if (currentValue > end)
        		currentValue = end;
        } else {
        	if (currentValue < end)
        		currentValue = end;
        }
        
        if (stepper != null)
        	stepper.run(this);
        
        if (elapsed >= duration) {
        	if (debug) Log.i("gllauncher", "task "+elapsed +" at "+duration);
        	currentValue = end;
        	if (finalizer != null)
        		finalizer.run(this);                   	
			ret =  true;
		}
        return ret;
	}

	@Override
	public float currentX() {
		return currentValue;
	}

	@Override
	public float currentY() {
		return currentValue;
	}
	
	@Override
	public TAGS tag() {
		return mTag;
	}


}
