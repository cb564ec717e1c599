/*
 * Answers two display questions, one from a context and one from an activity.
 */
package util

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object AndroidUtil {
    fun isTv(context: Context): Boolean {
        // Reads the UI mode type, a different source from the leanback feature that DeviceProfile
        // checks.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Standard definition: the shorter side of the activity's display is under 720 pixels.
     */
    fun isSd(activity: Activity): Boolean {
        val metrics = activity.resources.displayMetrics
        // For example, 1280x720 is not SD, but 1280x719 is.
        return Math.min(metrics.widthPixels, metrics.heightPixels) < 720
    }
}
