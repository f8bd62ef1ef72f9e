/*
 * Receives tween start, per-step progress and time, and finish calls.
 */
package mobi.rennovik.launcher2;

interface TweenCallback {
	public void onTweenStarted();
	public void onTweenValueChanged(float progress, float time);
	public void onTweenFinished();
}
