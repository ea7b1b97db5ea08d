package app.core.session

import android.content.Intent
import app.core.SendStatScheduler
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import h.b.f_2
import h.b.g_2
import h.b.h_2
import h.b.q.d_2
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.main.MainActivity
import org.dradavia.myappstimelite.model.ServerResponse

/**
 * Passes each response downstream, except token errors, which log the user out and send nothing
 * downstream at all.
 */
class ResponseSingle<T>(private val upstream: f_2<ServerResponse<T>>,
                   private val session: SendStatScheduler) : h_2<ServerResponse<T>> {
    override fun a(source: g_2<ServerResponse<T>>) {
        upstream.m(
                ResponseSuccessHandler(source, session),
                ResponseErrorHandler(source)
        )
    }

    private class ResponseSuccessHandler<T>(private val downstream: g_2<ServerResponse<T>>,
                                            private val session: SendStatScheduler) : d_2<Any> {
        @Suppress("UNCHECKED_CAST")
        override fun a(response: Any?) {
            handleResponse(response as ServerResponse<T>?)
        }

        private fun handleResponse(response: ServerResponse<T>?) {

            // Once downstream.d() is true, nothing more is forwarded.
            if (downstream.d()) {
                return
            }

            // Only the first error string is checked, ignoring case; a null response or an empty
            // error list means no logout.
            val needLogout =
                    response?.error?.firstOrNull()?.startsWith("token.error", true) ?: false

            if (needLogout) {
                // The token is cleared, initComponent runs and the scheduler is cancelled before
                // MainActivity restarts in a cleared task with the logout flag.
                MyAppsTimeApplication.instance(). apply {
                    val googleSignInOptions =
                            GoogleSignInOptions.Builder().d("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").b().a()
                    GoogleSignIn.getClient(this, googleSignInOptions)?.b()
                    preferences.saveToken("")

                    initComponent()
                    session.cancelAll()

                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("extra_is_logout", true)
                    startActivity(intent)
                }
            } else {
                downstream.e(response)
                downstream.a()
            }
        }
    }

    private class ResponseErrorHandler<T>(private val downstream: g_2<ServerResponse<T>>) : d_2<Any> {
        override fun a(error: Any?) {
            handleError(error as Throwable?)
        }

        private fun handleError(error: Throwable?) {
            if (downstream.d()) {
                return
            }

            downstream.b(error)
            downstream.a()
        }
    }
}
