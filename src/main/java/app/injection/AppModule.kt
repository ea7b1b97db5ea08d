/*
 * Builds the app's shared objects through plain provider methods that callers invoke and chain by
 * hand. The network client is a Retrofit ApiService on OkHttp, with 60-second timeouts, logging
 * switched off and an interceptor that adds auth headers. UserRepository combines the context, the
 * ApiService and a SendStatScheduler, and both data repositories wrap a UserRepository. No
 * provider caches anything, so each call returns a new object. Sharing one instance is up to the
 * caller.
 */
package app.injection

import android.content.Context
import app.core.CustomAdsManager
import app.core.DisplayNameHolder
import app.core.SendStatScheduler
import app.core.analytics.firebase.FirebaseTracker
import app.core.analytics.yandex.YandexTracker
import app.core.api.ApiService
import app.core.api.UserRepository
import app.data.repository.AppTimeRepository
import app.data.repository.ProfileRepository
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

open class AppModule {

    /**
     * Retrofit tries converter factories in the order they are added. Scalars therefore handle
     * String and primitive bodies, and Gson handles everything else. The base URL comes from the
     * api_url string resource and must end in '/' for Retrofit to accept it.
     */
    fun provideRestApi(context: Context): ApiService {

        val logging = HttpLoggingInterceptor()

        // At Level.NONE the logging interceptor stays in the chain but prints nothing.
        logging.level = HttpLoggingInterceptor.Level.NONE

        val client =
            OkHttpClient.Builder().addInterceptor(logging).readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)

        // OkHttp runs application interceptors in the order they were added. The logging
        // interceptor therefore sees each request before these headers are attached.
        client.addInterceptor(AuthHeaderInterceptor())

        val retrofit =
            Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client.build())
                .build()
        return retrofit.create(ApiService::class.java)
    }

    fun provideContext(): Context {
        // Always returns the application singleton, never an activity context.
        return MyAppsTimeApplication.instance
    }


    fun provideSendAppStatisticHelper(context: Context): SendStatScheduler {
        return SendStatScheduler(context)
    }

    /**
     * The arguments must come from provideContext, provideRestApi and
     * provideSendAppStatisticHelper, in that order.
     */
    fun provideRestApiHelper(
        context: Context,
        restApi: ApiService, sendAppStatisticHelper: SendStatScheduler
    ): UserRepository {

        return UserRepository(context, restApi, sendAppStatisticHelper)
    }

    fun provideDisplayNameHolder(): DisplayNameHolder {
        return DisplayNameHolder()
    }


    fun provideFirebaseTracker(
        context: Context
    ): FirebaseTracker {
        return FirebaseTracker(context)
    }


    fun provideYandexTracker(): YandexTracker {
        return YandexTracker()
    }


    /**
     * This and provideProfileRepository take a UserRepository. Both share one only when the caller
     * passes the same instance.
     */
    fun provideAppTimeRepository(restApiHelper: UserRepository): AppTimeRepository {
        return AppTimeRepository(restApiHelper)
    }

    fun provideProfileRepository(restApiHelper: UserRepository): ProfileRepository {
        return ProfileRepository(restApiHelper)
    }

    fun provideCustomAdsManager(): CustomAdsManager {
        return CustomAdsManager()
    }

    // Adds the JSON content type and, when present, the stored token to every request
    class AuthHeaderInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // Read on every request, so a token saved after the client was built is picked up
            // without rebuilding it.
            val token = MyAppsTimeApplication.instance.preferences.token
            val original = chain.request()

            val requestBuilder = original.newBuilder()
                .addHeader("Content-Type", "application/json")
            // With an empty token the "apps" header is left out, and the request carries only the
            // content type.
            if (token.isNotEmpty()) {
                requestBuilder.addHeader("apps", token)
            }

            return chain.proceed(requestBuilder.build())
        }

    }

}
