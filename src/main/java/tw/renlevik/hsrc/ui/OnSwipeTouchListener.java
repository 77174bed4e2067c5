/*
 * Turns flings on a view into four direction callbacks. onTouch hands each event to a gesture
 * detector, whose onFling picks the dominant axis. It calls the matching method when both distance
 * and speed pass their thresholds. Subclasses override the methods they need; the others do
 * nothing.
 */
package tw.renlevik.hsrc.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Calls onSwipeRight/Left/Top/Bottom on a fling in that direction. */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Distance is in pixels and speed in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    @SuppressWarnings("deprecation")
    private final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // For example, dx = 150, dy = -40 and velocityX = 300 give a horizontal fling that is
            // long and fast enough, so onSwipeRight runs. With dx = 80 nothing would be called.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (Math.abs(dx) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (dx > 0) onSwipeRight(); else onSwipeLeft();
                    return true;
                }
            } else if (Math.abs(dy) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (dy > 0) onSwipeBottom(); else onSwipeTop();
                return true;
            }
            return false;
        }
    });

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
