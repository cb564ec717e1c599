/*
 * Base for reporters that describe the screen and the flags as text.
 */
package report

import app.info.AndroidWindow

abstract class InfoProvider(window: AndroidWindow) {
    abstract fun describeScreen(): String

    abstract fun describeFlags(): String
}
