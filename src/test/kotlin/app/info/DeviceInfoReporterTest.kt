/*
 * Checks DeviceInfoReporter's text under Robolectric: describeScreen on default and TV-like
 * settings, and describeFlags against screen size and the features and view preferences. It also
 * checks that a fragment with no activity fails. Each report is built on a fresh activity and
 * fragment, so qualifier and preference changes made earlier in a test are picked up.
 */
package app.info

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.fragment.app.Fragment
import core.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceInfoReporterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before each test, because DeviceProfile, FeatureFlags and ViewSettings read the
        // context from AppContextHolder, which throws until it is set.
        AppContextHolder.setContext(app)
    }

    private fun reporter(): DeviceInfoReporter {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fragment = Fragment()
        activity.fragmentManager.beginTransaction().add(fragment, "info").commitNow()
        return DeviceInfoReporter(AndroidWindow(fragment))
    }

    private fun setPreference(file: String, key: String, value: Boolean) {
        // commit writes synchronously, so the next reporter reads the new value.
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit()
    }

    @Test
    fun describeScreenGivesTheDevicesValues() {
        assertEquals(
            "screenLayoutSize=2\nDeviceProfile.isTv=false\nRsAndroidUtil.isTv=false\nuiModeManager.currentModeType=0\n",
            reporter().describeScreen()
        )

        // xlarge raises screenLayoutSize from normal (2) to 4. The leanback feature and the
        // television mode type (4) are set separately because the two isTv lines read different
        // sources.
        RuntimeEnvironment.setQualifiers("+xlarge")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(
            "screenLayoutSize=4\nDeviceProfile.isTv=true\nRsAndroidUtil.isTv=true\nuiModeManager.currentModeType=4\n",
            reporter().describeScreen()
        )
    }

    @Test
    fun describeFlagsFollowsTheDisplayAndSettings() {
        // The default test screen is small, which gives the SD flag on its own.
        assertEquals(" SD", reporter().describeFlags())
        setPreference("features", "feature", false)
        setPreference("view", "active", true)
        // Turning the feature off adds !t, and turning view active on adds w.
        assertEquals(" SD !t w", reporter().describeFlags())

        // At the default density, 1280x720 dp is 720 px on its short side, which is not under 720,
        // so SD goes; with both preferences back, the string is empty.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp")
        setPreference("features", "feature", true)
        setPreference("view", "active", false)
        assertEquals("", reporter().describeFlags())
        setPreference("features", "available", false)
        // With available false, !t returns even though the feature's own key is on.
        assertEquals(" !t", reporter().describeFlags())
    }

    @Test(expected = IllegalStateException::class)
    fun detachedFragmentCantBeDescribed() {
        // A fragment that was never added has no activity, so requireActivity throws.
        DeviceInfoReporter(AndroidWindow(Fragment())).describeScreen()
    }
}
