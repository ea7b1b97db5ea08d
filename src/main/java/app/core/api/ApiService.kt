/*
 * Declares the backend endpoints as a Retrofit interface: auth, current user, profile, friendship
 * lists, nick settings, weekly app time and app info. Retrofit generates the implementation, and
 * each method returns an Observable that sends its request when subscribed.
 */
package app.core.api

import io.reactivex.Observable
import okhttp3.MultipartBody
import org.dradavia.myappstimelite.model.AppsTimeEmptyPackagesItem
import org.dradavia.myappstimelite.model.AppsTimeRequest
import org.dradavia.myappstimelite.model.AuthItem
import org.dradavia.myappstimelite.model.AuthRequest
import org.dradavia.myappstimelite.model.ChangeProfileRequest
import org.dradavia.myappstimelite.model.NickDataItem
import org.dradavia.myappstimelite.model.ProfileItem
import org.dradavia.myappstimelite.model.ServerResponse
import org.dradavia.myappstimelite.model.SubscriptionUserItem
import org.dradavia.myappstimelite.model.UpdatedAppsInfoItem
import org.dradavia.myappstimelite.model.UploadImageResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Every call but uploadImage returns an Observable of ServerResponse, the only shape ResponseSingle accepts.
 */
interface ApiService {
    /**
     * Login and register send the same AuthRequest body and both reply with an AuthItem.
     */
    @POST("api/v1/auth/login")
    fun login(@Body authRequest: AuthRequest): Observable<ServerResponse<AuthItem>>

    @POST("api/v1/auth/register")
    fun register(@Body authRequest: AuthRequest): Observable<ServerResponse<AuthItem>>

    @GET("api/v1/user/me")
    fun getCurrentUser(): Observable<ServerResponse<ProfileItem>>

    /**
     * Google sign-in posts an AuthItem rather than an AuthRequest.
     */
    @POST("api/v1/oauth/google")
    fun loginWithGoogle(@Body authItem: AuthItem): Observable<ServerResponse<AuthItem>>

    @Multipart
    @POST
    fun uploadImage(@Url url: String, @Part file: MultipartBody.Part): Observable<UploadImageResponse>

    /**
     * Paged through the offset and limit query parameters; getFollowers uses the same paging and
     * the same item type.
     */
    @GET("api/v1/friendship/user/subscriptions")
    fun getSubscriptions(@Query("userId") userId: String, @Query("offset") offset: Int,
                         @Query("limit") limit: Int): Observable<ServerResponse<SubscriptionUserItem>>

    @GET("api/v1/friendship/user/followers")
    fun getFollowers(@Query("userId") userId: String, @Query("offset") offset: Int,
                     @Query("limit") limit: Int): Observable<ServerResponse<SubscriptionUserItem>>

    @POST("api/v1/user/profile/update")
    fun updateProfile(@Body changeProfileRequest: ChangeProfileRequest): Observable<ServerResponse<ProfileItem>>

    /**
     * displayName goes as a query parameter, which Retrofit URL-encodes.
     */
    @GET("api/v1/user/findByName")
    fun findUserByName(@Query("displayName") displayName: String): Observable<ServerResponse<ProfileItem>>

    @GET("api/v1/my/apps/settings/nick")
    fun getNickData(): Observable<ServerResponse<NickDataItem>>

    /**
     * All three values go as query parameters rather than a body, and the reply payload is
     * untyped.
     */
    @PUT("api/v1/my/apps/settings/nick")
    fun updateNick(@Query("published") published: Boolean, @Query("packageName")
                    packageName: String, @Query("nickName") nickName: String): Observable<ServerResponse<Any>>

    /**
     * The weekly app time is sent as the PUT body, and the reply is typed as
     * AppsTimeEmptyPackagesItem.
     */
    @PUT("api/v1/apps/time/week")
    fun postAppsTimeWeek(@Body appsTimeRequest: AppsTimeRequest): Observable<ServerResponse<AppsTimeEmptyPackagesItem>>

    @PUT("api/v1/apps")
    fun updateApps(@Body updatedAppsInfoItem: UpdatedAppsInfoItem): Observable<ServerResponse<Any>>

}
