package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen root where a list lies over a header. The list's transparent gap row shows the header
 * through it; a touch that starts on the gap over one of getViewsToPassTouchEventsTo() goes to
 * that view instead of the list, until the finger lifts. With setTrackActionMove(true) the moves
 * of such a touch go to the special child.
 */
public class CustomRelativeLayout extends RelativeLayout {

    private final List<View> viewsToPassTouchEventsTo = new ArrayList<>();
    private View gapView;
    private View specialChild;
    private boolean trackActionMove = false;
    private View touchTarget;

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<View> getViewsToPassTouchEventsTo() {
        return viewsToPassTouchEventsTo;
    }

    public void setGapView(View gapView) {
        this.gapView = gapView;
    }

    public void setSpecialChild(View specialChild) {
        this.specialChild = specialChild;
    }

    public void setTrackActionMove(boolean trackActionMove) {
        this.trackActionMove = trackActionMove;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchTarget = null;
            if (gapView != null && gapView.isShown() && isUnder(gapView, ev)) {
                for (View view : viewsToPassTouchEventsTo) {
                    if (view != null && view.isShown() && isUnder(view, ev)) {
                        touchTarget = view;
                        break;
                    }
                }
            }
        }
        if (touchTarget == null) {
            return super.dispatchTouchEvent(ev);
        }
        View target = touchTarget;
        if (action == MotionEvent.ACTION_MOVE && trackActionMove && specialChild != null) {
            target = specialChild;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
        }
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        MotionEvent event = MotionEvent.obtain(ev);
        event.setLocation(ev.getRawX() - location[0], ev.getRawY() - location[1]);
        target.dispatchTouchEvent(event);
        event.recycle();
        return true;
    }

    private static boolean isUnder(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = ev.getRawX() - location[0];
        float y = ev.getRawY() - location[1];
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }
}
