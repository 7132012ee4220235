/*
 * Gates every touch and nested-scroll entry point with one flag. While allowUserDragging is false,
 * each of them returns false without reaching BottomSheetBehavior, so no drag can start. setState
 * calls pass through untouched. The flag starts true, so the sheet behaves normally until
 * setAllowUserDragging(false) is called.
 */
package pl.brimevik.map_utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bottom sheet behaviour whose dragging by the user can be switched off; the sheet's state can
 * still be set from code.
 */
public class PartyBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean allowUserDragging = true;

    public PartyBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowUserDragging(boolean allowUserDragging) {
        this.allowUserDragging = allowUserDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // The && short-circuits, so while dragging is off the base behaviour never sees the event
        // at all; its result is not just discarded.
        return allowUserDragging && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return allowUserDragging && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return allowUserDragging && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
