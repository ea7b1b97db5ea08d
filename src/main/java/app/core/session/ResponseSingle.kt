/*
 * Wraps an API Observable so that a server reply reporting a token error logs the user out instead
 * of reaching the caller. As an ObservableOnSubscribe, it subscribes to the upstream each time the
 * outer Observable is subscribed. The success handler either emits the reply and completes, or
 * signs out of Google, clears the stored token, rebuilds the component, cancels scheduled stat
 * jobs and restarts MainActivity. Upstream errors are passed to the downstream emitter.
 */
package app.core.session

import android.content.Intent
import app.core.SendStatScheduler
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.main.MainActivity
import org.dradavia.myappstimelite.model.ServerResponse

class ResponseSingle<T>(private val upstream: Observable<ServerResponse<T>>,
                   private val sendStatScheduler: SendStatScheduler) : ObservableOnSubscribe<ServerResponse<T>> {
    override fun subscribe(source: ObservableEmitter<ServerResponse<T>>) {
        upstream.subscribe(
                ResponseSuccessHandler(source, sendStatScheduler),
                ResponseErrorHandler(source)
        )
    }

    private class ResponseSuccessHandler<T>(private val downstream: ObservableEmitter<ServerResponse<T>>,
                                            private val sendStatScheduler: SendStatScheduler) : Consumer<Any> {
        @Suppress("UNCHECKED_CAST")
        override fun accept(response: Any?) {
            handleResponse(response as ServerResponse<T>?)
        }

        private fun handleResponse(response: ServerResponse<T>?) {

            // Once the downstream is disposed, nothing more is forwarded.
            if (downstream.isDisposed) {
                return
            }

            // Only the first error string is checked, ignoring case. For example, an error of
            // ["TOKEN.ERROR.expired"] gives true, while a null response or an empty error
            // collection gives false.
            val needLogout =
                    response?.error?.firstOrNull()?.startsWith("token.error", true) ?: false

            // On logout nothing is emitted, so the subscriber receives neither onNext, onComplete
            // nor onError.
            if (needLogout) {
                MyAppsTimeApplication.instance.apply {
                    val googleSignInOptions =
                            GoogleSignInOptions.Builder().requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build()
                    GoogleSignIn.getClient(this, googleSignInOptions)?.signOut()
                    preferences.token = ""

                    initComponent()
                    sendStatScheduler.cancelAll()

                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK drops the existing back stack, and
                    // NEW_TASK is required to start an activity from the application context.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("extra_is_logout", true)
                    startActivity(intent)
                }
            } else {
                // Each reply produces exactly one item followed by completion.
                downstream.onNext(response!!)
                downstream.onComplete()
            }
        }
    }

    private class ResponseErrorHandler<T>(private val downstream: ObservableEmitter<ServerResponse<T>>) : Consumer<Any> {
        override fun accept(error: Any?) {
            handleError(error as Throwable?)
        }

        private fun handleError(error: Throwable?) {
            if (downstream.isDisposed) {
                return
            }

            downstream.onError(error!!)
            downstream.onComplete()
        }
    }
}
