/*
 * A single shared instance reports whether the view is active, reading the active key of the view
 * preferences on each call; the key is false when unset.
 */
package settings

import android.content.Context
import core.AppContextHolder

/**
 * View settings kept in the app's SharedPreferences ("view").
 */
class ViewSettings private constructor() {
    fun isActive(): Boolean =
        AppContextHolder.getContext().getSharedPreferences("view", Context.MODE_PRIVATE).getBoolean("active", false)

    companion object {
        private val instance = ViewSettings()

        @JvmStatic
        fun getInstance(): ViewSettings = instance
    }
}
