/*
 * Turns the touch events on one view into drags within its parent. ACTION_DOWN records where the
 * finger is and the offset to the view's corner. Until the finger has moved the system touch slop,
 * the touch can still be a tap. After that, each move places the view, clamped inside the parent
 * less the Padding, and notifies the MoveListener. Lifting the finger ends the drag, or clicks the
 * view if no drag began.
 */
package com.altero.pugpigaudio.ui.control;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags a view inside its parent, kept within the padding, and reports the drag. A touch that
 * never passes the touch slop is a tap and goes to the view's click listener.
 */
public class FloatingTouchHandler implements View.OnTouchListener {

    public interface MoveListener {
        void onMoveStart();

        void onMoving(View view);

        void onMoveEnd(View view);
    }

    public interface Padding {
        int getTop();

        int getBottom();

        int getStart();

        int getEnd();
    }

    private final Padding padding;
    private MoveListener moveListener;
    private float downRawX;
    private float downRawY;
    private float offsetX;
    private float offsetY;
    /**
     * True from the first move past the slop until the finger lifts or the gesture is cancelled.
     */
    private boolean moving = false;

    public FloatingTouchHandler(Padding padding) {
        this.padding = padding;
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public Padding getPadding() {
        return padding;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Storing view position minus finger position lets each move place the view at
                // finger plus offset, so the grabbed point stays under the finger.
                offsetX = view.getX() - downRawX;
                offsetY = view.getY() - downRawY;
                moving = false;
                // The down must be consumed for the view to receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!moving) {
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // Distance from the down point in raw screen pixels; below the slop the touch
                    // still counts as a tap.
                    if (Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) < slop) {
                        return true;
                    }
                    moving = true;
                    if (moveListener != null) moveListener.onMoveStart();
                }
                View parent = (View) view.getParent();
                // E.g. parent 1080 wide, view 200 wide, start and end padding 16: x stays within
                // 16..864.
                view.setX(clamp(event.getRawX() + offsetX, padding.getStart(), parent.getWidth() - view.getWidth() - padding.getEnd()));
                view.setY(clamp(event.getRawY() + offsetY, padding.getTop(), parent.getHeight() - view.getHeight() - padding.getBottom()));
                if (moveListener != null) moveListener.onMoving(view);
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (moving) {
                    moving = false;
                    if (moveListener != null) moveListener.onMoveEnd(view);
                } else {
                    // The touch is consumed, so the click listener runs only through this call.
                    view.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    moving = false;
                    if (moveListener != null) moveListener.onMoveEnd(view);
                }
                return true;
        }
        // Other actions, such as a second pointer going down, are left unhandled.
        return false;
    }

    /**
     * When max is below min, as when the view is wider than the room left, the result is min.
     */
    private static float clamp(float value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
