/*
 * Stand-in for the BottomBar widget (com.roughike.bottombar, not served): told the id of the tab
 * a user selects.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
