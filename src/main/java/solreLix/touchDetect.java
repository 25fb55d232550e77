/*
 * Turns the raw touches an activity forwards into swipe and double-tap callbacks on a
 * TouchListener. Each event passes through onTouchEvent to a GestureDetector, which calls back
 * onFling, onDoubleTap and the tap methods here; onFling sorts a fling by axis, distance and speed
 * into one of eight swipe codes. In MODE_DYNAMIC, onTouchEvent then rewrites the event's action
 * based on what the detector did, and a confirmed single tap is sent back through the activity's
 * dispatchTouchEvent so it reaches onTouchEvent again.
 */
package solreLix;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class touchDetect extends GestureDetector.SimpleOnGestureListener {
    public static final int SWIPE_UP = 1;
    public static final int SWIPE_UP_SHORT = 2;
    public static final int SWIPE_DOWN = 3;
    public static final int SWIPE_DOWN_SHORT = 4;
    public static final int SWIPE_LEFT = 5;
    public static final int SWIPE_LEFT_SHORT = 6;
    public static final int SWIPE_RIGHT = 7;
    public static final int SWIPE_RIGHT_SHORT = 8;
    public static final int MODE_TRANSPARENT = 0;
    public static final int MODE_SOLID = 1;
    public static final int MODE_DYNAMIC = 2;
    /**
     * Marker action set by onSingleTapConfirmed so onTouchEvent can recognise the re-dispatched
     * tap.
     */
    private static final int ACTION_BOGUS = -998;
    /**
     * Static, so shared by all instances: the distance and velocity of the last swipe passed to a
     * listener, read through the static getters.
     */
    private static float fDist = 0;
    private static float fVelocity = 0;
    /**
     * Distances are compared with differences of getX/getY; velocities are the detector's
     * per-second values.
     */
    private int swipe_Min_Slow = 20;
    private int swipe_Min_Fast = 2000;
    private int swipe_Min_Short = 20;
    private int swipe_Min_Long = 275;
    private int mode = MODE_DYNAMIC;
    private boolean running = true;
    private boolean tapIndicator = false;
    private Activity context;
    private GestureDetector detector;
    private TouchListener listener;

    /**
     * Events only reach the detector if the owning activity forwards them to onTouchEvent.
     */
    public touchDetect(Activity context, TouchListener touchListener) {
        this.context = context;
        this.detector = new GestureDetector(context, this);
        this.listener = touchListener;
    }

    /**
     * With running false, events skip the detector and are left unchanged.
     */
    public void onTouchEvent(MotionEvent event) {
        if (running) {
            boolean result = detector.onTouchEvent(event);
            if (mode == MODE_SOLID) //ignore the touch
                event.setAction(MotionEvent.ACTION_CANCEL);
            else if (mode == MODE_DYNAMIC) {
                // The re-dispatched tap from onSingleTapConfirmed becomes ACTION_UP; any event the
                // detector consumed becomes ACTION_CANCEL; an unconsumed event after a single tap
                // up becomes ACTION_DOWN.
                if (event.getAction() == ACTION_BOGUS) { //this is bogus up from a single tap so set it up
                    event.setAction(MotionEvent.ACTION_UP);
                } else if (result)
                    event.setAction(MotionEvent.ACTION_CANCEL);
                else if (tapIndicator) {//this was a tap, I want to knw about it
                    event.setAction(MotionEvent.ACTION_DOWN);
                    tapIndicator = false;
                }
            }
        }
    }

    public void setMode(int m) {
        this.mode = m;
    }

    public int getMode() {
        return this.mode;
    }

    public void setEnabled(boolean status) {
        this.running = status;

    }

    public static float getSwipeVelocity() {
        return fVelocity;
    }

    public static float getSwipeDistance() {
        return fDist;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        //Get the tracking conditions
        boolean shortSwipe = false;
        boolean longSwipe = false;
        boolean fastSwipe = false;
        boolean slowSwipe = false;
        boolean leftSwipe = false;
        boolean rightSwipe = false;
        boolean upSwipe = false;
        boolean downSwipe = false;
        float xDistance = Math.abs(e1.getX() - e2.getX());
        float yDistance = Math.abs(e1.getY() - e2.getY());
        float absVelocityX = Math.abs(velocityX);
        float absVelocityY = Math.abs(velocityY);

        boolean result = false;
        // Equal distances fall to the vertical branch.
        if (xDistance > yDistance) { //the X way!
            result = true;
            // Example: xDistance 100 is short (20 to under 275), 300 is long; under 20 is neither,
            // so no direction is set and no callback fires.
            if (xDistance < swipe_Min_Long && xDistance >= swipe_Min_Short)
                shortSwipe = true;
            else if (xDistance >= swipe_Min_Long)
                longSwipe = true;
            // A velocity under 20 is neither slow nor fast.
            if (absVelocityX < swipe_Min_Fast && absVelocityX >= swipe_Min_Slow)
                slowSwipe = true;
            else if (absVelocityX >= swipe_Min_Fast)
                fastSwipe = true;
            if (shortSwipe || longSwipe) {
                if (e1.getX() > e2.getX()) //right to left swipe
                    leftSwipe = true;
                else //left to right swipe
                    rightSwipe = true;
            }
        } else { //the Y way!
            result = true;
            if (yDistance < swipe_Min_Long && yDistance >= swipe_Min_Short)
                shortSwipe = true;
            else if (yDistance >= swipe_Min_Long)
                longSwipe = true;
            if (absVelocityY < swipe_Min_Fast && absVelocityY >= swipe_Min_Slow)
                slowSwipe = true;
            else if (absVelocityY >= swipe_Min_Fast)
                fastSwipe = true;
            if (shortSwipe || longSwipe) {
                // Screen Y grows downward, so a start below the end means the finger moved up.
                if (e1.getY() > e2.getY()) //down to up swipe
                    upSwipe = true;
                else //up to down swipe
                    downSwipe = true;
            }
        }

        //notify the listener of a long, slow swipe
        if (longSwipe && slowSwipe) {
            // Long and short exclude each other, as do slow and fast, so at most one callback
            // fires per fling. Example: 300 px at 1500/s gives SWIPE_LEFT or SWIPE_RIGHT, while
            // 300 px at 2500/s is reported as a short swipe by the block below.
            if (leftSwipe) {
                fVelocity = absVelocityX;
                fDist = xDistance;
                this.listener.onSwipe(SWIPE_LEFT);
            } else if (rightSwipe) {
                fVelocity = absVelocityX;
                fDist = xDistance;
                this.listener.onSwipe(SWIPE_RIGHT);
            } else if (upSwipe) {
                fVelocity = absVelocityY;
                fDist = yDistance;
                this.listener.onSwipe(SWIPE_UP);
            } else if (downSwipe) {
                fVelocity = absVelocityY;
                fDist = yDistance;
                this.listener.onSwipe(SWIPE_DOWN);
            }
        }

        //notify the listener of a short or fast swipe
        if (shortSwipe || fastSwipe) {
            if (leftSwipe) {
                fVelocity = absVelocityX;
                fDist = xDistance;
                this.listener.onSwipe(SWIPE_LEFT_SHORT);
            } else if (rightSwipe) {
                fVelocity = absVelocityX;
                fDist = xDistance;
                this.listener.onSwipe(SWIPE_RIGHT_SHORT);
            } else if (upSwipe) {
                fVelocity = absVelocityY;
                fDist = yDistance;
                this.listener.onSwipe(SWIPE_UP_SHORT);
            } else if (downSwipe) {
                fVelocity = absVelocityY;
                fDist = yDistance;
                this.listener.onSwipe(SWIPE_DOWN_SHORT);
            }
        }
        // True for every fling, even when nothing was reported, so in MODE_DYNAMIC onTouchEvent
        // cancels it.
        return result;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Cleared by onTouchEvent after it rewrites the next unconsumed event.
        tapIndicator = true;
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        this.listener.onDoubleTap();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        // Consumes every event inside a double tap, so onTouchEvent cancels them in MODE_DYNAMIC.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (mode == MODE_DYNAMIC) {
            // The activity passes this back to onTouchEvent, where ACTION_BOGUS is turned into
            // ACTION_UP.
            event.setAction(ACTION_BOGUS);
            this.context.dispatchTouchEvent(event);
        }
        return false;
    }

    public interface TouchListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }
}
