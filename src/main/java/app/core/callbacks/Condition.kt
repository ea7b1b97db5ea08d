/*
 * Single-method predicate interface whose check returns a Boolean.
 */
package app.core.callbacks

interface Condition {
    fun check(): Boolean
}
