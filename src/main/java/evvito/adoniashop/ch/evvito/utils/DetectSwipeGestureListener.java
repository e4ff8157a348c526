/*
 * Turns fling gestures into swipe callbacks on an AdoniaGestureListener. Distances are measured
 * from the start event to the end event, so a positive Y distance means the finger moved up. A
 * fling that starts within 150 pixels of the screen's bottom edge and moves up at least 100 pixels
 * reports onSwipeUpFromBottom. A vertical distance between 100 and 1000 pixels reports onSwipeUp
 * or onSwipeDown, and one fling can fire both callbacks.
 */
package evvito.adoniashop.ch.evvito.utils;

import evvito.adoniashop.ch.evvito.activities.Main;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class DetectSwipeGestureListener  extends GestureDetector.SimpleOnGestureListener {
    public WeakReference<Main> mainActivityRef;
    private AdoniaGestureListener gestureListener;

    private static int MAX_SWIPE_DISTANCE_X = 1000;
    private static int MAX_SWIPE_DISTANCE_Y = 1000;
    private static int MIN_SWIPE_DISTANCE_X = 100;
    private static int MIN_SWIPE_DISTANCE_Y = 100;

    public DetectSwipeGestureListener(WeakReference<Main> mainActivityRef, AdoniaGestureListener gestureListener) {
        this.mainActivityRef = mainActivityRef;
        this.gestureListener = gestureListener;
    }

    /**
     * Taps are reported as handled without further action.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int screenHeight = mainActivityRef.get().getResources().getDisplayMetrics().heightPixels;
        int maxNavigationBarHeight = 150;

        float swipeDistanceX = e1.getX() - e2.getX();
        float swipeDistanceY = e1.getY() - e2.getY();

        float swipeDistanceXAbs = Math.abs(swipeDistanceX);
        float swipeDistanceYAbs = Math.abs(swipeDistanceY);
        // Example: on a 1920 pixel tall screen, a fling from y 1850 to y 1600 starts 70 pixels
        // from the bottom and moves 250 up, so onSwipeUpFromBottom and then onSwipeUp both fire.
        float swipeStartFromBottomDeltaPixel = Math.abs(e1.getY() - screenHeight);

        // Horizontal swipe (not handled)
        if (swipeDistanceXAbs >= MIN_SWIPE_DISTANCE_X && swipeDistanceXAbs < MAX_SWIPE_DISTANCE_X) {

        }

        // Up swipe from bottom, over the same least distance as an up swipe
        if (swipeStartFromBottomDeltaPixel <= maxNavigationBarHeight && swipeDistanceY >= MIN_SWIPE_DISTANCE_Y) {
            gestureListener.onSwipeUpFromBottom();
        }

        // Up / Down swipe
        if (swipeDistanceYAbs >= MIN_SWIPE_DISTANCE_Y && swipeDistanceYAbs <= MAX_SWIPE_DISTANCE_Y) {
            if(swipeDistanceY > 0) { gestureListener.onSwipeUp(); } else { gestureListener.onSwipeDown(); }
        }


        return true;
    }
}
