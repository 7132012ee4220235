/*
 * Stand-in for the BottomBar widget (com.roughike.bottombar, not served): one tab, showing its
 * title.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomBarTab extends TextView {

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        setText(title);
    }
}
