/*
 * Stand-in for the BottomBar widget (com.roughike.bottombar, not served): a row of the tabs
 * declared in the layout; a tap selects a tab and tells the listener its id.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private static final float UNSELECTED_ALPHA = 0.6f;
    private OnTabSelectListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final BottomBarTab tab = getTabAtPosition(i);
            tab.setAlpha(i == 0 ? 1f : UNSELECTED_ALPHA);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(tab);
                }
            });
        }
    }

    public BottomBarTab getTabAtPosition(int position) {
        return (BottomBarTab) getChildAt(position);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    private void selectTab(BottomBarTab tab) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setAlpha(getChildAt(i) == tab ? 1f : UNSELECTED_ALPHA);
        if (listener != null) listener.onTabSelected(tab.getId());
    }
}
