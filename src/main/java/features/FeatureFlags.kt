/*
 * Answers feature switches from the features preferences file, reading it on each call. A key that
 * was never written counts as on, both for the general available key and for the key of each
 * Feature.
 */
package features

import android.content.Context
import android.content.SharedPreferences
import core.AppContextHolder

/**
 * Feature switches kept in the app's SharedPreferences ("features").
 */
object FeatureFlags {
    val feature = Feature("feature")

    private fun prefs(): SharedPreferences =
        AppContextHolder.getContext().getSharedPreferences("features", Context.MODE_PRIVATE)

    fun isAvailable(): Boolean = prefs().getBoolean("available", true)

    class Feature(val key: String) {
        fun isEnabled(): Boolean = prefs().getBoolean(key, true)
    }
}
