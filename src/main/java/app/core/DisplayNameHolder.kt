/*
 * Holds a mutable display name that starts out empty.
 */
package app.core

class DisplayNameHolder {
    var displayName = ""
}
