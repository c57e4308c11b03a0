/*
 * Puts an activity's window into sticky immersive full-screen each time it gains focus;
 * MainActivity calls it from onWindowFocusChanged, so the bars are hidden again whenever focus
 * returns.
 */
package com.telmelix.fishingpt

import android.app.Activity
import android.view.View

class FullScreenHelper {
    companion object {
        @JvmStatic
        fun setFullScreenOnWindowFocusChanged(
            activity: Activity,
            hasFocus: Boolean
        ) {
            // When the window gains focus, hide the status and navigation bars
            // in sticky immersive mode.
            if (hasFocus) {
                // The three LAYOUT flags lay content out as if the bars were already gone, so
                // hiding them does not resize the view; losing focus leaves the flags untouched.
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }
}
