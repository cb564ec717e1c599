package device

import android.content.pm.PackageManager
import core.AppContextHolder

object DeviceProfile {
    /**
     * The device has the television (leanback) feature.
     */
    val isTv: Boolean
        get() = AppContextHolder.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}
