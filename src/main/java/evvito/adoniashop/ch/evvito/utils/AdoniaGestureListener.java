/*
 * Callbacks for the vertical swipes that DetectSwipeGestureListener recognises.
 */
package evvito.adoniashop.ch.evvito.utils;

public interface AdoniaGestureListener {
    public void onSwipeUpFromBottom();
    public void onSwipeUp();
    public void onSwipeDown();
}
