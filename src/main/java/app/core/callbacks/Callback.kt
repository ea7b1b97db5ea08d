/*
 * Single-method action interface with no arguments and no result.
 */
package app.core.callbacks

interface Callback {
    fun run()
}
