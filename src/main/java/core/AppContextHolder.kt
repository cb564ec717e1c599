package core

import android.content.Context

/**
 * The application Context, set by the app when it starts.
 */
object AppContextHolder {
    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun getContext(): Context = context ?: throw IllegalStateException("AppContextHolder: no context set")
}
