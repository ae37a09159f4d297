/*
 * Animates an (x, y) pair the same way as AnimationTask, but reads System.currentTimeMillis()
 * directly instead of Animator.wallClock. Both axes share one elapsed time and one eased fraction,
 * and each is clamped to its own end before the step callback runs. Once elapsed reaches duration
 * the finisher runs and calculate() returns true. A free-form string tag is carried next to the
 * enum tag that tag() returns.
 */
package info.wellavan.launcher7.anim;

public class AnimationTask2D implements IAnimationTask {
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	private float currentValueX;
	private float currentValueY;
	private float duration;
	private float stepX;
	private float stepY;
	private long startTime;
	private boolean ascendingX;
	private boolean ascendingY;
	private IAnimRunnable stepper;
	private IAnimRunnable finisher;
	AnimationTask.TAGS mTag;
	public float normalizedTime;
	public EasingBase interp;
	public String tag;
	
	public AnimationTask2D(AnimationTask.TAGS tagEnum, String tag, float start1, float endx, float starty, float endy, int duration, IAnimRunnable runAtEachStep, IAnimRunnable finisher, long delayStart) {	
		// Per-millisecond steps for each axis, e.g. x from 0 to 300 over 150 ms gives 2.0.
		stepX = (endx - start1) / duration;
		stepY = (endy - starty) / duration;
		this.startX = start1;
		this.startY = starty;
		this.endX = endx;
		this.endY = endy;
		currentValueX = start1;
		currentValueY = starty;
		this.duration = duration;
		this.stepper = runAtEachStep;
		this.finisher = finisher;
		this.tag = tag;
		mTag = tagEnum;
		// Direction per axis picks which side each clamp guards, so one axis can rise while the
		// other falls.
		if (this.endX>this.startX) ascendingX = true; else ascendingX = false;
		if (this.endY>this.startY) ascendingY = true; else ascendingY = false;
        startTime = System.currentTimeMillis() + delayStart;
	}
	
	public AnimationTask2D(AnimationTask.TAGS tagEnum, String tag, float start1, float endx, float starty, float endy, int duration, IAnimRunnable runAtEachStep, IAnimRunnable finisher) {	
		stepX = (endx - start1) / duration;
		stepY = (endy - starty) / duration;
		this.startX = start1;
		this.startY = starty;
		this.endX = endx;
		this.endY = endy;
		currentValueX = start1;
		currentValueY = starty;
		this.duration = duration;
		this.stepper = runAtEachStep;
		this.finisher = finisher;
		this.tag = tag;
		mTag = tagEnum;
		if (this.endX>this.startX) ascendingX = true; else ascendingX = false;
		if (this.endY>this.startY) ascendingY = true; else ascendingY = false;
        startTime = System.currentTimeMillis();
	}

	@Override
	public boolean calculate() {
		long currentTime = System.currentTimeMillis();
		boolean ret = false;
		// Before a delayed start nothing runs and the task is not reported finished.
		if (startTime > currentTime) return false;
        long elapsed = currentTime - startTime;
    
        
        if (interp == null) {
            currentValueX = startX + stepX * elapsed;
            currentValueY = startY + stepY * elapsed;
        } else {
        	normalizedTime = (float)(currentTime-startTime) / (float)duration;
        	float interpTime = interp.Ease(normalizedTime);
            // Both axes use the same interpTime, so they reach the same fraction of their distance
            // together.
            currentValueX = startX + duration * interpTime * stepX;
            currentValueY = startY + duration * interpTime * stepY;
        }

		if (ascendingX) {
			if (currentValueX > endX)
				currentValueX = endX;
		} else {
			if (currentValueX < endX)
				currentValueX = endX;
		}
		if (ascendingY) {
			if (currentValueY > endY)
				currentValueY = endY;
		} else {
			if (currentValueY < endY)
				currentValueY = endY;
		}
		if (stepper != null)
			stepper.run(this);

		// The values are not forced to endX and endY here, so the finisher reads them as computed
		// and clamped above.
		if (elapsed >= duration) {
			if (finisher != null)
				finisher.run(this);
			ret = true;
		}
        return ret;
	}


	@Override
	public float currentX() {
		return currentValueX;
	}

	@Override
	public float currentY() {
		return currentValueY;
	}

	@Override
	public AnimationTask.TAGS tag() {
		return mTag;
	}

}
