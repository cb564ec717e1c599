/*
 * A single global flag that stays off until code sets enabled.
 */
package util

object Debug {
    var enabled: Boolean = false
}
