// Stand-in for androidx.fragment.app.Fragment (AndroidX is not served here): the platform
// Fragment with the requireActivity() that the project calls.
package androidx.fragment.app

import android.app.Activity

@Suppress("DEPRECATION")
open class Fragment : android.app.Fragment() {
    fun requireActivity(): Activity =
        activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")
}
