/*
 * Names the three states a load can be in.
 */
package app.core

enum class LoadState {
    SUCCESS,
    ERROR,
    LOADING
}
