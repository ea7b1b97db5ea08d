/*
 * Wraps one result as LOADING, SUCCESS or ERROR with optional data, message and cause; the factory
 * functions fill only the fields matching each status.
 */
package app.core

data class ViewModelActionState<out T>(
        val status: LoadState, val data: T? = null, val message: String = "", val exception: Throwable? = null){

    companion object Factory{
        fun <T> loading() = ViewModelActionState<T>(LoadState.LOADING)
        fun <T> success(data: T?) = ViewModelActionState<T>(LoadState.SUCCESS, data)
        fun <T> error(message: String, exception: Throwable? = null) = ViewModelActionState<T>(LoadState.ERROR, null, message, exception)
    }

}
