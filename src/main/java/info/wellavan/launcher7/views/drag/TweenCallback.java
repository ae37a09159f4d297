/*
 * Listener told when a tween starts, changes value and finishes.
 */
package info.wellavan.launcher7.views.drag;

public interface TweenCallback {
	void onTweenValueChanged(float oldValue, float newValue);
	void onTweenStarted();
	void onTweenFinished();
}
