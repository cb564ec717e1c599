/*
 * Wraps a fragment; context is its activity and throws if the fragment is detached.
 */
package app.info

import android.content.Context
import androidx.fragment.app.Fragment

class AndroidWindow(val fragment: Fragment) {
    val context: Context
        get() = fragment.requireActivity()
}
