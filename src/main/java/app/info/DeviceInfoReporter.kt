/*
 * Builds short diagnostic text about the device for an info provider. describeScreen gives one
 * "name=value" line each for the screen size bits, two TV checks and the UI mode type.
 * describeFlags gives a string of space-prefixed tokens for the conditions that hold. Both get the
 * activity through window.fragment.requireActivity(), so the fragment must be attached when either
 * is called.
 */
package app.info

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import device.DeviceProfile
import features.FeatureFlags
import report.InfoProvider
import settings.ViewSettings
import util.AndroidUtil

class DeviceInfoReporter(private val window: AndroidWindow): InfoProvider(window) {

    override fun describeScreen(): String {

        val activity = window.fragment.requireActivity()

        var text = ""
        val config: Configuration = activity.resources.getConfiguration()
        // Masking keeps only the size bits, so the value is one of the
        // Configuration.SCREENLAYOUT_SIZE_* constants, from 0 (undefined) to 4 (xlarge).
        val screenLayoutSize = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        text += "screenLayoutSize=" + screenLayoutSize + "\n"
        text += "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
        text += "RsAndroidUtil.isTv=" + AndroidUtil.isTv(window.context) + "\n"

        val uiModeManager = window.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        text += "uiModeManager.currentModeType=" + uiModeManager.currentModeType + "\n"

        return text
    }

    override fun describeFlags(): String {
        // Tokens are appended in a fixed order, each with a leading space: a device matching the
        // SD check with the feature off gives " SD !t", and if no condition holds the result is
        // "".
        var text = ""
        val activity = window.fragment.requireActivity()

        if (AndroidUtil.isSd(activity)) {
            text += " SD"
        }


        // Because of short-circuiting, feature.isEnabled() is only asked when
        // FeatureFlags.isAvailable() is true.
        if (!FeatureFlags.isAvailable() || !FeatureFlags.feature.isEnabled()) {
            text += " !t"
        }

        if (ViewSettings.getInstance().isActive()) {
            text += " w"
        }

        return text
    }

}
