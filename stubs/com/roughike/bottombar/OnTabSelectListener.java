/* Stand-in for roughike BottomBar's OnTabSelectListener: told which tab became selected, written for this project. */
package com.roughike.bottombar;

import android.support.annotation.IdRes;

/**
 * Called when a tab of a {@link BottomBar} becomes the selected one.
 */
public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
